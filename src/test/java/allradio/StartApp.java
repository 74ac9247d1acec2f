package allradio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.server.StubServer;

/**
 * The app's start, as its host does it (README): the stub server as the proxy for the code's
 * hosts, SplashAgain launched, each activity it starts followed, the main looper run; then the
 * station names of the home screen are printed and the screen is saved as target/home-screen.png.
 * Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (StubServer server = AppHarness.startServer(AppHarness.STUB_ROOT)) {
            HomeActivityActivity home = AppHarness.launchToHome(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 100);
            Thread.sleep(2000); // the logos load in the background
            AppHarness.waitUntil("the logos", () -> true);
            System.out.println("Home screen lists:");
            for (String name : AppHarness.listedStations(home)) {
                System.out.println("  " + name);
            }
            View screen = home.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/home-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved as target/home-screen.png");
        }
    }
}
