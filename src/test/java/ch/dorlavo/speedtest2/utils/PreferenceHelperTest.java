/*
 * Robolectric tests for PreferenceHelper on the application's own preferences. The first test
 * checks the default of each getter, that setters read back, and the values derived from them. The
 * second exports preferences under one device id and imports them under another, to show which
 * values apply only on the same device. The third runs a local ReferenceServer and calls
 * fetchUserId, checking how the user and series ids are set from the server's answer on first and
 * repeated installs.
 */
package ch.dorlavo.speedtest2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import ch.dorlavo.speedtest2.db.model.BasePreference;
import ch.dorlavo.stub.server.ReferenceServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsHaveTheirDefaultsAndKeepWhatIsWritten() {
        // The lists compare element by element, and boxed types must match too: -1L is a Long and
        // -1 an Integer, so a getter returning the other type fails. For example, position 9 holds
        // 1 for getMapType, and positions 21 to 23 hold 5, 5 and 20 for the download, upload and
        // total durations.
        assertEquals(Arrays.asList(-1, "", false, false, "dialog", true, false, false, 1, -1L, -1L, -1L, -1L, "", -1,
                        false, true, true, 250, false, 5, 5, 20, false, -1, -1, -1, -1, "", 0L, false),
                Arrays.asList(PreferenceHelper.getAppVersionCode(context), PreferenceHelper.getAppUI(context),
                        PreferenceHelper.getShowOptions(context), PreferenceHelper.getShowMeasurementOption(context),
                        PreferenceHelper.getTabletDetailsType(context), PreferenceHelper.getShowGraph(context),
                        PreferenceHelper.getShowTraffic(context), PreferenceHelper.getShowIndoor(context),
                        PreferenceHelper.getMapType(context), PreferenceHelper.getUserId(context),
                        PreferenceHelper.getTestId(context), PreferenceHelper.getSeriesId(context),
                        PreferenceHelper.getServerId(context), PreferenceHelper.getServer(context),
                        PreferenceHelper.getServerPort(context), PreferenceHelper.getAdvancedMode(context),
                        PreferenceHelper.getAverageMode(context), PreferenceHelper.getShowRunDialog(context),
                        PreferenceHelper.getMarkerLimit(context), PreferenceHelper.getCostAlertShown(context),
                        PreferenceHelper.getDownloadDuration(context), PreferenceHelper.getUploadDuration(context),
                        PreferenceHelper.getTotalDuration(context), PreferenceHelper.getSchedulerMode(context),
                        PreferenceHelper.getSchedulerInterval(context), PreferenceHelper.getSchedulerDuration(context),
                        PreferenceHelper.getStreamCountDown(context), PreferenceHelper.getStreamCountUp(context),
                        PreferenceHelper.getUserLocation(context), PreferenceHelper.getServerListLastUpdate(context),
                        PreferenceHelper.isScreenLockAllowed(context)));

        PreferenceHelper.setDownloadDuration(context, 7);
        PreferenceHelper.setUploadDuration(context, 3);
        PreferenceHelper.setSchedulerDuration(context, 60);
        PreferenceHelper.setSchedulerInterval(context, 3);
        PreferenceHelper.setServer(context, "speedtest-server.example");
        PreferenceHelper.setShowGraph(context, false);
        PreferenceHelper.setTabletDetailsType(context, "integrated");
        PreferenceHelper.setServerListLastUpdate(context, 123L);
        // Total stays 20 after setting download 7 and upload 3, so here it is not their sum.
        assertEquals(20, PreferenceHelper.getTotalDuration(context));
        // Scheduler runs follow duration divided by interval: 60 / 3 = 20.
        assertEquals(20, PreferenceHelper.getSchedulerRuns(context));
        assertEquals("speedtest-server.example", PreferenceHelper.getServer(context));
        assertFalse(PreferenceHelper.getShowGraph(context));
        assertEquals("integrated", PreferenceHelper.getTabletDetailsType(context));
        assertEquals(123L, PreferenceHelper.getServerListLastUpdate(context));

        PreferenceHelper.setSeriesId(context, 4L);
        PreferenceHelper.setTestId(context, 9L);
        // advanceSeries moves series 4 to 5 and resets the test id from 9 to 0.
        PreferenceHelper.advanceSeries(context);
        assertEquals(5L, PreferenceHelper.getSeriesId(context));
        assertEquals(0L, PreferenceHelper.getTestId(context));
    }

    @Test
    public void restrictedPreferencesApplyOnlyOnTheSameDevice() {
        // The granted phone-state permission and the device id let the helper read which device
        // the export belongs to.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("device-1");
        PreferenceHelper.setSeriesId(context, 3L);
        PreferenceHelper.setTestId(context, 8L);
        PreferenceHelper.setUserId(context, 111L);
        // With series, test and user ids set, the export holds three entries.
        List<BasePreference> exported = PreferenceHelper.buildPreferenceList(context);
        assertEquals(3, exported.size());

        PreferenceHelper.setSeriesId(context, 1L);
        PreferenceHelper.setUserId(context, 222L);
        shadowOf(tm).setDeviceId("device-2");
        // Imported under device-2, the series comes back as 3 while the user id stays 222. The
        // user id applies only on the exporting device; the series does not depend on it.
        PreferenceHelper.setPreferences(context, exported);
        assertEquals(3L, PreferenceHelper.getSeriesId(context));
        assertEquals(222L, PreferenceHelper.getUserId(context));

        shadowOf(tm).setDeviceId("device-1");
        // Back on device-1 the same export restores user id 111.
        PreferenceHelper.setPreferences(context, exported);
        assertEquals(111L, PreferenceHelper.getUserId(context));
    }

    @Test
    public void anInstallOnAKnownDeviceTakesTheSeriesFromTheServer() throws Exception {
        try (ReferenceServer server = new ReferenceServer(80).start()) {
            // A new device gets a user id from the server with series 1; try-with-resources closes
            // the server at the end.
            long userId = PreferenceHelper.fetchUserId(context, "device-1");
            assertEquals(1L, PreferenceHelper.getSeriesId(context));

            // installed again: the server knows the device and hands out its next series
            PreferenceHelper.setUserId(context, -1L);
            // Resetting the three ids to -1 acts as a fresh install. The same device gets the same
            // user id back, series 2 and test 0.
            PreferenceHelper.setSeriesId(context, -1L);
            PreferenceHelper.setTestId(context, -1L);
            assertEquals(userId, PreferenceHelper.fetchUserId(context, "device-1"));
            assertEquals(2L, PreferenceHelper.getSeriesId(context));
            assertEquals(0L, PreferenceHelper.getTestId(context));

            // a server that answers the user id alone: the series starts at 1
            server.handle("/speedtest/getIDwithUUID.jsp", (request, out) -> ReferenceServer.respond(out, 200, "text/plain", "123;"));
            // With the handler answering only "123;", the user id becomes 123 and the series
            // starts at 1.
            PreferenceHelper.setUserId(context, -1L);
            PreferenceHelper.setSeriesId(context, -1L);
            assertEquals(123L, PreferenceHelper.fetchUserId(context, "device-2"));
            assertEquals(1L, PreferenceHelper.getSeriesId(context));
        }
    }
}
