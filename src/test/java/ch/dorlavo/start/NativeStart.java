/*
 * Builds the layout-deciding activity under Robolectric and then builds the activity it launched.
 * It idles the main looper until background results have been applied, prints the visible texts of
 * the launched activity's window and saves that window as a PNG. The server on ports 80, 8008 and
 * 8009 stays up for the whole run.
 */
package ch.dorlavo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.dorlavo.speedtest2.ui.LayoutDeciderActivity;
import ch.dorlavo.stub.server.ReferenceServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the native version under Robolectric (README): LayoutDeciderActivity under
 * DorlavoSpeedTestApp and the native manifest, with the reference-server stand-in on this
 * machine. Prints what the main screen shows and writes its picture to target/native-*.png.
 * Not a test: run by name (phone, or tablet for a tablet-sized screen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeStart {

    @Test
    public void phone() throws Exception {
        start("phone");
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tablet() throws Exception {
        start("tablet");
    }

    private static void start(String name) throws Exception {
        // Try-with-resources closes the server's sockets and threads even when a later step
        // throws.
        try (ReferenceServer server = new ReferenceServer(80, 8008, 8009).start()) {
            Robolectric.buildActivity(LayoutDeciderActivity.class).setup();
            // The decider only picks the main screen, so the intent it started is read back and
            // its class is built with that same intent, keeping any extras.
            Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity activity = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName())
                    .asSubclass(Activity.class), main).setup().get();
            // Twenty rounds of a 100 ms sleep then an idle give about 2 s: sleeping lets worker
            // threads post their results and idle runs whatever they posted.
            for (int i = 0; i < 20; i++) { // let the background tasks (server list, statistics) finish
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View screen = activity.getWindow().getDecorView();
            System.out.println(activity.getClass().getSimpleName() + " \"" + activity.getActionBar().getTitle() + "\":");
            print(screen, "  ");

            // The decor view already has its size after setup, and drawing it into this bitmap
            // captures the whole window.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/native-" + name + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen picture: " + png.getAbsolutePath());
        }
    }

    /** The texts of the shown views, indented by depth. */
    private static void print(View view, String indent) {
        // A view that is not VISIBLE or has no on-screen rectangle is skipped together with all
        // its children.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children of a TextView group keep the indent, other groups add one space, so
                // depth shows as leading spaces.
                print(((ViewGroup) view).getChildAt(i), view instanceof TextView ? indent : indent + " ");
            }
        }
    }
}
