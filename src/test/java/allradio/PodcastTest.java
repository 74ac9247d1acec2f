/*
 * Drives the home screen's podcast flows under Robolectric against the harness's stub feeds, and
 * checks both the shown rows and the stored tables. Every test begins with openPodcastCategories,
 * so the category list is filled before any row is read. The helpers content and contentList look
 * up the content container's current fragment on each call, so after a category or podcast tap
 * they return the newly shown list rather than the old one.
 */
package allradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import allradio.podcast.PodcastListFragment;
import allradio.utility.SettingPref;
import allradio.utility.database.crud.PodcastCategoryCRUD;
import allradio.utility.database.crud.PodcastStationCRUD;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blumedialab.allradio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Podcasts: download and categories, the podcast list, its search and opening a podcast. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest extends AppHarness {
    /**
     * Set by openHome before each test; every helper reads its views through this activity.
     */
    private HomeActivityActivity home;

    @Before
    public void openHome() {
        home = launchToHome(new Intent(Intent.ACTION_MAIN), 0);
    }

    /**
     * Looked up fresh on each call because taps replace the fragment in the content container, and
     * a kept view would still show the previous list.
     */
    private View content() {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_container).getView();
    }

    /**
     * The podcast list is also found under this id, so after a category tap this returns the
     * podcast rows instead of the categories.
     */
    private RecyclerView contentList() {
        return laidOut(content().findViewById(R.id.recyclerViewPodcastCategory));
    }

    private List<String> rowTexts(int id) {
        return rowTexts(contentList(), id);
    }

    /**
     * Returns only once the spinner has stopped and the first-download flag is set. Calling it a
     * second time, as the first test does, opens the category screen again.
     */
    private void openPodcastCategories() {
        home.findViewById(R.id.podcastCardView).performClick();
        SwipeRefreshLayout spinner = content().findViewById(R.id.swipeToRefreshListPodcastCategory);
        waitUntil("the podcast download", () -> !spinner.isRefreshing() && SettingPref.hasFirstPodcastDownloadDone(home));
    }

    @Test
    public void podcastCardDownloadsStoresAndListsTheCategoriesWithTheirCounts() {
        // The stub feeds hold 2 categories and 3 podcasts, and both the rows and the tables must
        // show them after the first download.
        openPodcastCategories();
        assertEquals(Arrays.asList("Country News", "Songwriters"), rowTexts(R.id.item_name));
        assertEquals(2, PodcastCategoryCRUD.getAllCategoriesPodcast().size());
        assertEquals(3, PodcastStationCRUD.getAllStations("").size());

        // Each category counts 2 of the 3 podcasts because Fiddle Talk belongs to both (see the
        // third test). Country News has Fiddle Talk and Nashville Weekly, and Songwriters has
        // Fiddle Talk and Song Stories.
        openPodcastCategories();
        assertEquals(Arrays.asList("2 Podcasts", "2 Podcasts"), rowTexts(R.id.sub_item));
    }

    @Test
    public void aFeedThatFailsEndsTheSpinnerAndKeepsTheStoredLists() throws Exception {
        openPodcastCategories();
        SwipeRefreshLayout spinner = content().findViewById(R.id.swipeToRefreshListPodcastCategory);
        // Renames a podcast in the feed, so a stored title containing "Live" would show that the
        // feed was read again.
        editFeed("podcast-feeds.example/streamitall/podcasts/cmr-podcasts.xml", "Fiddle Talk", "Fiddle Talk Live");
        server.respondWith("podcast-feeds.example", 404);
        // Round 0 gets HTTP 404 from the host. Round 1, after close, gets no connection at all.
        // Both must stop the spinner and leave the stored lists untouched.
        for (int round = 0; round < 2; round++) {
            spinner.setRefreshing(true);
            // The refresh listener lives in a private SwipeRefreshLayout field, so it is read by
            // reflection and called directly.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(spinner)).onRefresh();
            waitUntil("the spinner to end", () -> !spinner.isRefreshing());
            // After each failure no renamed podcast is stored, and the counts from the first
            // download (3 podcasts, 2 categories) remain.
            assertTrue(PodcastStationCRUD.getAllStations("Live").isEmpty());
            assertEquals(3, PodcastStationCRUD.getAllStations("").size());
            assertEquals(2, PodcastCategoryCRUD.getAllCategoriesPodcast().size());
            server.close(); // the second round finds the host unreachable
        }
    }

    @Test
    public void choosingACategoryShowsTheStoredPodcastsAndTheSearchFiltersThem() {
        openPodcastCategories();
        // Position 0 is Country News, the first category in the order the first test checks.
        contentList().findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof PodcastListFragment);
        waitUntil("the list", () -> true);

        // All 3 stored podcasts are listed after choosing Country News, including Song Stories,
        // which only Songwriters holds.
        assertEquals(Arrays.asList("Fiddle Talk", "Nashville Weekly", "Song Stories"), rowTexts(R.id.item_name));
        assertEquals(Arrays.asList("Porch Sessions", "Music Row Media", "Porch Sessions"), rowTexts(R.id.sub_item));
        assertEquals(Arrays.asList("Country News, Songwriters", "Country News", "Songwriters"), rowTexts(R.id.sub_sub_item));

        EditText search = home.findViewById(R.id.search);
        // Matching ignores case and also covers the sub_item text: "PORCH" matches Porch Sessions,
        // shared by Fiddle Talk and Song Stories, while "weekly" matches only the title Nashville
        // Weekly.
        search.setText("PORCH");
        waitUntil("the search", () -> true);
        assertEquals(Arrays.asList("Fiddle Talk", "Song Stories"), rowTexts(R.id.item_name));
        search.setText("weekly");
        waitUntil("the search", () -> true);
        assertEquals(Arrays.asList("Nashville Weekly"), rowTexts(R.id.item_name));
        search.setText("");
        waitUntil("the search to clear", () -> true);
        assertEquals(3, rowTexts(R.id.item_name).size());
    }

    @Test
    public void stationListsPodcastButtonShowsThePodcastList() {
        openPodcastCategories();
        // Switches the home screen to the All Stations list through the drawer callback itself.
        // The fab there opens the podcast list with all 3 podcasts.
        home.onGenreChoosedInDrawer("All Stations", "All Stations", true, false, false);
        home.findViewById(R.id.fab).performClick();
        waitUntil("the list", () -> true);
        assertEquals(3, rowTexts(R.id.item_name).size());
    }

    @Test
    public void tappingAPodcastOpensItsFeedOrSaysNoAppCan() {
        openPodcastCategories();
        // Position 1 is Songwriters. Row 0 of the resulting list is Fiddle Talk, whose view URI is
        // registered below.
        contentList().findViewHolderForAdapterPosition(1).itemView.performClick();
        waitUntil("the list", () -> true);

        contentList().findViewHolderForAdapterPosition(0).itemView.performClick();
        // While nothing resolves the view intent, the tap shows this toast and starts no activity.
        assertEquals("We couldn't find app that can handle this intent", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(home).getNextStartedActivity() != null);

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/podcasts?feed=fiddle-talk"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Registering a resolver for exactly this URI makes the same tap start an activity
        // carrying that URI as its data.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(view, browser);
        contentList().findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(view.getData(), shadowOf(home.getApplication()).getNextStartedActivity().getData());
    }
}
