/*
 * Robolectric tests that drive the home screen through native and banner ads, the remove-ads
 * button, Cast playback and analytics reporting. Before each test, openHome clears the statically
 * held ad listener and Firebase events, then launches the home activity. Tests feed ads either
 * through the listener ShadowAdLoaderBuilder captured last or through a fragment's publishAd, and
 * read reporting back from the "Tracker" log tag and ShadowFirebaseAnalytics.events. Ads are
 * Mockito mocks built by ad and withoutImage, so no ad network is involved.
 */
package allradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import allradio.podcast.PodcastListFragment;
import allradio.streamer.streamer.StreamerService;
import allradio.utility.CommonUtility;
import allradio.utility.SettingPref;
import allradio.utility.models.StationModel;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amazon.device.ads.AdLayout;
import com.blumedialab.allradio.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.dynamic.ObjectWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import stubs.billing.RemoveAdsBilling;
import stubs.cast.CastSession;

/** Native and banner ads, remove-ads, Cast and analytics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAdLoaderBuilder.class, ShadowFirebaseAnalytics.class},
        instrumentedPackages = {"com.google.android.gms.ads", "com.google.firebase.analytics"})
public class AdsCastAnalyticsTest extends AppHarness {
    // Set by openHome; one test replaces it with a second launch after installing Google Play
    // services.
    private HomeActivityActivity home;

    @Before
    public void openHome() {
        // Both holders are static, so without this reset a listener or event left by an earlier
        // test could satisfy this test's checks.
        ShadowAdLoaderBuilder.lastListener = null;
        ShadowFirebaseAnalytics.events.clear();
        // Runs before the launch so that whatever it sets up is in place when the home screen
        // first loads.
        addStreams();
        home = launchToHome(new Intent(Intent.ACTION_MAIN), 0);
    }

    // Beyond the stubs below, every call falls back to Mockito defaults, such as null text and
    // empty lists.
    private static UnifiedNativeAd ad(String headline) {
        // The SDK asks the ad for its internal wrapper when a view shows it.
        UnifiedNativeAd ad = mock(UnifiedNativeAd.class, call -> call.getMethod().getName().startsWith("zz")
                ? ObjectWrapper.wrap(new Object()) : RETURNS_DEFAULTS.answer(call));
        NativeAd.Image image = mock(NativeAd.Image.class);
        // A plain coloured drawable gives the image view something real to draw.
        when(image.getDrawable()).thenReturn(new ColorDrawable(0xFFFFC107));
        when(ad.getHeadline()).thenReturn(headline);
        when(ad.getBody()).thenReturn("Sponsored");
        when(ad.getImages()).thenReturn(Collections.singletonList(image));
        return ad;
    }

    // The same ad with an empty image list, for the path that shows an ad without a picture.
    private static UnifiedNativeAd withoutImage(String headline) {
        UnifiedNativeAd ad = ad(headline);
        when(ad.getImages()).thenReturn(Collections.emptyList());
        return ad;
    }

    // Reads the adapter's backing list, where an ad row is a StationModel whose getAd is set, so
    // row 0 can be checked by identity.
    private List<Object> stationRows() {
        return ((StationListAdapter) ((RecyclerView) home.findViewById(R.id.recyclerView)).getAdapter()).getMObjects();
    }

    @Test
    public void nativeAdsTopTheStationListReplacingTheLastAndFillThePlayer() {
        UnifiedNativeAd first = ad("First ad");
        ShadowAdLoaderBuilder.lastListener.onUnifiedNativeAdLoaded(first);
        waitUntil("the ad row", () -> ((StationModel) stationRows().get(0)).getAd() == first);
        assertEquals(7, stationRows().size());
        assertEquals("First ad", rowTexts(home.findViewById(R.id.recyclerView), R.id.item_name).get(0));

        StationListFragment list = (StationListFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_container);
        UnifiedNativeAd second = ad("Second ad");
        list.publishAd(second);
        waitUntil("the next ad", () -> true);
        assertSame(second, ((StationModel) stationRows().get(0)).getAd());
        // Still 7 after a second ad, so a new ad takes over the existing ad row at the top instead
        // of adding another.
        assertEquals(7, stationRows().size());
        list.publishAd(withoutImage("Plain ad"));
        waitUntil("the plain ad", () -> true);
        assertEquals("Plain ad", rowTexts(home.findViewById(R.id.recyclerView), R.id.item_name).get(0));

        clickStation(home, "Country Gold");
        waitUntil("the player", () -> home.findViewById(R.id.playerNativeAdContainer) != null);
        // Once the player is up, the next ad the captured listener receives goes into the player's
        // container as its single child.
        ShadowAdLoaderBuilder.lastListener.onUnifiedNativeAdLoaded(ad("Player ad"));
        ViewGroup playerAd = home.findViewById(R.id.playerNativeAdContainer);
        waitUntil("the player's ad", () -> playerAd.getChildCount() == 1);
        assertEquals("Player ad", ((TextView) playerAd.findViewById(R.id.item_name)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ads_layout).getVisibility());
        ((PlayerFragment) home.getSupportFragmentManager().findFragmentById(R.id.player_container)).publishAd(withoutImage("Plain player ad"));
        waitUntil("the plain player ad", () -> "Plain player ad".equals(((TextView) playerAd.findViewById(R.id.item_name)).getText().toString()));
    }

    @Test
    public void theAdTimerGoesRoundTheAdsThatLoaded() {
        // DispenseAdsTimer is an inner class, so it is built on this dispenser and run directly
        // without waiting on a real timer.
        NativeAdLoaderDispenser dispenser = new NativeAdLoaderDispenser();
        List<UnifiedNativeAd> published = new ArrayList<>();
        dispenser.setAdPublisher(published::add);
        UnifiedNativeAd only = ad("Only ad");
        dispenser.getReceivedAdList().add(only);

        dispenser.new DispenseAdsTimer().run();
        dispenser.new DispenseAdsTimer().run();
        // With only one received ad, each run publishes it again, so the rotation wraps back to
        // the first ad.
        assertEquals(Arrays.asList(only, only), published);
    }

    @Test
    public void anAdBeforeThePodcastsArriveShowsAlone() {
        // Held requests keep the podcast data from arriving, so the list is empty when the ad
        // comes in; releasing them at the end leaves nothing pending.
        server.holdRequests(true);
        home.onGenreChoosedInDrawer("", "Podcasts", false, false, false);
        waitUntil("the podcast list", () -> true);
        PodcastListFragment podcasts = (PodcastListFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_container);

        podcasts.publishAd(withoutImage("Early ad"));
        waitUntil("the ad row", () -> true);
        assertEquals(Collections.singletonList("Early ad"), rowTexts(home.findViewById(R.id.recyclerViewPodcastCategory), R.id.item_name));
        server.holdRequests(false);
    }

    @Test
    public void podcastAdsLoadOnlyWithGooglePlayServices() {
        home.onGenreChoosedInDrawer("", "Podcasts", false, false, false);
        // The listener present after the first Podcasts selection is kept, to show that selecting
        // Podcasts again registers no new loader.
        UnifiedNativeAd.OnUnifiedNativeAdLoadedListener stationListener = ShadowAdLoaderBuilder.lastListener;
        assertNotNull(stationListener);
        home.onGenreChoosedInDrawer("", "Podcasts", false, false, false);
        assertSame("no loader without Google Play services", stationListener, ShadowAdLoaderBuilder.lastListener);

        // A package under the Play services name, coarse location granted and a fresh launch come
        // before the podcast screen's loader is expected to deliver an ad.
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(home.getPackageManager()).installPackage(services);
        shadowOf(home.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        home = launchToHome(new Intent(Intent.ACTION_MAIN), 0);
        home.onGenreChoosedInDrawer("", "Podcasts", false, false, false);
        waitUntil("the podcasts", () -> true);
        UnifiedNativeAd ad = ad("Podcast ad");
        ShadowAdLoaderBuilder.lastListener.onUnifiedNativeAdLoaded(ad);
        RecyclerView podcasts = home.findViewById(R.id.recyclerViewPodcastCategory);
        // Four rows counting the ad, which sits first.
        waitUntil("the podcast ad row", () -> podcasts.getAdapter().getItemCount() == 4);
        assertEquals("Podcast ad", rowTexts(podcasts, R.id.item_name).get(0));
    }

    @Test
    public void bannerPathLoadsTheStoredAdService() {
        AdLayout amazon = home.findViewById(R.id.amazon_adview);
        AdView google = home.findViewById(R.id.googleAdView);

        // whichAdServiceToUse is called after each stored change and before loadBannerAds, so the
        // stored choice is read before the banner loads.
        SettingPref.setAdServiceName("amazon", home);
        CommonUtility.whichAdServiceToUse(home);
        CommonUtility.loadBannerAds(amazon, google, home);
        assertNotNull(amazon.getLastLoad());

        amazon.destroy();
        SettingPref.setAdServiceName("google", home);
        CommonUtility.whichAdServiceToUse(home);
        CommonUtility.loadBannerAds(amazon, google, home);
        assertNull(amazon.getLastLoad());
        assertTrue(google.isLoading());
    }

    @Test
    public void removeAdsStaysUnpaidUntilTheStoreSaysPaid() {
        clickStation(home, "Country Gold");
        waitUntil("the player", () -> home.findViewById(R.id.btRemoveAds) != null);
        View button = home.findViewById(R.id.btRemoveAds);
        assertEquals(View.VISIBLE, button.getVisibility());

        // An unpaid click only shows a toast; ads stay on and the button stays visible.
        button.performClick();
        assertEquals("Remove ads was not bought", ShadowToast.getTextOfLatestToast());
        assertTrue(HomeActivityActivity.showAds);
        assertEquals(View.VISIBLE, button.getVisibility());

        // Once the billing stub reports paid, the same click turns ads off and hides both the
        // button and frameLayout2.
        RemoveAdsBilling.setPaidForTest(true);
        button.performClick();
        assertFalse(HomeActivityActivity.showAds);
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.frameLayout2).getVisibility());
    }

    @Test
    public void aConnectedCastDevicePlaysTheStationUntilCastStops() {
        // Connecting the Cast stub before choosing a station sends playback to the cast device
        // instead of the local player.
        CastSession session = CastSession.connect();
        clickStation(home, "Country Gold");
        waitUntil("the cast", () -> session.getLoadedMedia() != null);
        waitUntil("the player", () -> home.findViewById(R.id.artist) != null
                && home.getString(R.string.played_on_cast).equals(((TextView) home.findViewById(R.id.artist)).getText().toString()));

        // The loaded media carries the station's stream URL, an audio/mpeg content type, the
        // station name as title and its logo as the first image.
        MediaInfo media = session.getLoadedMedia();
        assertEquals("http://radio.example/stream/country-gold", media.getContentId());
        assertEquals("audio/mpeg", media.getContentType());
        assertEquals("Country Gold", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("http://radio-logos.example/logos/country-gold.png", media.getMetadata().getImages().get(0).getUrl().toString());
        assertTrue(HomeActivityActivity.playingOnCast);
        assertEquals(View.GONE, home.findViewById(R.id.play_pause_view).getVisibility());

        // Stopping the cast ends the session and brings back the local play/pause control.
        HomeActivityActivity.stopCast(home);
        waitUntil("local playback", () -> home.findViewById(R.id.play_pause_view).getVisibility() == View.VISIBLE);
        assertNull(CastSession.getCurrentSession());
        assertFalse(HomeActivityActivity.playingOnCast);
    }

    @Test
    public void withNoCastDevicePlaybackStaysLocal() {
        // No CastSession.connect here, so nothing redirects playback and it stays local.
        play(home, "Country Gold");
        assertFalse(HomeActivityActivity.playingOnCast);
        assertEquals(View.VISIBLE, home.findViewById(R.id.play_pause_view).getVisibility());
    }

    private static String hits() {
        // All Tracker log messages joined by newlines; the tests pass this as the assertion
        // message, so a failure prints every hit.
        return ShadowLog.getLogsForTag("Tracker").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void stationPlaybackSongSearchAndPodcastClicksAreReported() {
        play(home, "Country Gold");
        // A manual play logs a Station event with the station name and the label MANUALLY, plus a
        // UI event for the play button.
        assertTrue(hits(), hits().contains("&ec=Station, &ea=Country Gold, Station Name =Country Gold, &el=MANUALLY }"));
        assertTrue(hits(), hits().contains("&ec=UI, &ea=Play Button"));
        // Waits for the now-playing report, whose label is the artist and title joined by a spaced
        // dash.
        waitUntil("the song", 20000, 100, () -> hits().contains("Now Playing Song Info"));
        assertTrue(hits(), hits().contains("&el=Dolly Parton  - Jolene"));
        home.findViewById(R.id.play_pause_view).performClick();
        waitUntil("the stop", () -> hits().contains("&ea=Stop Button"));

        ((EditText) home.findViewById(R.id.search)).setText("texan");
        waitUntil("the search", () -> true);
        clickStation(home, "Honky Tonk Radio");
        // The search event joins the query typed into the search box and the clicked station with
        // a slash.
        waitUntil("the search event", () -> ShadowFirebaseAnalytics.events.contains("Search texan/Honky Tonk Radio"));

        home.onGenreChoosedInDrawer("", "Podcasts", false, false, false);
        // After the first Podcasts selection the test waits for SettingPref's first-download flag,
        // then selects Podcasts again to show the stored list.
        waitUntil("the podcast download", () -> SettingPref.hasFirstPodcastDownloadDone(home));
        home.onGenreChoosedInDrawer("", "Podcasts", false, false, false);
        RecyclerView podcasts = home.findViewById(R.id.recyclerViewPodcastCategory);
        // A browser is registered for the podcast's web link so that the row click has an activity
        // to resolve its view intent.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/podcasts?feed=fiddle-talk")), browser);
        laidOut(podcasts).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The click's Firebase event is "Podcast" followed by the podcast name.
        assertEquals("Podcast Fiddle Talk", ShadowFirebaseAnalytics.events.get(ShadowFirebaseAnalytics.events.size() - 1));
    }
}
