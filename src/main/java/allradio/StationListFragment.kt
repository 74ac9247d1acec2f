/*
 * Shows a category's radio stations in a list or grid, narrows them with search text sent by local
 * broadcast, and hands the chosen station's resolved stream URL to the host activity. Station
 * lists come from StationCRUD, and every redraw goes through setStationListAdapter, which builds a
 * new layout manager and adapter each time. Tapping a station stops current playback, shows a
 * cancelable dialog and resolves the stream on a worker thread. A swipe refresh downloads the
 * station XML on an AsyncTask and reloads the list. Native ads are put in the first adapter slot,
 * and banner ads are shown only when native ads are off.
 */
package allradio

import allradio.analytics.AnalyticsTrackers
import allradio.events.PlayerEventPlayerToService
import allradio.events.PlayerEventServiceToPlayer
import allradio.streamer.parser.UrlParser
import allradio.streamer.streamer.StreamerService
import allradio.utility.CommonUtility
import allradio.utility.HTTP.NetworkUtility
import allradio.utility.SettingPref
import allradio.utility.database.crud.StationCRUD
import allradio.utility.models.StationModel

import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.amazon.device.ads.AdLayout
import com.blumedialab.allradio.R
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.analytics.HitBuilders
import com.google.firebase.analytics.FirebaseAnalytics

import de.greenrobot.event.EventBus
import de.greenrobot.event.Subscribe

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kotlin.jvm.JvmStatic

import org.xmlpull.v1.XmlPullParserException

/**
 * Works together with the host activity, which it casts to OnFragmentInteractionListener,
 * ChooseLanguageFragment.OnGenreChoosed and HomeActivityActivity, so the host must be all three.
 */
class StationListFragment : Fragment(), OnStationClicked, AdsTeller, NativeAdLoaderDispenser.PublishAds {


    private var refreshControl: SwipeRefreshLayout? = null
    var adController: FrameLayout? = null
    private var category: String? = null
    /**
     * Rows for the current category. All callers except the search path pass this list to
     * setStationListAdapter, so it must be loaded before the view is built.
     */
    var stationModels: ArrayList<StationModel>? = null
    /**
     * Set only while a refresh download runs. onPostExecute clears it again.
     */
    var mDownloadXmlTask: StationDownload? = null
    var progressDialog: ProgressDialog? = null
    private var mListener: OnFragmentInteractionListener? = null
    private var mPodcastListener: ChooseLanguageFragment.OnGenreChoosed? = null
    var mCursor: Cursor? = null
    var amazonAdView: AdLayout? = null
    var googleAdView: AdView? = null
    private var adLoaderDispenser: NativeAdLoaderDispenser? = null

    private var mAdapter: StationListAdapter? = null
    /**
     * Worker thread of the latest station tap. The dialog's cancel listener interrupts it.
     */
    var urlFinderThread: Thread? = null
    /**
     * Tells publishAd whether the ad only replaced the one in slot 0, which needs a single item
     * change, or was inserted, which needs a full refresh.
     */
    private var replacingAd: Boolean = true
    /**
     * Starts true so the first loadNativeAd builds a loader. It is set false once a load starts
     * and nothing here sets it back to true.
     */
    private var failedToLoadAd: Boolean = true
    var searchBroadcastListener: SearchBroadcastListener = SearchBroadcastListener()
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    /**
     * Cleared when the play dialog is cancelled, so a late stream lookup neither dismisses the
     * dialog nor calls the listener.
     */
    var lookupWanted: Boolean = true
    /**
     * Reloads the list for the category saved in preferences, not the one in the arguments, and
     * shows it unfiltered.
     */
    fun updateListView() {
        stationModels = StationCRUD.getNumberOfStationPerCategoryAsList(SettingPref.getPrefStation(requireActivity().applicationContext))
        setStationListAdapter(stationModels, SettingPref.getUseLinear(context), false, "")
    }

    /**
     * Changes the saved category to "All Stations" and returns a cursor for it, for a caller whose
     * category has no stations.
     */
    fun refreshCursorForAllStationWhenNoneInCategory(): Cursor {
        SettingPref.setPrefStation("All Stations", context)
        return StationCRUD.getNumberOfStationPerCategory("All Stations")
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.layout_menu, menu)
    }


    /**
     * Loads stationModels here, before onCreateView, because onCreateView builds the adapter from
     * it right away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        MobileAds.initialize(activity, getString(R.string.firebase_app_id))
        mListener = activity as OnFragmentInteractionListener?
        if (arguments != null) {
            category = arguments!!.getString(CATEGORY)
        }


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity())
        /**
         * get the stations of the chosen category
         */
        stationModels = StationCRUD.getNumberOfStationPerCategoryAsList(category)
        loadNativeAd()
    }

    /**
     * Builds a new loader and starts a load only when no load is in progress. After the first
     * start this does nothing until failedToLoadAd is true again.
     */
    private fun loadNativeAd() {

        if (failedToLoadAd) {
            adLoaderDispenser = NativeAdLoaderDispenser()
            val builder = adLoaderDispenser?.buildAdLoader(requireContext(), this)

            if (builder != null && !builder.isLoading) {
                failedToLoadAd = false
                adLoaderDispenser?.loadAd(builder)
            }
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        CommonUtility.whichAdServiceToUse(activity!!.applicationContext)
    }

    /**
     * Flips the list/grid preference and sets the icon for the mode a further tap would switch to.
     * It then redraws with the full list when no search is active, or with the filtered list
     * otherwise.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.layout) {
            if (SettingPref.getUseLinear(context)) {
                SettingPref.setUseLinear(false, context)
                item.setIcon(R.drawable.ic_list_black_24dp)
            } else {
                SettingPref.setUseLinear(true, context)
                item.setIcon(R.drawable.ic_grid_on_black_24dp)
            }


            if (searchCharSequece == "") {
                setStationListAdapter(stationModels, SettingPref.getUseLinear(context), false, "")

            } else setupWithSearchSequence(requireContext())

            return true
        }
        // Reached only for items other than the layout toggle.
        requireActivity().invalidateOptionsMenu()
        return super.onOptionsItemSelected(item)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The three ad views found below are dereferenced with !! later, so the layout must
        // contain them.
        val view = inflater.inflate(R.layout.station_list_fragment_list, container, false)

        amazonAdView = view.findViewById(R.id.amazon_adview)
        googleAdView = view.findViewById(R.id.googleAdView)
        adController = view.findViewById(R.id.frameLayout2)



        /**
         * show the banner ads only when native ads are not used
         */
        if (HomeActivityActivity.showAds && !context?.resources?.getBoolean(R.bool.native_ads)!!) {
            amazonAdView!!.visibility = View.VISIBLE
            googleAdView!!.visibility = View.VISIBLE
            adController!!.visibility = View.VISIBLE
            CommonUtility.loadBannerAds(amazonAdView, googleAdView, requireActivity().applicationContext)
        } else {
            amazonAdView!!.visibility = View.GONE
            googleAdView!!.visibility = View.GONE
            adController!!.visibility = View.GONE
        }


        // Asks the host to open the Podcasts genre. mPodcastListener is set in the Activity
        // overload of onAttach.
        view.findViewById<View>(R.id.fab).setOnClickListener {
            mPodcastListener!!.onGenreChoosedInDrawer(
                "",
                "Podcasts",
                false,
                false,
                false
            )
        }

        // The show_podcast string is compared with "true" ignoring case, so "TRUE" also shows the
        // button.
        if (getString(R.string.show_podcast).equals("true", true))
            view.findViewById<View>(R.id.fab).visibility = View.VISIBLE
        else view.findViewById<View>(R.id.fab).visibility = View.GONE

        refreshControl = view.findViewById(R.id.refresh_control)
        // Must be set before setStationListAdapter, which dereferences this shared view with !!.
        mRecyclerView = view.findViewById(R.id.recyclerView)
        setStationListAdapter(stationModels, SettingPref.getUseLinear(context), false, "")
        refreshControl!!.setOnRefreshListener { typeDownload() }


        (activity as HomeActivityActivity).setAdsTeller(this)

        return view
    }

    /**
     * Redraws with the given rows, which must not be null. searchedList and searchString are
     * passed to the adapter, and the search path sets them.
     */
    private fun setStationListAdapter(
        stationModels: ArrayList<StationModel>?,
        useLinear: Boolean,
        searchedList: Boolean,
        searchString: String
    ) {
        // Phones get three columns. Tablets take the count from resources.
        var spanCount = 3
        if (resources.getBoolean(R.bool.isTablet)) spanCount = resources.getInteger(R.integer.numberOfColoumns)
        val linear: Boolean
        if (useLinear) {
            mRecyclerView!!.layoutManager = LinearLayoutManager(context)
            linear = true
        } else {
            mRecyclerView!!.layoutManager = GridLayoutManager(context, spanCount)
            linear = false
        }


        mAdapter = StationListAdapter(
            stationModels!!,
            this,
            requireContext(),
            searchedList,
            searchString,
            linear
        )
        mRecyclerView!!.adapter = mAdapter
    }


    /**
     * Empty handler that gives the class a subscriber method to register in onResume.
     * Service-to-player events are ignored here.
     */
    @Subscribe
    @Suppress("UNUSED")
    fun onEvent(eventPlayerEvent: PlayerEventServiceToPlayer) {
    }


    /**
     * Rebuilds the adapter with the full category list, so a search filter from before the pause
     * is not shown again until the next search broadcast.
     */
    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)

        setStationListAdapter(stationModels, SettingPref.getUseLinear(context), false, "")
        // After the adapter rebuild, which sets a new layout manager, so the scroll reaches it.
        updateListViewScrollState()


        // Listens for the two search actions only. The receiver is unregistered in onPause, so
        // searches only reach a resumed fragment.
        val searchEvents = ArrayList<String>()
        searchEvents.add(BROADCAST_SEARCH_CHAR_EMITTED)
        searchEvents.add(BROADCAST_SEARCH_CHAR_REMOVED)
        val filter = BroadcastUtils.buildIntentFilter(searchEvents)
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(searchBroadcastListener, filter)

    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(searchBroadcastListener)
        // Restores the position saved by the last station tap before the fragment leaves the
        // foreground.
        updateListViewScrollState()
        super.onPause()
    }

    /**
     * Without a network it shows a toast and starts nothing. In that case the swipe spinner is
     * never stopped here, since only onPostExecute stops it.
     */
    private fun typeDownload() {
        // Check the network availability
        if (CommonUtility.isNetworkAvailable(requireActivity().applicationContext)) {
            mDownloadXmlTask = StationDownload()
            val xml = CommonUtility.getUrlsBasedOnPackageName(SettingPref.getPackageName(requireActivity().applicationContext))
            // Uses the second entry of the URLs that belong to the package name.
            mDownloadXmlTask!!.execute(xml[1])
        } else
            Toast.makeText(requireActivity().applicationContext, "Check your internet connection", Toast.LENGTH_SHORT).show()

    }


    /**
     * The only place mPodcastListener is set. A host missing either interface raises
     * ClassCastException, with the message naming only OnFragmentInteractionListener.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            mListener = activity as OnFragmentInteractionListener?
            mPodcastListener = activity as ChooseLanguageFragment.OnGenreChoosed?
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener")
        }

    }

    /**
     * Clears only mListener. mPodcastListener keeps the activity reference.
     */
    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Frees the native and banner ads and removes the EventBus registration.
     */
    override fun onDestroy() {
        super.onDestroy()
        adLoaderDispenser?.destroyAds()
        amazonAdView!!.destroy()
        googleAdView?.destroy()

        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)

    }


    /**
     * Stores position in the shared scrollPosition so updateListViewScrollState can return to this
     * row.
     */
    override fun onStationClicked(position: Int, url: String, logoUrl: String, stationName: String) {
        scrollPosition = position
        progressDialog = ProgressDialog(activity)

        PlayerFragment.partialLogoUrl = logoUrl
        val tracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP)

        HomeActivityActivity.URL_NAME_IDENTIFIER = url

        // MRL is set later by the worker thread, so this label holds the MRL of the station played
        // before.
        tracker.send(
            HitBuilders.EventBuilder().setCategory("Station").setAction(stationName)
                .set("Station Name ", stationName).setLabel("MANUALLY " + HomeActivityActivity.MRL).build()
        )

        // Sends the service a stop action only if it is playing and an MRL is set. The stop event
        // below is posted in every case.
        if (StreamerService.isStreamerPlaying() && HomeActivityActivity.MRL != null && !HomeActivityActivity.MRL.equals(
                "",
                ignoreCase = true
            )
        ) {
            val intent = Intent(requireActivity().applicationContext, StreamerService::class.java)
            intent.action = "push_stop" + HomeActivityActivity.PACKAGE_NAME
            requireActivity().startService(intent)
            HomeActivityActivity.isPlayerPaused = false
            HomeActivityActivity.updatingMetaData = false
        }
        EventBus.getDefault().post(PlayerEventPlayerToService("stop"))
        progressDialog!!.setCancelable(true)
        progressDialog!!.isIndeterminate = false
        progressDialog!!.setMessage("Hang on! Playing your station!")
        progressDialog!!.show()

        lookupWanted = true

        // Cancelling interrupts the lookup and clears lookupWanted, so a result that arrives later
        // neither dismisses the dialog nor reaches the listener.
        progressDialog!!.setOnCancelListener {
            urlFinderThread?.interrupt()
            lookupWanted = false
        }
        // Resolves the playable stream URL off the main thread
        val task = Runnable {
            var result: String? = UrlParser().parseUrl(url, context)

            if (result != null && result.equals("Shoutcast", true)) {
                HomeActivityActivity.MRL = url
            } else if (result == null || result.equals("", true) || result.equals("URL_REDIRECT", true)) {
                result = "Station not working"
            } else {
                HomeActivityActivity.MRL = result
            }

            // Runs on the worker thread, so the listener is called off the main thread. On success
            // the listener gets the parser's result string, for example "Shoutcast", and not the
            // URL.
            if (lookupWanted) {
                progressDialog!!.dismiss()

                if (result.equals("Station not working", true)) {
                    mListener?.onStationListInteraction(result!!)


                } else {
                    // Saves the resolved MRL and logo so the selection is kept in preferences.
                    val selectedStationMrl = HomeActivityActivity.MRL
                    SettingPref.setSelectedStationMrl(selectedStationMrl, activity?.applicationContext)
                    SettingPref.setSelectedStationLogoUrl(logoUrl, activity?.applicationContext)

                    mListener!!.onStationListInteraction(result!!)
                    progressDialog!!.dismiss()

                }
            }

        }

        urlFinderThread = Thread(task)
        if (!urlFinderThread!!.isInterrupted) {
            urlFinderThread!!.start()
        }
    }

    /**
     * Logs the search text and the station name as one item name, for example "jazz/Smooth FM".
     */
    override fun onSearchedStationClicked(stationName: String, searchString: String) {
        /**
         * report searched station name to firebase
         */
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "$searchString/$stationName")
        mFirebaseAnalytics.logEvent("Search", bundle)
    }

    /**
     * Retries the native ad, then applies the same banner rule used in onCreateView.
     */
    override fun toggleAds() {
        loadNativeAd()
        if (HomeActivityActivity.showAds && !context?.resources?.getBoolean(R.bool.native_ads)!!) {
            amazonAdView!!.visibility = View.VISIBLE
            googleAdView!!.visibility = View.VISIBLE
            adController!!.visibility = View.VISIBLE
            CommonUtility.loadBannerAds(amazonAdView, googleAdView, requireActivity().applicationContext)

        } else {
            amazonAdView!!.visibility = View.GONE
            googleAdView!!.visibility = View.GONE
            adController!!.visibility = View.GONE
        }
    }

    /**
     * Statuses returned: "xml Downloaded", "Server error", "Connection Error", or "Malformed XML"
     * when parsing fails.
     */
    inner class StationDownload : AsyncTask<String, Void, String>() {


        /**
         * Reloads the list only on success. The task reference and the refresh spinner are cleared
         * for every status.
         */
        override fun onPostExecute(s: String) {
            if (s.equals("xml Downloaded", ignoreCase = true)) {
                stationModels = StationCRUD.getNumberOfStationPerCategoryAsList(SettingPref.getPrefStation(activity))
                setStationListAdapter(stationModels, SettingPref.getUseLinear(context), false, "")
            }

            mDownloadXmlTask!!.cancel(true)
            mDownloadXmlTask = null
            refreshControl!!.isRefreshing = false

        }

        override fun doInBackground(vararg urls: String): String {
            var status = "Malformed XML"
            try {

                // Downloads and parses the full listing, then inserts or updates the stations.
                // Only a "DONE" result counts as success.
                status = if (StationCRUD.insertElseUpdate(context, NetworkUtility.loadXmlFromNetworkForFullStationListing(context, urls[0])).equals(
                        "DONE",
                        true
                    )
                ) "xml Downloaded"
                else "Server error"

            } catch (ex: IOException) {
                status = "Connection Error"
            } catch (ex: XmlPullParserException) {
            }

            return status
        }
    }


    /**
     * Searches all stations, not only the current category. A station matches when its name,
     * category, country, genre, culture or location contains the text, ignoring case. For example,
     * "jazz" matches a genre of "Jazz". Location falls back to country when null.
     */
    private fun setupWithSearchSequence(context: Context) {

        /**
         * get all stations for search
         */
        val allStations = StationCRUD.getNumberOfStationPerCategoryAsList("All Stations")
        var filterList: ArrayList<StationModel>? = null
        if (allStations != null) {
            filterList = ArrayList()

            for (stationModel in allStations) {
                var desiredStation = false
                if (stationModel.name.contains(searchCharSequece!!, true)) {
                    desiredStation = true
                } else if (stationModel.category.contains(searchCharSequece!!, true)) {
                    desiredStation = true
                } else if (stationModel.country.contains(searchCharSequece!!, true)) {
                    desiredStation = true
                } else if (stationModel.genre_category.contains(searchCharSequece!!, true)) {
                    desiredStation = true
                } else if (stationModel.country_culture.contains(searchCharSequece!!, true)) {
                    desiredStation = true
                } else if ((stationModel.loc ?: stationModel.country).contains(searchCharSequece!!, true)) {
                    desiredStation = true
                }

                if (desiredStation) filterList.add(stationModel)

            }

        }
        setStationListAdapter(filterList, SettingPref.getUseLinear(context), true, searchCharSequece!!)
    }

    /**
     * Does nothing while the adapter is empty. Otherwise the ad goes into position 0, replacing an
     * ad already there, so at most one ad sits at the top.
     */
    override fun publishAd(ads: UnifiedNativeAd) {
        if (mAdapter!!.itemCount > 0) {
            val stationModel = StationModel()
            stationModel.ad = ads
            replacingAd = if ((mAdapter!!.getItem(0) as StationModel).ad != null) {
                mAdapter?.mObjects?.removeAt(0)
                true
            } else {
                false
            }
            mAdapter?.mObjects?.add(0, stationModel)
            // Sends the adapter notification on the main dispatcher.
            CoroutineScope(Dispatchers.Main).launch {
                if (replacingAd)
                    mAdapter?.notifyItemChanged(0)

                else
                    mAdapter?.notifyDataSetChanged()

            }

        }
    }

    /**
     * Receives either the stream lookup result or "Station not working".
     */
    interface OnFragmentInteractionListener {
        fun onStationListInteraction(id: String)
    }

    /**
     * These fields are shared by every instance, so the last created view owns mRecyclerView and
     * search text outlives any one fragment.
     */
    companion object {

        private const val CATEGORY = "category"
        @JvmStatic
        var mRecyclerView: RecyclerView? = null
        /**
         * An empty string means no search is active, and onOptionsItemSelected checks for that.
         */
        var searchCharSequece: String? = ""
        const val ACTION_CHAR_EMISSION = "ACTION_CHAR_EMISSION"
        const val BROADCAST_SEARCH_CHAR_EMITTED = "BROADCAST_SEARCH_CHAR_EMITTED"
        const val BROADCAST_SEARCH_CHAR_REMOVED = "BROADCAST_SEARCH_CHAR_REMOVED"
        var scrollPosition: Int = 0


        /**
         * Creates a fragment showing the stations of the given category.
         */
        fun newInstance(category: String?): StationListFragment {
            val fragment = StationListFragment()
            val args = Bundle()
            args.putString(CATEGORY, category)
            fragment.arguments = args
            return fragment

        }

        @JvmStatic
        fun updateListViewScrollState() {
            mRecyclerView?.layoutManager?.scrollToPosition(scrollPosition)

        }
    }

    /**
     * An emitted character stores the extra and filters all stations. A removal clears the search
     * and shows the category again. Any other action throws, although the filter registers only
     * these two.
     */
    inner class SearchBroadcastListener : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BROADCAST_SEARCH_CHAR_EMITTED -> {
                    searchCharSequece = intent.getStringExtra(ACTION_CHAR_EMISSION)

                    setupWithSearchSequence(context)
                }
                BROADCAST_SEARCH_CHAR_REMOVED -> {
                    searchCharSequece = ""
                    setStationListAdapter(stationModels, SettingPref.getUseLinear(context), false, "")
                }
                else -> throw IllegalStateException("Unexpected value: " + intent.action)
            }
        }

    }
}
