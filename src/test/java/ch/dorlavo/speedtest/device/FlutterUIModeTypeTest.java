/*
 * Checks the "uiModeType" channel. getUiModeType turns the UiModeManager's current mode type into
 * a name: "normal" for UI_MODE_TYPE_NORMAL and "tv" for UI_MODE_TYPE_TELEVISION. Any other method
 * gets the error code UNKNOWN_COMMAND.
 */
package ch.dorlavo.speedtest.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import ch.dorlavo.speedtest.speedtest_mobile.DartSide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlutterUIModeTypeTest {
  @Test
  public void uiModeTypeOfTheDevice() {
    // DartSide is started with no permissions, and getUiModeType still answers.
    DartSide dart = DartSide.start();
    UiModeManager uiModeManager = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
    shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
    assertEquals("normal", dart.call("uiModeType", "getUiModeType", null).value);
    shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    assertEquals("tv", dart.call("uiModeType", "getUiModeType", null).value);
    assertEquals("UNKNOWN_COMMAND", dart.call("uiModeType", "other", null).errorCode);
  }
}
