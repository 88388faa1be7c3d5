/*
 * Runs the measurement screen against a ReferenceServer on the ports opened before each test, with
 * a TestService built by Robolectric and handed to the application's bindService. Each test
 * launches the main screen, clicks its buttons or menu items, and then pumps the main looper in 50
 * ms steps while TestService reports a running test. The phone tests walk through the dialogs
 * before a start (information, new series, location, cost, no connection) and through the stop
 * path. The tablet test samples the run dialog's chart and needle. click, press and idle each end
 * by idling the looper, so the next assertion sees the queued UI work done.
 */
package ch.dorlavo.speedtest2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.service.TestService;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.stub.server.ReferenceServer;

import com.github.mikephil.charting.data.LineData;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job 2: a test started from the measurement screen (with the dialogs on the way) runs against the
 * reference-server stand-in; the screen shows the phases, live rates and results; stop ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened in startApp and closed in stopServer, so each test gets its own server on the same
     * ports.
     */
    private ReferenceServer server;
    /**
     * Set by launch; click and text read views from it, so launch must run before them.
     */
    private BaseMainActivity activity;

    @Before
    public void startApp() throws Exception {
        server = new ReferenceServer(80, 8008, 8009, 8010, 8011, 8012, 8013, 8014, 8015, 8016, 8017, 8019, 8020).start();
        PreferenceHelper.setServerListLastUpdate(app, System.currentTimeMillis()); // no server-list update now
        PreferenceHelper.setServer(app, "speedtest-server.example");
        PreferenceHelper.setServerId(app, 1L);
        PreferenceHelper.setDownloadDuration(app, 5);
        PreferenceHelper.setUploadDuration(app, 5);
        // the system creates the bound service; here it is built and handed to bindService
        TestService service = Robolectric.buildService(TestService.class).create().get();
        // Robolectric returns this binder to a bindService call for TestService, so the screen
        // works with this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TestService.class),
                service.onBind(new Intent(app, TestService.class)));
        // With the cost alert marked as shown, only the first test, which resets it to false,
        // meets the cost dialog.
        PreferenceHelper.setCostAlertShown(app, true);
        // Each test starts with a connected Wi-Fi network; the first test turns it off and on
        // again.
        setConnected(true);
    }

    /** The main screen that LayoutDeciderActivity opens (it clears the location); then the location. */
    private void launch(String location) throws Exception {
        activity = (BaseMainActivity) UiTestSupport.start();
        PreferenceHelper.setUserLocation(app, location);
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void startFromTheScreenShowsPhasesRatesAndResults() throws Exception {
        PreferenceHelper.setCostAlertShown(app, false);
        launch("");
        click(R.id.buttonMeasurementInfo);
        assertEquals(app.getString(R.string.measurementInfo), shadowOf(latestDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);

        PreferenceHelper.setSeriesId(app, 3L);
        click(R.id.buttonMeasurementTestSeries);
        // The stored series is 3, so the new-series title is formatted with 4, and OK stores 4.
        assertEquals(app.getString(R.string.newSeries_title, 4L), shadowOf(latestDialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(4L, PreferenceHelper.getSeriesId(app));

        // without a network: location dialog (applied on choice), cost dialog, then no connection
        setConnected(false);
        click(R.id.buttonMeasurementStart);
        // The location chooser is read through ShadowDialog rather than latestDialog, and its
        // choice applies at once: child 0 stores "Indoor" before any button is pressed.
        RadioGroup locations = (RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radioGroup_location);
        locations.getChildAt(0).performClick();
        idle();
        assertEquals("Indoor", PreferenceHelper.getUserLocation(app));
        // The latest AlertDialog here is the cost dialog; confirming it with the network down
        // leads to the no-connection dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.noConnectionTitle), shadowOf(latestDialog()).getTitle().toString());

        setConnected(true);
        click(R.id.buttonMeasurementStart);
        List<String> shown = run(false);
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.testphase_download)));
        assertTrue(shown.toString(), shown.contains("rate"));
        // The upload text contains a digit only once the run has reached upload and shown a value.
        assertTrue(text(R.id.editMeasuremntUploadText).matches(".*\\d.*"));
        assertTrue(text(R.id.textViewProgress_text).endsWith("done"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonMeasurementStart).getVisibility());
    }

    @Test
    public void stopFromTheScreenEndsTheRun() throws Exception {
        launch("Car");
        click(R.id.buttonMeasurementStart);
        List<String> shown = run(true);
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.lastMeasurement_canceled)));
        // The stop comes during download, so the upload text stays empty.
        assertEquals("", text(R.id.editMeasuremntUploadText));
    }

    /** Job 3: the tablet's start action shows the run dialog with its gauge and rate chart. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void runDialogShowsGaugeAndChartOfRates() throws Exception {
        launch("Car");
        shadowOf(activity).clickMenuItem(R.id.menu_start);
        // Up to 600 idles of at least 50 ms each, about 30 seconds, for the service to report
        // running.
        for (int i = 0; i < 600 && !TestService.isRunning(); i++) {
            idle();
        }
        // The run dialog is looked up with its class name as the tag.
        RunDialogFragment run = (RunDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(RunDialogFragment.class.getName());
        View needle = run.getView().findViewById(R.id.imageViewNeedle);
        TextView tick = run.getView().findViewById(R.id.textView_tick120);
        float start = needle.getRotation();
        int downloadPoints = 0;
        boolean needleMoved = false;
        // Samples each round while the test runs, for up to 1200 rounds: the largest entry count
        // of data set 0, and whether the needle ever left its starting rotation.
        for (int i = 0; i < 1200 && TestService.isRunning(); i++) {
            idle();
            LineData data = run.getLineChart().getData();
            if (data.getDataSetByIndex(0) != null) {
                // Data set 0 may not exist yet early in the run, hence the null check.
                downloadPoints = Math.max(downloadPoints, data.getDataSetByIndex(0).getEntryCount());
            }
            needleMoved |= needle.getRotation() != start;
        }
        // One more idle so that the dialog handles the end of the run before isFinished is
        // checked.
        idle();
        assertTrue(downloadPoints > 2);
        assertTrue(needleMoved);
        assertTrue(tick.getText().length() > 0);
        assertTrue(run.isFinished());
    }

    /**
     * Runs the looper while the service's test runs; returns the phases and progress texts shown,
     * and "rate" once a download rate was shown. With stop, the stop button is used when the download
     * starts.
     */
    private List<String> run(boolean stop) {
        List<String> shown = new ArrayList<>();
        // The service starts its run after the click has returned, so this waits for it before
        // sampling.
        for (int i = 0; i < 600 && !TestService.isRunning(); i++) {
            idle();
        }
        for (int i = 0; i < 1200 && TestService.isRunning(); i++) {
            idle();
            // Three candidates per round; the third is "rate" whenever the download text is
            // non-empty, so a shown rate is recorded once however many values pass.
            for (String text : new String[] {text(R.id.scheduleInfo), text(R.id.textViewProgress_text),
                    text(R.id.editMeasuremntDownloadText).isEmpty() ? "" : "rate"}) {
                // Empty texts and texts already seen are skipped, so the list holds each text
                // once, in first-seen order.
                if (!text.isEmpty() && !shown.contains(text)) {
                    shown.add(text);
                }
            }
            // Stops once the download phase text has appeared; after confirming, the stop button
            // must be disabled, and stop is cleared so this happens only once.
            if (stop && shown.contains(app.getString(R.string.testphase_download))) {
                click(R.id.buttonMeasurementStop);
                press(DialogInterface.BUTTON_POSITIVE);
                assertTrue(!activity.findViewById(R.id.buttonMeasurementStop).isEnabled());
                stop = false;
            }
        }
        idle();
        // The final progress text is added unconditionally, so it ends the list even if it was
        // seen before.
        shown.add(text(R.id.textViewProgress_text));
        return shown;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void press(int button) {
        latestDialog().getButton(button).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network that is available in both cases; only its state flips between CONNECTED
        // and DISCONNECTED.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private static void idle() {
        try {
            // The sleep gives the service's background work time to progress; the idle then runs
            // what it posted to the main looper.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Wraps the interruption so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
