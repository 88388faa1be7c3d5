/*
 * Tests the Wi-Fi scan plugin over the "wifiscan-plugin" method channel and the "wifiscan_stream"
 * event stream. A getScanWithResult call sent with invokeMethod stays open until a scan-results
 * broadcast arrives. scanDone fills the shadow's results and sends that broadcast, and
 * DartSide.await then waits for the reply. Results come back grouped by SSID, and finished scans
 * are pushed to stream listeners and kept for getLastScanResults.
 */
package ch.dorlavo.speedtest.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import ch.dorlavo.speedtest.speedtest_mobile.DartSide;
import io.flutter.plugin.common.BinaryMessenger.Reply;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiScanPluginTest {
  private static final String CHANNEL = "wifiscan-plugin";
  private DartSide dart;
  private WifiManager wifiManager;

  @Before
  public void start() {
    dart = DartSide.start(DartSide.ALL);
    wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
  }

  /** The device finishes the scan: two access points of one network and one of another. */
  private void scanDone(boolean updated) {
    // The flag passed as EXTRA_RESULTS_UPDATED decides the outcome: true answers with the results,
    // false makes waiting calls fail with SCAN_FAILED.
    shadowOf(wifiManager).setScanResults(Arrays.asList(result("home", "aa:00", 2412), result("home", "aa:01", 5180), result("cafe", "bb:00", 2437)));
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, updated));
  }

  /**
   * Every result gets the same level, -60, so only SSID, BSSID and frequency differ between them.
   */
  private static ScanResult result(String ssid, String bssid, int frequency) {
    ScanResult result = new ScanResult();
    result.SSID = ssid;
    result.BSSID = bssid;
    result.frequency = frequency;
    result.level = -60;
    return result;
  }

  @Test
  public void scanWithResultGroupsBySsid() {
    // The call is sent without waiting for it, since it is answered only after scanDone sends the
    // broadcast.
    Reply reply = dart.messenger.invokeMethod(DartSide.PREFIX + CHANNEL, "getScanWithResult", null);
    scanDone(true);
    DartSide.await(() -> reply.done, 5000);
    List<?> networks = (List<?>) reply.value;
    // Three access points under two SSIDs give two networks. "home" comes first, with its two
    // BSSIDs in the order they were given.
    assertEquals(2, networks.size());
    Map<?, ?> home = (Map<?, ?>) networks.get(0);
    assertEquals(2, ((List<?>) home.get("bssids")).size());
    Map<?, ?> second = (Map<?, ?>) ((List<?>) home.get("bssids")).get(1);
    // 5180 MHz lies in the 5 GHz band and maps to channel (5180 - 5000) / 5 = 36.
    assertEquals("5 GHz", second.get("wifiBand"));
    assertEquals(36, second.get("wifiChannel"));
  }

  @Test
  public void scanOnlyStreamsResultsAndKeepsThem() {
    // Before any scan has finished, getLastScanResults is an empty list.
    assertEquals(0, ((List<?>) dart.call(CHANNEL, "getLastScanResults", null).value).size());
    List<Object> events = dart.listen("wifiscan_stream", null);
    Reply first = dart.messenger.invokeMethod(DartSide.PREFIX + CHANNEL, "getScanWithResult", null);
    scanDone(true);
    DartSide.await(() -> first.done, 5000);

    shadowOf(wifiManager).setScanResults(Collections.emptyList()); // a new scan: its results are not there yet
    // startScanOnly replies true at once; its results reach only the stream listeners.
    assertEquals(true, dart.call(CHANNEL, "startScanOnly", null).value);
    scanDone(true);
    DartSide.idle();
    assertEquals(2, events.size()); // one list per finished scan
    assertEquals(2, ((List<?>) events.get(1)).size());
    // the kept results, mapped again: the same networks (scanRealTimestamp follows the wall clock)
    assertEquals(String.valueOf(events.get(1)).replaceAll("scanRealTimestamp=\\d+", ""),
        String.valueOf(dart.call(CHANNEL, "getLastScanResults", null).value).replaceAll("scanRealTimestamp=\\d+", ""));
  }

  @Test
  public void errorsWhenWifiOffOrScanFails() {
    Reply failed = dart.messenger.invokeMethod(DartSide.PREFIX + CHANNEL, "getScanWithResult", null);
    scanDone(false);
    DartSide.await(() -> failed.done, 5000);
    assertEquals("SCAN_FAILED", failed.errorCode);

    // With Wi-Fi off, getScanWithResult is answered at once with WIFI_DISABLED, so no await is
    // needed.
    wifiManager.setWifiEnabled(false);
    assertEquals("WIFI_DISABLED", dart.call(CHANNEL, "getScanWithResult", null).errorCode);
    // This plugin answers an unknown method as not implemented, not with an error code.
    assertTrue(dart.call(CHANNEL, "unknown", null).notImplemented);
  }

  @Test
  public void callsWaitingForOneScanAreAllAnswered() {
    dart.listen("wifiscan_stream", null);
    // Both calls wait on the same pending scan.
    Reply first = dart.messenger.invokeMethod(DartSide.PREFIX + CHANNEL, "getScanWithResult", null);
    Reply second = dart.messenger.invokeMethod(DartSide.PREFIX + CHANNEL, "getScanWithResult", null);
    dart.messenger.cancel(DartSide.PREFIX + "wifiscan_stream", null); // the stream ends while both calls wait
    scanDone(true);
    // One broadcast answers both waiting calls, each with the two networks, even though the stream
    // was cancelled before it.
    DartSide.await(() -> first.done && second.done, 5000);
    assertEquals(2, ((List<?>) first.value).size());
    assertEquals(2, ((List<?>) second.value).size());
  }
}
