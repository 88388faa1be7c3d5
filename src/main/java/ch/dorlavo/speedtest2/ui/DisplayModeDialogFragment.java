/*
 * Lets the user choose between an average display and a max/min display, stored as the
 * average-mode preference. onCreateView sets up the dialog, hides the footer when
 * setShowFooter(false) was called, and passes the view to setupDisplayOptions. setupDisplayOptions
 * checks the stored mode and tracks later changes in a Bundle. The preference is written only when
 * applySelection runs, which then calls the update handler. The checked-change handler, the click
 * handler and the footer flag are read when the view is built, so set them before that.
 */
package ch.dorlavo.speedtest2.ui;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.ui.utils.UIUtils;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;

public class DisplayModeDialogFragment extends DialogFragment {
	/**
	 * Key of the single boolean in the Bundle returned by setupDisplayOptions; true means average
	 * mode.
	 */
	private static final String CURRENT_SELECTION = "currentSelection";

	private IAdditionalHandler checkedChangeHandler;
	private IAdditionalHandler updateHandler;
	private IAdditionalHandler radioButtonClickHandler;
	private Bundle selectionState = null;
	private boolean showFooter = true;

	public void setCheckedChangeHandler(IAdditionalHandler checkedHandler) {
		this.checkedChangeHandler = checkedHandler;
	}

	public void setOnUpdateHandler(IAdditionalHandler updateHandler) {
		this.updateHandler = updateHandler;
	}

	public void setRadioButtonClickHandler(IAdditionalHandler clickHandler) {
		this.radioButtonClickHandler = clickHandler;
	}

	/**
	 * Sets visibility of the footer, if the layout has one. Needs to be
	 * set before the view is created.
	 * @param visibility true to show the footer
	 */
	public void setShowFooter(boolean visibility) {
		this.showFooter = visibility;
	}

	public boolean getShowFooter() {
		return this.showFooter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setStyle(STYLE_NORMAL, R.style.dorlavoDialog_Fragment);
		getDialog().setTitle(R.string.advancedPage_avgSwitch_title);
		getDialog().setCancelable(true);

		View view = inflater.inflate(R.layout.fragment_settings_display_mode_dialog, container, false);

		RelativeLayout footerView = (RelativeLayout)view.findViewById(R.id.fragment_footer);
		if (footerView != null && !showFooter) {
			footerView.setVisibility(View.GONE);
		}

		// With rememberState true, changes are only tracked in the returned Bundle until
		// applySelection writes them.
		selectionState = setupDisplayOptions(view, true, checkedChangeHandler, radioButtonClickHandler);

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		UIUtils.styleDialogDividers(dialog);
		return dialog;
	}

	public void applySelection() {
		// selectionState stays null until the view has been built, so a call before then does
		// nothing.
		if (selectionState == null) return;

		PreferenceHelper.setAverageMode(this.getActivity(), selectionState.getBoolean(CURRENT_SELECTION));
		if (updateHandler != null) {
			updateHandler.handle();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-reads the stored preference and re-checks the radio group, so a choice that was made
		// but not applied is replaced by the stored one in a fresh Bundle.
		selectionState = setupDisplayOptions(this.getView(), true, this.checkedChangeHandler,
				this.radioButtonClickHandler);
		super.onConfigurationChanged(newConfig);
	}

	private Bundle setupDisplayOptions(View contentView, boolean rememberState,
			final IAdditionalHandler checkedHandler, final IAdditionalHandler radioClickHandler) {
		Boolean selection = PreferenceHelper.getAverageMode(getActivity());

		final Bundle selectionWrapper = new Bundle();
		// A missing preference counts as max/min, both in the Bundle and in the radio group below.
		selectionWrapper.putBoolean(CURRENT_SELECTION, selection == null ? false : selection);

		final RadioGroup radioGroup = (RadioGroup)contentView.findViewById(R.id.radioGroup_displayOption);
		// check runs before this call installs its listener, so on first setup the initial state
		// does not trigger checkedHandler.
		if (selection != null && selection) {
			radioGroup.check(R.id.radio_average);
		} else {
			radioGroup.check(R.id.radio_maxMin);
		}

		// Without rememberState the preference is written directly; otherwise
		// the current selection is only tracked in the returned bundle.
		if (!rememberState) {
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (checkedId) {
					case R.id.radio_average:
						PreferenceHelper.setAverageMode(DisplayModeDialogFragment.this.getActivity(), true);
						break;
					case R.id.radio_maxMin:
						PreferenceHelper.setAverageMode(DisplayModeDialogFragment.this.getActivity(), false);
						break;
					}
					PreferenceHelper.setAverageMode(DisplayModeDialogFragment.this.getActivity(),
							selectionWrapper.getBoolean(CURRENT_SELECTION));
					// Now we can call the extra handler (if any)
					if (checkedHandler != null) {
						checkedHandler.handle();
					}
				}
			});
		} else {  // Dialog (we only need to track the selection, not apply it)
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					Boolean selectedMode;
					switch (checkedId) {
					case R.id.radio_average:
						selectedMode = true;
						break;
					case R.id.radio_maxMin:
						selectedMode = false;
						break;
					default:
						selectedMode = null;
					}
					// An unknown id, such as -1 from a cleared group, is stored as false.
					selectionWrapper.putBoolean(CURRENT_SELECTION, selectedMode == null ? false : selectedMode);
					// Now we can call the extra handler
					if (checkedHandler != null) {
						checkedHandler.handle();
					}
				}
			});
			// notify the click handler on each radio button click
			for (int i = 0; i < radioGroup.getChildCount(); i++) {
				View v = radioGroup.getChildAt(i);
				if (v instanceof RadioButton) {
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (radioClickHandler != null) {
								radioClickHandler.handle();
							}
						}
					});
				}
			}
		}
		return selectionWrapper;
	}
}
