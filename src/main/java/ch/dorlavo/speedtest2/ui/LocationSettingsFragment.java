package ch.dorlavo.speedtest2.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.utils.LocationEnum;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;

/**
 * Where the user measures from (LocationEnum): one radio button per location, shown by
 * {@link AsDialogFragment}.
 */
public class LocationSettingsFragment extends Fragment {

    /**
     * Adds one radio button per location (its id is the enum ordinal plus one) and checks the stored one.
     */
    private static RadioGroup setupLocations(View view) {
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup_location);
        LocationEnum saved = LocationEnum.fromKey(PreferenceHelper.getUserLocation(view.getContext()));
        for (LocationEnum location : LocationEnum.values()) {
            RadioButton button = new RadioButton(view.getContext());
            button.setId(location.ordinal() + 1);
            button.setText(location.getLabelResource());
            radioGroup.addView(button);
        }
        if (saved != null) {
            radioGroup.check(saved.ordinal() + 1);
        }
        return radioGroup;
    }

    /**
     * The location choice as a dialog. Radio changes are tracked; applySelection stores the checked
     * location. The handlers are called on a change of the checked button and on every click of a
     * radio button.
     */
    public static class AsDialogFragment extends DialogFragment {

        private IAdditionalHandler checkedChangeHandler;
        private IAdditionalHandler updateHandler;
        private IAdditionalHandler radioButtonClickHandler;
        private boolean showFooter = true;
        private LocationEnum selection = null;

        public void setCheckedChangeHandler(IAdditionalHandler checkedChangeHandler) {
            this.checkedChangeHandler = checkedChangeHandler;
        }

        public void setOnUpdateHandler(IAdditionalHandler updateHandler) {
            this.updateHandler = updateHandler;
        }

        public void setRadioButtonClickHandler(IAdditionalHandler radioButtonClickHandler) {
            this.radioButtonClickHandler = radioButtonClickHandler;
        }

        /** Needs to be set before the view is created. */
        public void setShowFooter(boolean showFooter) {
            this.showFooter = showFooter;
        }

        /** True once attached to an activity whose preferences hold a known location. */
        public boolean hasSavedLocation() {
            return getActivity() != null
                    && LocationEnum.fromKey(PreferenceHelper.getUserLocation(getActivity())) != null;
        }

        /** Stores the checked location, if any, and calls the update handler. */
        public void applySelection() {
            if (selection == null) {
                return;
            }
            PreferenceHelper.setUserLocation(getActivity(), selection.getKey());
            if (updateHandler != null) {
                updateHandler.handle(selection);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (getShowsDialog()) {
                getDialog().setTitle(R.string.locationDialog_title);
                setCancelable(true);
            }
            View view = inflater.inflate(R.layout.fragment_settings_location, container, false);
            if (!showFooter) {
                view.findViewById(R.id.fragment_footer).setVisibility(View.GONE);
            }

            RadioGroup radioGroup = setupLocations(view);
            selection = LocationEnum.fromKey(PreferenceHelper.getUserLocation(getActivity()));
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    selection = LocationEnum.values()[checkedId - 1];
                    if (checkedChangeHandler != null) {
                        checkedChangeHandler.handle(selection);
                    }
                }
            });
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                radioGroup.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (radioButtonClickHandler != null) {
                            radioButtonClickHandler.handle();
                        }
                    }
                });
            }
            return view;
        }
    }
}
