/*
 * Drives the connection plugin through DartSide, which takes the place of the Dart caller. Each
 * test starts it with a set of permissions, sends method calls on the "connection" channel and
 * reads each reply's value or errorCode. Pushed events are collected by listening on
 * "connection_stream". Device state is set on Robolectric shadows (telephony, location, the
 * activity) just before the calls that read it. Broadcasts and permission results are followed by
 * DartSide.idle() before any event list is checked.
 */
package ch.dorlavo.speedtest.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import ch.dorlavo.speedtest.speedtest_mobile.DartSide;
import io.flutter.plugin.common.BinaryMessenger.Reply;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FlutterConnectionPluginTest {

  @Test
  public void dataAndDeviceInfo() {
    DartSide dart = DartSide.start(DartSide.ALL);
    Map<?, ?> data = (Map<?, ?>) dart.call("connection", "getData", null).value;
    // getData answers with a map holding at least these six keys; with the shadow's default
    // settings, airplane mode reads false.
    assertTrue(data.keySet().containsAll(Arrays.asList("ts", "type", "wifi", "mobile", "ip", "connectivity")));
    assertEquals(false, ((Map<?, ?>) data.get("connectivity")).get("isAirplaneModeOn"));

    // getDeviceInfo nests its fields under "data"; appVersionCode comes back as a Long, so it is
    // compared with 1L and not with an int.
    Map<?, ?> info = (Map<?, ?>) ((Map<?, ?>) dart.call("connection", "getDeviceInfo", null).value).get("data");
    assertEquals("android", info.get("platform"));
    assertEquals(Arrays.asList("1.0", 1L), Arrays.asList(info.get("appVersion"), info.get("appVersionCode")));
    // A second call must give the same uuid, so the id is kept between calls and not made anew on
    // each one.
    Map<?, ?> again = (Map<?, ?>) ((Map<?, ?>) dart.call("connection", "getDeviceInfo", null).value).get("data");
    assertEquals(info.get("uuid"), again.get("uuid"));
    // An unknown method on this channel is answered with the error code UNKNOWN_COMMAND, not as
    // not-implemented.
    assertEquals("UNKNOWN_COMMAND", dart.call("connection", "nothing", null).errorCode);
  }

  @Test
  public void mobileDataOfSubscriptionWithLteCell() {
    // Subscription 1 gets LTE as its data network type before the plugin starts.
    TelephonyManager telephony = DartSide.subscription(1);
    shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
    DartSide dart = DartSide.start(DartSide.ALL);
    // The cell list is set only after start, so getData has to see cell info that changed while
    // the plugin was running.
    shadowOf(telephony).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(123456).setTac(321).setMcc("228").setMnc("01").build()).build()));

    List<?> mobile = (List<?>) ((Map<?, ?>) dart.call("connection", "getData", null).value).get("mobile");
    assertEquals(1, mobile.size());
    Map<?, ?> connection = (Map<?, ?>) mobile.get(0);
    assertEquals(1, connection.get("subscriptionId"));
    assertEquals("LTE", connection.get("type"));
    // The expected id joins MCC 228, MNC 01, TAC 321 and the cell id padded to nine digits: 228 +
    // 01 + 321 + 000123456.
    assertEquals("22801321000123456", ((Map<?, ?>) connection.get("cellIdentity")).get("ecgi"));
    assertEquals(1, ((List<?>) connection.get("allCellInfo")).size());
  }

  @Test
  public void permissionsRequestedThenDeniedOrGranted() {
    // Started with INTERNET only, so checkPermissions is false.
    DartSide dart = DartSide.start(Manifest.permission.INTERNET);
    assertEquals(false, dart.call("connection", "checkPermissions", null).value);
    List<Object> events = dart.listen("connection_stream", "stream");

    // requestPermissions replies true and asks the activity for six permissions under request code
    // 666.
    assertEquals(true, dart.call("connection", "requestPermissions", null).value);
    ShadowActivity.PermissionsRequest request = shadowOf(dart.controller.get()).getLastRequestedPermission();
    assertEquals(666, request.requestCode);
    assertEquals(6, request.requestedPermissions.length);

    // With all six answers denied, nothing is sent on the stream.
    int[] denied = new int[6];
    Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
    dart.controller.get().onRequestPermissionsResult(666, request.requestedPermissions, denied);
    DartSide.idle();
    assertTrue(events.isEmpty());

    // After the permissions are granted, a result of new int[6] (all zeros, the value of
    // PERMISSION_GRANTED) makes the plugin send a "start" event, and checkPermissions turns true.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(DartSide.ALL);
    dart.controller.get().onRequestPermissionsResult(666, request.requestedPermissions, new int[6]);
    DartSide.idle();
    assertEquals("start", ((Map<?, ?>) events.get(0)).get("data"));
    assertEquals(true, dart.call("connection", "checkPermissions", null).value);
  }

  @Test
  public void locationWakeLockAndSettings() {
    DartSide dart = DartSide.start(DartSide.ALL);
    LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    // isLocationEnabled follows the location manager's shadow flag on each call, false then true.
    shadowOf(locationManager).setLocationEnabled(false);
    assertEquals(false, dart.call("connection", "isLocationEnabled", null).value);
    shadowOf(locationManager).setLocationEnabled(true);
    assertEquals(true, dart.call("connection", "isLocationEnabled", null).value);

    assertEquals(false, dart.call("connection", "isWakeLockAcquired", null).value);
    // acquireWakeLock takes a map with a boolean "acquire": true holds the lock and replies null,
    // false releases it, as isWakeLockAcquired shows each time.
    assertNull(dart.call("connection", "acquireWakeLock", Collections.singletonMap("acquire", true)).value);
    assertEquals(true, dart.call("connection", "isWakeLockAcquired", null).value);
    dart.call("connection", "acquireWakeLock", Collections.singletonMap("acquire", false));
    assertEquals(false, dart.call("connection", "isWakeLockAcquired", null).value);

    // Asking for location activation replies true and starts the location-source settings screen
    // on the activity.
    assertEquals(true, dart.call("connection", "requestLocationServiceActivation", null).value);
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(dart.controller.get()).getNextStartedActivity().getAction());
  }

  @Test
  public void streamStartsChangesAndStops() {
    DartSide dart = DartSide.start(DartSide.ALL);
    // The "other" argument gets "error:false" as its first entry. Only the list from the last
    // "stream" listen gets the later snapshots, and the check on first shows that the earliest
    // list stays empty.
    List<Object> first = dart.listen("connection_stream", "stream");
    List<Object> events = dart.listen("connection_stream", "stream");
    assertEquals("error:false", dart.listen("connection_stream", "other").get(0));
    events = dart.listen("connection_stream", "stream");

    // One connectivity broadcast is enough to produce every snapshot counted below.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    DartSide.idle();
    int changes = events.size(); // one snapshot per changed part: base connection, mobile, Wi-Fi
    assertEquals(3, changes);
    assertTrue(first.isEmpty());
    Map<?, ?> change = (Map<?, ?>) events.get(0);
    assertTrue(change.containsKey("wifi") && change.containsKey("mobile"));
    // Each snapshot is also sent as an onChange call on the "connection" channel, so the two
    // counts agree.
    assertEquals(changes, dart.callbacks("connection", "onChange").size());

    // Destroying the activity controller ends the stream with one more event, whose data is
    // "stop".
    dart.controller.destroy();
    DartSide.idle();
    assertEquals(changes + 1, events.size());
    assertEquals("stop", ((Map<?, ?>) events.get(changes)).get("data"));
  }
}
