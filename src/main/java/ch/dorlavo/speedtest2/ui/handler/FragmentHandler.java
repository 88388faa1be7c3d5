/*
 * Routes named events from the app-wide EventHandler to one wrapped fragment and updates that
 * fragment's views to match. onEvent first handles the advanced-mode switch for every fragment
 * type (the hook plus the footer), then picks one private handler by the fragment's runtime type:
 * measurement screen, results list, map, test settings, advanced settings or run dialog. Each
 * handler matches the event name against EventConstants, usually checks that the fragment still
 * has a view and that the event source has the expected type, and then reads current state from
 * PreferenceHelper and TestService. Some branches dispatch further events, such as
 * updateMeasurement or clearLastMeasurement, through the same EventHandler, so onEvent can be
 * re-entered while it is still running.
 */
package ch.dorlavo.speedtest2.ui.handler;

import android.app.ActionBar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.service.TestService;
import ch.dorlavo.speedtest2.ui.AdvancedSettingsFragment;
import ch.dorlavo.speedtest2.ui.MapFragment;
import ch.dorlavo.speedtest2.ui.MeasurementFragment;
import ch.dorlavo.speedtest2.ui.ResultFragment;
import ch.dorlavo.speedtest2.ui.RunDialogFragment;
import ch.dorlavo.speedtest2.ui.SpeedTestSettingsFragment;
import ch.dorlavo.speedtest2.ui.utils.EventConstants;
import ch.dorlavo.speedtest2.ui.utils.EventHandler;
import ch.dorlavo.speedtest2.ui.utils.EventHandler.Event;
import ch.dorlavo.speedtest2.ui.utils.EventHandlerListener;
import ch.dorlavo.speedtest2.utils.FilterEnum;
import ch.dorlavo.speedtest2.utils.LocationEnum;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SortEnum;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants;

import java.util.Set;

/**
 * Listener bound to one fragment for its whole life; all view lookups go through that fragment's
 * current view, so events arriving before the view exists or after it is destroyed are mostly
 * dropped.
 */
public class FragmentHandler implements EventHandlerListener {
	
	/**
	 * The fragment whose views are updated; its runtime type alone decides which handler in
	 * onEvent receives the events.
	 */
	private final Fragment fragment;	
	
	public FragmentHandler(Fragment fragment) {
		super();
		this.fragment = fragment;
	}

	/**
	 * Events with no name are ignored. The advanced-mode step runs before the per-type dispatch,
	 * so for the measurement, settings and advanced-settings fragments the footer is already
	 * updated when their own switchAdvMode branch runs. Only the first matching instanceof branch
	 * is taken.
	 */
	@Override
	public void onEvent(Event event) {
		if (event == null || event.getName() == null){
			return;
		}		
		
		// This test compares names by reference, while the handlers below use equals.
		if (EventConstants.switchAdvMode == event.getName()) {			
			boolean isAdvanced = PreferenceHelper.getAdvancedMode(fragment.getActivity());
			onAdvancedModeChanged(isAdvanced);
			updateFooter(isAdvanced);
		}
		
		if (fragment != null && fragment instanceof MeasurementFragment){
			handleMeasurementEvent(event);
		} else if (fragment != null && fragment instanceof ResultFragment){
			handleResultEvent(event);
		} else if (fragment != null && fragment instanceof MapFragment){
			handleMapEvent(event);
		} else if (fragment != null && fragment instanceof SpeedTestSettingsFragment){
			handleSettingsEvent(event);					
		} else if (fragment != null && fragment instanceof AdvancedSettingsFragment){
			handleAdvancedSettingsEvent(event);			
		} else if (fragment != null && fragment instanceof RunDialogFragment){
			handleRunDialogEvent(event);			
		}
	}

	/**
	 * Hook with no behaviour here; the class is not final, so a subclass can override it to react
	 * to the new mode, which onEvent passes in after reading it from preferences.
	 */
	public void onAdvancedModeChanged(boolean isAdvanced) {
		//do nothing
	}

	/**
	 * Only the phone UI has a footer to change; both tablet UI types leave the view as it is. The
	 * footer text comes from the advanced-mode preference read again here, not from the isAdvanced
	 * argument, and is empty when advanced mode is off.
	 */
	public void updateFooter(boolean isAdvanced) {
		if (fragment == null || fragment.getView() == null) {
			return;
		}
		
		String uiType = PreferenceHelper.getAppUI(fragment.getActivity());
		
		if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(uiType)) {
			//nothing to update on the tablet UI
			
		} else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(uiType)) {
			//nothing to update on the tablet port UI
						
		} else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(uiType)) {
			TextView footer = (TextView) fragment.getView().findViewById(R.id.fragment_footer_info);
			if (footer != null) {
				footer.setText(PreferenceHelper.getAdvancedMode(fragment.getActivity()) ? fragment.getString(R.string.switchAdvanced_title_on) : "");
			}
		}
		// Reached for every UI type, including the tablets where nothing was changed.
		fragment.getView().invalidate();
	}
	
	/**
	 * Handles every event for the measurement screen. Result values arrive as strings in the event
	 * source and are placed into fields chosen by the advanced and average/max preferences, while
	 * button states follow TestService.isRunning or the Boolean carried by measurementEnableStart.
	 */
	private void handleMeasurementEvent(Event event){
		// Switching mode shows or hides the advanced-only rows and replaces the data table with
		// the advanced or default layout, which starts with empty value fields.
		if (EventConstants.switchAdvMode.equals(event.getName())){			
			if (fragment.getView() == null) {
				return;
			}

			boolean isAdvanced = PreferenceHelper.getAdvancedMode(fragment.getActivity());			
			
			TableRow tableRow = (TableRow) fragment.getView().findViewById(R.id.tableRowMeasurementSeriesTestIds);
			if (tableRow != null) {
				tableRow.setVisibility(isAdvanced ? View.VISIBLE : View.GONE);
			}
			
			tableRow = (TableRow) fragment.getView().findViewById(R.id.tableRowMeasurementPosition);
			if (tableRow != null) {
				tableRow.setVisibility(isAdvanced ? View.VISIBLE : View.GONE);
			}
			
			tableRow = (TableRow) fragment.getView().findViewById(R.id.tableRowMeasurementPosition_mobile);
			if (tableRow != null) {
				tableRow.setVisibility(isAdvanced ? View.VISIBLE : View.GONE);
			}
			
			// The old table content is removed before the new layout is inflated, so only one of
			// the two layouts is ever inside tableMeasurementData.
			LinearLayout tableLayout = (LinearLayout) fragment.getView().findViewById(R.id.tableMeasurementData);
			if (tableLayout != null){
				LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
				
				tableLayout.removeAllViews();
				
				View d = null;			
				if (isAdvanced){
					// Inflated with attachToRoot false and added below with addView, so the layout
					// parameters come from tableLayout without attaching twice.
					d = inflater.inflate(R.layout.fragment_measurement_cadv, tableLayout, false);
				} else {
					// In the default layout the same three labels serve either mode: average
					// labels when average mode is on, otherwise maximum labels for download and
					// upload and the minimum label for RTT.
					boolean isAvgMode = PreferenceHelper.getAverageMode(fragment.getActivity());
					
					d = inflater.inflate(R.layout.fragment_measurement_cdef, tableLayout, false);									
					
					TextView textView = (TextView) d.findViewById(R.id.textMeasuremntDownloadLabel);
					if (textView != null) {
						textView.setText(isAvgMode ? fragment.getString(R.string.download_avg) : fragment.getString(R.string.download_max));
					}
					
					textView = (TextView) d.findViewById(R.id.textMeasuremntUploadLabel);
					if (textView != null) {
						textView.setText(isAvgMode ? fragment.getString(R.string.upload_avg) : fragment.getString(R.string.upload_max));
					}
					
					textView = (TextView) d.findViewById(R.id.textMeasuremntRttLabel);
					if (textView != null) {
						textView.setText(isAvgMode ? fragment.getString(R.string.rtt_avg) : fragment.getString(R.string.rtt_long_min));
					}
				}
				
				if (d != null){
					tableLayout.addView(d);
				}
			}
			
			fragment.getView().invalidate();
			
			// The swapped-in layout has no values yet, so an updateMeasurement event is
			// dispatched; it re-enters onEvent and fills location, server, duration, ids and
			// buttons.
			EventHandler.getInstance().dispatch(null, EventConstants.updateMeasurement);
		} else if (EventConstants.switchAvgMaxMode.equals(event.getName())){			
			if (fragment.getView() == null) {
				return;
			}
			else if (PreferenceHelper.getAdvancedMode(fragment.getActivity())) {
				return;
			}
			
			// The labels are looked up inside the default table; if that table is not in the
			// current view the event is ignored.
			View tableLayout = fragment.getView().findViewById(R.id.tableMeasurementData_def);
			if (tableLayout == null){
				return;
			}
			
			boolean isAvgMode = PreferenceHelper.getAverageMode(fragment.getActivity());
			
			TextView textView = (TextView) tableLayout.findViewById(R.id.textMeasuremntDownloadLabel);
			if (textView != null) {
				textView.setText(isAvgMode ? fragment.getString(R.string.download_avg) : fragment.getString(R.string.download_max));
			}
			
			textView = (TextView) tableLayout.findViewById(R.id.textMeasuremntUploadLabel);
			if (textView != null) {
				textView.setText(isAvgMode ? fragment.getString(R.string.upload_avg) : fragment.getString(R.string.upload_max));
			}
			
			textView = (TextView) tableLayout.findViewById(R.id.textMeasuremntRttLabel);
			if (textView != null) {
				textView.setText(isAvgMode ? fragment.getString(R.string.rtt_avg) : fragment.getString(R.string.rtt_long_min));
			}
		} else if (EventConstants.switchShowRunDialog.equals(event.getName())) {
			if (fragment.getView() == null) {
				return;
			}
		} else if (EventConstants.updateMeasurement.equals(event.getName())) {
			if (fragment.getView() == null) {
				return;
			}
			
			TextView textView = (TextView) fragment.getView().findViewById(R.id.textMeasurementLocation);
			if (textView != null) {				
				// Nothing is written when the stored key has no matching LocationEnum, so the
				// previous text stays.
				LocationEnum le = LocationEnum.fromKey(PreferenceHelper.getUserLocation(fragment.getActivity()));
				if (le != null) {
					textView.setText(le.getLabel(fragment.getActivity()));
				}
			}
			
			textView = (TextView) fragment.getView().findViewById(R.id.textMeasurementTestServer);
			if (textView != null) {

				textView.setText(PreferenceHelper.getServer(fragment.getActivity()));

			}
			
			textView = (TextView) fragment.getView().findViewById(R.id.textMeasurementTestDuration);
			if (textView != null) {
				// A duration of -1 for either download or upload clears the estimate; otherwise
				// the total duration from preferences fills the format string.
				if (PreferenceHelper.getDownloadDuration(fragment.getActivity()) == -1 
						|| PreferenceHelper.getUploadDuration(fragment.getActivity()) == -1){
					textView.setText("");
				} else {
					textView.setText(fragment.getString(R.string.progress_duration_estimated, PreferenceHelper.getTotalDuration(fragment.getActivity())));
				}
			}
			
			
			textView = (TextView) fragment.getView().findViewById(R.id.textMeasurementSeriesTestIds);
			if (textView != null) {
				long seriesId = PreferenceHelper.getSeriesId(fragment.getActivity());
				long testId = PreferenceHelper.getTestId(fragment.getActivity());
				
				// With no series yet (-1) the ids are shown as series 1, test 0; otherwise the
				// stored series and test ids, for example 3 and 7, are shown as they are.
				if (-1 == seriesId){
					textView.setText(fragment.getString(R.string.test_format, 1, 0));
				} else {
					textView.setText(fragment.getString(R.string.test_format, seriesId, testId));
				}
			}
			
			// While a test runs, start is hidden and stop is shown; the location, server,
			// settings, multi-run and series buttons are disabled so settings cannot change
			// mid-run.
			Button button = (Button) fragment.getView().findViewById(R.id.buttonMeasurementStart);
			if (button != null) {
				button.setEnabled(!TestService.isRunning());
				button.setVisibility(TestService.isRunning() ? View.GONE : View.VISIBLE);
			}
			
			button = (Button) fragment.getView().findViewById(R.id.buttonMeasurementStop);
			if (button != null) {
				button.setVisibility(TestService.isRunning() ? View.VISIBLE : View.GONE);
			}
			
			ImageButton imageButton = (ImageButton) fragment.getView().findViewById(R.id.buttonMeasurementLocation);
			if (imageButton != null) {
				imageButton.setEnabled(!TestService.isRunning());
			}
			
			imageButton = (ImageButton) fragment.getView().findViewById(R.id.buttonMeasurementTestServer);
			if (imageButton != null) {
				imageButton.setEnabled(!TestService.isRunning());
			}
			imageButton = (ImageButton) fragment.getView().findViewById(R.id.buttonMeasurementSettings);
			if (imageButton != null) {
				imageButton.setEnabled(!TestService.isRunning());
			}
			
			ToggleButton toggleButton = (ToggleButton) fragment.getView().findViewById(R.id.buttonMeasurementMulti);
			if (toggleButton != null) {
				toggleButton.setEnabled(!TestService.isRunning());
			}
			
			imageButton = (ImageButton) fragment.getView().findViewById(R.id.buttonMeasurementTestSeries);
			if (imageButton != null) {
				imageButton.setEnabled(!TestService.isRunning());
			}
		} else 	if (EventConstants.updateLocation.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof String)) {
				return;
			}
			
			TextView textView = (TextView) fragment.getView().findViewById(R.id.textMeasurementPosition);
			if (textView != null) {
				String str = (String) event.getSource();
				
				textView.setText(str);
			}
		} else 	if (EventConstants.updateCell.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof String)) {
				return;
			}
			
			TextView textView = (TextView) fragment.getView().findViewById(R.id.textMeasurementPosition_mobile);
			if (textView != null) {
				String str = (String) event.getSource();
				
				textView.setText(str);
			}
		} else if (EventConstants.clearLastMeasurement.equals(event.getName())){
			if (fragment.getView() == null) {
				return;
			}
			
			EditText textView = (EditText) fragment.getView().findViewById(R.id.editMeasuremntDownloadText);
			if (textView != null) {
				textView.setText("");
			}
			
			textView = (EditText) fragment.getView().findViewById(R.id.editMeasuremntUploadText);
			if (textView != null) {
				textView.setText("");
			}
			
			textView = (EditText) fragment.getView().findViewById(R.id.editMeasuremntRTTText);
			if (textView != null) {
				textView.setText("");
			}
			
			if (PreferenceHelper.getAdvancedMode(fragment.getActivity())) {
				textView = (EditText) fragment.getView().findViewById(R.id.editMeasuremntDownloadMaxText);
				if (textView != null) {
					textView.setText("");
				}
				
				textView = (EditText) fragment.getView().findViewById(R.id.editMeasuremntUploadMaxText);
				if (textView != null) {
					textView.setText("");
				}
				
				textView = (EditText) fragment.getView().findViewById(R.id.editMeasuremntRTTMinText);
				if (textView != null) {
					textView.setText("");
				}
				
				textView = (EditText) fragment.getView().findViewById(R.id.editMeasuremntFirstConnectText);
				if (textView != null) {
					textView.setText("");
				}
			}			
			
			TextView tv = (TextView) fragment.getView().findViewById(R.id.textMeasuremntDataTransferred);
			if (tv != null) {
				tv.setText("");
			}
			
		} else if (EventConstants.measurementStatusInfo.equals(event.getName())){
			if (fragment.getView() == null) {
				return;
			}
			
			ToggleButton toggleButton = (ToggleButton) fragment.getView().findViewById(R.id.buttonMeasurementMulti);
			if (toggleButton != null) {
				toggleButton.setChecked(PreferenceHelper.getSchedulerMode(fragment.getActivity()));
			}
			
			TextView textView = (TextView) fragment.getView().findViewById(R.id.scheduleInfo);
			if (textView == null){
				return;
			}
			
			// A running test makes the status line visible and also triggers updateMeasurement,
			// which re-enters onEvent to refresh buttons and ids.
			if (TestService.isRunning()){
				textView.setVisibility(View.VISIBLE);
				EventHandler.getInstance().dispatch(null, EventConstants.updateMeasurement);
			}
			
			if (event.getSource() != null && event.getSource() instanceof String){											
					if (!PreferenceHelper.getSchedulerMode(fragment.getActivity())){
						textView.setText((String) event.getSource());
					} else {
						// With the scheduler on, the text carries the current loop and total runs,
						// e.g. loop 3 of 10 runs with the message; from 1500 runs upward the total
						// is left out and only the loop number and message are shown.
						int currentLoop =  TestService.getCurrentLoop();
						int schedulerRuns = PreferenceHelper.getSchedulerRuns(fragment.getActivity());
						if (schedulerRuns < 1500) {
							textView.setText(String.format(fragment.getString(R.string.scheduleInfo), currentLoop , schedulerRuns , (String)event.getSource()));
						} else {
							//remove the maximum value if the measurement will run for a lot of time
							textView.setText(String.format(fragment.getString(R.string.scheduleInfo_infinit), currentLoop, (String)event.getSource()));
						}
					}
			} else {
				textView.setText("");
			}
		} else if (EventConstants.measurementEnableStart.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof Boolean)) {
				return;
			}
			
			if ((Boolean) event.getSource()) {
				fragment.getView().findViewById(R.id.scheduleInfo).setVisibility(View.GONE);
				EventHandler.getInstance().dispatch(null, EventConstants.updateMeasurement);
			} else{
				fragment.getView().findViewById(R.id.scheduleInfo).setVisibility(View.VISIBLE);				
				EventHandler.getInstance().dispatch(null, EventConstants.clearLastMeasurement);							
			}
			
			// Start and stop swap visibility and enabled state on the same Boolean, so exactly one
			// of them is visible when both exist; the remaining controls are enabled only when
			// starting is allowed.
			Button b = (Button) fragment.getView().findViewById(R.id.buttonMeasurementStart);
			if (b != null) {
				b.setEnabled((Boolean) event.getSource());
				b.setVisibility(((Boolean) event.getSource()) ? View.VISIBLE : View.GONE);
			}

			b = (Button) fragment.getView().findViewById(R.id.buttonMeasurementStop);
			if (b != null) {
				b.setEnabled(!(Boolean) event.getSource());
				b.setVisibility(!((Boolean) event.getSource()) ? View.VISIBLE : View.GONE);
			}
						
			ImageButton imageButton = (ImageButton) fragment.getView().findViewById(R.id.buttonMeasurementLocation);
			if (imageButton != null) {
				imageButton.setEnabled((Boolean) event.getSource());
			}
			
			imageButton = (ImageButton) fragment.getView().findViewById(R.id.buttonMeasurementTestServer);
			if (imageButton != null) {
				imageButton.setEnabled((Boolean) event.getSource());
			}
			imageButton = (ImageButton) fragment.getView().findViewById(R.id.buttonMeasurementSettings);
			if (imageButton != null) {
				imageButton.setEnabled((Boolean) event.getSource());
			}
			
			ToggleButton toggleButton = (ToggleButton) fragment.getView().findViewById(R.id.buttonMeasurementMulti);
			if (toggleButton != null) {
				toggleButton.setEnabled((Boolean) event.getSource());
			}
			
			imageButton = (ImageButton) fragment.getView().findViewById(R.id.buttonMeasurementTestSeries);
			if (imageButton != null) {
				imageButton.setEnabled((Boolean) event.getSource());
			}
			
		} else if (EventConstants.measurementDl.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof String)) {
				return;
			}
			
			// Average download is shown unless the screen is in default max mode.
			if (!PreferenceHelper.getAdvancedMode(fragment.getActivity()) && !PreferenceHelper.getAverageMode(fragment.getActivity())) {
				return;
			}
			
			EditText textView = (EditText) fragment.getView().findViewById(R.id.editMeasuremntDownloadText);
			if (textView != null) {
				textView.setText((String)event.getSource());
			}			
		} else if (EventConstants.measurementDlMax.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof String)) {
				return;
			}
			
			// Advanced mode has a separate max field; otherwise the max value shares the main
			// download field and is shown only when average mode is off.
			if (PreferenceHelper.getAdvancedMode(fragment.getActivity())) {
				EditText textView = (EditText) fragment.getView().findViewById(R.id.editMeasuremntDownloadMaxText);
				if (textView != null) {
					textView.setText((String)event.getSource());
				}
			} else {
				if (PreferenceHelper.getAverageMode(fragment.getActivity())) {
					return;
				} else {
					EditText textView = (EditText) fragment.getView().findViewById(R.id.editMeasuremntDownloadText);
					if (textView != null) {
						textView.setText((String)event.getSource());
					}
				}
			}
			
			// Every path has already finished its work when this check runs.
			if (!PreferenceHelper.getAdvancedMode(fragment.getActivity())) {
				return;
			}
		} else if (EventConstants.measurementUl.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof String)) {
				return;
			}
			
			if (!PreferenceHelper.getAdvancedMode(fragment.getActivity()) && !PreferenceHelper.getAverageMode(fragment.getActivity())) {
				return;
			}
			
			EditText textView = (EditText) fragment.getView().findViewById(R.id.editMeasuremntUploadText);
			if (textView != null) {
				textView.setText((String)event.getSource());
			}			
		} else if (EventConstants.measurementUlMax.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof String)) {
				return;
			}
			
			if (PreferenceHelper.getAdvancedMode(fragment.getActivity())) {
				EditText textView = (EditText) fragment.getView().findViewById(R.id.editMeasuremntUploadMaxText);
				if (textView != null) {
					textView.setText((String)event.getSource());
				}
			} else {
				if (PreferenceHelper.getAverageMode(fragment.getActivity())) {
					return;
				} else {
					EditText textView = (EditText) fragment.getView().findViewById(R.id.editMeasuremntUploadText);
					if (textView != null) {
						textView.setText((String)event.getSource());
					}
				}
			}	
		} else if (EventConstants.measurementRtt.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof String)) {
				return;
			}
			
			if (!PreferenceHelper.getAdvancedMode(fragment.getActivity()) && !PreferenceHelper.getAverageMode(fragment.getActivity())) {
				return;
			}
			
			EditText textView = (EditText) fragment.getView().findViewById(R.id.editMeasuremntRTTText);
			if (textView != null) {
				textView.setText((String)event.getSource());
			}			
		} else if (EventConstants.measurementRttMin.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof String)) {
				return;
			}
			
			if (PreferenceHelper.getAdvancedMode(fragment.getActivity())) {
				EditText textView = (EditText) fragment.getView().findViewById(R.id.editMeasuremntRTTMinText);
				if (textView != null) {
					textView.setText((String)event.getSource());
				}
			} else {
				if (PreferenceHelper.getAverageMode(fragment.getActivity())) {
					return;
				} else {
					EditText textView = (EditText) fragment.getView().findViewById(R.id.editMeasuremntRTTText);
					if (textView != null) {
						textView.setText((String)event.getSource());
					}
				}
			}
		} else if (EventConstants.measurementFct.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof String)) {
				return;
			}
			
			if (!PreferenceHelper.getAdvancedMode(fragment.getActivity())) {
				return;
			}
			
			EditText textView = (EditText) fragment.getView().findViewById(R.id.editMeasuremntFirstConnectText);
			if (textView != null) {
				textView.setText((String)event.getSource());
			}			
		} else if (EventConstants.measurementData.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof String)) {
				return;
			}
			
			TextView textView = (TextView) fragment.getView().findViewById(R.id.textMeasuremntDataTransferred);
			if (textView != null) {
				textView.setText((String)event.getSource());
			}			
		} else if (EventConstants.measurementAskedUser.equals(event.getName())){
			if (event.getSource() == null || !(event.getSource() instanceof Boolean)) {
				return;
			}
			
			((MeasurementFragment)fragment).setUserWasAsked((Boolean) event.getSource());
		} else if (EventConstants.measurementStartStopCounter.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof Boolean)) {
				return;
			}
			
			if ((Boolean) event.getSource()){
				((MeasurementFragment)fragment).startTimer();	
				
				// The running label uses the stored test id plus one while the finished label uses
				// the stored id; for series 2 and stored test id 4 the running label is formatted
				// with 2 and 5.
				String str = fragment.getString(R.string.lastMeasurement_run, fragment.getString(R.string.test_format, PreferenceHelper.getSeriesId(fragment.getActivity()), PreferenceHelper.getTestId(fragment.getActivity()) + 1));
								
				((TextView) fragment.getView().findViewById(R.id.textViewProgress_text)).setText(str);
			} else {
				((MeasurementFragment)fragment).stopTimer(false);
				
				String str = fragment.getString(R.string.lastMeasurement_done, fragment.getString(R.string.test_format, PreferenceHelper.getSeriesId(fragment.getActivity()), PreferenceHelper.getTestId(fragment.getActivity())));
				((TextView) fragment.getView().findViewById(R.id.textViewProgress_text)).setText(str);

			}						
		} else if (EventConstants.measurementCanceled.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof Boolean)) {
				return;
			}
			
			if ((Boolean) event.getSource()){
				String str = fragment.getString(R.string.lastMeasurement_canceled);
				((TextView) fragment.getView().findViewById(R.id.textViewProgress_text)).setText(str);
			}						
		} else if (EventConstants.stopRequested.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof Boolean)) {
				return;
			}
			Boolean source = (Boolean) event.getSource();
			fragment.getView().findViewById(R.id.buttonMeasurementStop).setEnabled(!source);						
		}		
	}	
	
	/**
	 * Handles the result list. Sort and filter changes share one path and carry a four-element
	 * array: three Sets and a FilterEnum in the third position.
	 */
	private void handleResultEvent(Event event){
		if (EventConstants.updateSort.equals(event.getName()) || EventConstants.updateFilter.equals(event.getName())){
			if (event.getSource() == null) {
				return;
			}
			
			Object[] values = (Object[])event.getSource();
			
			// Arrays of any other length are ignored; element types are not checked before the
			// casts below.
			if (values.length != 4){
				return;
			}
			((ResultFragment)fragment).updateFilters((Set)values[0], (Set)values[1], (FilterEnum) values[2], (Set)values[3]);
		} else if (EventConstants.measurementData.equals(event.getName())) {
			if (fragment.getView() == null) {
				return;
			}
			
			((ResultFragment)fragment).reloadStats();
		} else if (EventConstants.stopLoader.equals(event.getName())) {
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof Boolean)) {
				return;
			}
			Boolean source = (Boolean) event.getSource();
			((ResultFragment)fragment).refreshLoader(source);
		} else if (EventConstants.revealItem.equals(event.getName())) {
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof Long)) {
				return;
			}
			Long source = (Long) event.getSource();
				
			((ResultFragment)fragment).selectById(source);			
		}	
	}
	
	/**
	 * Handles the map. A revealMarker id of -1 is ignored, and the source is cast to Long before
	 * the comparison.
	 */
	private void handleMapEvent(Event event){
		if (EventConstants.revealMarker.equals(event.getName())){
			if (event.getSource() == null) {
				return;
			} else  if ((Long) event.getSource() == -1) {
				return;
			}
			((MapFragment)fragment).revealMarker((Long) event.getSource());
		} else if (EventConstants.updateFilterRepeat.equals(event.getName())) {			
			if (event.getSource() == null) {
				MapFragment mf = ((MapFragment)fragment);
				((MapFragment)fragment).clearCenterRequest();
				mf.reload(true);
			} else {
				Object[] values = (Object[]) event.getSource();
				if (values == null || values.length != 6){
					return;
				}
				((MapFragment)fragment).reloadWithFilters(false, (Set)values[0], (Set)values[1], (FilterEnum)values[2], (Set)values[3], (SortEnum)values[4], (SortEnum)values[5]);
			}
			
		} 
	}
	
	/**
	 * Handles the test settings screen; in advanced mode the separator and the download and upload
	 * stream labels and spinners become visible. The views are not null-checked, so the layout
	 * must contain all of them.
	 */
	private void handleSettingsEvent(Event event){
		if (EventConstants.switchAdvMode.equals(event.getName())){			
			if (fragment.getView() == null) {
				return;
			}
			
			boolean isAdvanced = PreferenceHelper.getAdvancedMode(fragment.getActivity());
			
			fragment.getView().findViewById(R.id.viewSettingsTestSep2).setVisibility(isAdvanced ? View.VISIBLE : View.GONE);
			fragment.getView().findViewById(R.id.textViewSettingsTestStreams_down).setVisibility(isAdvanced ? View.VISIBLE : View.GONE);
			fragment.getView().findViewById(R.id.spinnerSettingsTestStreams_down).setVisibility(isAdvanced ? View.VISIBLE : View.GONE);			
			
			fragment.getView().findViewById(R.id.textViewSettingsTestStreams_up).setVisibility(isAdvanced ? View.VISIBLE : View.GONE);
			fragment.getView().findViewById(R.id.spinnerSettingsTestStreams_up).setVisibility(isAdvanced ? View.VISIBLE : View.GONE);			
			
		} else if (EventConstants.updateTestSettings.equals(event.getName())) {
			if (fragment.getView() == null) {
				return;
			}
			
			boolean isSchedulerOn= PreferenceHelper.getSchedulerMode(fragment.getActivity());

			// update scheduler switch
			Switch scheduler = (Switch) fragment.getView().findViewById(R.id.schedulerSwitch);
			scheduler.setChecked(isSchedulerOn);

			// for download time
			Spinner spinner = (Spinner) fragment.getView().findViewById(R.id.spinnerDownloadTime);
			// Durations 5, 10, 15, 20 and 30 map to spinner positions 0 to 4, so the spinner
			// entries must be in that order; e.g. 15 selects position 2. Any other value leaves
			// the current selection unchanged.
			int ds = PreferenceHelper.getDownloadDuration(fragment.getActivity());
			if (ds == 5) {
				spinner.setSelection(0);
			} else if (ds == 10) {
				spinner.setSelection(1);
			} else if (ds == 15) {
				spinner.setSelection(2);
			} else if (ds == 20) {
				spinner.setSelection(3);
			} else if (ds == 30) {
				spinner.setSelection(4);
			}

			// for upload time
			spinner = (Spinner) fragment.getView().findViewById(R.id.spinnerUploadTime);
			// Same mapping as for the download spinner.
			ds = PreferenceHelper.getUploadDuration(fragment.getActivity());
			if (ds == 5) {
				spinner.setSelection(0);
			} else if (ds == 10) {
				spinner.setSelection(1);
			} else if (ds == 15) {
				spinner.setSelection(2);
			} else if (ds == 20) {
				spinner.setSelection(3);
			} else if (ds == 30) {
				spinner.setSelection(4);
			}
		}
		
	}
	
	/**
	 * Handles the advanced settings screen: the switch mirrors the stored mode and the advanced
	 * section is shown only in advanced mode.
	 */
	private void handleAdvancedSettingsEvent(Event event){
		if (EventConstants.switchAdvMode.equals(event.getName())){			
			if (fragment.getView() == null) {
				return;
			}
			
			boolean isAdvanced = PreferenceHelper.getAdvancedMode(fragment.getActivity());
			
			Switch switchAdvancedMode = (Switch) fragment.getView().findViewById(R.id.testSettings_buttonSwitchAdvancedMode);
			if (switchAdvancedMode != null) {
				switchAdvancedMode.setChecked(isAdvanced);
			}
			
			View seperator = fragment.getView().findViewById(R.id.viewSettingsDataSep);
			if (seperator != null) {
				// The separator is hidden with INVISIBLE, so it keeps its space, while the
				// advanced section below uses GONE and collapses.
				seperator.setVisibility(isAdvanced ? View.VISIBLE : View.INVISIBLE);
			}
			
			View lv = fragment.getView().findViewById(R.id.settings_advanced);
			if (lv == null) {
				return;
			}
			lv.setVisibility(isAdvanced ? View.VISIBLE : View.GONE);
		} 
	}
	
	/**
	 * Handles the run dialog, which has no advanced layout: one field per value, filled with
	 * averages in average mode and with max/min values otherwise, plus progress bar, title and
	 * optional live graph.
	 */
	private void handleRunDialogEvent(Event event){
		if (EventConstants.measurementStatusInfo.equals(event.getName())){			
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof String)) {
				return;
			}
			
			TextView textView = (TextView) fragment.getView().findViewById(R.id.textViewProgress);
			if (textView == null){
				return;
			}
			
			// Same text rules as on the measurement screen: the plain message without the
			// scheduler, loop and total with it, and no total from 1500 runs upward.
			if (!PreferenceHelper.getSchedulerMode(fragment.getActivity())){
				textView.setText((String)event.getSource());
			} else {
				int currentLoop =  TestService.getCurrentLoop();
				int schedulerRuns = PreferenceHelper.getSchedulerRuns(fragment.getActivity());
				
				if (schedulerRuns < 1500) {
					textView.setText(String.format(fragment.getString(R.string.scheduleInfo), currentLoop , schedulerRuns , (String)event.getSource()));
				} else {
					textView.setText(String.format(fragment.getString(R.string.scheduleInfo_infinit), currentLoop , (String)event.getSource()));
				}
			}			
		} else if (EventConstants.measurementProgress.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof Integer)) {
				return;
			}
			
			ProgressBar pg = (ProgressBar) fragment.getView().findViewById(R.id.progressBar);
			if (pg != null) {
				pg.setProgress((Integer) event.getSource());
			}			
		} else if (EventConstants.progressMax.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof Integer)) {
				return;
			}
			
			ProgressBar pg = (ProgressBar) fragment.getView().findViewById(R.id.progressBar);
			if (pg != null) {
				pg.setMax((Integer) event.getSource());
			}						
		} else if (EventConstants.progressFull.equals(event.getName())){
			// progressFull carries an Integer array with progress first and maximum second.
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof Integer[])) {
				return;
			}
			
			ProgressBar pg = (ProgressBar) fragment.getView().findViewById(R.id.progressBar);
			if (pg != null) {
				Integer[] values = (Integer[]) event.getSource();
				pg.setProgress(values[0]);
				pg.setMax(values[1]);
			}						
		} else if (EventConstants.measurementEnableStart.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof Boolean)) {
				return;
			}
			
			// When starting is allowed again the run has ended: the fragment is told it finished,
			// and if it is embedded in an activity instead of shown as a dialog, that activity is
			// closed.
			if ((Boolean) event.getSource()) {
				((RunDialogFragment)fragment).notifyFinish();							
				
				if (!((RunDialogFragment)fragment).getShowsDialog()){
					fragment.getActivity().finish();
				}
			}					
		} else if (EventConstants.measurementStartStopCounter.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof Boolean)) {
				return;
			}
			
			// A detached fragment is skipped even though it still has a view.
			if (fragment.isDetached()) {
				return;
			}
			
			RunDialogFragment rdf = (RunDialogFragment)fragment;
			
			// The run's title goes to the dialog when shown as one, otherwise to the activity's
			// action bar if it has one. The running title uses the stored test id plus one, the
			// finished title is the plain run dialog title.
			if ((Boolean) event.getSource()){
				rdf.startMeasurement();	
				
				String str = fragment.getString(R.string.testRunDialog_title_id, fragment.getString(R.string.test_format, PreferenceHelper.getSeriesId(fragment.getActivity()), PreferenceHelper.getTestId(fragment.getActivity()) + 1));

				if (rdf.getShowsDialog()){
					rdf.getDialog().setTitle(str);
				} else {
					ActionBar actionBar = rdf.getActivity().getActionBar();
					if (actionBar != null){
						actionBar.setTitle(str);
					}
				}
			} else {
				rdf.stopMeasurement(false);				
				String str = fragment.getString(R.string.testRunDialog_title);

				if (rdf.getShowsDialog()){
					rdf.getDialog().setTitle(str);
				} else {
					ActionBar actionBar = rdf.getActivity().getActionBar();
					if (actionBar != null){
						actionBar.setTitle(str);
					}
				}
			}						
		} else if (EventConstants.measurementCanceled.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof Boolean)) {
				return;
			}
			
			RunDialogFragment rdf = (RunDialogFragment)fragment;
			
			// Only a true source sets the canceled title.
			if ((Boolean) event.getSource()){
				String str = fragment.getString(R.string.lastMeasurement_canceled);
				
				if (rdf.getShowsDialog()){
					rdf.getDialog().setTitle(str);
				} else {
					ActionBar actionBar = rdf.getActivity().getActionBar();
					if (actionBar != null){
						actionBar.setTitle(str);
					}
				}
			}						
		} else if (EventConstants.clearLastMeasurement.equals(event.getName())){
			if (fragment.getView() == null) {
				return;
			}
			
			EditText et = (EditText) fragment.getView().findViewById(R.id.editMeasuremntDownloadText);
			if (et != null) {
				et.setText("");
			}
			
			et = (EditText) fragment.getView().findViewById(R.id.editMeasuremntUploadText);
			if (et != null) {
				et.setText("");
			}
			
			et = (EditText) fragment.getView().findViewById(R.id.editMeasuremntRTTText);
			if (et != null) {
				et.setText("");
			}									
			
			if (!PreferenceHelper.getShowGraph(fragment.getActivity())){
				return;
			}
			
			RunDialogFragment rdf = (RunDialogFragment)fragment;
			
			if (rdf.getGraphContainer().getVisibility() != View.VISIBLE){
				rdf.getGraphContainer().setVisibility(View.VISIBLE);
			}
			// Clearing the data values alone does not redraw; notifyDataSetChanged tells the chart
			// the data changed.
			rdf.getLineChart().getLineData().clearValues();
			rdf.getLineChart().notifyDataSetChanged();
			
		} else if (EventConstants.measurementDl.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof String)) {
				return;
			}
			
			// In the run dialog average download is shown only in average mode, and the max value
			// below only when average mode is off, so the shared field holds one kind of value.
			if (!PreferenceHelper.getAverageMode(fragment.getActivity())) {
				return;
			}
			
			EditText et = (EditText) fragment.getView().findViewById(R.id.editMeasuremntDownloadText);
			if (et != null) {
				et.setText((String)event.getSource());
			}			
		} else if (EventConstants.measurementDlMax.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof String)) {
				return;
			}
			
			if (PreferenceHelper.getAverageMode(fragment.getActivity())) {
				return;
			} else {
				EditText et = (EditText) fragment.getView().findViewById(R.id.editMeasuremntDownloadText);			
				if (et != null) {
					et.setText((String)event.getSource());
				}
			}
		} else if (EventConstants.measurementUl.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof String)) {
				return;
			}						
			
			if (!PreferenceHelper.getAverageMode(fragment.getActivity())) {
				return;
			}
			
			EditText et = (EditText) fragment.getView().findViewById(R.id.editMeasuremntUploadText);			
			if (et != null) {
				et.setText((String)event.getSource());
			}			
		} else if (EventConstants.measurementUlMax.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof String)) {
				return;
			}
						
			
			if (PreferenceHelper.getAverageMode(fragment.getActivity())) {
				return;
			} else {
				EditText et = (EditText) fragment.getView().findViewById(R.id.editMeasuremntUploadText);
				if (et != null) {
					et.setText((String)event.getSource());
				}
			}			
		} else if (EventConstants.measurementRtt.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof String)) {
				return;
			}	
			
			if (!PreferenceHelper.getAverageMode(fragment.getActivity())) {
				return;
			}
			
			EditText et = (EditText) fragment.getView().findViewById(R.id.editMeasuremntRTTText);			
			if (et != null) {
				et.setText((String)event.getSource());
			}			
		} else if (EventConstants.measurementRttMin.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null || !(event.getSource() instanceof String)) {
				return;
			}
					
			if (PreferenceHelper.getAverageMode(fragment.getActivity())) {
				return;
			} else {
				EditText et = (EditText) fragment.getView().findViewById(R.id.editMeasuremntRTTText);
				if (et != null) {
					et.setText((String)event.getSource());
				}			
			}
		} else if (EventConstants.measurementDownVal.equals(event.getName())){			
			if (fragment.getView() == null || event.getSource() == null){
				return;
			}
			
			if (!PreferenceHelper.getShowGraph(fragment.getActivity())){
				return;
			}
			
			RunDialogFragment rdf = (RunDialogFragment)fragment;
			
			if (rdf.getGraphContainer().getVisibility() != View.VISIBLE){
				rdf.getGraphContainer().setVisibility(View.VISIBLE);
			}
			
			long[] vals = (long[]) event.getSource();
			// The first two array elements form the point, and the second also feeds gauge 1;
			// upload below uses gauge 2.
			rdf.addDownloadPoint(vals[0], vals[1]);
			
			rdf.updateGauge(1, vals[1]);
					
		} else if (EventConstants.measurementUpVal.equals(event.getName())){
			if (fragment.getView() == null || event.getSource() == null){
				return;
			}
			
			if (!PreferenceHelper.getShowGraph(fragment.getActivity())){
				return;
			}
			
			RunDialogFragment rdf = (RunDialogFragment)fragment;
			
			if (rdf.getGraphContainer().getVisibility() != View.VISIBLE){
				rdf.getGraphContainer().setVisibility(View.VISIBLE);
			}
			
			// Same steps as the download branch, for the upload series.
			long[] vals = (long[]) event.getSource();
			rdf.addUploadPoint(vals[0], vals[1]);
			
			rdf.updateGauge(2, vals[1]);
			
					
		}
	}
	
}
