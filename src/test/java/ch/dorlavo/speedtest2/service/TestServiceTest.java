/*
 * Drives TestService the way a bound client would. A HandlerThread handler collects every reply in
 * a queue, and await drains that queue in order, keeping each message in seen so later checks can
 * search past events. Requests are plain message codes: startTest sends 1, 5, 6, 7 and 3 to
 * register, set location, series and test id, and start, and 4 stops a run. Tests run either
 * against a ReferenceServer on local ports or against a server name that no test starts. They then
 * check the stored results, the preferences and what the server received.
 */
package ch.dorlavo.speedtest2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import ch.dorlavo.android.commons.utils.Utils;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest.library.utils.UpcServiceTriggerTest;
import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;
import ch.dorlavo.speedtest2.db.model.Result;
import ch.dorlavo.speedtest2.db.model.ResultDetail;
import ch.dorlavo.speedtest2.db.model.Server;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants;
import ch.dorlavo.stub.server.ReferenceServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** TestService as a bound client drives it, against the reference-server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class TestServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the client thread and drained on the test thread, which a blocking queue allows.
     */
    private final BlockingQueue<Message> events = new LinkedBlockingQueue<>();
    /**
     * Only the test thread touches this list, through await.
     */
    private final List<Message> seen = new ArrayList<>();
    private HandlerThread clientThread;
    private Messenger client;
    private Messenger service;
    private TestService testService;
    private ReferenceServer server;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PreferenceHelper.setAppUI(app, SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue());
        // Both durations are set to 1 to keep each measurement phase short.
        PreferenceHelper.setDownloadDuration(app, 1);
        PreferenceHelper.setUploadDuration(app, 1);
        clientThread = new HandlerThread("client");
        clientThread.start();
        client = new Messenger(new Handler(clientThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The copy is needed because the looper recycles a message once handleMessage
                // returns, which would clear the fields of the queued object.
                events.add(Message.obtain(msg));
            }
        });
        // create() runs onCreate; onBind returns the binder that the Messenger wraps, so send
        // reaches the service's handler.
        testService = Robolectric.buildService(TestService.class).create().get();
        service = new Messenger(testService.onBind(new Intent(app, TestService.class)));
    }

    @After
    public void tearDown() {
        // Null in tests that never start the reference server.
        if (server != null) {
            server.close();
        }
        clientThread.quit();
    }

    /** The stand-in on the HTTP port and the test ports the service uses (8018 is left out). */
    private ReferenceServer startServer() throws Exception {
        server = new ReferenceServer(80, 8008, 8009, 8010, 8011, 8012, 8013, 8014, 8015, 8016, 8017, 8019, 8020).start();
        return server;
    }

    /**
     * A Long value goes in as a long, and any other value with a key goes in as a string, so a
     * non-string value throws ClassCastException. With a null key the bundle stays empty. replyTo
     * makes the service answer to the client handler, and idling the main looper lets the service
     * handle the message before send returns.
     */
    private void send(int what, int arg1, String key, Object value) throws Exception {
        Message msg = Message.obtain(null, what, arg1, 0);
        msg.replyTo = client;
        Bundle data = new Bundle();
        if (value instanceof Long) {
            data.putLong(key, (Long) value);
        } else if (key != null) {
            data.putString(key, (String) value);
        }
        msg.setData(data);
        service.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers, sets location, series and test id, and starts a test, as BaseMainActivity does. */
    private void startTest() throws Exception {
        send(1, 0, null, null);
        send(5, 0, "UserLocation", "Indoor");
        send(6, 0, "SeriesId", 3L);
        send(7, 0, "TestId", 10L);
        send(3, 0, null, null);
    }

    /** Waits for the first event of that kind (arg1 or text as given, null for any). */
    private Message await(int what, Object value) throws Exception {
        // Waits up to 90 seconds of wall-clock time, polling in 100 ms steps. Every polled message
        // is kept in seen, matching or not, and messages before the match are consumed, so awaits
        // in sequence require the events in that order. value matches either arg1, as in
        // await(2003, 1), or the text string.
        long end = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < end) {
            Message msg = events.poll(100, TimeUnit.MILLISECONDS);
            if (msg == null) {
                continue;
            }
            seen.add(msg);
            if (msg.what == what && (value == null || value.equals(msg.arg1)
                    || value.equals(msg.getData().getString("text")))) {
                return msg;
            }
        }
        throw new AssertionError("no event " + what + " " + value);
    }

    private void awaitStopped() throws Exception {
        // After event 1357 with arg1 1 the service may still be running, so isRunning is polled up
        // to 100 times, 50 ms apart, which is about five seconds.
        await(1357, 1);
        for (int i = 0; i < 100 && TestService.isRunning(); i++) {
            Thread.sleep(50);
        }
        assertFalse(TestService.isRunning());
    }

    private String text(int what) {
        // Returns the text of the first seen message with this code and a non-empty text, or null
        // if there is none.
        for (Message msg : seen) {
            if (msg.what == what && msg.getData().getString("text") != null && !msg.getData().getString("text").isEmpty()) {
                return msg.getData().getString("text");
            }
        }
        return null;
    }

    /** The highest live rate of the download (14) or upload (15) samples {index, bit/s}. */
    private long maxSample(int what) {
        // Starts at -1, so a check for a value above 0 needs at least one positive sample.
        long max = -1;
        for (Message msg : seen) {
            if (msg.what == what) {
                max = Math.max(max, msg.getData().getLongArray("val")[1]);
            }
        }
        return max;
    }

    private static ResultDetail detail(Result result, String key) {
        // Returns the first detail with that key, failing the test if none exists.
        for (ResultDetail detail : result.getResultDetailList()) {
            if (key.equals(detail.getKey())) {
                return detail;
            }
        }
        throw new AssertionError("no detail " + key);
    }

    private void useServer(String hostName) {
        // Adds an active server with this host name on port 80 and selects it in the preferences.
        // For a host that no test starts, the run fails.
        Server offline = new Server();
        offline.setName(hostName);
        offline.setHostName(hostName);
        offline.setPort(80);
        offline.setActive(true);
        SpeedTestDBAccess.getInstance(app).insertServer(offline);
        PreferenceHelper.setServer(app, hostName);
        PreferenceHelper.setServerPort(app, 80);
    }

    @Test
    public void runsATestAgainstTheReferenceServer() throws Exception {
        // startTls adds TLS on port 443 using the test's server context.
        startServer().startTls(443, UpcServiceTriggerTest.testServerContext());
        useServer("upc.speedtest.example");
        startTest();
        // Each await skips events until its match, so the phases must arrive in this order: start
        // (2003 with 1), download, upload, rtt, then 2003 with 0.
        await(2003, 1);
        await(1347, app.getString(R.string.testphase_download));
        await(1347, app.getString(R.string.testphase_upload));
        await(1347, app.getString(R.string.testphase_rtt));
        await(2003, 0);
        awaitStopped();

        assertTrue(maxSample(14) > 0);
        assertTrue(maxSample(15) > 0);
        assertNotNull(text(1367));
        assertNotNull(text(1368));
        assertNotNull(text(1369));
        assertNotNull(text(1374));
        assertEquals(TestService.TestResult.DONE, testService.getResult());
        assertTrue(seen.stream().anyMatch(msg -> msg.what == 1350 && msg.arg1 == 0 && msg.arg2 == 1));

        List<Result> results = SpeedTestDBAccess.getInstance(app).getAllResults();
        assertEquals(1, results.size());
        Result result = results.get(0);
        assertTrue(result.isSuccess());
        assertEquals(3, result.getSeriesId());
        // startTest sent test id 10, but the stored result and the preference both hold 11.
        assertEquals(11, result.getTestId());
        assertEquals("Indoor", result.getUserLocation());
        assertEquals("upc.speedtest.example", result.getServerName());
        assertTrue(result.getSpeedDown() > 0 && result.getSpeedUp() > 0 && result.getRtt() >= 0);
        assertEquals("true", detail(result, "uploadedToServer").getString());
        assertTrue(detail(result, "testServerPort").getLong() >= 8008);
        assertEquals(11L, PreferenceHelper.getTestId(app));
        assertTrue(PreferenceHelper.getUserId(app) > 100000);
        // the UPC remote measurement was started and stopped again
        assertEquals(Boolean.FALSE, server.upcTriggers.get(PreferenceHelper.getUserId(app) + "/3/11"));

        // The server received exactly one posted result, and it contains a PerformanceMobile
        // element.
        assertEquals(1, server.results.size());
        assertTrue(server.results.get(0).contains("<PerformanceMobile"));
    }

    @Test
    public void stopDuringARunStoresNothing() throws Exception {
        startServer();
        send(1, 0, null, null); // a second registration, as while an activity is re-created
        startTest();
        // The stop, 4 with arg1 1, is sent only once event 2037 with arg1 1 has arrived, and 2004
        // with arg1 1 must follow it.
        await(2037, 1);
        send(4, 1, null, null);
        await(2004, 1);
        awaitStopped();

        assertEquals(TestService.TestResult.STOPPED, testService.getResult());
        // A stopped run stores no result, posts nothing to the server and sends no text with code
        // 1368.
        assertTrue(SpeedTestDBAccess.getInstance(app).getAllResults().isEmpty());
        assertTrue(server.results.isEmpty());
        assertEquals(null, text(1368));
    }

    @Test
    public void unreachableServerKeepsTheFailedUpload() throws Exception {
        useServer("offline-server.example");
        startTest();
        send(3, 0, null, null); // a second start while the first is starting is ignored
        awaitStopped();

        // The failed run is still stored, marked unsuccessful, with errorDuringTest true and
        // uploadedToServer false.
        assertEquals(1, SpeedTestDBAccess.getInstance(app).getAllResults().size());
        Result result = SpeedTestDBAccess.getInstance(app).getAllResults().get(0);
        assertFalse(result.isSuccess());
        assertEquals("true", detail(result, "errorDuringTest").getString());
        assertEquals("false", detail(result, "uploadedToServer").getString());
        // The upload that could not be sent is kept as one file named with the failed-upload
        // prefix.
        File[] kept = Utils.getFailedUploadDirectory(app).listFiles(
                (dir, name) -> name.startsWith(app.getString(R.string.serverUpload_failed_filenamePrefix)));
        assertEquals(1, kept.length);
    }

    /**
     * instrumentedPackages makes Robolectric instrument the service's own classes, so their clock
     * reads come from ShadowSystemClock and advanceBy below moves them.
     */
    @Test
    @Config(instrumentedPackages = "ch.dorlavo.speedtest2.service")
    public void schedulerRepeatsTheTestAfterTheInterval() throws Exception {
        startServer();
        // Scheduler on, with interval 1 and duration 2; the wait message below shows the interval
        // as 60, so it is counted in minutes.
        PreferenceHelper.setSchedulerMode(app, true);
        PreferenceHelper.setSchedulerInterval(app, 1);
        PreferenceHelper.setSchedulerDuration(app, 2);
        startTest();
        await(2003, 0);
        // the next loop starts one interval (60 s on the service's clock) after the first
        await(1347, String.format(app.getString(R.string.schedulerWait), 60L));
        assertEquals(1, SpeedTestDBAccess.getInstance(app).getAllResults().size());
        // Moving the clock by the full interval ends the wait, and the second run begins.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        await(2003, 1);
        awaitStopped();
        // Two runs are stored, and the test id went from 10 to 11 to 12.
        assertEquals(2, SpeedTestDBAccess.getInstance(app).getAllResults().size());
        assertEquals(12L, PreferenceHelper.getTestId(app));
    }

    @Test
    public void scheduleShorterThanItsIntervalRunsOnce() throws Exception {
        useServer("offline-server.example");
        // Interval 5 is longer than duration 2, so after the first run the schedule ends and only
        // one result is stored.
        PreferenceHelper.setSchedulerMode(app, true);
        PreferenceHelper.setSchedulerInterval(app, 5);
        PreferenceHelper.setSchedulerDuration(app, 2);
        startTest();
        awaitStopped();
        assertEquals(1, SpeedTestDBAccess.getInstance(app).getAllResults().size());
    }

    @Test
    public void locationPathUsesDotDecimalsInAGermanLocale() throws Exception {
        Locale before = Locale.getDefault();
        // The German locale formats decimals with a comma, yet the posted result must still use
        // dots.
        Locale.setDefault(Locale.GERMANY);
        try {
            startServer().startTls(443, UpcServiceTriggerTest.testServerContext());
            useServer("upc.speedtest.example");
            startTest();
            await(1347, app.getString(R.string.testphase_download));
            // The fix is simulated only after the download phase starts, while the run is in
            // progress.
            LocationManager locations = app.getSystemService(LocationManager.class);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(46.95);
            fix.setLongitude(7.44);
            fix.setAccuracy(10f);
            fix.setTime(1_700_000_000_000L);
            shadowOf(locations).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            awaitStopped();
            // " 46.950000 7.440000 " is the fix written with six decimals and dot separators.
            String posted = server.results.get(0);
            assertTrue(posted, posted.contains(" 46.950000 7.440000 "));
        } finally {
            // Restores the previous default locale so that later tests run unaffected.
            Locale.setDefault(before);
        }
    }
}
