/*
 * Keeps a home-screen speed-test widget in step with the measurement service. onUpdate rebuilds
 * every widget instance of this provider from preferences and TestService.isRunning(), and wires
 * six buttons to activity PendingIntents built by createActionIntent. While a test runs, the
 * static updateWidgetViews applies one small change per call, chosen by a numeric action id, and
 * merges it into the widgets with a partial update. onReceive drops intents whose action is one of
 * the six command strings, so only other broadcasts reach the base class, which dispatches them to
 * onUpdate and its other callbacks.
 */
package ch.dorlavo.speedtest2.ui.handler;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.RemoteViews;

import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.service.TestService;
import ch.dorlavo.speedtest2.ui.LayoutDeciderActivity;
import ch.dorlavo.speedtest2.ui.SettingsActivity;
import ch.dorlavo.speedtest2.ui.TabletSettingsActivity;
import ch.dorlavo.speedtest2.utils.LocationEnum;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants;

import java.util.Set;

public class MainWidgetProvider extends AppWidgetProvider {

    /**
     * Returning early keeps the six command actions out of AppWidgetProvider.onReceive. Any other
     * action, such as the system's widget update broadcast, is passed on, so onUpdate still runs.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_START".equals(action) ||
                "ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_STOP".equals(action) ||
                "ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_LOCATION".equals(action) ||
                "ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_SETTINGS".equals(action) ||
                "ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_RESULTS".equals(action) ||
                "ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_MAP".equals(action)) {
            /* Skip the default onReceive implementation for intents associated with a command. */
            return;
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * Rebuilds each widget with updateAppWidget, which replaces the whole view tree. Views not set
     * here therefore fall back to their layout defaults, and earlier partial updates are lost. The
     * location is read once, before the loop, and the same label goes to every widget.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // fromKey may return null for an unknown stored key. In that case locLabel stays null and
        // the location text keeps the layout's default.
        LocationEnum loc = LocationEnum.fromKey(PreferenceHelper.getUserLocation(context
                .getApplicationContext()));

        String locLabel = (loc != null) ?
                loc.getLabel(context.getApplicationContext()) :
                null;

        // Loops over all widget ids registered for this provider, not only the appWidgetIds passed
        // in, so one update refreshes every instance. The passed ids are still the ones put into
        // each button's intent.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName
                (context.getApplicationContext(), MainWidgetProvider.class));
        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getApplicationContext()
                    .getPackageName(), R.layout.appwidget_main);

            if (loc != null) {
                remoteViews.setTextViewText(R.id.locationText, locLabel);
            }

            /* pending intent: start measurement */
            remoteViews.setOnClickPendingIntent(R.id.buttonMeasurementStart,
                    createActionIntent(context, appWidgetIds,
                            "ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_START"));

            /* pending intent: stop measurement */
            remoteViews.setOnClickPendingIntent(R.id.buttonMeasurementStop,
                    createActionIntent(context, appWidgetIds,
                            "ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_STOP"));

            /* pending intent: set the user location */
            remoteViews.setOnClickPendingIntent(R.id.buttonMeasurementLocation,
                    createActionIntent(context, appWidgetIds,
                            "ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_LOCATION"));

            /* pending intent: set up the settings activity */
            remoteViews.setOnClickPendingIntent(R.id.buttonMeasurementSettings,
                    createActionIntent(context, appWidgetIds,
                            "ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_SETTINGS"));

            /* pending intent: set up the results activity */
            remoteViews.setOnClickPendingIntent(R.id.buttonMeasurementResults,
                    createActionIntent(context, appWidgetIds,
                            "ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_RESULTS"));

            /* pending intent: set up the geolocation map activity */
            remoteViews.setOnClickPendingIntent(R.id.buttonMeasurementMap,
                    createActionIntent(context, appWidgetIds,
                            "ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_MAP"));

            // Running state: Start is swapped for Stop, and location and settings are disabled so
            // they cannot change during a test. The indeterminate progress bar is shown and the
            // result fields are blanked for the new numbers.
            if (TestService.isRunning()) {

                remoteViews.setViewVisibility(R.id.scheduleInfo, View.VISIBLE);
                remoteViews.setBoolean(R.id.buttonMeasurementLocation, "setEnabled", false);
                remoteViews.setBoolean(R.id.buttonMeasurementSettings, "setEnabled", false);
                remoteViews.setViewVisibility(R.id.buttonMeasurementStart, View.GONE);
                remoteViews.setViewVisibility(R.id.buttonMeasurementStop, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progressBarInf, View.VISIBLE);
                // Names the test in progress, which is one past the stored test id. With test id
                // 4, the text names test 5 of the current series.
                remoteViews.setTextViewText(R.id.textViewProgress_text,
                        context.getString(R.string.lastMeasurement_run,
                                context.getString(R.string.test_format,
                                        PreferenceHelper.getSeriesId(context),
                                        (PreferenceHelper.getTestId(context) + 1))));

                remoteViews.setTextViewText(R.id.editMeasuremntDownloadText, "");
                remoteViews.setTextViewText(R.id.editMeasuremntUploadText, "");
                remoteViews.setTextViewText(R.id.editMeasuremntRTTText, "");
            } else {
                // The idle state mirrors the running branch but sets no progress text or results,
                // so those show the layout defaults after this full update.
                remoteViews.setViewVisibility(R.id.scheduleInfo, View.GONE);
                remoteViews.setBoolean(R.id.buttonMeasurementLocation, "setEnabled", true);
                remoteViews.setBoolean(R.id.buttonMeasurementSettings, "setEnabled", true);
                remoteViews.setViewVisibility(R.id.buttonMeasurementStart, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.buttonMeasurementStop, View.GONE);
                remoteViews.setViewVisibility(R.id.progressBarInf, View.GONE);
            }

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Builds the activity PendingIntent for one widget button. The settings command opens a
     * settings screen directly, picked by the stored UI type and, for tablet UIs, by the current
     * orientation. Every other command goes to LayoutDeciderActivity, which receives the command
     * both as the intent action and as a boolean extra named after it.
     */
    private PendingIntent createActionIntent(Context context, int[] widgetIds, String action) {
        Intent intentPhone = null;
        if ("ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_SETTINGS".equals(action)) {

            String uiProps = PreferenceHelper.getAppUI(context.getApplicationContext());

            if(SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(uiProps)) {
                /* always show the settings for phones */
                intentPhone = new Intent(context.getApplicationContext(), SettingsActivity.class);
            } else if(SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(uiProps)
                    || SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue()
                    .equals(uiProps)) {
                /* choose the settings activity for tablets by the current orientation */
                intentPhone = new Intent(context.getApplicationContext(),
                        TabletSettingsActivity.class);

                // For tablet UIs the orientation overrides the default set above. Landscape keeps
                // TabletSettingsActivity, portrait switches to SettingsActivity, and any other
                // orientation value keeps the tablet activity.
                if (Configuration.ORIENTATION_LANDSCAPE == context.getResources().getConfiguration
                        ().orientation) {
                    intentPhone = new Intent(context.getApplicationContext(),
                            TabletSettingsActivity.class);
                } else if (Configuration.ORIENTATION_PORTRAIT == context.getResources()
                        .getConfiguration().orientation) {
                    intentPhone = new Intent(context.getApplicationContext(),
                            SettingsActivity.class);
                }
            }

            /* bring an activity that is already on the stack to the front */
            intentPhone.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        } else {
            /* setup an intent to an intermediary activity for the remaining actions */
            intentPhone = new Intent(context.getApplicationContext(),
                    LayoutDeciderActivity.class);
        }

        if (intentPhone != null) {
            intentPhone.setAction(action);
            // The widget ids travel with the intent. The extra keyed by the action name lets the
            // receiving activity test for the command with a boolean lookup, and the clear-extras
            // flag is sent with every command.
            intentPhone.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            intentPhone.putExtra(action, true);
            intentPhone.putExtra("ch.dorlavo.speedtest2.ui.handler.COMMAND_CLEAR_EXTRAS", true);

            // PendingIntents are matched by intent action and component, not by extras, so request
            // code 0 can be shared: each button's distinct action yields its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the current widget
            // ids.
            return PendingIntent.getActivity(
                    context.getApplicationContext(), 0, intentPhone, PendingIntent
                            .FLAG_UPDATE_CURRENT);
        }

        return null;
    }

    /**
     * Applies a single change, selected by actionId, to each widget in appWidgetIds. args[0] must
     * be a String for 1347, 1367, 1368 and 1369, and a Boolean for 1357, 2003, 2004 and 2005, or
     * the cast throws; 1376 reads no argument. Each call sends, through partiallyUpdateAppWidget,
     * a RemoteViews that holds only that change, so views not touched here keep their current
     * state.
     */
    public static void updateWidgetViews(Context context,
                                          AppWidgetManager appWidgetManager,
                                          Set<Integer> appWidgetIds, int actionId, Object...
                                                  args) {
        for (int widgetId : appWidgetIds) {
            /* inflate app widget parent layout */
            RemoteViews remoteViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.appwidget_main);
            switch (actionId) {
                case 1347: /* scheduler info text */
                    // Outside scheduler mode the caller's text is shown as is. In scheduler mode
                    // it is combined with the current loop number from TestService and the
                    // configured run count.
                    if (!PreferenceHelper.getSchedulerMode(context)) {
                        remoteViews.setTextViewText(R.id.scheduleInfo, (String) args[0]);
                    } else {
                        int schedulerRun = TestService.getCurrentLoop();
                        int schedulerRuns = PreferenceHelper.getSchedulerRuns(context);

                        // A run count below 1500 uses the format that shows the total: loop 3 of
                        // 10 runs fills in 3, 10 and the text. A count of 1500 or more uses the
                        // format without a total.
                        if (schedulerRuns < 1500) {
                            remoteViews.setTextViewText(R.id.scheduleInfo, String.format(context.getString(R.string.scheduleInfo), schedulerRun, schedulerRuns, (String) args[0]));
                        } else {
                            remoteViews.setTextViewText(R.id.scheduleInfo, String.format(context.getString(R.string.scheduleInfo_infinit), schedulerRun, (String) args[0]));
                        }
                    }
                    break;
                case 1357: /* main buttons state */
                    // True restores the idle layout of onUpdate: info hidden, location and
                    // settings enabled, Start shown and Stop hidden. False gives the running
                    // layout. The progress bar is not touched here.
                    boolean isInCanceledState = (boolean) args[0];
                    remoteViews.setViewVisibility(R.id.scheduleInfo, isInCanceledState ? View.GONE : View.VISIBLE);
                    remoteViews.setBoolean(R.id.buttonMeasurementLocation, "setEnabled", isInCanceledState);
                    remoteViews.setBoolean(R.id.buttonMeasurementSettings, "setEnabled", isInCanceledState);
                    remoteViews.setViewVisibility(R.id.buttonMeasurementStart, isInCanceledState ? View.VISIBLE : View.GONE);
                    remoteViews.setViewVisibility(R.id.buttonMeasurementStop, isInCanceledState ? View.GONE : View.VISIBLE);
                    break;
                case 2005: /* stop button state */
                    // Disabling Stop also shows the stop status message. Enabling it again leaves
                    // the progress text unchanged.
                    boolean isDisabled = (boolean) args[0];
                    remoteViews.setBoolean(R.id.buttonMeasurementStop, "setEnabled", !isDisabled);
                    if (isDisabled) {
                        remoteViews.setTextViewText(R.id.textViewProgress_text, context.getString(R.string.stopSpeedTest_statusMessage));
                    }
                    break;
                case 2003: /* indefinite progress state */
                    // While in progress the text names the next test, test id plus one; when done
                    // it names the stored test id itself. With test id 4, the running text names
                    // test 5 and the done text names test 4.
                    boolean isInProgress = (boolean) args[0];
                    remoteViews.setViewVisibility(R.id.progressBarInf, isInProgress ? View.VISIBLE : View.GONE);
                    remoteViews.setTextViewText(R.id.textViewProgress_text, isInProgress ?
                            context.getString(R.string.lastMeasurement_run, context.getString(R.string.test_format, PreferenceHelper.getSeriesId(context), (PreferenceHelper.getTestId(context) + 1)))
                            : context.getString(R.string.lastMeasurement_done, context.getString(R.string.test_format, PreferenceHelper.getSeriesId(context), PreferenceHelper.getTestId(context))));
                    break;
                case 2004: /* test canceled */
                    // False leaves the progress text unchanged.
                    if ((boolean) args[0]) {
                        remoteViews.setTextViewText(R.id.textViewProgress_text, context.getString(R.string.lastMeasurement_canceled));
                    }
                    break;
                case 1367: /* download speed */
                    remoteViews.setTextViewText(R.id.editMeasuremntDownloadText, (String) args[0]);
                    break;
                case 1368: /* upload speed */
                    remoteViews.setTextViewText(R.id.editMeasuremntUploadText, (String) args[0]);
                    break;
                case 1369: /* round trip time */
                    remoteViews.setTextViewText(R.id.editMeasuremntRTTText, (String) args[0]);
                    break;
                case 1376: /* location label */
                    // Reads the location from preferences rather than from args. An unknown key
                    // clears the label to an empty string, whereas onUpdate leaves it unset.
                    LocationEnum loc = LocationEnum.fromKey(PreferenceHelper.getUserLocation(context.getApplicationContext()));
                    remoteViews.setTextViewText(R.id.locationText, (loc != null) ?
                            loc.getLabel(context.getApplicationContext()) :
                            "");
                    break;
                // continue, not break, also skips the partial update below, so no empty update is
                // sent for this widget.
                default:
                    /* unknown actions leave the widget untouched */
                    continue;
            }
            /* update the app widget UI */
            appWidgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);
        }
    }

}
