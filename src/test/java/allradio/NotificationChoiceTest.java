/*
 * Starts the app with a single extra on the launch intent, as a notification would, and checks
 * what the home screen then does: lists a category, plays a station found by id, opens a store
 * page, asks billing, or shows podcasts. Station ids such as 101 and the expected stream URLs come
 * from the stub server's feeds, which every test starts from afresh. Playback checks stop at the
 * service's start intent and HomeActivityActivity.MRL; no service is run here.
 */
package allradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import allradio.podcast.PodcastListFragment;
import allradio.splash.SplashAgain;
import allradio.streamer.streamer.StreamerService;
import allradio.utility.SettingPref;

import android.content.Intent;

import com.blumedialab.allradio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** A start from a notification: each extra SplashAgain.handleFireBase keeps ends in what the home screen does. */
@RunWith(RobolectricTestRunner.class)
public class NotificationChoiceTest extends AppHarness {

    /**
     * The intent has no launcher category, only the one extra under test.
     */
    private static HomeActivityActivity startWith(String extra, String value) {
        return launchToHome(new Intent(Intent.ACTION_MAIN).putExtra(extra, value), 0);
    }

    /** Waits for the station lookup to start the streaming service and returns its intent. */
    private static Intent startedStream(HomeActivityActivity home) {
        // A one-slot array holds the result because the lambda cannot assign a local;
        // getNextStartedService removes what it returns, so each intent is seen once.
        Intent[] service = new Intent[1];
        waitUntil("the stream to start", () -> (service[0] = shadowOf(home).getNextStartedService()) != null);
        return service[0];
    }

    @Test
    public void genreShowsThatCategorysStations() {
        HomeActivityActivity home = startWith("genre", "2");
        // Genre 2 holds just these two of the feed's six stations.
        assertEquals(Arrays.asList("Closed Doors FM", "Honky Tonk Radio"), listedStations(home));
    }

    @Test
    public void streamPlaysThatStation() {
        HomeActivityActivity home = startWith("stream", "101");

        Intent service = startedStream(home);
        assertEquals(StreamerService.ACTION_PLAY + home.getPackageName(), service.getAction());
        assertEquals("http://radio.example/stream/country-gold", HomeActivityActivity.MRL);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.player_container) instanceof PlayerFragment);
        // The stored notification station id is cleared once it has been used.
        assertEquals("", SettingPref.getStartFromNotifStationId(home));
    }

    @Test
    public void streamChosenWhileTheHomeScreenIsUpPlaysThere() {
        // With location already granted, the second SplashAgain does not stop at the location
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<HomeActivityActivity> home = launchToHomeScreen(new Intent(Intent.ACTION_MAIN), 0);

        SplashAgain splash = Robolectric.buildActivity(SplashAgain.class, new Intent(Intent.ACTION_MAIN).putExtra("stream", "102")).setup().get();
        Intent toHome = nextStarted(splash, 0);
        int clearTopSingleTop = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Both flags must be set, so the running home screen is reused instead of a second one
        // being stacked.
        assertEquals(clearTopSingleTop, toHome.getFlags() & clearTopSingleTop);
        // Delivers the intent to the live home screen, as Android does for a single-top activity
        // already on top.
        home.newIntent(toHome);

        assertEquals(StreamerService.ACTION_PLAY + home.get().getPackageName(), startedStream(home.get()).getAction());
        assertEquals("http://radio.example/stream/honky-tonk", HomeActivityActivity.MRL);
    }

    @Test
    public void latestPlaysTheLastPlayedStation() {
        // Station 104 in the stub feed streams prairie-talk.
        SettingPref.setLastPlayedStation("104", RuntimeEnvironment.getApplication());
        HomeActivityActivity home = startWith("latest", "yes");

        startedStream(home);
        assertEquals("http://radio.example/stream/prairie-talk", HomeActivityActivity.MRL);
    }

    @Test
    public void otherAndVersionOpenTheStorePageOfThePackage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both extras are expected to give the same store intent built from the package name.
        for (String extra : new String[]{"other", "version"}) {
            HomeActivityActivity home = startWith(extra, "com.example.other");
            Intent page = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.example.other", page.getDataString());
        }
    }

    @Test
    public void removeadsAsksTheStoreWhichAnswersUnpaid() {
        // resetApp sets the billing stub to unpaid, so the store answer is "not bought" and ads
        // stay on.
        startWith("removeads", "1");
        assertEquals("Remove ads was not bought", ShadowToast.getTextOfLatestToast());
        assertTrue(HomeActivityActivity.showAds);
    }

    @Test
    public void podcastsShowsThePodcastList() {
        HomeActivityActivity home = startWith("podcasts", "1");
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof PodcastListFragment);
    }
}
