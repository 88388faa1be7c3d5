/*
 * Sets the device's state through Robolectric's shadows, starts MainActivity with every permission
 * in DartSide.ALL, then works through the connection, wifiscan-plugin, uiModeType, ping,
 * measurement and fallbackLocation channels in that order, and destroys the activity before
 * printing the collected callbacks and stream events. call prints one line per call with the
 * arguments and then the error, a not-implemented note or the value; map builds an argument map
 * from alternating keys and values. Shadow state read at start is set before DartSide.start, and
 * the cell list only after it.
 */
package ch.dorlavo.speedtest.speedtest_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import io.flutter.plugin.common.BinaryMessenger.Reply;
import ch.dorlavo.stub.server.ReferenceServer;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The Flutter version's start (README): MainActivity under FlutterApp, and an example in the Dart
 * side's place that calls each channel's methods and prints the replies and events (the
 * measurement's onChange callbacks repeat its stream events and are left out). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterStart {
  private DartSide dart;

  private void call(String channel, String method, Map<String, ?> arguments) {
    Reply reply = dart.call(channel, method, arguments);
    // Without arguments only channel.method is printed before the arrow, as in
    // uiModeType.getUiModeType -> followed by the reply.
    System.out.println(channel + "." + method + (arguments == null ? "" : " " + arguments) + " -> "
        + (reply.errorCode != null ? "error " + reply.errorCode + ": " + reply.errorMessage : reply.notImplemented ? "not implemented" : reply.value));
  }

  private static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    // Keys sit at even positions and values at odd ones, so map("acquire", true) gives
    // {acquire=true}; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return map;
  }

  @Test
  public void start() {
    Context app = RuntimeEnvironment.getApplication();
    // The device's side, from Robolectric's shadows
    shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
    LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(47.37);
    fix.setLongitude(8.54);
    fix.setTime(System.currentTimeMillis());
    shadowOf(locationManager).simulateLocation(fix);
    WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    // SSID, BSSID and level match the scan result built below, so the scan holds the connected
    // access point.
    shadowOf(wifiManager).setConnectionInfo(new WifiInfo.Builder().setSsid("home".getBytes()).setBssid("02:00:00:00:00:01").setRssi(-55).build());
    ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    // The active network is marked as WiFi with internet capability.
    shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), wifi);
    ScanResult accessPoint = new ScanResult();
    accessPoint.SSID = "home";
    accessPoint.BSSID = "02:00:00:00:00:01";
    // 5180 MHz is channel 36 in the 5 GHz band.
    accessPoint.frequency = 5180;
    accessPoint.level = -55;
    TelephonyManager telephony = DartSide.subscription(1); // a SIM; its LTE cell is set once the plugins run
    shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
    // 22801 joins the subscription's MCC 228 and MNC 01 into one operator code.
    shadowOf(telephony).setNetworkOperator("22801");
    shadowOf(telephony).setSimOperator("22801");

    dart = DartSide.start(DartSide.ALL);
    System.out.println("MainActivity started under " + app.getClass().getSimpleName());
    shadowOf(telephony).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(123456).setTac(321).setPci(7).setMcc("228").setMnc("01").build()).build()));

    // Both streams are listened to before the calls and broadcasts below, so their events are
    // captured.
    List<Object> connectionEvents = dart.listen("connection_stream", "stream");
    List<Object> scanEvents = dart.listen("wifiscan_stream", null);
    call("connection", "checkPermissions", null);
    call("connection", "requestPermissions", null);
    call("connection", "isLocationEnabled", null);
    call("connection", "acquireWakeLock", map("acquire", true));
    call("connection", "isWakeLockAcquired", null);
    call("connection", "getDeviceInfo", null);
    // The broadcast is handled on the main looper, so idle delivers it before getData.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    DartSide.idle();
    call("connection", "getData", null);
    call("connection", "requestLocationServiceActivation", null);

    call("wifiscan-plugin", "startScanOnly", null);
    shadowOf(wifiManager).setScanResults(Collections.singletonList(accessPoint));
    // Results are set after startScanOnly and announced by the results-available broadcast with
    // EXTRA_RESULTS_UPDATED true.
    app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
    DartSide.idle();
    call("wifiscan-plugin", "getLastScanResults", null);

    call("uiModeType", "getUiModeType", null);

    call("ping", "ping", map("count", 3, "host", "127.0.0.1", "checkGateway", false));

    // The ServerSocket only picks a free port and is closed before server.start, so the server can
    // bind it; try-with-resources closes the server when the block ends, also on failure.
    try (ServerSocket free = new ServerSocket(0); ReferenceServer server = new ReferenceServer(80, free.getLocalPort())) {
      int port = free.getLocalPort();
      free.close();
      server.start();
      call("measurement", "setup", map("referenceHostname", "localhost", "testPorts", Collections.singletonList(port),
          "downloadStreams", 2, "downloadDuration", 5, "uploadDuration", 5, "testId", 1, "seriesId", 1, "userId", 1));
      for (String direction : new String[] {"download", "upload"}) {
        List<Object> events = dart.listen("measurement_stream", "stream." + direction + ".dataRate");
        call("measurement", direction, null);
        // Each direction gets a new event list; the wait ends when its last event reports running
        // false, or fails after 60 seconds.
        DartSide.await(() -> !events.isEmpty() && Boolean.FALSE.equals(((Map<?, ?>) events.get(events.size() - 1)).get("running")), 60_000);
        for (Object event : events) System.out.println("event measurement_stream " + event);
      }
    } catch (IOException e) {
      throw new AssertionError(e);
    }

    call("fallbackLocation", "getLocationProvider", null);
    call("fallbackLocation", "isLocationEnabled", null);
    call("fallbackLocation", "lastKnownLocation", null);
    call("fallbackLocation", "registerListener", null);
    // Changing and simulating the same Location again delivers a second fix to the listener just
    // registered.
    fix.setLatitude(47.38);
    shadowOf(locationManager).simulateLocation(fix);
    DartSide.idle();
    call("fallbackLocation", "unregisterListener", null);
    call("fallbackLocation", "requestLocationServiceActivation", null);

    // Destroying the activity first lets callbacks sent during shutdown appear in the lists
    // printed below; idle runs the queued work.
    dart.controller.destroy();
    DartSide.idle();
    for (Object[] callback : dart.callbacks) if (!callback[0].equals("measurement")) System.out.println("callback " + callback[0] + "." + callback[1] + " " + callback[2]);
    for (Object event : connectionEvents) System.out.println("event connection_stream " + event);
    for (Object event : scanEvents) System.out.println("event wifiscan_stream " + event);
  }
}
