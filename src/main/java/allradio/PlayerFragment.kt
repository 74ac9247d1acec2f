/*
 * Drives the radio player screen: it shows the selected station's name, comment and logo, sends
 * play and pause requests to StreamerService over EventBus, and redraws its button, spinner and
 * artist label from the events the service posts back. Network changes arrive through an
 * Observable and a Handler, and a local broadcast switches the screen between local playback and
 * casting. onCreateView stores its views in companion fields, so every instance shares them, and
 * onResume, onEvent and the receiver rely on it having run first. It also loads either a native ad
 * or banner ads, and builds Cast media info for the selected station.
 */
package allradio

import allradio.analytics.AnalyticsTrackers
import allradio.events.PlayerEventPlayerToService
import allradio.events.PlayerEventServiceToPlayer
import allradio.streamer.streamer.StreamerService
import allradio.utility.CommonUtility
import allradio.utility.database.crud.StationCRUD
import com.blumedialab.allradio.R

import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.amazon.device.ads.AdLayout
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.common.images.WebImage

import de.greenrobot.event.EventBus
import de.greenrobot.event.Subscribe

import java.util.ArrayList
import java.util.Observable
import java.util.Observer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fragment for playing radio stationModels.
 */
class PlayerFragment : Fragment(), Observer, NativeAdLoaderDispenser.PublishAds {
    var networkReceiver: NetworkChangeReceiver? = null
    var mTracker: Tracker? = null
    /**
     * Only update() sets this. It starts false, so a play click before the first connectivity
     * update takes the pause branch of the click handler.
     */
    private var isOnline = false
    /**
     * Runs on the looper of the thread that created the fragment. A message carrying the offline
     * string shows the spinner unless the user paused. A message without it restores the button
     * only while the streamer is playing; otherwise the views are left as they are.
     */
    var mHandler = Handler { inputMessage ->
        val offline = inputMessage.data.getString("offline")
        if (offline != null && !pausedByUser) {
            progress!!.visibility = View.VISIBLE
            playPauseButton!!.visibility = View.GONE
        } else if (StreamerService.isStreamerPlaying()) {
            progress!!.visibility = View.GONE
            playPauseButton!!.visibility = View.VISIBLE
        }
        true
    }
    private var loader: AdLoader? = null
    /**
     * Starts true so the first loadNativeAd call requests an ad. It is cleared before the request
     * goes out, so later calls in this instance do nothing while it stays false.
     */
    private var failedToLoadAd = true
    private var playerNativeAdContainer: FrameLayout? = null
    private var ad: NativeAdLoaderDispenser? = null
    var googleAdView: AdView? = null
    var amazonAdView: AdLayout? = null
    private var logo: ImageView? = null
    private var itemName: TextView? = null
    private var subItem: TextView? = null
    private var btRemoveAds: Button? = null
    private var llFacebookLike: LinearLayout? = null
    private var lltwitterLike: LinearLayout? = null

    /**
     * Set in onAttach only when the host activity implements ActivityInteraction. While it is
     * null, the remove-ads button is neither synced nor handled.
     */
    private var activityInteraction: ActivityInteraction? = null

    /**
     * Builds a fresh loader each time the flag allows it. The request is skipped if the builder
     * returns null or the loader is already loading, and in those cases the flag stays true so a
     * later call can try again.
     */
    private fun loadNativeAd() {

        if (failedToLoadAd) {
            ad = NativeAdLoaderDispenser()
            loader = ad!!.buildAdLoader(requireContext(), this)
            if (loader != null) {
                if (!loader!!.isLoading) {
                    failedToLoadAd = false

                    ad!!.loadAd(loader!!)
                }
            }
        }
    }


    /**
     * Refreshes the title from the database and sets the button icon from the streamer state: a
     * pause icon while playing and a play icon otherwise, with the spinner hidden either way. The
     * network receiver and observer registered here are removed in onPause, so the two methods
     * must stay paired.
     */
    override fun onResume() {
        super.onResume()
        HomeActivityActivity.title = StationCRUD.getStationNameForUrl(
            HomeActivityActivity.URL_NAME_IDENTIFIER,
            context
        )
        title!!.text = HomeActivityActivity.title
        // onStop unregisters from EventBus, so after a stop and restart this line subscribes the
        // fragment again. The check avoids registering a second time right after onCreate.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (StreamerService.isStreamerPlaying()) {
            progress!!.visibility = View.GONE
            playPauseButton!!.visibility = View.VISIBLE
            playPauseButton!!.setImageDrawable(resources.getDrawable(R.drawable.ic_pause_w))
        } else {
            progress!!.visibility = View.GONE
            playPauseButton!!.visibility = View.VISIBLE
            playPauseButton!!.setImageDrawable(resources.getDrawable(R.drawable.ic_play_w))
        }
        // A new receiver is created on each resume, because onPause unregisters the previous one.
        networkReceiver = NetworkChangeReceiver()
        requireActivity().registerReceiver(
            networkReceiver,
            IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        )
        NetworkChangeReceiver.getObservable().addObserver(this)// Observe network connectivity changes
        // Applied last so that a cast session overrides the play state drawn above.
        handleLocalPlayerState()
    }

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy, so it lives
     * as long as the fragment, not just its view.
     */
    var homeBroadcastReceiver = PlayerFragmentBroadcastReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val list = ArrayList<String>()
        list.add("sia.utility.BROADCAST_LOCAL_PLAYER_STATUS")
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(homeBroadcastReceiver, BroadcastUtils.buildIntentFilter(list))


        MobileAds.initialize(activity, getString(R.string.firebase_app_id))

        mTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP)
        // Together with the isRegistered check in onResume, this keeps a single subscription while
        // the fragment is created.
        EventBus.getDefault().register(this)

        // currentlyPlayedUrlOnCast lives in the companion and starts as "not yet", so the first
        // instance with a selected station starts casting. Later instances skip casting while the
        // stream URL is unchanged, compared ignoring case.
        if (HomeActivityActivity.rawSelectedStation != null
            && !currentlyPlayedUrlOnCast.equals(HomeActivityActivity.MRL, ignoreCase = true)
        ) {
            currentlyPlayedUrlOnCast = HomeActivityActivity.MRL
            HomeActivityActivity.tryCast(context)
        }
    }

    override fun onStart() {
        super.onStart()
        // Needs btRemoveAds from onCreateView, which runs before onStart.
        syncRemoveAdsButton()
    }

    /**
     * Pairs with onResume. The EventBus subscription stays until onStop.
     */
    override fun onPause() {
        super.onPause()
        requireActivity().unregisterReceiver(networkReceiver)
        NetworkChangeReceiver.getObservable().deleteObserver(this)
    }

    /**
     * Asks the host for a visibility constant. With no host interface, this does nothing.
     */
    fun syncRemoveAdsButton() {
        activityInteraction?.apply {
            btRemoveAds!!.visibility = getRemoveAdsBtnVisibility()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ActivityInteraction) {
            activityInteraction = context
        }
    }

    /**
     * Binds views, picks an ad format, wires the social rows and the play button, and writes the
     * station name and comment. Most player views go into companion fields, so the most recently
     * inflated view replaces them for every instance.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.player_view, container, false)
        playerNativeAdContainer = view.findViewById(R.id.playerNativeAdContainer)
        amazonAdView = view.findViewById(R.id.player_amazon_adview)
        googleAdView = view.findViewById(R.id.player_googleAdView)
        adsLayout = view.findViewById(R.id.ads_layout)
        btRemoveAds = view.findViewById(R.id.btRemoveAds)

        lltwitterLike = view.findViewById(R.id.lltwitterLike)
        llFacebookLike = view.findViewById(R.id.llFacebookLike)

        logo = view.findViewById(R.id.logo)
        itemName = view.findViewById(R.id.item_name)
        subItem = view.findViewById(R.id.sub_item)


        // Native ads need both the resource flag and the global showAds switch. Banners are loaded
        // only when native ads are off and ads are on.
        if (requireContext().resources.getBoolean(R.bool.native_ads) && HomeActivityActivity.showAds) {
            loadNativeAd()
        } else {
            if (HomeActivityActivity.showAds) {
                CommonUtility.loadBannerAds(
                    amazonAdView, googleAdView,
                    requireActivity().applicationContext
                )
            }
        }

        // A row whose configured id is empty is hidden, but its click listener is still set below.
        if (resources.getString(R.string.facebook_page_id).equals("", ignoreCase = true)) {
            llFacebookLike?.visibility = View.GONE
        }
        llFacebookLike?.setOnClickListener {
            val newUrl = resources.getString(R.string.facebook_url) + "/" +
                    resources.getString(R.string.facebook_page_id)
            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(newUrl)))
        }
        if (resources.getString(R.string.twitter_uid).equals("", ignoreCase = true)) {
            lltwitterLike?.visibility = View.GONE
        }
        lltwitterLike?.setOnClickListener {
            val name = resources.getString(R.string.twitter_uid)
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/$name"))
            startActivity(intent)
        }

        if (!HomeActivityActivity.showAds) {
            amazonAdView?.apply {
                visibility = View.GONE
            }
            googleAdView?.apply {
                visibility = View.GONE
            }
            adsLayout?.apply {
                visibility = View.GONE
            }
        } else {
            amazonAdView?.apply {
                visibility = View.VISIBLE
            }
            googleAdView?.apply {
                visibility = View.VISIBLE
            }

            // With native ads enabled the container is not shown here; publishAd makes it visible
            // once an ad arrives.
            val isNativeAdEnabled = context?.resources?.getBoolean(R.bool.native_ads)
            if (isNativeAdEnabled == false) {
                adsLayout?.apply {
                    visibility = View.VISIBLE
                }
            }
        }
        playPauseButton = view.findViewById(R.id.play_pause_view)
        title = view.findViewById(R.id.title)
        progress = view.findViewById(R.id.progress)
        artist = view.findViewById(R.id.artist)
        albumArt = view.findViewById(R.id.album_art)

        title?.text =
            StationCRUD.getStationNameForUrl(HomeActivityActivity.URL_NAME_IDENTIFIER, context)

        val stationComment: String? =
            StationCRUD.getStationCommentForUrl(HomeActivityActivity.URL_NAME_IDENTIFIER, context)
        artist?.apply {
            text = stationComment ?: ""
        }

        // Clearing the stream metadata makes the next "meta" event take the fallback branch in
        // onEvent until the stream supplies new values.
        StreamerService.artist = ""
        StreamerService.album = ""

        // The logo is loaded only for a value that is non-null, non-empty and not the text "null".
        // The placeholder covers both loading and failure.
        if (partialLogoUrl != null && !partialLogoUrl.equals("", ignoreCase = true) && !partialLogoUrl.equals(
                "null",
                ignoreCase = true
            )
        ) {
            Glide.with(requireContext())
                .load("http://radio-logos.example/logos/$partialLogoUrl")
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(albumArt!!)
        }

        playPauseButton?.apply {
            setOnClickListener {
                // A true result from the forbidden check ends the click before any state changes.
                if (StreamerService.checkIfForbidden(this@PlayerFragment.context, true)) return@setOnClickListener

                // Example: when stopped and online with no running service, the click starts the
                // service with the play action. When stopped and online with the service running,
                // it posts a play event and shows the spinner until a buffering event arrives.
                // When playing, or when stopped while offline, the click falls to the pause
                // branch.
                if (!StreamerService.isStreamerPlaying() && isOnline) {
                    if (!isMyServiceRunning(activity, StreamerService::class.java)) {
                        val startIntent = Intent(
                            requireActivity().applicationContext,
                            StreamerService::class.java
                        )
                        startIntent.action =
                            StreamerService.ACTION_PLAY + HomeActivityActivity.PACKAGE_NAME
                        requireActivity().startService(startIntent)
                        HomeActivityActivity.isPlayerPaused = false
                    } else {
                        EventBus.getDefault().post(
                            PlayerEventPlayerToService(
                                HomeActivityActivity.PACKAGE_NAME + "play"
                            )
                        )
                        pausedByUser = false
                        progress?.visibility = View.VISIBLE
                        playPauseButton?.visibility = View.GONE
                    }
                } else {
                    // Marks the pause as the user's, which keeps the offline Handler message from
                    // showing the spinner.
                    EventBus.getDefault().post(
                        PlayerEventPlayerToService(
                            HomeActivityActivity.PACKAGE_NAME + "pause"
                        )
                    )
                    pausedByUser = true
                }
            }
        }

        // Runs after the station comment was written into the artist label, so when not casting
        // the label is cleared again.
        handleLocalPlayerState()

        btRemoveAds?.apply {
            setOnClickListener { onRemoveAdsClick() }
        }

        return view
    }

    /**
     * Delegates to the host. Without the interface, it only logs an error with a stack trace.
     */
    private fun onRemoveAdsClick() {
        activityInteraction?.apply {
            performClickOnRemoveAds()
        } ?: run {
            Log.e(TAG, "onRemoveAdsClick: ", Exception("Activity interaction is null, unable to invoke performClickOnRemoveAds()"))
        }

    }

    /**
     * Releases both banner views and removes the local broadcast receiver registered in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        amazonAdView!!.destroy()
        googleAdView?.destroy()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(homeBroadcastReceiver)
    }

    /**
     * Handles messages from StreamerService, with every comparison ignoring case. Play and pause
     * messages log an analytics hit and change the icon, buff_start and buff_end swap the button
     * and the spinner, and meta refreshes the artist label.
     */
    @Subscribe
    fun onEvent(event: PlayerEventServiceToPlayer) {
        val message = event.message
        if (message.equals(
                HomeActivityActivity.PACKAGE_NAME + "play",
                ignoreCase = true
            )
            || message.equals(
                HomeActivityActivity.PACKAGE_NAME + "pause",
                ignoreCase = true
            )
        ) {
            // The hit sent depends on the streamer state at the time of the event, not on which of
            // the two messages arrived.
            if (StreamerService.isStreamerPlaying()) {
                mTracker!!.send(HitBuilders.ScreenViewBuilder().build())
                mTracker!!.send(
                    HitBuilders.EventBuilder()
                        .setCategory("UI")
                        .setAction("Play Button")
                        .setLabel(HomeActivityActivity.PACKAGE_NAME + "play")
                        .build()
                )
            } else {
                mTracker!!.send(HitBuilders.ScreenViewBuilder().build())
                mTracker!!.send(
                    HitBuilders.EventBuilder()
                        .setCategory("UI")
                        .setAction("Stop Button")
                        .setLabel("Stop")
                        .build()
                )
            }
        }
        // A play message shows the play icon and a pause message shows the pause icon.
        if (message.equals(HomeActivityActivity.PACKAGE_NAME + "play", ignoreCase = true)) {
            playPauseButton!!.setImageDrawable(resources.getDrawable(R.drawable.ic_play_w))
        } else if (message.equals(HomeActivityActivity.PACKAGE_NAME + "pause", ignoreCase = true)) {
            playPauseButton!!.setImageDrawable(resources.getDrawable(R.drawable.ic_pause_w))
        }
        if (message.equals("buff_start", ignoreCase = true)) {
            playPauseButton!!.visibility = View.GONE
            progress!!.visibility = View.VISIBLE
        } else if (message.equals("buff_end", ignoreCase = true)) {
            playPauseButton!!.visibility = View.VISIBLE
            progress!!.visibility = View.GONE
        }

        // Metadata is applied only while HomeActivityActivity.updatingMetaData is set; otherwise
        // meta events are ignored.
        if (message.equals("meta", ignoreCase = true)) {
            if (HomeActivityActivity.updatingMetaData) {

                // If either value is empty, the station comment replaces StreamerService.artist.
                // When StreamerService.artist is empty, contains("") is true, so the label stays
                // as it is and only the stored artist changes. On the next meta event with an
                // empty album, the label is set to the comment unless it already contains it.
                if (StreamerService.album.equals("", ignoreCase = true) || StreamerService.artist.equals(
                        "",
                        ignoreCase = true
                    )
                ) {
                    // No stream metadata: fall back to the current station's comment
                    val gotArtist = StationCRUD.getStationCommentForUrl(
                        HomeActivityActivity.MRL,
                        context
                    )
                    if (!artist!!.text.toString().contains(StreamerService.artist!!)) {
                        artist!!.text = gotArtist
                    }
                    StreamerService.artist = gotArtist ?: ""
                } else {
                    // The label is rewritten only if it lacks the album or the artist, so repeated
                    // meta events with the same values leave it alone.
                    if (!artist!!.text.toString().contains(StreamerService.album!!)
                                || !artist!!.text.toString().contains(StreamerService.artist!!)
                    ) {
                        artist!!.text = "${StreamerService.artist} - ${StreamerService.album}"
                        // Example: artist "Band" and album " " give "Band -  ", which trims to
                        // "Band -". Every hyphen in the label is then turned into a space,
                        // including any inside the names.
                        if (artist!!.text.toString().trim { it <= ' ' }.endsWith("-")) {
                            artist!!.text = artist!!.text.toString().replace("-", " ")
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the EventBus subscription; onResume registers again.
     */
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Called by the network change observable whenever connectivity changes.
     * When the network is lost, the handler is told to show the buffering state.
     *
     * @param observable The network change `Observable`
     * @param data Whether the device is online, as a `Boolean`.
     */
    override fun update(observable: Observable, data: Any) {
        // The payload is cast straight to Boolean. Only a lost connection sends a Handler message.
        // Coming back online changes isOnline but leaves the views alone until a streamer event or
        // a resume updates them.
        isOnline = data as Boolean
        if (!isOnline) {
            val msg = mHandler.obtainMessage()
            msg.what = -1
            val offlineData = Bundle()
            offlineData.putString("offline", "i am offline")
            msg.data = offlineData
            msg.sendToTarget()
        }
    }

    /**
     * While casting, the local controls are hidden and the label shows the cast text. Otherwise
     * the label is cleared and the button is shown, with the spinner left as it was.
     */
    private fun handleLocalPlayerState() {
        if (HomeActivityActivity.playingOnCast) {
            progress!!.visibility = View.GONE
            playPauseButton!!.visibility = View.GONE
            artist!!.text = getString(R.string.played_on_cast)
        } else {
            artist!!.text = ""
            playPauseButton!!.visibility = View.VISIBLE
        }
    }

    /**
     * Called when an [AdLoader] has loaded an ad; inflates the native ad view and
     * shows it in the player's ad container.
     *
     * @param ad The ad that should be displayed.
     */
    override fun publishAd(ad: UnifiedNativeAd) {
        // View work is dispatched to the main thread. adsLayout is made visible before inflation,
        // so it stays visible even when the context is gone and no ad view is added.
        CoroutineScope(Dispatchers.Main).launch {
            adsLayout?.visibility = View.VISIBLE

            // context is null once the fragment is detached, which leaves inflater and adItem
            // null.
            val inflater =
                context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater

            val adItem =
                inflater?.inflate(R.layout.native_ad_player_item, null) as? UnifiedNativeAdView

            if (adItem != null) {
                populateSimpleTemplateAdView(ad, adItem)

                playerNativeAdContainer?.apply {
                    // Clearing first keeps a single native ad in the container when ads arrive
                    // again.
                    removeAllViews()
                    addView(adItem)
                }
            }
        }


    }

    /**
     * Fills the headline, body and first image from the ad and registers each view with the
     * UnifiedNativeAdView as that asset's view. The ids are looked up inside the inflated ad
     * layout, not the player layout.
     */
    private fun populateSimpleTemplateAdView(ad: UnifiedNativeAd?, adView: UnifiedNativeAdView) {

        val headlineView = adView.findViewById<TextView>(R.id.item_name)
        val captionView = adView.findViewById<TextView>(R.id.sub_item)
        // Register the view used for each individual asset.
        adView.headlineView = headlineView
        // A null ad gives null text here.
        headlineView.text = ad?.headline

        captionView.text = ad?.body
        adView.bodyView = captionView

        val mainImage = adView.findViewById<ImageView>(R.id.logo)
        mainImage.adjustViewBounds = true
        // Requires a non-null ad; otherwise this line throws. An ad with no image leaves it empty.
        mainImage.setImageDrawable(ad!!.images.getOrNull(0)?.drawable)
        adView.imageView = mainImage


    }

    /**
     * Implemented by the host activity so the fragment can trigger the remove-ads flow and ask
     * whether the button should be shown.
     */
    interface ActivityInteraction {

        fun performClickOnRemoveAds()

        fun getRemoveAdsBtnVisibility(): Int
    }

    /**
     * Declared as an inner class so it can use the fragment's requireContext and getString.
     */
    inner class PlayerFragmentBroadcastReceiver :BroadcastReceiver(){

        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action){
                "sia.utility.BROADCAST_LOCAL_PLAYER_STATUS" -> {

                    // A missing extra reads as false, so a broadcast without it stops local
                    // playback. enable is stored in the companion.
                    enable = intent.getBooleanExtra(KEY_ENABLE, false)
                    if (enable) {
                        playPauseButton!!.visibility = View.VISIBLE
                        artist!!.text = ""
                    } else {
                        // Local playback is stopped in two ways, by a push_stop action sent to the
                        // service and by a "stop" event over EventBus. The controls are then
                        // hidden and the cast text is shown.
                        val startIntent = Intent(this@PlayerFragment.context, StreamerService::class.java)
                        startIntent.action = "push_stop" + HomeActivityActivity.PACKAGE_NAME
                        requireContext().startService(startIntent)

                        EventBus.getDefault().post(PlayerEventPlayerToService("stop"))
                        progress!!.visibility = View.GONE
                        playPauseButton!!.visibility = View.GONE
                        artist!!.text = getString(R.string.played_on_cast)
                    }
                }
            }
        }

    }

    /**
     * The companion holds player views and flags shared by every instance, along with static
     * helpers that other classes can call.
     */
    companion object {
        private var adsLayout: FrameLayout? = null
        private val TAG = PlayerFragment::class.java.simpleName
        private var PARTIAL_LOGO_URL = "partial_logo_url"
        /**
         * Read by the Handler to suppress the offline spinner. The pause branch sets it true, and
         * the play-event branch sets it false.
         */
        @JvmField
        var pausedByUser = false
        @JvmField
        var currentlyPlayedUrlOnCast = "not yet"
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment PlayerFragment.
         */
        @JvmStatic
        fun newInstance(logoUrl: String?): PlayerFragment {
            val fragment = PlayerFragment()
            val args = Bundle()
            args.putString(PARTIAL_LOGO_URL, logoUrl)
            fragment.arguments = args
            return fragment
        }

        private var playPauseButton: ImageView? = null
        @JvmField
        var PLAYER_STATE = 0

        private var progress: ProgressBar? = null
        @JvmField
        var partialLogoUrl: String? = null

        private var artist: TextView? = null

        private var albumArt: ImageView? = null

        private var mediadata: MediaInfo? = null
        @JvmField
        var KEY_ENABLE = "key_enable"
        private var enable: Boolean = true

        private var title: TextView? = null

        // Creates a new mediadata with the MediaMetadata
        @JvmStatic
        fun toCastMediaMetadata(mContext: Context): MediaInfo? {
            // Returns null when no station is selected. Otherwise it builds a buffered music
            // stream whose content id is the current MRL, keeps it in mediadata and returns it.
            var info: MediaInfo? = null
            if (HomeActivityActivity.rawSelectedStation != null) {
                val metaData = getMediaMetadata(mContext)
                mediadata = MediaInfo.Builder(HomeActivityActivity.MRL)
                    .setContentType(findContentType())
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(metaData)
                    .build()
                info = mediadata
            }
            return info
        }

        /**
         * The title is the station name, and the subtitle and album title are both the app name.
         * Requires a selected station.
         */
        private fun getMediaMetadata(mContext: Context): MediaMetadata {
            val mediaMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK)

            mediaMetadata.putString(
                MediaMetadata.KEY_TITLE,
                HomeActivityActivity.rawSelectedStation!!.name
            )
            mediaMetadata.putString(
                MediaMetadata.KEY_SUBTITLE, mContext.getString(
                    R.string.app_name
                )
            )
            mediaMetadata.putString(
                MediaMetadata.KEY_ALBUM_TITLE, mContext.getString(
                    R.string.app_name
                )
            )
            // The logo URL is passed as an encoded path rather than parsed, so the whole string
            // becomes the Uri path.
            val url = Uri.Builder().encodedPath(getImageUrl(mContext)).build()
            val image = WebImage(url)
            // The same logo is added twice
            mediaMetadata.addImage(image)
            mediaMetadata.addImage(image)
            return mediaMetadata
        }

        /**
         * Example: headers with Content-Type ["audio/aacp"] give "audio/aacp". A null or empty
         * header map, no Content-Type key, an empty list or a null first entry all give
         * "audio/mpeg". Only the first value is used.
         */
        private fun findContentType(): String {
            if (HomeActivityActivity.currentStreamHeader == null ||
                HomeActivityActivity.currentStreamHeader!!.isEmpty()
            ) return "audio/mpeg"
            val contentTypes = HomeActivityActivity.currentStreamHeader!!["Content-Type"]
            return if (contentTypes != null && contentTypes.size > 0 && contentTypes[0] != null) {
                contentTypes[0]
            } else "audio/mpeg"
        }

        /**
         * Appends the station's logo field to a fixed logo base; mContext is not used.
         */
        private fun getImageUrl(mContext: Context): String {
            return "http://radio-logos.example/logos/" + HomeActivityActivity.rawSelectedStation!!.logo
        }

        /**
         * Scans running services, up to Int.MAX_VALUE entries, and matches on the fully qualified
         * class name. A null activity throws at the first line.
         */
        @JvmStatic
        fun isMyServiceRunning(activity: Activity?, serviceClass: Class<*>): Boolean {
            val manager = activity!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if (serviceClass.name == service.service.className) {
                    return true
                }
            }
            return false
        }
    }
}
