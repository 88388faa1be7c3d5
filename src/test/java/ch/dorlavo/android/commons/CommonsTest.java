/*
 * Robolectric unit tests for the commons helpers: speed and time formatting, gauge angle math, the
 * typed event dispatcher, and ConnectionHelper against shadowed connectivity and telephony
 * services. The connection test moves step by step. It sets shadow values, starts the helper,
 * sends broadcasts and idles the main looper so the receivers run, then checks that stop drops the
 * connected state. The formatter test changes the process-wide default locale. The dispatcher test
 * removes its listeners from the shared singleton before its final dispatch.
 */
package ch.dorlavo.android.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;


import ch.dorlavo.android.commons.events.TypedEventDispatcher;
import ch.dorlavo.android.commons.format.SpeedFormatter;
import ch.dorlavo.android.commons.format.TimeFormatter;
import ch.dorlavo.android.commons.network.ConnectionHelper;
import ch.dorlavo.android.commons.ui.gauge.GaugeCalculator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CommonsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void formattersPickTheUnitByMagnitude() {
        // The expected strings use English separators ("2.5", "5,000"); this default locale stays
        // set for later tests in the same process.
        Locale.setDefault(Locale.ENGLISH);
        // Zero speed is expected to show as the placeholder, not as "0 Bit/s".
        assertEquals("--", SpeedFormatter.format(context, 0));
        assertEquals("999 Bit/s", SpeedFormatter.format(context, 999));
        // 1999 is expected as 1 kBit/s, not 2, for the one-argument form.
        assertEquals("1 kBit/s", SpeedFormatter.format(context, 1999));
        assertEquals("2.5 MBit/s", SpeedFormatter.format(context, 2500000));
        // The extra arguments change the result: the same 2.5 M value becomes "3 MBit/s" here, and
        // 5 M shows in kBit/s with grouping on the next line.
        assertEquals("3 MBit/s", SpeedFormatter.format(context, 2500000, -1, false));
        assertEquals("5,000 kBit/s", SpeedFormatter.format(context, 5000000, 1, true));
        assertEquals(2, SpeedFormatter.unitIndex(2500000));
        assertEquals("MBit/s", SpeedFormatter.unitName(context, 2));
        // A negative time shows the same placeholder as zero speed.
        assertEquals("--", TimeFormatter.format(context, -5));
        assertEquals("999 ms", TimeFormatter.format(context, 999));
        assertEquals("1.5 s", TimeFormatter.format(context, 1500));
    }

    @Test
    public void gaugeAnglesAreClampedAndScaled() {
        GaugeCalculator linear = GaugeCalculator.LINEAR_GAUGE;
        assertEquals(2.0, linear.getAngleStep(), 1e-9);
        assertEquals(65.0, linear.angleForSpeed(100, 5), 1e-9);
        assertEquals(150.0, linear.angleForSpeed(100, 50), 1e-9);
        // A speed above the scale maximum, here 130 against 100, is still expected to give a fixed
        // angle.
        assertEquals(295.0, linear.angleForSpeed(100, 130), 1e-9);
        GaugeCalculator nonLinear = GaugeCalculator.NONLINEAR_GAUGE;
        assertEquals(65.0, nonLinear.angleForSpeed(1000, 10), 1e-9);
        assertEquals(100.0, nonLinear.angleForSpeed(1000, 50), 1e-9);
        assertEquals(230.0, nonLinear.angleForSpeed(1000, 900), 1e-9);
        // scaleValues gives the labels for a maximum; with 100, the sixth label is expected to be
        // 120.
        assertEquals(120.0, nonLinear.scaleValues(100)[5], 1e-9);
    }

    @Test
    public void dispatcherDeliversByTypeAndName() {
        final List<String> got = new ArrayList<>();
        TypedEventDispatcher.EventListener<String> strings = new TypedEventDispatcher.EventListener<String>() {
            @Override
            public void onEvent(TypedEventDispatcher.Event<String> evt) {
                got.add(evt.getName() + "=" + evt.getContent());
            }
        };
        // A singleton, so listeners outlive this test unless they are removed, as they are below.
        TypedEventDispatcher dispatcher = TypedEventDispatcher.getInstance();
        dispatcher.addListener(strings);
        dispatcher.addListener(strings, "named");
        // 42 is not a String, so the String listener is expected to skip it.
        dispatcher.dispatch("other", 42);
        dispatcher.dispatch("other", "a");
        // "b" is expected twice: once through the general registration and once through the
        // registration under "named".
        dispatcher.dispatch("named", "b");
        dispatcher.removeListener(strings);
        dispatcher.removeListener(strings, "named");
        // After both removals, "c" must reach neither registration.
        dispatcher.dispatch("named", "c");
        assertEquals("[other=a, named=b, named=b]", got.toString());
    }

    @Test
    public void connectionHelperReadsTheShadowedNetworks() {
        assertEquals(0x5678, ConnectionHelper.getLowerWord(0x12345678));
        assertEquals(0x1234, ConnectionHelper.getUpperWord(0x12345678));
        // -1 keeps its sign when the low byte is dropped, while its low byte reads as unsigned
        // 255.
        assertEquals(-1, ConnectionHelper.dropLowByte(-1));
        assertEquals(255, ConnectionHelper.getLowByte(-1));

        ConnectionHelper helper = new ConnectionHelper(context);
        // No active network is set and start has not been called, so the helper reports no
        // connection.
        assertFalse(helper.isNetworkConnected());
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        shadowOf(tm).setAllCellInfo(null);
        // After start, with a connected WiFi network set, the helper reports a connection.
        helper.start();
        assertTrue(helper.isNetworkConnected());

        // On 2G the dBm value is derived from the asu level, which the platform may not give.
        shadowOf(tm).setSignalStrength(new SignalStrength() {
            @Override
            public int getGsmAsuLevel() {
                throw new UnsupportedOperationException();
            }
        });
        assertEquals(ConnectionHelper.MobileNetworkConnection.EDGE, helper.getMobileNetworkConnection());
        // The throwing asu getter is expected to give a null dBm instead of an exception.
        assertNull(helper.getMobileConnectionInfo().getDbm());
        assertEquals(ConnectionHelper.BaseNetworkConnection.WIFI, ConnectionHelper.BaseNetworkConnection.fromNetworkType(ConnectivityManager.TYPE_WIFI));

        // WiFi broadcasts update the WiFi info, which is dropped once the active network is another
        context.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -55));
        // Idling the main looper delivers the broadcast to the helper's receivers before the
        // asserts run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionHelper.BaseNetworkConnection.WIFI, helper.getBaseNetworkConnection());
        assertEquals(-55, helper.getWifiConnectionInfo().getRssi());
        // An RSSI of -55 is expected to map to level 4.
        assertEquals(4, helper.getWifiConnectionInfo().getLevel());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast makes the helper read the newly active mobile network.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionHelper.BaseNetworkConnection.MOBILE, helper.getBaseNetworkConnection());
        assertNull(helper.getWifiConnectionInfo());
        helper.stop();
        // After stop, no connection is reported, even though the shadow network is still
        // connected.
        assertFalse(helper.isNetworkConnected());
    }
}
