/*
 * Checks the Application start under Robolectric: the app is a FlutterApp, Conscrypt is the first
 * security provider, and the logger factory hands out an STLogger that writes a warning and its
 * throwable to Android's log.
 */
package ch.dorlavo.speedtest.speedtest_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.measurement.STLogger;
import java.security.Security;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

/** The Flutter version's Application start; Robolectric's own Conscrypt is off, so FlutterApp must add it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FlutterAppTest {
  @Test
  public void startPutsConscryptFirstAndLogsThroughSTLogger() {
    assertTrue(RuntimeEnvironment.getApplication() instanceof FlutterApp);
    assertEquals("Conscrypt", Security.getProviders()[0].getName());

    SpeedtestLogger logger = SpeedtestLoggerFactory.getLogger(FlutterAppTest.class);
    assertTrue(logger instanceof STLogger);
    logger.warn("measurement slow", new RuntimeException("late"));
    // The entry is found under the tag of STLogger's class name; orElseThrow fails the test when
    // no entry has this message.
    ShadowLog.LogItem item = ShadowLog.getLogsForTag(STLogger.class.getName()).stream()
        .filter(it -> it.msg.equals("measurement slow")).findFirst().orElseThrow(AssertionError::new);
    // The WARN level and the throwable's own message show that both reached the log.
    assertEquals(android.util.Log.WARN, item.type);
    assertEquals("late", item.throwable.getMessage());
  }
}
