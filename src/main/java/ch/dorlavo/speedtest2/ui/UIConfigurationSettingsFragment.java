/*
 * Builds the settings page where the user picks the phone or tablet layout, how tablet details are
 * shown, and three display switches, each control starting from and writing back to
 * PreferenceHelper. A layout change goes through a confirmation dialog before it is stored and
 * broadcast on both event buses as switchUiLayout. The other controls persist their value straight
 * from their listeners. The suppressListener flag is shared between the layout radio group's
 * listener and the dialog callback, so that setting the selection from code does not open the
 * dialog again.
 */
package ch.dorlavo.speedtest2.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import ch.dorlavo.android.commons.events.TypedEventDispatcher;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.ui.utils.EventConstants;
import ch.dorlavo.speedtest2.ui.utils.EventHandler;
import ch.dorlavo.speedtest2.ui.utils.UIUtils;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants;

public class UIConfigurationSettingsFragment extends Fragment {
	private RadioGroup uiRadioGroup;
	private RadioGroup detailsRadioGroup;
	private Switch runDialogSwitch;
	private Switch graphSwitch;
	private Switch measurementActionSwitch;
	/**
	 * Set to true while code, not the user, changes the layout radio group, so its listener
	 * returns at once instead of opening the confirmation dialog.
	 */
	private boolean suppressListener = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		View rootView = inflater.inflate(R.layout.fragment_settings_ui, container, false);

		// Read once and used both to pre-select the layout radio button and to decide whether the
		// tablet-only section is visible.
		String appUi = PreferenceHelper.getAppUI(getActivity());

		uiRadioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup_ui);
		if (uiRadioGroup != null) {
			suppressListener = true;
			// Both tablet values map to the single tablet button, so a portrait-tablet preference
			// shows as tablet here; an unknown value leaves no button checked.
			if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(appUi)) {
				uiRadioGroup.check(R.id.radio_phone);
			} else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(appUi) || SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(appUi)) {
				uiRadioGroup.check(R.id.radio_tablet);
			}
			suppressListener = false;

			uiRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					
					// Returns early for selections made by the dialog callback, which reverts the
					// group to the stored layout.
					if (suppressListener) return;
					
					// Nothing is saved here; the preference is only written by the dialog callback
					// that confirms the change. The default case treats an unknown id as a request
					// for the phone layout.
					switch (checkedId) {
					case R.id.radio_phone:
						showUiChangeDialog(SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue());
						break;
					case R.id.radio_tablet:
						showUiChangeDialog(SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue());
						break;
					default:
						showUiChangeDialog(SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue());
						break;
					}
				}
			});
		}

		// The tablet-only options are hidden in phone layout and shown for either tablet layout;
		// any other stored value leaves the visibility the layout file gives.
		View uiTabletView = rootView.findViewById(R.id.ui_tablet);
		if (uiTabletView != null) {
			if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(appUi)) {
				uiTabletView.setVisibility(View.GONE);
			} else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(appUi) || SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(appUi)) {
				uiTabletView.setVisibility(View.VISIBLE);
			}
		}

		String tabletDetails = PreferenceHelper.getTabletDetailsType(getActivity());
		detailsRadioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup_details);
		// The initial check runs before the listener is attached, so restoring the saved choice
		// does not write the preference again. An unknown stored value falls back to the dialog
		// option.
		if (detailsRadioGroup != null) {
			if (SpeedTestConstants.AppUITabletDetailsType.PREF_DEFAULT_UI_TABLET_DETAILS_DIALOG.getValue().equals(tabletDetails)) {
				detailsRadioGroup.check(R.id.radio_details_dialog);
			} else if (SpeedTestConstants.AppUITabletDetailsType.PREF_DEFAULT_UI_TABLET_DETAILS_DIALOG_MAP.getValue().equals(tabletDetails)) {
				detailsRadioGroup.check(R.id.radio_details_map_only);
			} else {
				detailsRadioGroup.check(R.id.radio_details_dialog);
			}

			detailsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
					switch (checkedId) {
					case R.id.radio_details_dialog:
						PreferenceHelper.setTabletDetailsType(getActivity(), SpeedTestConstants.AppUITabletDetailsType.PREF_DEFAULT_UI_TABLET_DETAILS_DIALOG.getValue());
						break;
					case R.id.radio_details_map_only:
						PreferenceHelper.setTabletDetailsType(getActivity(), SpeedTestConstants.AppUITabletDetailsType.PREF_DEFAULT_UI_TABLET_DETAILS_DIALOG_MAP.getValue());
						break;
					default:
						PreferenceHelper.setTabletDetailsType(getActivity(), SpeedTestConstants.AppUITabletDetailsType.PREF_DEFAULT_UI_TABLET_DETAILS_DIALOG.getValue());
						break;
					}
				}
			});
		}

		boolean showRunDialog = PreferenceHelper.getShowRunDialog(getActivity());
		runDialogSwitch = (Switch) rootView.findViewById(R.id.switch_showRunDialog);
		// setChecked comes before the listener is attached, so showing the saved state neither
		// re-saves it nor dispatches switchShowRunDialog; the same order holds for the two
		// switches below.
		if (runDialogSwitch != null) {
			runDialogSwitch.setChecked(showRunDialog);
			runDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					PreferenceHelper.setShowRunDialog(getActivity(), Boolean.valueOf(isChecked));
					// Other screens that subscribe to switchShowRunDialog on EventHandler receive
					// the new value as a Boolean.
					EventHandler.getInstance().dispatch(Boolean.valueOf(isChecked), EventConstants.switchShowRunDialog);
				}
			});
		}

		boolean showGraph = PreferenceHelper.getShowGraph(getActivity());
		graphSwitch = (Switch) rootView.findViewById(R.id.switch_showMeasurementGraph);
		if (graphSwitch != null) {
			graphSwitch.setChecked(showGraph);
			graphSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					PreferenceHelper.setShowGraph(getActivity(), Boolean.valueOf(isChecked));
				}
			});
		}

		boolean showMeasurementAction = PreferenceHelper.getShowMeasurementOption(getActivity());
		measurementActionSwitch = (Switch) rootView.findViewById(R.id.switch_tablet_showMeasurementAction);
		if (measurementActionSwitch != null) {
			measurementActionSwitch.setChecked(showMeasurementAction);
			measurementActionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					boolean _isChecked = !PreferenceHelper.getShowMeasurementOption(getActivity());
					PreferenceHelper.setShowMeasurementOption(getActivity(), Boolean.valueOf(_isChecked));
					EventHandler.getInstance().dispatch(Boolean.valueOf(_isChecked), EventConstants.switchTabletShowMeasurementAction);
				}
			});
		}

		return rootView;
	}

	/**
	 * Asks the user to confirm a layout switch to value, which is a phone or tablet AppUIType
	 * string. The message matches the target; a value outside the three known types leaves message
	 * null.
	 */
	private void showUiChangeDialog(final String value) {

		String message = null;
		if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(value)) {
			message = getString(R.string.uiOptionsPage_dialog_ui_message_toPhone);
		} else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(value) || SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(value)) {
			message = getString(R.string.uiOptionsPage_dialog_ui_message_toTablet);
		}
		AlertDialog dialog = BaseMainActivity.buildConfirmDialog(getActivity(), getString(R.string.uiOptionsPage_dialog_ui), message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// This callback undoes the user's click: it closes the dialog and re-checks the
				// button matching the stored layout, with suppressListener raised so the re-check
				// does not reopen this dialog.
				dialog.cancel();
				suppressListener = true;

				String appUi = PreferenceHelper.getAppUI(getActivity());
				if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(appUi)) {
					uiRadioGroup.check(R.id.radio_phone);
				} else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(appUi) || SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(appUi)) {
					uiRadioGroup.check(R.id.radio_tablet);
				}

				suppressListener = false;
			}
		}, getString(R.string.uiOptionsPage_dialog_ui_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Switching to a tablet layout resets the details type to the dialog option and
				// updates its radio group to match.
				if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(value) || SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(value)) {
					PreferenceHelper.setTabletDetailsType(getActivity(), SpeedTestConstants.AppUITabletDetailsType.PREF_DEFAULT_UI_TABLET_DETAILS_DIALOG.getValue());
					detailsRadioGroup.check(R.id.radio_details_dialog);
				}

				// The preference is saved before either event goes out, so listeners that reread
				// it see the new layout. SettingsViewPagerFragment reacts to the
				// TypedEventDispatcher event by restarting through LayoutDeciderActivity.
				PreferenceHelper.setAppUI(getActivity(), value);
				EventHandler.getInstance().dispatch(value, EventConstants.switchUiLayout);
				TypedEventDispatcher.getInstance().dispatch(EventConstants.switchUiLayout, value);
			}
		}, getString(R.string.uiOptionsPage_dialog_ui_ok)).create();

		dialog.show();
		// Styling comes after show(), once the dialog has been displayed.
		UIUtils.styleDialogDividers(dialog);

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Only a result with code 99 for request 40 stops here; every other combination, including
		// code 99 with another request, goes on to the superclass.
		if (resultCode == 99) {

			// Verify which request we're responding to
			switch (requestCode) {
			case 40:
				// consumed here, not passed on
				break;
			default:
				super.onActivityResult(requestCode, resultCode, intent);
			}

		} else {
			super.onActivityResult(requestCode, resultCode, intent);

		}
	}
}
