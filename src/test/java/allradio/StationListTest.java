/*
 * Exercises the home screen's station catalogue under Robolectric against the stub feeds. It
 * covers the drawer's categories and counts, switching between list and grid, pull to refresh
 * online, offline and with a broken feed, the lookup for a station without a logo, and the search
 * box. openHome keeps the activity controller as well as the activity, because one test pauses and
 * resumes the screen through it. pullToRefresh starts a refresh without waiting, and each test
 * that needs the result then waits until the spinner stops.
 */
package allradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import allradio.utility.SettingPref;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blumedialab.allradio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** The home screen's catalogue: drawer categories, list or grid, pull to refresh and search. */
@RunWith(RobolectricTestRunner.class)
public class StationListTest extends AppHarness {
    /**
     * Kept so a test can drive lifecycle steps such as pause and resume on this same activity.
     */
    private ActivityController<HomeActivityActivity> screen;
    private HomeActivityActivity home;

    @Before
    public void openHome() {
        screen = launchToHomeScreen(new Intent(Intent.ACTION_MAIN), 0);
        home = screen.get();
    }

    private RecyclerView stationList() {
        return home.findViewById(R.id.recyclerView);
    }

    @Test
    public void drawerListsCategoriesWithCountsAndChoosingOneShowsItsStations() {
        // The drawer's category list is the view of the drawer fragment's first child fragment, so
        // it is reached through the child fragment manager.
        Fragment drawer = home.getSupportFragmentManager().findFragmentById(R.id.drawer_container);
        RecyclerView categories = (RecyclerView) drawer.getChildFragmentManager().getFragments().get(0).getView();

        // All Stations counts the feed's 6 stations, while the others count their own. One station
        // is in both Classic Country and Bluegrass, so 3 + 2 + 2 = 7 exceeds 6.
        assertEquals(Arrays.asList("All Stations", "Bluegrass", "Classic Country", "Honky Tonk"), rowTexts(categories, R.id.item_name));
        assertEquals(Arrays.asList("6 Stations", "3 Stations", "2 Stations", "2 Stations"), rowTexts(categories, R.id.sub_item));

        // Position 1 is Bluegrass. The stored value "3" asserted below equals its count and its
        // number of listed rows.
        categories.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitUntil("the category's list", () -> true);

        assertEquals(Arrays.asList("Bluegrass Hills", "Country Gold", "Silent Station"), listedStations(home));
        assertEquals("3", SettingPref.getPrefStation(home));
    }

    @Test
    public void layoutMenuSwitchesBetweenListRowsAndGridCellsAndKeepsTheChoice() {
        // In list mode the rows show the categories, the country and city line, and the bitrate.
        assertTrue(rowTexts(stationList(), R.id.sub_item).contains("Classic Country, Bluegrass"));
        assertTrue(rowTexts(stationList(), R.id.sub_sub_item).contains("United States | Nashville"));
        assertTrue(rowTexts(stationList(), R.id.bitrate).contains("128 Kbps"));

        // The layout menu item toggles the layout manager between linear rows and a grid.
        shadowOf(home).clickMenuItem(R.id.layout);

        assertTrue(stationList().getLayoutManager() instanceof GridLayoutManager);
        // Called only to fill the grid with rows; the returned texts are not checked.
        rowTexts(stationList(), R.id.item_name);
        // Grid cells hide the sub_item line that list rows show.
        assertEquals(View.GONE, stationList().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sub_item).getVisibility());
        // A freshly built activity opens in grid mode, so the choice outlives the activity.
        // Switching it back turns the grid off.
        HomeActivityActivity again = Robolectric.buildActivity(HomeActivityActivity.class).setup().get();
        assertTrue(((RecyclerView) again.findViewById(R.id.recyclerView)).getLayoutManager() instanceof GridLayoutManager);

        shadowOf(again).clickMenuItem(R.id.layout);
        assertFalse(((RecyclerView) again.findViewById(R.id.recyclerView)).getLayoutManager() instanceof GridLayoutManager);
    }

    /**
     * SwipeRefreshLayout keeps its listener in the private field mListener, hence reflection.
     * setRefreshing(true) comes first, so the tests' waits can see the spinner stop.
     */
    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout refresh = home.findViewById(R.id.refresh_control);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    @Test
    public void pullToRefreshDownloadsTheStationFeedAgain() throws Exception {
        // Renames a station in the stub feed, so the refreshed list can prove the feed was
        // downloaded again.
        editFeed("radio-feeds.example/streamitall/country9.0.xml", "<name>Prairie Talk</name>", "<name>Prairie Talk Daily</name>");

        pullToRefresh();
        SwipeRefreshLayout refresh = home.findViewById(R.id.refresh_control);
        waitUntil("the refresh to end", () -> !refresh.isRefreshing());

        assertTrue(listedStations(home).contains("Prairie Talk Daily"));
    }

    @Test
    public void pullToRefreshOfflineSaysSoAndAMalformedFeedLeavesTheList() throws Exception {
        // Kept to prove later that the malformed feed changed nothing.
        List<String> before = listedStations(home);
        ConnectivityManager connectivity = home.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the pull end in the offline toast. The saved NetworkInfo is
        // restored before the second pull.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pullToRefresh();
        assertEquals("Check your internet connection", ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Replacing the closing tag with an unclosed station leaves the XML malformed. After that
        // refresh ends, the list must equal the one from before.
        editFeed("radio-feeds.example/streamitall/country9.0.xml", "</stations>", "<station><name>Broken");
        pullToRefresh();
        SwipeRefreshLayout refresh = home.findViewById(R.id.refresh_control);
        waitUntil("the refresh to end", () -> !refresh.isRefreshing());

        assertEquals(before, listedStations(home));
    }

    @Test
    public void aStationWithNoLogoFarDownIsLookedUpAndTheListComesBackToIt() throws Exception {
        // Deleting the logo element leaves Silent Station without a logo once the refresh has run.
        editFeed("radio-feeds.example/streamitall/country9.0.xml", "<logo>silent.png</logo>", "");
        pullToRefresh();
        SwipeRefreshLayout refresh = home.findViewById(R.id.refresh_control);
        waitUntil("the refresh to end", () -> !refresh.isRefreshing());

        // The tap on the logo-less station ends in the "Station not working" toast, and the wait
        // polls for that text.
        clickStation(home, "Silent Station");
        waitUntil("the lookup", () -> "Station not working".equals(ShadowToast.getTextOfLatestToast()));
        // Pausing and resuming must bring the list back to the tapped row rather than to the top.
        screen.pause().resume();
        LinearLayoutManager rows = (LinearLayoutManager) stationList().getLayoutManager();
        // A fixed 1000 by 150 pixel layout sets the visible window, so findLastVisibleItemPosition
        // shows where the list is scrolled. Position 5 is the 6th and last row, where the test
        // expects Silent Station.
        stationList().measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        stationList().layout(0, 0, 1000, 150);
        assertEquals("the clicked row shows again", 5, rows.findLastVisibleItemPosition());
    }

    @Test
    public void searchFiltersStationsIgnoringCaseAndClearingRestoresTheList() {
        EditText search = home.findViewById(R.id.search);
        List<String> all = listedStations(home);
        // Each query must leave exactly one station. "dublin" and "australian" match none of the
        // names, so the search also covers other fields, and "HILLS" and "texan" show that case is
        // ignored.
        String[][] cases = {{"HILLS", "Bluegrass Hills"}, {"texan", "Honky Tonk Radio"}, {"dublin", "Silent Station"},
                {"rockabilly", "Closed Doors FM"}, {"australian", "Prairie Talk"}};
        for (String[] query : cases) {
            search.setText(query[0]);
            waitUntil("the search", () -> true);
            assertEquals(query[0], Arrays.asList(query[1]), listedStations(home));
        }

        search.setText("");
        waitUntil("the search to clear", () -> true);
        assertEquals(all, listedStations(home));
        // A layout switch after clearing must keep the whole list rather than an earlier filtered
        // one.
        shadowOf(home).clickMenuItem(R.id.layout);
        assertEquals("a layout change after clearing keeps the whole list", all, listedStations(home));
    }
}
