/*
 * Three Robolectric tests, each opening a dialog from a real screen, driving its views and
 * checking what it changes. The display-mode dialog on the advanced settings page switches from
 * average to maximum/minimum, and both the preference and the label must follow. The server dialog
 * lists the two servers offered by a local ReferenceServer, and picking the second stores its host
 * and port. The connection-info dialog stays open while a Wi-Fi connection is set up through
 * Robolectric shadows and a connectivity broadcast, and its rows must update.
 */
package ch.dorlavo.speedtest2.ui;

import static ch.dorlavo.speedtest2.ui.UiTestSupport.dialog;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.find;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.openSettings;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.serverWithTwoTestServers;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.showTab;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.start;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.stub.server.ReferenceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Job 5: the display-mode, server and connection-info dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void displayModeDialogSwitchesBetweenAverageAndMaximum() {
        PreferenceHelper.setAdvancedMode(app, true);
        // With average mode on, the label starts as "Average", which is the starting point for the
        // switch.
        PreferenceHelper.setAverageMode(app, true);
        SettingsActivity settings = openSettings((PhoneMainActivity) start());
        // Page 2 of the settings pager is the AdvancedSettingsFragment, and the test waits for its
        // view before reading from it.
        settings.viewPager.setCurrentItem(2);
        AdvancedSettingsFragment advanced = (AdvancedSettingsFragment) settings.sectionsPagerAdapter.getFragments().get(2);
        waitUntil(() -> advanced.getView() != null);
        TextView mode = advanced.getView().findViewById(R.id.text_resultAvg);
        assertEquals("Average", mode.getText().toString());

        advanced.getView().findViewById(R.id.button_resultAvg).performClick();
        View dialog = dialog(settings, DisplayModeDialogFragment.class);
        dialog.findViewById(R.id.radio_maxMin).performClick();
        // Clicking a radio button is enough to close the dialog; the preference and label are
        // checked only after the fragment is gone.
        waitUntil(() -> find(settings.getSupportFragmentManager(), DisplayModeDialogFragment.class) == null);
        assertFalse(PreferenceHelper.getAverageMode(app));
        assertEquals("Maximum / minimum", mode.getText().toString());
    }

    @Test
    public void serverDialogPicksAServerForTheMeasurement() throws Exception {
        // Try-with-resources closes the ReferenceServer when the test ends, even if an assertion
        // fails.
        try (ReferenceServer server = serverWithTwoTestServers()) {
            PhoneMainActivity main = (PhoneMainActivity) start();
            MeasurementFragment measurement = showTab(main, 0, MeasurementFragment.class);
            // A non-zero last-update timestamp shows the server list has been fetched, so the
            // dialog has both servers to list.
            waitUntil(() -> PreferenceHelper.getServerListLastUpdate(app) > 0);
            measurement.getView().findViewById(R.id.buttonMeasurementTestServer).performClick();
            View dialog = dialog(main, ServerDialogFragment.class);
            ListView servers = dialog.findViewById(android.R.id.list);
            assertEquals(2, servers.getCount());
            // Index 1 picks the second of the two servers, which is expected to be second.example
            // on port 8080.
            shadowOf(servers).performItemClick(1);
            dialog.findViewById(R.id.buttonOk).performClick();
            // The host preference is polled because it is written after OK; the port is then read
            // once.
            waitUntil(() -> "second.example".equals(PreferenceHelper.getServer(app)));
            assertEquals(8080, PreferenceHelper.getServerPort(app));
        }
    }

    @Test
    public void connectionInfoDialogShowsTheConnectionLive() {
        PhoneMainActivity main = (PhoneMainActivity) start();
        MeasurementFragment measurement = showTab(main, 0, MeasurementFragment.class);
        measurement.getView().findViewById(R.id.buttonMeasurementPosition_mobile).performClick();
        View dialog = dialog(main, ConnectionInfoDialogFragment.class);

        // The device joins a Wi-Fi network.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The active network becomes a connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("dorlavo");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setRssi(-55);
        shadowOf(wifi).setConnectionInfo(info);
        // CONNECTIVITY_ACTION is broadcast only after all shadows are set, so anything reacting to
        // it reads the complete Wi-Fi state.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // Each info row is a layout with its own textValue child, so the row id is looked up
        // before textValue.
        waitUntil(() -> "Wi-Fi".contentEquals(((TextView) dialog.findViewById(R.id.linear_base).findViewById(R.id.textValue)).getText()));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.linear_wifi).getVisibility());
        assertEquals("00:11:22:33:44:55", ((TextView) dialog.findViewById(R.id.linear_wifi_bssid).findViewById(R.id.textValue)).getText().toString());
        // The RSSI of -55 set above is shown unchanged as "-55".
        assertEquals("-55", ((TextView) dialog.findViewById(R.id.linear_wifi_sigstr).findViewById(R.id.textValue)).getText().toString());
        dialog.findViewById(R.id.buttonOk).performClick();
        waitUntil(() -> find(main.getSupportFragmentManager(), ConnectionInfoDialogFragment.class) == null);
    }
}
