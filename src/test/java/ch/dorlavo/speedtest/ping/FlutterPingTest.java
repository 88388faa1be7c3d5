package ch.dorlavo.speedtest.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.dorlavo.speedtest.speedtest_mobile.DartSide;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Pings this machine with the system's ping (iputils-ping). */
@RunWith(RobolectricTestRunner.class)
public class FlutterPingTest {
  private static Map<String, Object> args(Object count, String host, Boolean checkGateway) {
    Map<String, Object> args = new HashMap<>();
    args.put("count", count);
    args.put("host", host);
    // A null checkGateway leaves the key out, so the plugin's default applies.
    if (checkGateway != null) args.put("checkGateway", checkGateway);
    return args;
  }

  private static boolean gatewayLookedUp() {
    return ShadowLog.getLogsForTag(FlutterPing.class.getName()).stream().anyMatch(it -> it.msg.contains("Gateways fetching"));
  }

  @Test
  public void pingsTheHostWithoutGateway() {
    DartSide dart = DartSide.start();
    Map<?, ?> reply = (Map<?, ?>) dart.call("ping", "ping", args(3, "127.0.0.1", false)).value;
    List<?> icmp = (List<?>) reply.get("icmpHost");
    assertEquals(3, icmp.size());
    assertTrue((Long) icmp.get(0) > 0);
    // Three round-trip times give two jitter values, one per consecutive pair.
    assertEquals(2, ((List<?>) reply.get("jitterHost")).size());
    assertTrue((Long) ((List<?>) reply.get("ttlHost")).get(0) > 0);
    assertNull(reply.get("icmpGateway"));
    assertNull(reply.get("ipGateway"));
    assertFalse(gatewayLookedUp());
  }

  @Test
  public void looksUpTheGatewayUnlessTurnedOff() {
    DartSide dart = DartSide.start();
    Map<?, ?> reply = (Map<?, ?>) dart.call("ping", "ping", args(1, "127.0.0.1", null)).value;
    assertEquals(1, ((List<?>) reply.get("icmpHost")).size());
    assertTrue(gatewayLookedUp()); // target.example: no first hop answers on this machine
    assertNull(reply.get("ipGateway"));
  }

  @Test
  public void missingArgumentsAreRefused() {
    DartSide dart = DartSide.start();
    // A null count or host gives invalid-arguments instead of a ping.
    assertEquals("invalid-arguments", dart.call("ping", "ping", args(null, "127.0.0.1", false)).errorCode);
    assertEquals("invalid-arguments", dart.call("ping", "ping", args(2, null, false)).errorCode);
  }
}
