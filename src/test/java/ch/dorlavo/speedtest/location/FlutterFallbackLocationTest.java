/*
 * Drives the fallbackLocation channel as the Dart side would, with Robolectric's
 * ShadowLocationManager supplying the providers and fixes. start grants every permission in
 * DartSide.ALL and starts a fresh MainActivity before each test; fix builds a fix at the given
 * latitude, longitude 8.5 and the current time. The tests cover the provider list, the last known
 * location, the listener that forwards fixes as onChange callbacks, the request for the location
 * settings screen, and the error codes for a missing fix, provider or permission and for an
 * unknown method.
 */
package ch.dorlavo.speedtest.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import ch.dorlavo.speedtest.speedtest_mobile.DartSide;
import java.util.Arrays;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class FlutterFallbackLocationTest {
  private static final String CHANNEL = "fallbackLocation";
  private DartSide dart;
  private ShadowLocationManager locations;

  @Before
  public void start() {
    dart = DartSide.start(DartSide.ALL);
    locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
  }

  private static Location fix(String provider, double lat) {
    Location location = new Location(provider);
    location.setLatitude(lat);
    location.setLongitude(8.5);
    location.setTime(System.currentTimeMillis());
    return location;
  }

  @Test
  public void lastKnownLocationAndListener() {
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    // With the network provider off only gps and passive are listed, and before any fix the last
    // known location is reported as the error no_location.
    assertEquals(Arrays.asList("gps", "passive"), dart.call(CHANNEL, "getLocationProvider", null).value);
    assertEquals("no_location", dart.call(CHANNEL, "lastKnownLocation", null).errorCode);
    locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 47.3));
    Map<?, ?> last = (Map<?, ?>) dart.call(CHANNEL, "lastKnownLocation", null).value;
    assertEquals("gps", last.get("provider"));
    assertEquals(47.3, last.get("lat"));

    assertEquals(true, dart.call(CHANNEL, "registerListener", null).value);
    // A second registration also answers true.
    assertEquals(true, dart.call(CHANNEL, "registerListener", null).value);
    locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 46.9));
    // The fix reaches the plugin through the main looper, so the queue runs before callbacks are
    // read; element 2 of a callback holds its arguments map.
    DartSide.idle();
    assertEquals(46.9, ((Map<?, ?>) dart.callbacks(CHANNEL, "onChange").get(0)[2]).get("lat"));
    // This count must stay the same after a fix that arrives once the listener is removed.
    int fixes = dart.callbacks(CHANNEL, "onChange").size();
    assertEquals(true, dart.call(CHANNEL, "unregisterListener", null).value);
    locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 46.0));
    DartSide.idle();
    assertEquals(fixes, dart.callbacks(CHANNEL, "onChange").size());
  }

  @Test
  public void locationServicesAndMissingProviders() {
    assertEquals(true, dart.call(CHANNEL, "isLocationEnabled", null).value);
    assertEquals(true, dart.call(CHANNEL, "requestLocationServiceActivation", null).value);
    // The activation request starts the system's location source settings screen from the
    // activity.
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(dart.controller.get()).getNextStartedActivity().getAction());

    for (String provider : new String[] {"gps", "network", "passive", "fused"}) locations.setProviderEnabled(provider, false);
    assertEquals("no_location_provider", dart.call(CHANNEL, "lastKnownLocation", null).errorCode);
    assertEquals("no_location_provider", dart.call(CHANNEL, "registerListener", null).errorCode);
    assertTrue(((java.util.List<?>) dart.call(CHANNEL, "getLocationProvider", null).value).isEmpty());
    assertEquals("unknown_command", dart.call(CHANNEL, "other", null).errorCode);
  }

  @Test
  public void withoutLocationPermissionNoFixIsRead() {
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    // A fix exists, but without either location permission the plugin reads none and adds no
    // listener.
    locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 47.3));
    assertEquals("no_location", dart.call(CHANNEL, "lastKnownLocation", null).errorCode);
    assertEquals("no_listener_added", dart.call(CHANNEL, "registerListener", null).errorCode);
  }
}
