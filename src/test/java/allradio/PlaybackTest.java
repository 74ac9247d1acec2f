/*
 * Plays stub streams from end to end: a station row click, the URL lookup, the StreamerService
 * that runStartedServices builds from the app's start requests, and the player, notification and
 * audio handling around it. addStreams gives ShadowMediaPlayer each of the four stub streams with
 * a 600000 ms length and a 200 ms preparation delay, so playback starts only after the looper
 * clock has passed that delay; this is why playback waits use 50 or 100 ms steps. Tests drive
 * changes through clicks, broadcasts and direct calls on the service's focus listener, then wait
 * on StreamerService.isStreamerPlaying.
 */
package allradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import allradio.events.PlayerEventPlayerToService;
import allradio.streamer.streamer.StreamerService;
import allradio.utility.SettingPref;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.blumedialab.allradio.R;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Playing a station: lookup, service, player controls, now playing, notification and errors. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppHarness {
    /**
     * Set anew by openHome before each test.
     */
    private HomeActivityActivity home;

    @Before
    public void openHome() {
        // Each player keeps MediaPlayer's state rules, as a device's does: a call in a wrong state
        // puts it in its error state.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Must run before launchToHome so that the players the app creates find media info for the
        // stub URLs.
        addStreams();
        home = launchToHome(new Intent(Intent.ACTION_MAIN), 0);
    }

    private TextView playerText(int id) {
        // Searching inside the player container keeps views with the same id elsewhere in the home
        // layout from matching.
        return home.findViewById(R.id.player_container).findViewById(id);
    }

    private static int iconOf(View view) {
        // Gives the resource id the drawable was made from, to compare with R.drawable constants;
        // the view must be an ImageView.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private View playPause() {
        return home.findViewById(R.id.play_pause_view);
    }

    @Test
    public void tappingADirectStreamPlaysItAndShowsThePlayer() {
        clickStation(home, "Country Gold");
        // A dialog stays up while the lookup runs and must be gone once playback has started.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitForPlayback();

        assertEquals("http://radio.example/stream/country-gold", HomeActivityActivity.MRL);
        assertEquals("http://radio.example/stream/country-gold", SettingPref.getSelectedStationMrl(home));
        // The logo is stored in the app's settings file as a file name, not a full URL.
        assertEquals("country-gold.png", home.getSharedPreferences("allradio_settings", 0).getString("selected_station_logo_url", null));
        assertEquals("Country Gold", playerText(R.id.title).getText().toString());
        assertEquals(R.drawable.ic_pause_w, iconOf(playPause()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        View logo = home.findViewById(R.id.album_art);
        // The logo arrives after playback starts, so the test waits until the placeholder is
        // replaced.
        waitUntil("the logo", 20000, 50, () -> iconOf(logo) != R.drawable.placeholder);
        // Header names are read in lower case.
        assertEquals("audio/mpeg", HomeActivityActivity.currentStreamHeader.get("content-type").get(0));
    }

    @Test
    public void playlistsPlayTheirFirstStream() {
        play(home, "Honky Tonk Radio");
        assertEquals("http://radio.example/stream/honky-tonk", HomeActivityActivity.MRL);
        // The stop goes over EventBus, so the second station starts from a stopped stream.
        EventBus.getDefault().post(new PlayerEventPlayerToService("stop"));

        play(home, "Bluegrass Hills");
        assertEquals("http://radio.example/stream/bluegrass", HomeActivityActivity.MRL);
    }

    @Test
    public void anUnreachableStationIsNotWorkingAndNothingIsSaved() {
        clickStation(home, "Silent Station");
        waitUntil("the lookup", () -> "Station not working".equals(ShadowToast.getTextOfLatestToast()));

        // A failed lookup starts no service, saves no station and adds no player.
        assertNull(shadowOf(home).getNextStartedService());
        assertEquals("", SettingPref.getSelectedStationMrl(home));
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.player_container));
    }

    @Test
    public void cancellingTheDialogStopsTheLookup() throws Exception {
        // Held requests keep the lookup running, so the cancel lands mid-lookup.
        server.holdRequests(true);
        clickStation(home, "Country Gold");
        ShadowDialog.getLatestDialog().cancel();
        waitUntil("the cancel", () -> true);
        server.holdRequests(false);
        StationListFragment list = (StationListFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_container);
        // Joining the finder thread makes sure its late result has arrived before the checks show
        // it was dropped.
        list.getUrlFinderThread().join(20000);
        waitUntil("the lookup", () -> true);

        assertNull(shadowOf(home).getNextStartedService());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.player_container));
    }

    @Test
    public void playPauseButtonPausesAndResumesThroughTheServiceWithTheSpinner() {
        play(home, "Country Gold");
        connectivityChanged(NetworkInfo.State.CONNECTED, false);

        playPause().performClick();
        waitUntil("the pause", () -> !StreamerService.isStreamerPlaying());
        assertEquals(R.drawable.ic_play_w, iconOf(playPause()));
        // The latest wake lock must be released once playback is paused.
        assertFalse("the wake lock ends with playback", ShadowPowerManager.getLatestWakeLock().isHeld());

        playPause().performClick();
        // The spinner shows between the click and the resumed stream, then goes away.
        assertEquals(View.VISIBLE, home.findViewById(R.id.progress).getVisibility());
        waitUntil("the resume", 20000, 50, StreamerService::isStreamerPlaying);
        assertEquals(R.drawable.ic_pause_w, iconOf(playPause()));
        assertEquals(View.GONE, home.findViewById(R.id.progress).getVisibility());

        // The network is cleared in the shadow as well as in the broadcast, so whatever the app
        // reads agrees.
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        connectivityChanged(NetworkInfo.State.DISCONNECTED, true);
        waitUntil("the offline spinner", () -> home.findViewById(R.id.progress).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, playPause().getVisibility());
    }

    @Test
    public void playWhenTheServiceIsGoneStartsItAndPlays() {
        play(home, "Country Gold");
        connectivityChanged(NetworkInfo.State.CONNECTED, false);
        waitUntil("the network change", () -> true);
        // The service is destroyed and cleared from the running list; streamer is nulled so
        // runStartedServices builds a new one when the app asks.
        streamer.destroy();
        streamer = null;
        shadowOf(home.getSystemService(ActivityManager.class)).setServices(Collections.emptyList());

        playPause().performClick();
        waitForPlayback();
    }

    /** The broadcast Android sends when a network's state changes. */
    private static void connectivityChanged(NetworkInfo.State state, boolean noConnectivity) {
        // A Wi-Fi network info whose detailed state, connected flag and state all follow the one
        // state passed in.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, state == NetworkInfo.State.CONNECTED, state);
        // The broadcast reaches receivers only when the main looper next runs, which the waits
        // after each call do.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity));
    }

    private Notification notification() {
        // The notification passed to the service's last startForeground call.
        return shadowOf(streamer.get()).getLastForegroundNotification();
    }

    private String notificationText(int id) {
        // The notification's remote views are inflated into a throwaway parent so their texts can
        // be read.
        View view = notification().contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(home));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void nowPlayingShowsTheStreamTitleOnThePlayerAndTheNotification() {
        play(home, "Country Gold");
        // The stub stream's title carries artist and song, and the service keeps the song part in
        // album.
        waitUntil("the stream title", 20000, 100, () -> "Jolene".equals(StreamerService.album));

        // Runs of whitespace collapse to one space, so only the words are compared.
        assertEquals("Dolly Parton - Jolene", playerText(R.id.artist).getText().toString().replaceAll("\\s+", " "));
        assertEquals("Jolene", notificationText(R.id.album));
        assertEquals("Dolly Parton", notificationText(R.id.artist).trim());
        assertEquals("Country Gold", notificationText(R.id.title));
    }

    @Test
    public void aTitleWithoutADashFallsBackToTheStationComment() {
        play(home, "Prairie Talk");
        waitUntil("the fallback", 20000, 100,
                () -> "Talk and songs from the outback".equals(playerText(R.id.artist).getText().toString()));
        // Without a dash in the title, album stays empty and the player shows the station's
        // comment.
        assertEquals("", StreamerService.album);
    }

    @Test
    public void theNotificationsStopButtonStopsPlayback() {
        play(home, "Country Gold");
        View view = notification().contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(home));

        // Clicking the inflated stop button runs its click intent, and afterwards the stop must
        // count as the user's pause.
        view.findViewById(R.id.play_stop).performClick();
        waitUntil("the stop", () -> !StreamerService.isStreamerPlaying());
        assertTrue(PlayerFragment.pausedByUser);
    }

    @Test
    public void headsetUnplugNetworkLossAndFocusLossStopPlaybackAndFocusGainResumes() {
        play(home, "Country Gold");
        // The service itself is the audio focus listener, so focus changes are delivered by
        // calling it directly.
        AudioManager.OnAudioFocusChangeListener focus = streamer.get();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitUntil("the stop on a short loss", () -> !StreamerService.isStreamerPlaying());
        // A short loss stops playback but keeps focus, so a later gain can resume.
        assertNull("focus is kept for its return", shadowOf(home.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitUntil("the resume after a short loss", 20000, 50, StreamerService::isStreamerPlaying);

        // The noisy broadcast, which Android sends when a headset is unplugged, must stop
        // playback.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitUntil("the noisy stop", () -> !StreamerService.isStreamerPlaying());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitUntil("the resume on focus gain", 20000, 50, StreamerService::isStreamerPlaying);

        connectivityChanged(NetworkInfo.State.DISCONNECTED, false);
        waitUntil("the stop on network loss", () -> !StreamerService.isStreamerPlaying());
        // A network loss stops playback and tells the user with a toast.
        assertEquals("Network Connection lost", ShadowToast.getTextOfLatestToast());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitUntil("the resume", 20000, 50, StreamerService::isStreamerPlaying);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitUntil("the stop on focus loss", () -> !StreamerService.isStreamerPlaying());

        // Set by hand as a user's pause would, so the next focus gain must not resume playback.
        PlayerFragment.pausedByUser = true;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitUntil("the focus gain", () -> true);
        assertFalse("a user's pause is kept", StreamerService.isStreamerPlaying());
    }

    @Test
    public void aForbiddenStreamSaysSoAndNothingStarts() {
        clickStation(home, "Closed Doors FM");
        // The service starts even though the stream is refused, which is why the wait is on
        // streamer and not on playback.
        waitUntil("the service", () -> {
            runStartedServices();
            return streamer != null;
        });

        assertEquals("Stream cannot be played (403)", ShadowToast.getTextOfLatestToast());
        // The toast is cleared so the next assertion sees only what the play click produces.
        ShadowToast.reset();
        playPause().performClick();
        assertEquals("Stream cannot be played (403)", ShadowToast.getTextOfLatestToast());
        assertFalse(StreamerService.isStreamerPlaying());
    }

    @Test
    public void socialRowsHideWithEmptyIdsAndOpenTheirPages() {
        play(home, "Country Gold");
        View facebook = home.findViewById(R.id.llFacebookLike);
        View twitter = home.findViewById(R.id.lltwitterLike);
        // Both rows are hidden because the station's ids are empty, yet clicks still open each
        // site's base page.
        assertEquals(View.GONE, facebook.getVisibility());
        assertEquals(View.GONE, twitter.getVisibility());

        facebook.performClick();
        assertEquals("https://www.facebook.com/", shadowOf(home).getNextStartedActivity().getDataString());
        twitter.performClick();
        assertEquals("https://twitter.com/", shadowOf(home).getNextStartedActivity().getDataString());
    }
}
