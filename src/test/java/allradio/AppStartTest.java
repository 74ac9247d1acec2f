/*
 * Runs SplashAgain under Robolectric in each kind of app start and checks where the chain of
 * started activities ends and which catalogue the database then holds. First starts go online to
 * the stub server's feeds, go offline, or meet a feed host that answers 500. Later starts first
 * reach the home screen once through launchToHome, so a catalogue is already stored, then build a
 * second SplashAgain and check what it starts. AppHarness's @Before gives every test a reset app
 * and a fresh copy of the stub files, so feed edits and server answers stay within one test.
 */
package allradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import allradio.splash.SplashAgain;
import allradio.utility.SettingPref;
import allradio.utility.database.crud.CategoryCRUD;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

/** The app's starts: first online, offline, and later starts that sync the catalogue. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppHarness {
    /**
     * The names listedStations gives after the stub feeds were stored; assertEquals compares whole
     * lists, so their order counts too.
     */
    private static final java.util.List<String> FEED_STATIONS = Arrays.asList("Bluegrass Hills",
            "Closed Doors FM", "Country Gold", "Honky Tonk Radio", "Prairie Talk", "Silent Station");

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A launcher tap's intent, with no extras.
     */
    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void firstStartOnlineListsTheFeedStations() {
        Activity splash = Robolectric.buildActivity(SplashAgain.class, launcherIntent()).setup().get();
        // Two hops: the splash starts one activity, which starts HomeActivityActivity, or the cast
        // fails. With a step of 0 the looper clock never moves, so each start has to come from
        // finished work rather than a delayed timer.
        HomeActivityActivity home = (HomeActivityActivity) follow(follow(splash, 0), 0);

        assertTrue("the splash is done", splash.isFinishing());
        assertEquals(FEED_STATIONS, listedStations(home));
        try (android.database.Cursor categories = CategoryCRUD.getAllCategoriesRadio()) {
            // Three categories, the number in the stub feed.
            assertEquals(3, categories.getCount());
        }
        assertTrue(SettingPref.getXmlDownlaoded(context));
    }

    @Test
    public void firstStartOfflineStoresTheBundledCatalogueAndOpensLauncherAfterNineSeconds() {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // A null active network is what the shadow reports as no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity splash = Robolectric.buildActivity(SplashAgain.class, launcherIntent()).setup().get();

        // 8.9 s of looper time pass without any started activity; the 200 ms step of the follow
        // below takes the clock to 9.1 s on its first round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        HomeActivityActivity home = (HomeActivityActivity) follow(follow(splash, 200), 0);

        // Only the bundled catalogue's stations appear, none of the feed's.
        assertEquals(Arrays.asList("Bundled Bluegrass", "Bundled Country Classics"), listedStations(home));
        assertEquals(false, SettingPref.getXmlDownlaoded(context));
    }

    @Test
    public void firstStartWhoseFeedFailsStoresTheBundledCatalogue() {
        // Every request to the feed host now gets 500, so the download fails even though a network
        // is up.
        server.respondWith("radio-feeds.example", 500);
        Activity splash = Robolectric.buildActivity(SplashAgain.class, launcherIntent()).setup().get();
        HomeActivityActivity home = (HomeActivityActivity) follow(follow(splash, 0), 0);

        assertEquals(Arrays.asList("Bundled Bluegrass", "Bundled Country Classics"), listedStations(home));
        assertFalse(SettingPref.getXmlDownlaoded(context));
    }

    @Test
    public void laterStartWhoseSyncOutlastsThreeSecondsOpensOnlyTheLauncher() {
        // A first full start stores the catalogue, so the splash built below is a later start.
        launchToHome(launcherIntent(), 0);
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Held requests keep the sync from finishing, so with 100 ms steps the clock passes three
        // seconds and Launcher is what gets started.
        server.holdRequests(true);
        Activity splash = Robolectric.buildActivity(SplashAgain.class, launcherIntent()).setup().get();
        assertEquals(Launcher.class.getName(), nextStarted(splash, 100).getComponent().getClassName());

        // The count of log lines under this tag before the held requests are released; a larger
        // count afterwards marks the sync's result as handled, and the splash must still start
        // nothing more.
        int handled = ShadowLog.getLogsForTag("METHOD_CALLED").size();
        server.holdRequests(false);
        waitUntil("the sync's result", () -> ShadowLog.getLogsForTag("METHOD_CALLED").size() > handled);
        assertNull("no second start", shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void laterStartSyncsAndOpensHomeOnceLocationIsGranted() throws Exception {
        launchToHome(launcherIntent(), 0);
        // A changed name in this test's feed copy shows whether the later start downloaded the
        // feed again.
        editFeed("radio-feeds.example/streamitall/country9.0.xml", "<name>Country Gold</name>", "<name>Country Gold HD</name>");
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        Activity splash = Robolectric.buildActivity(SplashAgain.class, launcherIntent()).setup().get();
        // A single hop: this start goes straight to the home screen.
        HomeActivityActivity home = (HomeActivityActivity) follow(splash, 0);

        assertTrue(listedStations(home).contains("Country Gold HD"));
    }

    @Test
    public void laterStartAsksForLocationAndOpensHomeWhenDenied() {
        launchToHome(launcherIntent(), 0);
        SplashAgain splash = Robolectric.buildActivity(SplashAgain.class, launcherIntent()).setup().get();

        waitUntil("the location request", () -> shadowOf(splash).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission dialog as a started activity; it is taken off so that
        // the checks below see only the app's own starts.
        shadowOf(splash).getNextStartedActivity(); // the permission dialog
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // peek leaves the queue as it is, so a wrongly started activity would still fail the next
        // assertion.
        assertNull("the 3 s timer must not open Launcher while the request is open", shadowOf(splash).peekNextStartedActivity());

        // Robolectric never answers the request itself, so the denial is delivered by calling the
        // callback directly.
        splash.onRequestPermissionsResult(1235, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(HomeActivityActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterStartWhoseSyncFailsOpensLauncherAfterThreeSeconds() throws Exception {
        launchToHome(launcherIntent(), 0);
        server.respondWith("radio-feeds.example", 500);

        // Because the feed host answers 500, this edit is never downloaded, and the list must
        // still match FEED_STATIONS stored by the first start.
        editFeed("radio-feeds.example/streamitall/country9.0.xml", "<name>Country Gold</name>", "<name>Country Gold HD</name>");

        Activity splash = Robolectric.buildActivity(SplashAgain.class, launcherIntent()).setup().get();
        Activity next = follow(splash, 100);

        assertTrue(next instanceof Launcher);
        assertEquals(FEED_STATIONS, listedStations(follow(next, 0)));
    }
}
