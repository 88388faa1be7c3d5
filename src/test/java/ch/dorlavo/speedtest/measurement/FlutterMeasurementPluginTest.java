/*
 * Runs the measurement channel's setup, download and upload against a ReferenceServer that listens
 * on a free local port for the whole class. setup builds arguments for two download streams and 5
 * second phases; measure listens to the data-rate stream of one direction, starts it, waits until
 * the last event reports running false, then checks the events and returns the final result.
 */
package ch.dorlavo.speedtest.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.dorlavo.speedtest.speedtest_mobile.DartSide;
import ch.dorlavo.stub.server.ReferenceServer;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Download and upload against the reference server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class FlutterMeasurementPluginTest {
  private static ReferenceServer server;
  private static int port;

  @BeforeClass
  public static void startServer() throws IOException {
    // Port 0 lets the system pick a free port; the socket is closed before the server binds that
    // port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    server = new ReferenceServer(80, port).start();
  }

  @AfterClass
  public static void stopServer() {
    server.close();
  }

  static Map<String, Object> setup(int port) {
    Map<String, Object> args = new HashMap<>();
    args.put("referenceHostname", "localhost");
    args.put("testPorts", Collections.singletonList(port));
    args.put("downloadStreams", 2);
    args.put("downloadDuration", 5);
    args.put("uploadDuration", 5);
    args.put("testId", 9);
    args.put("seriesId", 8);
    args.put("userId", 7L);
    return args;
  }

  private static Map<?, ?> measure(DartSide dart, String direction) {
    List<Object> events = dart.listen("measurement_stream", "stream." + direction + ".dataRate");
    assertEquals(true, dart.call("measurement", direction, null).value);
    // Up to 60 seconds are allowed, well beyond the 5 second phase.
    DartSide.await(() -> !events.isEmpty() && Boolean.FALSE.equals(((Map<?, ?>) events.get(events.size() - 1)).get("running")), 60_000);
    Map<?, ?> first = (Map<?, ?>) events.get(0);
    assertEquals(direction, first.get("direction"));
    assertEquals(0, first.get("timeSlot"));
    assertTrue(events.stream().anyMatch(e -> ((Map<?, ?>) e).get("timeSlot") instanceof Integer && (Integer) ((Map<?, ?>) e).get("timeSlot") > 0));
    // Each stream event also arrives as an onChange callback on the measurement channel, so the
    // callbacks for this direction match the events in number.
    assertEquals(events.size(), dart.callbacks("measurement", "onChange").stream().filter(c -> direction.equals(((Map<?, ?>) c[2]).get("direction"))).count());
    Map<?, ?> result = (Map<?, ?>) events.get(events.size() - 1);
    assertEquals(true, result.get("success"));
    assertTrue((Long) result.get("avg") > 0 && (Long) result.get("transferred") > 0);
    return result;
  }

  @Test
  public void setupDownloadAndUpload() {
    DartSide dart = DartSide.start(DartSide.ALL);
    // Before a successful setup a measurement answers false, and a setup without testPorts is
    // refused.
    assertEquals(false, dart.call("measurement", "download", null).value);
    Map<String, Object> incomplete = setup(port);
    incomplete.remove("testPorts");
    assertEquals(false, dart.call("measurement", "setup", incomplete).value);
    assertEquals(true, dart.call("measurement", "setup", setup(port)).value);

    Map<?, ?> download = measure(dart, "download");
    // streamInfo is the stream count as a string: 2 for download as set up, 1 for upload, for
    // which setup gives no count.
    assertEquals("2", download.get("streamInfo"));
    assertEquals(2, ((List<?>) download.get("streamResults")).size());
    Map<?, ?> upload = measure(dart, "upload");
    assertEquals("1", upload.get("streamInfo"));
    assertEquals("UNKNOWN_COMMAND", dart.call("measurement", "other", null).errorCode);
  }
}
