/*
 * Shows the podcast list held in PodcastViewModel's LiveData, building a new adapter each time the
 * list changes; a first-use check and swipe-to-refresh both call fetchPodcastData. While resumed,
 * it listens for local search broadcasts and swaps the LiveData value for stations from
 * PodcastStationCRUD. When ads are enabled, a NativeAdLoaderDispenser hands native ads to
 * publishAd, which places them at position 0 of the adapter's list. The host activity must be a
 * HomeActivityActivity, since the cast in onCreateView fails otherwise, and it receives this
 * fragment as its AdsTeller so it can call toggleAds.
 */
package allradio.podcast

import allradio.AdsTeller
import allradio.BroadcastUtils
import allradio.HomeActivityActivity
import allradio.NativeAdLoaderDispenser
import allradio.podcast.models.podcast.Podcast
import allradio.utility.SettingPref
import allradio.utility.database.crud.PodcastStationCRUD

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.blumedialab.allradio.R
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PodcastListFragment : Fragment(), NativeAdLoaderDispenser.PublishAds, AdsTeller {

    private lateinit var viewModel: PodcastViewModel
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    private var mAdapter: PodcastListAdapter? = null
    private var adLoaderDispenser: NativeAdLoaderDispenser? = null
    /**
     * Set in publishAd to choose between notifying only slot 0 or the whole list.
     */
    private var replacingAd = true
    /**
     * Starts true so the first loadNativeAd call can proceed, and is cleared once a load starts.
     * Being private and never set back to true, it lets at most one load start per fragment
     * instance.
     */
    private var failedToLoadAd = true

    //----------------------------BROADCAST MANAGEMENTS--------------------//

    var searchBroadcastListener : SearchBroadcastListener = SearchBroadcastListener()

    //----------------------------BROADCAST MANAGEMENTS--------------------//

    companion object {
        @JvmStatic
        fun newInstance() = PodcastListFragment()
    }


    /**
     * Analytics is obtained before super.onCreate so it is ready for the adapter. Ads load only
     * when both the global showAds flag and the native_ads resource are true.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        super.onCreate(savedInstanceState)
        if (HomeActivityActivity.showAds) {
            if (context?.resources?.getBoolean(R.bool.native_ads)!!) {
                loadNativeAd()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.podcast_fragment, container, false)
        val homeActivity = activity as HomeActivityActivity
        homeActivity.setAdsTeller(this)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to this fragment, so it survives configuration changes.
        viewModel = ViewModelProvider(this).get(PodcastViewModel::class.java)
        // download the podcast data on first use
        if(SettingPref.hasFirstPodcastDownloadDone(context) == false){
            viewModel.fetchPodcastData(requireContext(), view!!.findViewById(R.id.swipeToRefreshListPodcastCategory))
        }
        // Each non-null emission builds a fresh adapter, so an ad inserted into the previous
        // adapter's mObjects does not carry over to the new list.
        viewModel.podcastList.observe(viewLifecycleOwner, Observer {
            list ->
            if (list != null) {
                mAdapter = PodcastListAdapter(context, list, mFirebaseAnalytics)
                view!!.findViewById<RecyclerView>(R.id.recyclerViewPodcastCategory).adapter = mAdapter
            }
        })
        // Every pull refetches and passes the SwipeRefreshLayout to the view model.
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshListPodcastCategory).setOnRefreshListener {
            viewModel.fetchPodcastData(context!!, view!!.findViewById(R.id.swipeToRefreshListPodcastCategory))
        }

    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered here and unregistered in onPause, so search broadcasts are
        // handled only while the fragment is resumed.
        val eventChain :ArrayList<String> = ArrayList()
        eventChain.add("BROADCAST_SEARCH_CHAR_EMITTED")
        eventChain.add("BROADCAST_SEARCH_CHAR_REMOVED")
        val filter = BroadcastUtils.buildIntentFilter(eventChain)
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(searchBroadcastListener, filter)
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(searchBroadcastListener)
        super.onPause()
    }

    override fun onDestroy() {
        if(adLoaderDispenser != null)
            adLoaderDispenser?.destroyAds()
        super.onDestroy()
    }


    //region AD MOB TEMPLATES
    private fun loadNativeAd(){
        // Needs Play services and no load already started on this instance.
        if (HomeActivityActivity.isGooglePlayServicesAvailable && failedToLoadAd) {
            adLoaderDispenser = NativeAdLoaderDispenser()
            val adLoader = adLoaderDispenser?.buildAdLoader(requireContext(), this)

            // A load starts only with a loader that is not already loading, and failedToLoadAd is
            // cleared first.
            if (adLoader != null && !adLoader.isLoading) {
                failedToLoadAd = false
                adLoaderDispenser?.loadAd(adLoader)
            }
        }
    }
    override fun publishAd(ads: UnifiedNativeAd) {
        val adItem = Podcast()
        adItem.ad = ads
        // Slot 0 is the ad slot. An ad already there is replaced, otherwise the ad is inserted in
        // front of the first podcast, or alone in an empty list. With no adapter yet it is dropped.
        val item = mAdapter?.mObjects?.firstOrNull() as Podcast?
        val hasAd: Boolean = item?.ad != null
        if (hasAd) {
            replacingAd = true
            mAdapter?.mObjects?.removeAt(0)
        }else
            replacingAd = false

        mAdapter?.mObjects?.add(0, adItem)

        // Notification is launched on the Main dispatcher. A replacement refreshes only slot 0,
        // while an insertion shifts every row and so refreshes the whole list.
        CoroutineScope(Dispatchers.Main).launch {
            if(replacingAd)
                mAdapter?.notifyItemChanged(0)
            else
                mAdapter?.notifyDataSetChanged()
        }
    }
    //endregion

    override fun toggleAds() {
        // Uses the same checks as onCreate. The guard inside loadNativeAd means this does nothing
        // once a load has started.
        if (HomeActivityActivity.showAds) {
            if (context?.resources?.getBoolean(R.bool.native_ads)!!) {
                loadNativeAd()
            }
        }
    }

    /**
     * Both actions change the LiveData value, which the observer turns into a new adapter. Any
     * other action throws.
     */
    inner class SearchBroadcastListener: BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action){
                "BROADCAST_SEARCH_CHAR_EMITTED" -> {
                    val char = intent.getStringExtra("ACTION_CHAR_EMISSION")

                    // For example, the text "jazz" keeps each station whose name, category or pub
                    // contains "jazz", ignoring case.
                    viewModel.podcastList.value =  PodcastStationCRUD.getAllStations("")?.filterTo(
                        java.util.ArrayList()
                    ){it.name.contains(char!!, true) || it.category.contains(char, true) || it.pub.contains(char, true)}
                }

                "BROADCAST_SEARCH_CHAR_REMOVED" -> {
                    // Removing a character restores the full station list rather than filtering
                    // again on the remaining text.
                    viewModel.podcastList.value = PodcastStationCRUD.getAllStations("")

                }

                else -> throw IllegalStateException("Unexpected value: " + intent.action)
            }
        }
    }
}
