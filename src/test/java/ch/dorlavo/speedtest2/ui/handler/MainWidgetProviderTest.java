/*
 * Robolectric tests for the home-screen widget. Each widget is created through the shadow
 * AppWidgetManager, MainWidgetProvider.updateWidgetViews is fed event codes with boolean or text
 * values, and the drawn view is checked for button visibility, enabled state and texts. Clicking a
 * button fires its PendingIntent, and the started intent shows which activity and command that
 * button carries. Partial updates go through the PartialUpdates shadow. One test makes the manager
 * rebuild views on every update, to check that a later event keeps what an earlier one set.
 */
package ch.dorlavo.speedtest2.ui.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.ui.LayoutDeciderActivity;
import ch.dorlavo.speedtest2.ui.SettingsActivity;
import ch.dorlavo.speedtest2.ui.TabletSettingsActivity;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The class-level Config makes every test here use PartialUpdates in place of the default
 * AppWidgetManager shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainWidgetProviderTest.PartialUpdates.class)
public class MainWidgetProviderTest {

    /** Robolectric has no partial widget update: this applies a partial update's changes to the widget's view. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // reapply runs the update's actions on the view already drawn for the id. Texts and
            // visibilities set by earlier updates stay unless an action changes them.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    /**
     * Prefix shared by each widget button's intent action and its boolean extra; the command name
     * follows, e.g. COMMAND + "START".
     */
    private static final String COMMAND = "ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    private String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** Clicks the widget's button and returns the activity intent its PendingIntent started. */
    private Intent click(View widget, int id) {
        // Clicking a view that carries a PendingIntent starts its activity. The intent is popped
        // from the queue, or null is returned if nothing was started.
        widget.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void drawsFollowsTheServiceAndLaunchesTheScreens() {
        // The stored location "Train" must show as the R.string.Train resource text, not as the
        // raw value.
        PreferenceHelper.setUserLocation(app, "Train");
        // The phone UI type makes the settings button open SettingsActivity;
        // tabletSettingsInLandscape covers the tablet case.
        PreferenceHelper.setAppUI(app, SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue());
        // createWidget inflates the layout and lets the provider draw the first state: start
        // visible, stop gone.
        int widgetId = shadowOf(manager).createWidget(MainWidgetProvider.class, R.layout.appwidget_main);
        View widget = shadowOf(manager).getViewFor(widgetId);
        assertEquals(app.getString(R.string.Train), text(widget, R.id.locationText));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.buttonMeasurementStart).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.buttonMeasurementStop).getVisibility());

        // the events TestService hands on
        Set<Integer> ids = Collections.singleton(widgetId);
        // The four calls are checked together afterwards: start hidden, stop shown, settings
        // disabled, progress shown, and both texts set. Each event's effect is not asserted alone.
        MainWidgetProvider.updateWidgetViews(app, manager, ids, 1357, false);
        MainWidgetProvider.updateWidgetViews(app, manager, ids, 2003, true);
        MainWidgetProvider.updateWidgetViews(app, manager, ids, 1347, "Download");
        MainWidgetProvider.updateWidgetViews(app, manager, ids, 1367, "42.0 Mbit/s");
        assertEquals(View.GONE, widget.findViewById(R.id.buttonMeasurementStart).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.buttonMeasurementStop).getVisibility());
        assertFalse(widget.findViewById(R.id.buttonMeasurementSettings).isEnabled());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.progressBarInf).getVisibility());
        assertEquals("Download", text(widget, R.id.scheduleInfo));
        assertEquals("42.0 Mbit/s", text(widget, R.id.editMeasuremntDownloadText));
        // One more event disables stop and shows the stop status message.
        MainWidgetProvider.updateWidgetViews(app, manager, ids, 2005, true);
        assertFalse(widget.findViewById(R.id.buttonMeasurementStop).isEnabled());
        assertEquals(app.getString(R.string.stopSpeedTest_statusMessage), text(widget, R.id.textViewProgress_text));
        // After these two events the canceled message shows, and start and settings are usable
        // again.
        MainWidgetProvider.updateWidgetViews(app, manager, ids, 2004, true);
        MainWidgetProvider.updateWidgetViews(app, manager, ids, 1357, true);
        assertEquals(app.getString(R.string.lastMeasurement_canceled), text(widget, R.id.textViewProgress_text));
        assertTrue(widget.findViewById(R.id.buttonMeasurementSettings).isEnabled());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.buttonMeasurementStart).getVisibility());

        // its buttons
        int[] buttons = {R.id.buttonMeasurementStart, R.id.buttonMeasurementStop, R.id.buttonMeasurementLocation,
                R.id.buttonMeasurementResults, R.id.buttonMeasurementMap};
        // commands runs parallel to buttons by index. For example, index 0 clicks
        // buttonMeasurementStart and expects LayoutDeciderActivity with action and extra
        // COMMAND_WIDGET_START set to true.
        String[] commands = {"START", "STOP", "LOCATION", "RESULTS", "MAP"};
        for (int i = 0; i < buttons.length; i++) {
            Intent intent = click(widget, buttons[i]);
            assertEquals(LayoutDeciderActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(COMMAND + commands[i], intent.getAction());
            assertTrue(intent.getBooleanExtra(COMMAND + commands[i], false));
        }
        // Settings skips the decider and opens SettingsActivity directly.
        assertEquals(SettingsActivity.class.getName(),
                click(widget, R.id.buttonMeasurementSettings).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "land")
    public void tabletSettingsInLandscape() {
        // The tablet UI type together with the land qualifier must make the settings button open
        // TabletSettingsActivity.
        PreferenceHelper.setAppUI(app, SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue());
        int widgetId = shadowOf(manager).createWidget(MainWidgetProvider.class, R.layout.appwidget_main);
        assertEquals(TabletSettingsActivity.class.getName(),
                click(shadowOf(manager).getViewFor(widgetId), R.id.buttonMeasurementSettings).getComponent().getClassName());
    }

    @Test
    public void eventsKeepTheButtonsAndTheOtherTexts() {
        // A launcher draws the widget from the views it is handed, not from the last drawn view.
        PreferenceHelper.setAppUI(app, SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue());
        // With views recreated on each update, the view read at the end holds only what the
        // updates themselves carried. Both texts and the start button's intent must survive the
        // second event.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        int widgetId = shadowOf(manager).createWidget(MainWidgetProvider.class, R.layout.appwidget_main);
        Set<Integer> ids = Collections.singleton(widgetId);
        MainWidgetProvider.updateWidgetViews(app, manager, ids, 1367, "42.0 Mbit/s");
        MainWidgetProvider.updateWidgetViews(app, manager, ids, 1368, "9.5 Mbit/s");
        View widget = shadowOf(manager).getViewFor(widgetId);
        assertEquals("42.0 Mbit/s", text(widget, R.id.editMeasuremntDownloadText));
        assertEquals("9.5 Mbit/s", text(widget, R.id.editMeasuremntUploadText));
        // Non-null means the start button still fires an intent after both events.
        assertNotNull(click(widget, R.id.buttonMeasurementStart));
    }
}
