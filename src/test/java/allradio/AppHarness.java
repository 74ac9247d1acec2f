package allradio;

import allradio.streamer.streamer.StreamerService;
import allradio.utility.database.utils.AllRadioDatabaseManager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blumedialab.allradio.R;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.Shadows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.billing.RemoveAdsBilling;
import stubs.cast.CastSession;
import stubs.server.StubServer;

/**
 * Starts the app as Android would under Robolectric: the stub server as the proxy for the code's
 * hosts, SplashAgain, then each activity it starts, with the main looper run in between.
 */
public abstract class AppHarness {
    public static final Path STUB_ROOT = Paths.get("stubs/www").toAbsolutePath();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /** The stub server of a test, serving feeds: a copy of stubs/www that the test may change. */
    protected StubServer server;
    protected Path feeds;

    @Before
    public void startStubServer() throws Exception {
        resetApp();
        feeds = temp.newFolder("www").toPath();
        try (Stream<Path> files = Files.walk(STUB_ROOT)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = feeds.resolve(STUB_ROOT.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else Files.copy(file, copy);
            }
        }
        server = startServer(feeds);
    }

    @After
    public void stopStubServer() throws Exception {
        if (streamer != null) streamer.destroy();
        server.close();
    }

    /** The streaming service once the app started it. */
    protected ServiceController<StreamerService> streamer;
    private int startId;

    /** Runs the services the app asked to start, as Android would: created once, then a start command per request. */
    protected void runStartedServices() {
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (streamer == null) {
                streamer = Robolectric.buildService(StreamerService.class, intent).create();
                android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
                running.service = intent.getComponent();
                Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager.class))
                        .setServices(java.util.Collections.singletonList(running));
            }
            streamer.withIntent(intent).startCommand(0, ++startId);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Replaces text in a file of this test's copy of the stub server's files. */
    protected void editFeed(String file, String from, String to) throws IOException {
        Path path = feeds.resolve(file);
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        if (!text.contains(from)) throw new AssertionError(file + " has no " + from);
        Files.write(path, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** A stub server serving root, set as this JVM's HTTP proxy. */
    public static StubServer startServer(Path root) throws IOException {
        StubServer server = new StubServer(root);
        server.useAsProxy();
        return server;
    }

    /** Runs the main looper (moving its clock on by stepMillis each round) until the condition holds. */
    public static void waitUntil(String what, long timeoutMillis, long stepMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(stepMillis));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, 20000, 0, condition);
    }

    /** Starts SplashAgain with this intent and follows the activities it starts until HomeActivityActivity is up. */
    public static HomeActivityActivity launchToHome(Intent splashIntent, long stepMillis) {
        return launchToHomeScreen(splashIntent, stepMillis).get();
    }

    /** As launchToHome, giving the home screen's controller. */
    @SuppressWarnings("unchecked")
    public static ActivityController<HomeActivityActivity> launchToHomeScreen(Intent splashIntent, long stepMillis) {
        // Android creates the manifest's content providers when the app starts.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // Retrofit looks for Android's VM to call back on the main thread as on a device.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppHarness.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        ActivityController<? extends Activity> current = Robolectric.buildActivity(allradio.splash.SplashAgain.class, splashIntent).setup();
        while (!(current.get() instanceof HomeActivityActivity)) {
            current = bringUp(nextStarted(current.get(), stepMillis));
        }
        waitUntil("the home screen", () -> true);
        return (ActivityController<HomeActivityActivity>) current;
    }

    /** Waits for the activity to start another one and brings that one up as Android would. */
    public static Activity follow(Activity activity, long stepMillis) {
        return bringUp(nextStarted(activity, stepMillis)).get();
    }

    /** Waits for the activity to start another one and gives that one's intent. */
    public static Intent nextStarted(Activity activity, long stepMillis) {
        Intent[] next = new Intent[1];
        waitUntil("an activity started by " + activity.getClass().getSimpleName(), 30000, stepMillis,
                () -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> bringUp(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The station names the home screen's list shows, ad rows left out. */
    public static List<String> listedStations(Activity home) {
        RecyclerView list = home.findViewById(R.id.recyclerView);
        List<String> names = new ArrayList<>();
        for (Object item : ((StationListAdapter) list.getAdapter()).getMObjects()) {
            allradio.utility.models.StationModel station = (allradio.utility.models.StationModel) item;
            if (station.getAd() == null) names.add(station.getName());
        }
        return names;
    }

    /** Lays the list out tall enough for each row to have its view. */
    public static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /** The text of the view with that id in each row of the list. */
    public static List<String> rowTexts(RecyclerView list, int id) {
        laidOut(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Robolectric's MediaPlayer stands in for the decoder: it is told of the stub server's streams. */
    protected static void addStreams() {
        for (String stream : new String[]{"country-gold", "honky-tonk", "bluegrass", "prairie-talk"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse("http://radio.example/stream/" + stream)), new ShadowMediaPlayer.MediaInfo(600000, 200));
        }
    }

    protected static void clickStation(Activity home, String name) {
        RecyclerView list = laidOut(home.findViewById(R.id.recyclerView));
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.item_name)).getText().toString().equals(name)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Clicks the station and runs the service the app starts until the stream plays. */
    protected void play(Activity home, String name) {
        clickStation(home, name);
        waitForPlayback();
    }

    protected void waitForPlayback() {
        waitUntil("the stream to start", 20000, 50, () -> {
            runStartedServices();
            return StreamerService.isStreamerPlaying();
        });
    }

    /** Clears the app's static state so that each test starts as a fresh process would. */
    public static void resetApp() throws Exception {
        setStatic(AllRadioDatabaseManager.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(StreamerService.class, "mediaPlayer", null);
        Field timer = StreamerService.class.getDeclaredField("timer");
        timer.setAccessible(true);
        if (timer.get(null) != null) ((java.util.Timer) timer.get(null)).cancel();
        timer.set(null, null);
        setStatic(StreamerService.class, "task", null);
        HomeActivityActivity.MRL = "";
        HomeActivityActivity.URL_NAME_IDENTIFIER = null;
        HomeActivityActivity.title = "";
        HomeActivityActivity.rawSelectedStation = null;
        HomeActivityActivity.currentStreamHeader = java.util.Collections.emptyMap();
        HomeActivityActivity.showAds = true;
        HomeActivityActivity.playingOnCast = false;
        HomeActivityActivity.updatingMetaData = false;
        PlayerFragment.pausedByUser = false;
        PlayerFragment.currentlyPlayedUrlOnCast = "not yet";
        PlayerFragment.partialLogoUrl = null;
        StationListFragment.Companion.setSearchCharSequece("");
        StreamerService.artist = "";
        StreamerService.album = "";
        CastSession current = CastSession.getCurrentSession();
        if (current != null) current.end();
        RemoveAdsBilling.setPaidForTest(false);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
