/*
 * Hosts three fragment slots (drawer, content and player) and routes between them. Drawer choices
 * replace the content. A station lookup that succeeds starts StreamerService and shows the player.
 * Typing in the search box is broadcast locally. Choices that a notification stored in SettingPref
 * are read and then cleared on start and on each new intent, so each is acted on once. The
 * companion object holds playback state as static fields shared with the rest of the app. Its Cast
 * helpers set playingOnCast and broadcast whether local playback should be enabled.
 */
package allradio

import allradio.podcast.PodcastCategoryFragment
import allradio.podcast.PodcastListFragment
import allradio.streamer.streamer.StreamerService
import allradio.utility.SettingPref
import allradio.utility.database.crud.StationCRUD
import allradio.utility.models.StationModel

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.blumedialab.allradio.R

import stubs.billing.RemoveAdsBilling
import stubs.cast.CastSession

/**
 * The main screen: the drawer (categories and the podcast card), the content (a station list or
 * the podcasts), the search box and, once a station is chosen, the player.
 */
class HomeActivityActivity : AppCompatActivity(), DrawerFragment.PodcastClick,
    StationListFragment.OnFragmentInteractionListener, ChooseLanguageFragment.OnGenreChoosed,
    PlayerFragment.ActivityInteraction {

    /**
     * Only one screen is told of ad changes; a later setAdsTeller replaces the earlier one.
     */
    private var adsTeller: AdsTeller? = null
    private lateinit var drawerLayout: DrawerLayout

    fun setAdsTeller(adsTeller: AdsTeller) {
        this.adsTeller = adsTeller
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stored statically, because the service action in onStationListInteraction is suffixed
        // with this package name.
        PACKAGE_NAME = packageName
        // Play services count as available when their package is installed at all; its version and
        // state are not checked.
        isGooglePlayServicesAvailable = try {
            packageManager.getPackageInfo("com.google.android.gms", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        setContentView(R.layout.activity_home)
        drawerLayout = findViewById(R.id.drawer_layout)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<EditText>(R.id.search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null Editable is treated as empty text.
                val text = s?.toString() ?: ""
                // Clearing the box sends a separate removed action instead of an empty search,
                // e.g. deleting the last letter of "ja" sends BROADCAST_SEARCH_CHAR_REMOVED.
                val intent = if (text.isEmpty()) {
                    Intent(StationListFragment.BROADCAST_SEARCH_CHAR_REMOVED)
                } else {
                    Intent(StationListFragment.BROADCAST_SEARCH_CHAR_EMITTED)
                        .putExtra(StationListFragment.ACTION_CHAR_EMISSION, text)
                }
                LocalBroadcastManager.getInstance(this@HomeActivityActivity).sendBroadcast(intent)
            }
        })

        // Fragments are added only on a fresh start; after recreation the fragment manager
        // restores them, and the notification choices are not read again.
        if (savedInstanceState == null) {
            // commitNow makes the drawer present before the content and player steps below run.
            supportFragmentManager.beginTransaction()
                .replace(R.id.drawer_container, DrawerFragment())
                .commitNow()
            showChosenContent(true)
            // A stream that is already playing, e.g. when the screen is opened again, gets its
            // player shown.
            if (StreamerService.isStreamerPlaying()) showPlayer()
            // Runs after the content is shown, because playStation looks for the station list in
            // the content container.
            actOnNotificationChoice()
        }
    }

    /** The running screen, brought to the front by SplashAgain or Launcher, acts as at start. */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // With false, an ordinary relaunch keeps the current content; only a notification's
        // category choice or a pending podcast request replaces it.
        showChosenContent(false)
        actOnNotificationChoice()
    }

    /**
     * Shows the podcast list or the stored category's stations where a notification chose them;
     * at start the stored category's stations are shown anyway.
     */
    private fun showChosenContent(atStart: Boolean) {
        // Read and cleared together, so the flag applies to this call only.
        val genreChosen = SettingPref.getFromNotif(this)
        SettingPref.setFromNotif(false, this)
        // A pending podcast request wins over the category and is cleared before the podcast list
        // is shown.
        if (SettingPref.shouldShowPodcastList(this)) {
            SettingPref.shouldShowPodcastList(false, this)
            showContent(PodcastListFragment.newInstance())
        } else if (atStart || genreChosen) {
            showContent(StationListFragment.newInstance(SettingPref.getPrefStation(this)))
        }
    }

    /**
     * Acts once on what SplashAgain.handleFireBase stored from a notification, then forgets it.
     */
    private fun actOnNotificationChoice() {
        // All three values are read before any is cleared; the when acts only on the first choice
        // that matches, and the choices after it stay stored for a later call.
        val stationId = SettingPref.getStartFromNotifStationId(this)
        val otherPackage = SettingPref.getStartFromNotifIncomingPackage(this)
        val versionPackage = SettingPref.getStartFromNotifUpdatedVersion(this)
        when {
            stationId.isNotEmpty() -> {
                // Cleared before playing, so a failed lookup is not tried again on the next
                // intent.
                SettingPref.setStartFromNotifStationId("", this)
                playStation(StationCRUD.getStationById(stationId))
            }
            // Replays the last played station when asked; the flag is cleared first.
            SettingPref.shouldPlayLastStation(this) -> {
                SettingPref.shouldPlayLastStation(false, this)
                playStation(StationCRUD.getStationById(SettingPref.getLastPlayedStation(this)))
            }
            otherPackage.isNotEmpty() || versionPackage.isNotEmpty() -> {
                SettingPref.setStartFromNotifIncomingPackage("", this)
                SettingPref.setStartFromNotifUpdatedVersion("", this)
                // The other app's package wins when both are set, e.g. other "a.b" and version
                // "c.d" opens the store page of a.b; both values are cleared either way.
                val storePackage = if (otherPackage.isNotEmpty()) otherPackage else versionPackage
                openPage("https://play.google.com/store/apps/details?id=$storePackage")
            }
            // Read only when no earlier case matched.
            SettingPref.getStartFromNotifRemoveAdsId(this).isNotEmpty() -> {
                SettingPref.setStartFromNotifRemoveAdsId("", this)
                performClickOnRemoveAds()
            }
        }
    }

    /**
     * Plays a stored station the way a click on its row does.
     */
    private fun playStation(station: StationModel?) {
        // Nothing plays when the content container holds no station list or the station was not
        // found.
        val list = supportFragmentManager.findFragmentById(R.id.content_container) as? StationListFragment
        if (station == null || list == null) return
        // The full station model is stored statically before the click is replayed.
        rawSelectedStation = station
        SettingPref.setLastPlayedStation(station.id, this)
        // Passes position 0, and an empty logo when none is stored, because the click callback
        // takes non-null strings.
        list.onStationClicked(0, station.url, station.logo ?: "", station.name)
    }

    private fun openPage(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: android.content.ActivityNotFoundException) {
            Toast.makeText(this, "No app can open $url", Toast.LENGTH_LONG).show()
        }
    }

    private fun showContent(fragment: Fragment) {
        // commitNow replaces the content at once, so playStation can find the new list right after
        // this call.
        supportFragmentManager.beginTransaction()
            .replace(R.id.content_container, fragment)
            .commitNow()
    }

    private fun showPlayer() {
        // Each call builds a new PlayerFragment that replaces any player already shown.
        supportFragmentManager.beginTransaction()
            .replace(R.id.player_container, PlayerFragment.newInstance(PlayerFragment.partialLogoUrl))
            .commitNow()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up button opens or closes the drawer instead of navigating up.
        if (item.itemId == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START)
            else drawerLayout.openDrawer(GravityCompat.START)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onGenreChoosedInDrawer(id: String, name: String, isRadio: Boolean, extra1: Boolean, extra2: Boolean) {
        // Only radio choices are stored as the preferred category, which is what the screen opens
        // with at the next start; any podcast choice shows the podcast list whatever its id.
        if (isRadio) {
            SettingPref.setPrefStation(id, this)
            showContent(StationListFragment.newInstance(id))
        } else {
            showContent(PodcastListFragment.newInstance())
        }
        // The title becomes the chosen name, e.g. "All Stations".
        setTitle(name)
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    override fun podcastClickListner() {
        showContent(PodcastCategoryFragment.newInstance())
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    /**
     * Called off the main thread with the lookup's result: a failed lookup is told to the user,
     * any other starts the stream and shows the player.
     */
    override fun onStationListInteraction(id: String) {
        // Moves to the main thread, where the toast, the service start and the fragment
        // transaction are done.
        runOnUiThread {
            // The lookup signals failure with this exact text, compared ignoring case; any other
            // string counts as success.
            if (id.equals("Station not working", ignoreCase = true)) {
                Toast.makeText(this, id, Toast.LENGTH_LONG).show()
            } else {
                val intent = Intent(applicationContext, StreamerService::class.java)
                // The action is suffixed with the package name, so it depends on onCreate having
                // set PACKAGE_NAME.
                intent.action = StreamerService.ACTION_PLAY + PACKAGE_NAME
                startService(intent)
                showPlayer()
            }
        }
    }

    override fun performClickOnRemoveAds() {
        // Ads are hidden only when the purchase reports success; then the ads teller and any
        // player that is shown are told.
        if (RemoveAdsBilling.purchaseRemoveAds(this)) {
            showAds = false
            adsTeller?.toggleAds()
            (supportFragmentManager.findFragmentById(R.id.player_container) as? PlayerFragment)?.syncRemoveAdsButton()
        } else {
            Toast.makeText(this, "Remove ads was not bought", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Visible while ads are on, gone once remove-ads is bought.
     */
    override fun getRemoveAdsBtnVisibility(): Int = if (showAds) View.VISIBLE else View.GONE

    companion object {
        /**
         * Action of the local broadcast that carries PlayerFragment.KEY_ENABLE.
         */
        private const val BROADCAST_LOCAL_PLAYER_STATUS = "sia.utility.BROADCAST_LOCAL_PLAYER_STATUS"

        /** The stream that plays (or was last asked to play). */
        @JvmField
        var MRL: String = ""
        /** The station URL that was clicked; the station's name and comment are found by it. */
        @JvmField
        var URL_NAME_IDENTIFIER: String? = null
        @JvmField
        var title: String? = ""
        @JvmField
        var PACKAGE_NAME: String = ""
        @JvmField
        var rawSelectedStation: StationModel? = null
        /** The selected stream's response headers: case-insensitive names, status line under null. */
        @JvmField
        var currentStreamHeader: Map<String?, @JvmSuppressWildcards List<String>>? = emptyMap()
        /** True while remove-ads is not bought. */
        @JvmField
        var showAds = true
        @JvmField
        var isGooglePlayServicesAvailable = false
        @JvmField
        var isPlayerPaused = false
        /**
         * Set true by tryCast and false by stopCast.
         */
        @JvmField
        var playingOnCast = false
        @JvmField
        var updatingMetaData = false

        /**
         * Plays the selected station on the connected Cast device, if one is connected, and tells
         * the player to give up local playback.
         */
        @JvmStatic
        fun tryCast(context: Context?) {
            // Returns without change when there is no Cast session, no context or no metadata for
            // the selected station; playingOnCast then stays as it was.
            val session = CastSession.getCurrentSession() ?: return
            if (context == null) return
            val media = PlayerFragment.toCastMediaMetadata(context) ?: return
            session.load(media)
            // Marked only after load is called; local playback is then told to stop with enable
            // set to false.
            playingOnCast = true
            sendPlayerStatus(context, false)
        }

        /**
         * Ends the Cast session, if one is connected, and gives playback back to the player.
         */
        @JvmStatic
        fun stopCast(context: Context) {
            // Without a session nothing changes, including playingOnCast.
            val session = CastSession.getCurrentSession() ?: return
            session.end()
            playingOnCast = false
            sendPlayerStatus(context, true)
        }

        private fun sendPlayerStatus(context: Context, enableLocalPlayer: Boolean) {
            // Sent through LocalBroadcastManager, so only receivers in this app get it.
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                Intent(BROADCAST_LOCAL_PLAYER_STATUS).putExtra(PlayerFragment.KEY_ENABLE, enableLocalPlayer)
            )
        }
    }
}
