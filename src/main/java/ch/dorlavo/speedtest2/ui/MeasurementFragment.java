/*
 * Drives the measurement screen. It inflates the control layout, wires its buttons and the
 * multi-measurement toggle, and follows events from the shared EventHandler through a
 * FragmentHandler registered for the ids in eventIds. Pressing start runs a chain of dialogs
 * before startTest binds the test service and opens a run dialog or RunActivity, depending on the
 * UI preference: location, then test server, then a cost warning until it is accepted, then
 * connection and roaming checks. While a test runs, startTimer launches a background thread that
 * posts elapsed-seconds text and colours to the counter view on the UI thread. The teardown
 * callbacks unregister listeners and dispose of the timer; onResume re-registers them and brings
 * the toggle and any open run dialog in line with TestService state.
 */
package ch.dorlavo.speedtest2.ui;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.android.commons.network.ConnectionHelper;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.service.TestService;
import ch.dorlavo.speedtest2.ui.handler.FragmentHandler;
import ch.dorlavo.speedtest2.ui.handler.MainWidgetProvider;
import ch.dorlavo.speedtest2.ui.utils.EventConstants;
import ch.dorlavo.speedtest2.ui.utils.EventHandler;
import ch.dorlavo.speedtest2.ui.utils.UIUtils;
import ch.dorlavo.speedtest2.utils.LocationEnum;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants;

import com.google.android.gms.analytics.HitBuilders;

import java.util.HashSet;
import java.util.Set;

/**
 * This is the measurement fragment container of the main view.
 *
 */
public class MeasurementFragment extends Fragment {

    // UI Elements
    private ImageButton locationButton = null;
    /**
     * View references filled by bindViews; later code calls methods on these without null checks,
     * so the layout must contain every one of these ids.
     */
    private ImageButton testServerButton = null;
    private ImageButton settingsButton = null;
    private ToggleButton multiToggleButton = null;
    private ImageButton testSeriesButton = null;
    private ImageButton positionMobileButton = null;
    private ImageButton infoButton = null;
    private TextView multiTextView = null;

    /**
     * Shared with the timer thread, which reads these fields and posts updates to them; stopTimer
     * and the posted tasks check them for null before use.
     */
    private ProgressBar progressBar = null;
    private TextView counterTextView = null;

    private Button startButton = null;
    private Button stopButton = null;

    /**
     * Counter colours are resolved once in onCreateView so the posted CounterTextTask instances
     * can apply them without looking up resources on each tick.
     */
    private int redColor;
    private int yellowColor;
    private int whiteColor;

    // Listeners
    private FragmentHandler fragmentHandler = null;
    /**
     * Only written through setUserWasAsked; nothing in this class reads it.
     */
    private boolean userWasAsked = false;

    /**
     * Holds at most one running timer: startTimer always stops and discards the previous one
     * before creating a new thread, and stopTimer sets this back to null.
     */
    private MeasurementTimerThread timerThread = null;
    /**
     * A single listener instance serves every button and switches on the view id in onClick.
     */
    private final ButtonClickListener buttonClickListener = new ButtonClickListener();
    /**
     * Kept as a field so onResume can detach it while setting the toggle from preferences, and
     * then attach it again.
     */
    private final MultiCheckListener multiCheckListener = new MultiCheckListener();


    /**
     * The events this UI reacts to.
     */
    private static final String[] eventIds = new String[]{
            EventConstants.switchAdvMode,
            EventConstants.switchAvgMaxMode,
            EventConstants.switchShowRunDialog,
            EventConstants.updateMeasurement,
            EventConstants.updateLocation,
            EventConstants.updateCell,
            EventConstants.clearLastMeasurement,
            EventConstants.measurementStatusInfo,
            EventConstants.measurementEnableStart,
            EventConstants.measurementDl,
            EventConstants.measurementDlMax,
            EventConstants.measurementUl,
            EventConstants.measurementUlMax,
            EventConstants.measurementRtt,
            EventConstants.measurementRttMin,
            EventConstants.measurementFct,
            EventConstants.measurementData,
            EventConstants.measurementStartStopCounter,
            EventConstants.measurementCanceled,
            EventConstants.stopRequested
    };
    /**
     * Continuation steps for the start chain in onStartClicked: each is passed as the done handler
     * of one dialog, so the next dialog or the test starts only after the previous one completes.
     * Both are reset to null at the start of each press.
     */
    private IAdditionalHandler locationHandler = null;
    private IAdditionalHandler resumeHandler = null;

    /**
     * Set if the user was already asked if it is ok to use the data plan.
     * @param userWasAsked
     */
    public void setUserWasAsked(boolean userWasAsked) {
        // Stores the flag only; it has no effect on the dialogs this class shows.
        this.userWasAsked = userWasAsked;
    }

    /**
     * Called to stop the progress/timer display.
     * @param dispose
     */
    public void stopTimer(boolean dispose) {
        // Without a running timer there is nothing to reset, so the progress bar and counter are
        // left as they are.
        if (timerThread == null) {
            return;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        
        // Setting the flag makes the timer loop exit after its current sleep. The thread then
        // posts a cleared counter and a hidden progress bar, even though this field is already
        // null by then.
        if (!timerThread.stopped) {
            timerThread.stopped = true;
        }

        if (counterTextView != null) {
            // The resource lookup and view update are skipped once the fragment is detached,
            // because getResources needs an attached host.
            if (!isDetached()) {
                counterTextView.setTextColor(getResources().getColor(R.color.white));
            }
            if (!isDetached()) {
                counterTextView.setText("");
            }
        }
        
        // Interrupting ends the 500 ms sleep at once; because the stopped flag is already set, the
        // loop then exits instead of waiting out the sleep.
        if (dispose && timerThread.isAlive()) {
            timerThread.interrupt();
        }
        
        timerThread = null;
    }
    
    /**
     * Called to start the progress/timer display.
     */
    public void startTimer() {
        // Stops and drops any earlier thread first, so two timers never post to the counter at the
        // same time. A Thread cannot be started twice, so a new instance is always needed.
        stopTimer(true);

        if (timerThread == null) {
            timerThread = new MeasurementTimerThread();
        }

        if (progressBar != null && !isDetached()) {
            progressBar.setVisibility(View.VISIBLE);
        }

        timerThread.start();
    }


    /**
     * Called to create the visual elements of the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the returned view
        // itself.
        View mainView = inflater.inflate(R.layout.fragment_measurement_container, container, false);

        // Store reference to progress
        progressBar = (ProgressBar) mainView.findViewById(R.id.progressBarInf);
        // Cleared at once so no stale counter text shows before the first timer tick.
        counterTextView = (TextView) mainView.findViewById(R.id.textViewProgress_counter);
        if (counterTextView != null) {
            counterTextView.setText("");
        }

        // These colours must be read before any timer starts, because CounterTextTask uses them
        // directly.
        redColor = getResources().getColor(R.color.red);
        yellowColor = getResources().getColor(R.color.yellow);
        whiteColor = getResources().getColor(R.color.white);

        // Find the button reference.
        bindViews(mainView, inflater);

        // Register the listener for the events.
        fragmentHandler = new FragmentHandler(this);
        // A new FragmentHandler is made each time the view is created and registered for all ids
        // in eventIds. The same id array is used for removal, so registration and removal cover
        // the same events.
        EventHandler.getInstance().addListener(fragmentHandler, eventIds);

        String ui = PreferenceHelper.getAppUI(getActivity());

        // Tablet layouts (landscape or portrait preference) drop the footer and use a shaped
        // background. The separator follows the device orientation: hidden in landscape, shown in
        // portrait.
        if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(ui)
            || SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(ui)) {
            mainView.findViewById(R.id.footer).setVisibility(View.GONE);

            if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
                mainView.findViewById(R.id.sep).setVisibility(View.GONE);
            } else if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
                mainView.findViewById(R.id.sep).setVisibility(View.VISIBLE);
            }
            mainView.setBackgroundResource(R.drawable.background_shape);
        } else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(ui)) {
            // On the phone layout the footer shows the advanced-mode title when that mode is on,
            // and stays empty otherwise.
            TextView status = (TextView) mainView.findViewById(R.id.fragment_footer_info);
            if (status != null) {
                status.setText(PreferenceHelper.getAdvancedMode(getActivity()) ?
                        getString(R.string.switchAdvanced_title_on) : "");
            }
        }

        return mainView;
    }

    /**
     * Refreshes the display and registers the listeners.
     */
    @Override
    public void onResume() {
        // These two dispatches are sent before this fragment's handler is registered again below,
        // so they reach only other listeners; updateMeasurement is sent a second time once the
        // handler is added back.
        EventHandler.getInstance().dispatch(null, EventConstants.measurementStatusInfo);
        EventHandler.getInstance().dispatch(null, EventConstants.updateMeasurement);

        // The listener is removed while the toggle is set from saved preferences, so restoring the
        // state does not open the confirm dialog or write the preference again.
        multiToggleButton.setOnCheckedChangeListener(null);
        if (PreferenceHelper.getSchedulerMode(getActivity())) {
            int schedulerDuration = PreferenceHelper.getSchedulerDuration(getActivity());

            // Durations above 24*60 = 1440 minutes use the open-ended text that shows only the
            // interval. Otherwise the duration is shown in whole hours by integer division: 180
            // gives 3 and 90 gives 1.
            if (schedulerDuration > 24*60) {
                multiTextView.setText(getString(R.string.measurementFragment_multi_format_infinit, PreferenceHelper.getSchedulerInterval(getActivity())));
            } else {
                multiTextView.setText(getString(R.string.measurementFragment_multi_format, new Object[] {schedulerDuration/60, PreferenceHelper.getSchedulerInterval(getActivity())}));
            }

            multiToggleButton.setChecked(true);
        } else {
            multiTextView.setText(R.string.measurementFragment_multi_single);
            multiToggleButton.setChecked(false);
        }
        multiToggleButton.setOnCheckedChangeListener(multiCheckListener);

        // If the service stopped while the fragment was away, the progress display is reset so it
        // does not keep showing a finished run.
        if (!TestService.isRunning()) {
            stopTimer(true);
        }

        // Registers the handler again after a teardown callback removed it, so measurement events
        // reach this screen once more.
        EventHandler.getInstance().addListener(fragmentHandler, eventIds);
        EventHandler.getInstance().dispatch(null, EventConstants.updateMeasurement);

        super.onResume();

        // A run dialog that survived, found by the tag startTest gives it, is stopped and closed
        // when no test is running or when the user has turned the run dialog off in the meantime.
        Fragment f = getFragmentManager().findFragmentByTag(RunDialogFragment.class.getName());
        if (f != null && f instanceof RunDialogFragment) {
            if (!TestService.isRunning()) {
                RunDialogFragment df = (RunDialogFragment) f;
                df.stopMeasurement(true);
                df.dismiss();
            } else if (!PreferenceHelper.getShowRunDialog(getActivity())) {
                RunDialogFragment df = (RunDialogFragment) f;
                df.stopMeasurement(true);
                df.dismiss();
            }
        }

        // Refreshes the location and connection displays held by the host activity; the null and
        // -1 arguments are passed to updateConnectionStatus without current values.
        if (getActivity() instanceof BaseMainActivity) {
            ((BaseMainActivity) getActivity()).showLocation(((BaseMainActivity) getActivity()).getCurrentOrLastKnownLocation());
            ((BaseMainActivity) getActivity()).updateConnectionStatus(null, null, null, -1);
        }
    }

    /**
     * Removes the listeners and stops the timer.
     */
    @Override
    public void onDetach() {
        // Removal comes before super.onDetach so no event reaches this fragment once it has no
        // activity.
        if (fragmentHandler != null) {
            EventHandler.getInstance().removeListener(fragmentHandler, eventIds);
        }

        if (multiToggleButton != null) {
            multiToggleButton.setOnCheckedChangeListener(null);
        }

        // stopTimer returns at once when no timer exists, so running the same teardown in several
        // lifecycle callbacks does not fail.
        stopTimer(true);

        super.onDetach();
    }

    /**
     * Runs when the view hierarchy goes away; the timer must stop here because it posts to views
     * that belong to that hierarchy.
     */
    @Override
    public void onDestroyView() {
        // Same teardown as onDetach(): remove the event listener, detach the toggle listener and dispose
        // of the timer.
        if (fragmentHandler != null) {
            EventHandler.getInstance().removeListener(fragmentHandler, eventIds);
        }
        if (multiToggleButton != null) {
            multiToggleButton.setOnCheckedChangeListener(null);
        }
        stopTimer(true);
        super.onDestroyView();
    }

    /**
     * Final teardown; each step checks for null or an absent timer, so it still works when
     * onDestroyView has already run.
     */
    @Override
    public void onDestroy() {
        // Same teardown as onDetach() and onDestroyView().
        if (fragmentHandler != null) {
            EventHandler.getInstance().removeListener(fragmentHandler, eventIds);
        }
        if (multiToggleButton != null) {
            multiToggleButton.setOnCheckedChangeListener(null);
        }
        stopTimer(true);
        super.onDestroy();
    }

    /**
     * Initializes the view and binds any listeners.
     * @param mainView
     */
    private void bindViews(View mainView, LayoutInflater inflater) {
        // Looks up every control once. The casts depend on each id having the matching widget type
        // in the layout.
        locationButton = (ImageButton) mainView.findViewById(R.id.buttonMeasurementLocation);
        testServerButton = (ImageButton) mainView.findViewById(R.id.buttonMeasurementTestServer);
        settingsButton  = (ImageButton) mainView.findViewById(R.id.buttonMeasurementSettings);
        multiToggleButton = (ToggleButton) mainView.findViewById(R.id.buttonMeasurementMulti);
        testSeriesButton = (ImageButton) mainView.findViewById(R.id.buttonMeasurementTestSeries);
        positionMobileButton = (ImageButton) mainView.findViewById(R.id.buttonMeasurementPosition_mobile);
        infoButton = (ImageButton) mainView.findViewById(R.id.buttonMeasurementInfo);
        startButton = (Button) mainView.findViewById(R.id.buttonMeasurementStart);
        stopButton = (Button) mainView.findViewById(R.id.buttonMeasurementStop);
        multiTextView = (TextView) mainView.findViewById(R.id.textMeasurementMulti);

        locationButton.setOnClickListener(buttonClickListener);
        testServerButton.setOnClickListener(buttonClickListener);
        settingsButton.setOnClickListener(buttonClickListener);
        testSeriesButton.setOnClickListener(buttonClickListener);
        positionMobileButton.setOnClickListener(buttonClickListener);
        infoButton.setOnClickListener(buttonClickListener);
        startButton.setOnClickListener(buttonClickListener);
        stopButton.setOnClickListener(buttonClickListener);

        // Advanced mode shows the test-id, position and mobile-position rows and uses the advanced
        // data block; otherwise those rows are removed from the layout with GONE.
        boolean advancedMode = PreferenceHelper.getAdvancedMode(getActivity());

        TableRow testId = (TableRow) mainView.findViewById(R.id.tableRowMeasurementSeriesTestIds);
        if (testId != null) {
            testId.setVisibility(advancedMode ? View.VISIBLE : View.GONE);
        }

        TableRow position = (TableRow) mainView.findViewById(R.id.tableRowMeasurementPosition);
        if (position != null) {
            position.setVisibility(advancedMode ? View.VISIBLE : View.GONE);
        }

        TableRow mobile = (TableRow) mainView.findViewById(R.id.tableRowMeasurementPosition_mobile);
        if (mobile != null) {
            mobile.setVisibility(advancedMode ? View.VISIBLE : View.GONE);
        }

        LinearLayout viewData = (LinearLayout) mainView.findViewById(R.id.tableMeasurementData);

        if (viewData != null) {
            // The data container is emptied first, so rebuilding the view never leaves two data
            // blocks stacked in it.
            viewData.removeAllViews();

            View c = null;

            if (advancedMode) {
                c = inflater.inflate(R.layout.fragment_measurement_cadv, viewData, false);
            } else {
                // In the default layout the labels follow the average preference: averages for all
                // three values when it is on, and otherwise maximum download and upload and
                // minimum round-trip time.
                boolean showAvg = PreferenceHelper.getAverageMode(getActivity());
                c = inflater.inflate(R.layout.fragment_measurement_cdef, viewData, false);

                TextView tv =( TextView) c.findViewById(R.id.textMeasuremntDownloadLabel);
                if (tv != null) {
                    tv.setText(getString(showAvg ? R.string.download_avg : R.string.download_max));
                }

                tv = (TextView) c.findViewById(R.id.textMeasuremntUploadLabel);
                if (tv != null) {
                    tv.setText(getString(showAvg ? R.string.upload_avg : R.string.upload_max));
                }

                tv = (TextView) c.findViewById(R.id.textMeasuremntRttLabel);
                if (tv != null) {
                    tv.setText(getString(showAvg ? R.string.rtt_avg : R.string.rtt_long_min));
                }
            }

            if (c != null) {
                viewData.addView(c);

            }
        }
    }

    /**
     * Called to show the location settings dialog.
     */
    protected void showLocationSettings(final IAdditionalHandler onCancel, final IAdditionalHandler done) {
        // Opens the location chooser as a dialog. done runs after a choice is applied and onCancel
        // after Cancel. onStartClicked uses done to move on in the start chain.
        FragmentManager fm = getFragmentManager();
        LocationSettingsFragment.AsDialogFragment fragment = new LocationSettingsFragment.AsDialogFragment();

        fragment.setShowFooter(false);
        fragment.setOnUpdateHandler(null);

        final LocationSettingsFragment.AsDialogFragment locationFrag = fragment;
        // Without a saved location, apply the choice as soon as it is checked
        if(!fragment.hasSavedLocation()) {
            fragment.setCheckedChangeHandler(new IAdditionalHandler() {
                @Override
                public void handle(Object... args) {
                    locationFrag.applySelection();
                    EventHandler.getInstance().dispatch(null, EventConstants.updateMeasurement);
                    if (done != null) {
                        done.handle();
                    }
                    updateWidgets();
                }
            });

            fragment.setRadioButtonClickHandler(new IAdditionalHandler() {
                @Override
                public void handle(Object... args) {
                    locationFrag.dismiss();
                }
            });
        }

        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.dorlavoDialog_Fragment);
        fragment.show(fm, null);

        // show only queues the transaction; running it now makes the fragment view exist so the
        // buttons below can be found.
        fm.executePendingTransactions();

        // getView is dereferenced directly, so this relies on executePendingTransactions having
        // created the view.
        Button btnCancel = (Button) fragment.getView().findViewById(R.id.buttonCancel);
        Button btnOk = (Button) fragment.getView().findViewById(R.id.buttonOk);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.buttonCancel) {

                    locationFrag.dismiss();
                    if (onCancel != null) {
                        onCancel.handle();
                    }

                } else if(v.getId() == R.id.buttonOk) {
                    // The choice is applied after dismissal, then listeners and home-screen
                    // widgets are refreshed, and only then does the chain continue through done.
                    locationFrag.dismiss();
                    locationFrag.applySelection();
                    EventHandler.getInstance().dispatch(null, EventConstants.updateMeasurement);
                    if (done != null) {
                        done.handle();
                    }
                    updateWidgets();
                }
            }
        };
        // Buttons hidden with GONE get no listener, so in that state the dialog is closed only
        // through the radio-button path set up above.
        if (btnCancel != null && btnCancel.getVisibility() != View.GONE) {
            btnCancel.setOnClickListener(listener);
        }
        if (btnOk != null && btnOk.getVisibility() != View.GONE) {
            btnOk.setOnClickListener(listener);
        }
    }

    /**
     * Collects the ids of every home-screen widget of MainWidgetProvider into a set and asks the
     * provider to redraw them all.
     */
    private void updateWidgets() {
        AppWidgetManager awm = AppWidgetManager.getInstance(getActivity().getApplicationContext());

        Set<Integer> appWidgetIds = new HashSet<>();

        int[] wids =  awm.getAppWidgetIds(new ComponentName(getActivity().getApplicationContext(), MainWidgetProvider.class));
        for (int id : wids) {
            appWidgetIds.add(id);
        }

        MainWidgetProvider.updateWidgetViews(getActivity(), AppWidgetManager.getInstance(getActivity()),
                appWidgetIds, 1376, "");
    }

    /**
     * Called to show the server settings modal.
     */
    private void showServerDialog(final IAdditionalHandler done) {
        // Shows the server picker. A valid choice is saved to preferences and then done runs; an
        // invalid one changes nothing and the start chain stops.
        FragmentManager fm = getFragmentManager();
        ServerDialogFragment f = new ServerDialogFragment();
        f.setOnOkClickHandler(new IAdditionalHandler() {
            @Override
            public void handle(Object... args) {
                // Arguments arrive in a fixed order: id, name, address, port. The unboxing of port
                // fails if that slot is null.
                Long serverId = (Long) args[0];
                String serverName = (String) args[1];
                String serverAddress= (String) args[2];
                int port = (Integer) args[3];

                // An id of -1 or a missing address means nothing usable was picked, so the method
                // returns before saving or calling done.
                if (serverId == -1) {
                    return;
                }

                if (serverAddress== null) {
                    return;
                }

                // Id, address and port are saved before updateMeasurement is dispatched, so
                // listeners read the new server.
                PreferenceHelper.setServerId(getActivity(), serverId);
                PreferenceHelper.setServer(getActivity(), serverAddress);
                PreferenceHelper.setServerPort(getActivity(), port);
                EventHandler.getInstance().dispatch(null, EventConstants.updateMeasurement);
                if (done != null) {
                    done.handle();
                }
            }
        });
        f.show(fm, null);
    }

    /**
     * Handler for an info display dialog.
     *
     * @param done
     */
    private void showInfoDialog(final IAdditionalHandler done) {
        // Shows a single-button information dialog; done runs only after that button closes it.
        AlertDialog.Builder builder = BaseMainActivity
                .buildConfirmDialog(
                        getActivity(),
                        getString(R.string.infoDialog_title),
                        getString(R.string.measurementInfo),
                        null,
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (done != null) {
                                    done.handle();
                                }
                            }
                        },
                        getString(R.string.infoDialog_ok));
        AlertDialog dialog = builder.create();
        dialog.show();
        UIUtils.styleDialogDividers(dialog);
    }

    /**
     * Displays the dialog to start a new test series.
     */
    private void showNewSeriesDialog() {
        // The title shows the id the new series will get: with a stored series id of 4 it shows 5,
        // the value advanceSeries is expected to move to.
        long nextId = PreferenceHelper.getSeriesId(getActivity()) + 1;
        AlertDialog.Builder builder = BaseMainActivity
                .buildConfirmDialog(
                        getActivity(),
                        getString(R.string.newSeries_title, nextId),
                        getString(R.string.newSeries_message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        },
                        getString(R.string.newSeries_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startNewSeries();
                            }
                        },
                        getString(R.string.newSeries_ok)).setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        UIUtils.styleDialogDividers(dialog);
    }

    /**
     * Starts a new test series.
     */
    private void startNewSeries() {
        Log.i(getClass().getName(), "New Test Series started.");

        // The series is advanced before the last measurement is cleared and the view refreshed, so
        // the refresh shows the new series.
        PreferenceHelper.advanceSeries(getActivity());

        EventHandler.getInstance().dispatch(null, EventConstants.clearLastMeasurement);

        EventHandler.getInstance().dispatch(null, EventConstants.updateMeasurement);
    }

    /**
     * Handler when the start button is clicked.
     * @param v
     */
    protected void onStartClicked(View v) {
        // Continuations from an earlier press are cleared, so a half-finished chain cannot resume
        // from old handlers.
        this.locationHandler = null;
        this.resumeHandler = null;

        // An id of -1 is accepted as well as the start button, so a start can be triggered from a
        // view that has no id.
        if (v.getId() == R.id.buttonMeasurementStart || v.getId() == -1) {
            // A location key that LocationEnum cannot resolve counts as missing, as does a null
            // server address.
            LocationEnum l = LocationEnum.fromKey(PreferenceHelper.getUserLocation(getActivity()));
            boolean needsLocation = l == null;
            boolean needsServer = PreferenceHelper.getServer(getActivity()) == null;

            // With both missing, the location dialog's done handler opens the server dialog, whose
            // done handler then runs the connection checks. An invalid server choice or a
            // cancelled location dialog ends the chain without a test.
            if (needsLocation && needsServer) {
                this.resumeHandler = new IAdditionalHandler() {
                    @Override
                    public void handle(Object... args) {
                        checkConnectionAndStart();
                    }
                };
                this.locationHandler = new IAdditionalHandler() {
                    @Override
                    public void handle(Object... args) {
                        showServerDialog(resumeHandler);
                    }
                };
                showLocationSettings(null, this.locationHandler);
            } else if (needsLocation) {
                this.locationHandler = new IAdditionalHandler() {
                    @Override
                    public void handle(Object... args) {
                        checkConnectionAndStart();
                    }
                };
                showLocationSettings(null, this.locationHandler);
            } else if (needsServer) {
                this.resumeHandler = new IAdditionalHandler() {
                    @Override
                    public void handle(Object... args) {
                        checkConnectionAndStart();
                    }
                };
                showServerDialog(this.resumeHandler);
            } else {
                checkConnectionAndStart();
            }
        }
    }

    /**
     * The first gate is the cost warning, shown until it has been accepted once. After that, a
     * device that is neither connected nor roaming gets the no-connection dialog, and every other
     * case goes on to the roaming check. A host that is not a BaseMainActivity makes this a no-op.
     */
    protected void checkConnectionAndStart() {
        if (!PreferenceHelper.getCostAlertShown(getActivity())) {
            showCostDialog();
        } else if (getActivity() instanceof BaseMainActivity) {
            ConnectionHelper ch = ((BaseMainActivity) getActivity()).getConnectionHelper();
            if (ch != null && !ch.isNetworkConnected() && !ch.isRoaming()) {
                showNoConnectionDialog();
            } else {
                checkRoamingAndStart();
            }
        }
    }

    /**
     * The positive button opens the system wireless settings but does not start a test; the user
     * has to press start again afterwards.
     */
    protected void showNoConnectionDialog() {
        AlertDialog.Builder noConnBuilder = new AlertDialog.Builder(getActivity(), R.style.dorlavoDialog);
        noConnBuilder.setTitle(getString(R.string.noConnectionTitle));
        noConnBuilder.setMessage(getString(R.string.noConnectionText));
        noConnBuilder.setPositiveButton(getString(R.string.buttonSettings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });
        noConnBuilder.setNegativeButton(getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        noConnBuilder.show();
    }

    /**
     * Confirming starts the test even while roaming; declining only closes the dialog.
     */
    protected void showRoamingDialog() {
        AlertDialog.Builder roamingBuilder = new AlertDialog.Builder(getActivity(), R.style.dorlavoDialog);
        roamingBuilder.setTitle(getString(R.string.RoamingAlertTitle));
        roamingBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        roamingBuilder.setMessage(getString(R.string.RoamingAlertText));
        roamingBuilder.setPositiveButton(getString(R.string.buttonYesDoTest), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startTest();
            }
        });
        roamingBuilder.setNegativeButton(getString(R.string.buttonNoDontTest), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        roamingBuilder.show();
    }

    /**
     * Accepting stores the shown flag, so later starts skip this dialog, and then repeats the
     * connection check from checkConnectionAndStart. Declining leaves the flag unset, so the
     * warning returns next time.
     */
    protected void showCostDialog() {
        AlertDialog.Builder costBuilder = new AlertDialog.Builder(getActivity(), R.style.dorlavoDialog);
        costBuilder.setTitle(getString(R.string.CostAlertTitle));
        costBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        costBuilder.setMessage(getString(R.string.CostAlertText));
        costBuilder.setPositiveButton(getString(R.string.buttonYesDoTest), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceHelper.setCostAlertShown(getActivity(), true);
                if (getActivity() instanceof BaseMainActivity) {
                    ConnectionHelper ch = ((BaseMainActivity) getActivity()).getConnectionHelper();
                    if (ch != null && !ch.isNetworkConnected() && !ch.isRoaming()) {
                        showNoConnectionDialog();
                    } else {
                        checkRoamingAndStart();
                    }
                }
            }
        });
        costBuilder.setNegativeButton(getString(R.string.buttonNoDontTest), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        costBuilder.show();
    }

    /**
     * A test starts straight away only when a ConnectionHelper exists and reports no roaming. A
     * null helper also leads to the roaming dialog, so the user confirms before any test starts.
     */
    protected void checkRoamingAndStart() {
        if (getActivity() instanceof BaseMainActivity) {
            ConnectionHelper ch = ((BaseMainActivity) getActivity()).getConnectionHelper();
            if (ch != null && !ch.isRoaming()) {
                startTest();
            } else {
                showRoamingDialog();
            }
        }
    }

    /**
     * The cast assumes the host is a BaseMainActivity, which every caller in the start chain has
     * already checked.
     */
    protected void startTest() {
        ((BaseMainActivity) getActivity()).bindTestService();

        // The run display depends on the UI preference: tablet layouts get a RunDialogFragment and
        // the phone layout launches RunActivity. With the run dialog turned off, only the options
        // menu is refreshed.
        if (PreferenceHelper.getShowRunDialog(getActivity())) {
            // Show run dialog
            String ui = PreferenceHelper.getAppUI(getActivity());

            if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(ui)
                    || SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(ui)) {
                FragmentManager fm = getFragmentManager();
                final RunDialogFragment df = new RunDialogFragment();
                df.setOnStopClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The stop confirmation is offered only while the service runs and no stop
                        // has been requested yet, so repeated taps do not stack dialogs.
                        if (TestService.isRunning() && ! ((BaseMainActivity) getActivity()).isStopRequested()) {
                            showStopDialog(df);
                        }
                    }
                });
                // When the run finishes, the dialog is closed unless it reports being finished
                // itself.
                df.setOnFinishHandler(new IAdditionalHandler() {
                    @Override
                    public void handle(Object... args) {
                        if (!df.isFinished()) {
                            df.dismiss();
                        }
                    }
                });
                // The class name is used as the tag so onResume can find this dialog again with
                // findFragmentByTag.
                df.show(fm, RunDialogFragment.class.getName());

                // The menu is rebuilt one second later, and only if the fragment is still attached
                // when the delayed task runs.
                final View v = df.getView();
                if (v != null) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && !isDetached()) {
                                getActivity().invalidateOptionsMenu();
                            }
                        }
                    }, 1000);
                }
            } else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(ui)) {
                Intent i = new Intent(getActivity(), RunActivity.class);

                // Started for a result with request code 0, so the result is delivered to the
                // activity's onActivityResult, not to this fragment.
                getActivity().startActivityForResult(i, 0);
            }
        }

        // The options menu is rebuilt again after 500 ms, posted on this fragment's view. Without
        // a view it is rebuilt at once.
        View v = getView();
        if (v != null) {
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !isDetached()) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            }, 500);
        } else {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Displays the dialog asking if the test should be aborted.
     */
    protected void showStopDialog(final RunDialogFragment df) {
        // df may be null when the fragment's own stop button is used; then there is no run dialog
        // button to disable.
        AlertDialog.Builder builder = BaseMainActivity
                .buildConfirmDialog(
                        getActivity(),
                        getString(R.string.stopSpeedTestDialog_title),
                        getString(R.string.stopSpeedTestDialog_message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        },
                        getString(R.string.stopSpeedTestDialog_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (df != null) {
                                    // Disabling the run dialog's stop button before dispatching
                                    // stops it being pressed again while the stop request is
                                    // handled.
                                    df.getStopButton().setEnabled(false);
                                }

                                // The stop is sent as an event with true as its payload, followed
                                // by a status message for the status display and an analytics hit.
                                EventHandler.getInstance().dispatch(true, EventConstants.stopRequested);

                                EventHandler.getInstance().dispatch(
                                        getString(R.string.stopSpeedTest_statusMessage),
                                        EventConstants.measurementStatusInfo
                                );

                                ((DorlavoSpeedTestApp) getActivity().getApplication())
                                        .getTracker(DorlavoSpeedTestApp.TrackerName.APP_TRACKER)
                                        .send(
                                        new HitBuilders.EventBuilder()
                                                .setCategory("SpeedTest")
                                                .setAction("canceled")
                                                .build()
                                );
                            }
                        },
                        getString(R.string.stopSpeedTestDialog_ok));
        AlertDialog dialog = builder.create();
        dialog.show();
        UIUtils.styleDialogDividers(dialog);
    }

    /**
     * Called to handle click events.
     *
     */
    private class ButtonClickListener implements View.OnClickListener {
        /**
         * Dispatches on the view id; an id that matches none of the branches is ignored.
         */
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.buttonMeasurementLocation) {
                showLocationSettings(null, null);
            } else if (view.getId() == R.id.buttonMeasurementTestServer) {
                showServerDialog(null);
            } else if (view.getId() == R.id.buttonMeasurementSettings) {

                // Show the fragment

                FragmentManager fm = getFragmentManager();
                // The settings dialog returns two durations; only the values it reports are
                // handled here.
                final SpeedTestSettingsFragment.AsDialogFragment frag = new SpeedTestSettingsFragment.AsDialogFragment();
                frag.setOnOkClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        frag.dismiss();

                        // Get the durations
                        int[] durations = frag.getDurations();
                        boolean updated = false;

                        // -1 in either slot means that duration was not changed. With {10, -1}
                        // only the download duration is saved, and the two events are dispatched
                        // because one value changed.
                        if (-1 != durations[0]){
                            PreferenceHelper.setDownloadDuration(getActivity(), durations[0]);
                            updated = true;
                        }

                        if (-1 != durations[1]) {
                            PreferenceHelper.setUploadDuration(getActivity(), durations[1]);
                            updated = true;
                        }

                        if (updated) {
                            EventHandler.getInstance().dispatch(null, EventConstants.updateMeasurement);
                            EventHandler.getInstance().dispatch(null, EventConstants.settingsChanged);
                        }
                    }
                });

                frag.show(fm, null);
            } else if (view.getId() == R.id.buttonMeasurementTestSeries) {
                showNewSeriesDialog();
            } else if (view.getId() == R.id.buttonMeasurementPosition_mobile) {
                // Shows connection details in a dialog; nothing is saved and no callback is
                // attached.
                FragmentManager fm = getFragmentManager();
                ConnectionInfoDialogFragment f = new ConnectionInfoDialogFragment();
                f.show(fm, null);
            } else if (view.getId() == R.id.buttonMeasurementInfo) {
                showInfoDialog(null);
            } else if (view.getId() == R.id.buttonMeasurementStart || view.getId() == -1) {
                ((DorlavoSpeedTestApp) getActivity().getApplication())
                        .getTracker(DorlavoSpeedTestApp.TrackerName.APP_TRACKER)
                        .send(new HitBuilders.EventBuilder()
                        .setCategory("SpeedTest")
                        .setAction("start")
                        .build());
                onStartClicked(view);
            } else if (view.getId() == R.id.buttonMeasurementStop) {
                // The cast only picks the showStopDialog overload for a null argument; no run
                // dialog is involved.
                showStopDialog((RunDialogFragment) null);
            }
        }
    }

    /**
     * Saves the multi-mode flag from args[0], which must be a Boolean, then rewrites the summary
     * text the same way onResume does and announces the settings change.
     */
    private class MultiModeUpdateHandler implements IAdditionalHandler {
        @Override
        public void handle(Object... args) {
            PreferenceHelper.setSchedulerMode(getActivity(), (Boolean) args[0]);

            // The mode is read back from preferences, so the text shows what was actually stored.
            if (PreferenceHelper.getSchedulerMode(getActivity())) {
                int schedulerDuration = PreferenceHelper.getSchedulerDuration(getActivity());

                if (schedulerDuration > 24*60) {
                    multiTextView.setText(getString(R.string.measurementFragment_multi_format_infinit, PreferenceHelper.getSchedulerInterval(getActivity())));
                } else {
                    multiTextView.setText(getString(R.string.measurementFragment_multi_format, new Object[] {schedulerDuration/60, PreferenceHelper.getSchedulerInterval(getActivity())}));
                }
            } else {
                multiTextView.setText(R.string.measurementFragment_multi_single);
            }
            EventHandler.getInstance().dispatch(null, EventConstants.settingsChanged);
        }
    }

    private class MultiCheckListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * Set while the listener itself unchecks the toggle, so that change does not re-enter this
         * method.
         */
        private boolean suppressed = false;

        private IAdditionalHandler multiHandler = new MultiModeUpdateHandler();

        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            // While suppressed, the change came from the cancel path below, which saves the
            // preference itself.
            if (suppressed) {
                return;
            }
            if(buttonView.getId() == R.id.buttonMeasurementMulti) {
                // Turning the mode on needs confirmation; turning it off takes effect at once with
                // no dialog.
                if (isChecked) {
                    // Confirm turn on
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.dorlavoDialog)
                            .setTitle(R.string.measurementFragment_multi)
                            .setMessage(R.string.measurementFragment_multi_message)
                            .setCancelable(false);
                    alert.setPositiveButton(R.string.measurementFragment_multi_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    multiHandler.handle(isChecked);

                                    ((DorlavoSpeedTestApp) getActivity().getApplication())
                                            .getTracker(DorlavoSpeedTestApp.TrackerName.APP_TRACKER)
                                            .send(
                                            new HitBuilders.EventBuilder()
                                                    .setCategory("SettingsScheduleMode")
                                                    .setAction("enabled")
                                                    .build()
                                    );
                                }
                            });
                    alert.setNegativeButton(R.string.measurementFragment_multi_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Unchecking the toggle fires this listener again; the flag makes that
                            // call return early, and the preference is saved as off here instead.
                            suppressed = true;
                            multiToggleButton.setChecked(false);
                            multiHandler.handle(false);
                            suppressed = false;
                        }
                    });
                    AlertDialog dialog = alert.create();
                    dialog.show();

                    UIUtils.styleDialogDividers(dialog);
                } else {
                    multiHandler.handle(isChecked);
                    ((DorlavoSpeedTestApp) getActivity().getApplication())
                            .getTracker(DorlavoSpeedTestApp.TrackerName.APP_TRACKER)
                            .send(
                            new HitBuilders.EventBuilder()
                                    .setCategory("SettingsScheduleMode")
                                    .setAction("disabled")
                                    .build()
                    );
                }
            }
        }
    }

    /**
     * Counts whole seconds since run began and posts counter and progress updates to the UI thread
     * every 500 ms until stopped is set.
     */
    private final class MeasurementTimerThread extends Thread {
        private boolean stopped = false;
        private long elapsed;
        private final int highThreshold;
        private final int lowThreshold;
        private final String label;

        public MeasurementTimerThread() {
            // Both thresholds are fixed when the thread is created, so a duration changed during a
            // run takes effect at the next startTimer.
            highThreshold = PreferenceHelper.getTotalDuration(getActivity());
            // The red threshold is twice the warning duration. With a warning duration of 30,
            // elapsed reaches highlight at 30 and turns red at 60. Between the two thresholds the
            // counter shows the warning colour; below both it is plain white.
            lowThreshold = highThreshold * 2;
            label = getString(R.string.progress_duration);
        }

        @Override
        public void run() {
            // Elapsed time comes from the wall clock, not from counting sleeps, so a late wake-up
            // still shows the real seconds; each second is usually drawn about twice.
            elapsed = 0l;
            long startTime = System.currentTimeMillis() / 1000;
            long currentTime;
            try {
                while (!stopped) {
                    if (counterTextView != null && !isDetached()) {
                        // Views are changed only through post, which runs the task on the UI
                        // thread. On the first tick elapsed is 0, and CounterTextTask shows empty
                        // text for it.
                        counterTextView.post(new CounterTextTask(label, elapsed, elapsed >= highThreshold, elapsed >= lowThreshold));
                    }
                    if (progressBar != null && !isDetached()) {
                        progressBar.post(new ProgressVisibilityTask(View.VISIBLE));
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        Log.i(getClass().getSimpleName(), ex.getMessage(), ex);
                    }

                    currentTime = System.currentTimeMillis() / 1000;
                    elapsed = currentTime - startTime;
                }

                if (counterTextView != null && !isDetached()) {
                    // A value of -1 clears the text and both false flags restore white; the
                    // progress bar is then hidden with GONE.
                    counterTextView.post(new CounterTextTask(label, -1l, false, false));
                }
                if (progressBar != null && !isDetached()) {
                    progressBar.post(new ProgressVisibilityTask(View.GONE));
                }
            } catch (IllegalStateException ex) {
                Log.e(getClass().getName(), "Error during updating the UI from another thread."
                        , ex);
            }

        }
    }

    /**
     * Sets the progress bar visibility on the UI thread, and skips it once the fragment is
     * detached.
     */
    private final class ProgressVisibilityTask implements Runnable {
        private int visibility = View.GONE;

        public ProgressVisibilityTask(int visibility) {
            this.visibility = visibility;
        }

        @Override
        public void run() {
            try {
                if (progressBar != null && !isDetached()) {
                    progressBar.setVisibility(visibility);
                }
            } catch (IllegalStateException iex) {
                Log.e(getClass().getName(), "Error during updating the UI from another thread.", iex);
            }
        }
    }

    /**
     * Formats the counter on the UI thread. active selects red, highlight selects yellow, and
     * white applies when neither is set.
     */
    private final class CounterTextTask implements Runnable {
        private final String format;
        private final long value;
        private final boolean highlight;
        private final boolean active;

        public CounterTextTask(String format, long value, boolean highlight, boolean active) {
            this.format = format;
            this.value = value;
            this.highlight = highlight;
            this.active = active;
        }

        @Override
        public void run() {
            try {
                if (counterTextView == null || isDetached()) { return; }
                if (format != null && !isDetached()) {
                    // Only positive values are formatted; 0 and -1 both give empty text. With a
                    // label containing %d and value 12, the counter shows the label with 12 in
                    // place of %d.
                    counterTextView.setText(
                        value > 0 ? String.format(format, value) : ""
                    );
                }
                // Red takes precedence over yellow. With a total duration of 30, elapsed 45 is
                // yellow and elapsed 60 is red.
                if (active) {
                    if (!isDetached()) { counterTextView.setTextColor(redColor); }
                } else if (highlight) {
                    if (!isDetached()) { counterTextView.setTextColor(yellowColor); }
                } else if (!highlight && !active) {
                    if (!isDetached()) { counterTextView.setTextColor(whiteColor); }
                }
            } catch (IllegalStateException iex) {
                Log.e(getClass().getName(), "Error during updating the UI from another thread.", iex);
            }
        }
    }

}
