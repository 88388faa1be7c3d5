/*
 * Hosts the settings pager on top of CustomViewPagerFragment and reacts to two events.
 * switchShowUiOptions rebuilds the adapter so the optional fourth page can appear or disappear
 * while keeping the current position. switchUiLayout, dispatched by
 * UIConfigurationSettingsFragment after a confirmed layout change, restarts through
 * LayoutDeciderActivity. The view setup hides or shows the separator by layout and orientation,
 * and adds a background in the tablet layouts.
 */
package ch.dorlavo.speedtest2.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.dorlavo.android.commons.events.TypedEventDispatcher;
import ch.dorlavo.android.commons.ui.viewpager.CustomFragmentPagerAdapter;
import ch.dorlavo.android.commons.ui.viewpager.CustomViewPagerFragment;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.ui.LayoutDeciderActivity;
import ch.dorlavo.speedtest2.ui.utils.EventConstants;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants;

import java.lang.reflect.Constructor;

public class SettingsViewPagerFragment extends CustomViewPagerFragment {

	public SettingsViewPagerFragment() {
		super();
		// Names the adapter type that the base fragment builds, and that onEvent rebuilds by
		// reflection.
		adapterClass = SettingsSectionsPagerAdapter.class;
	}

	@Override
	public String[] defineListenTo() {
		String[] listenTo = {
				EventConstants.switchShowUiOptions,
				EventConstants.switchUiLayout,
		};

		return listenTo;
	}

	@Override
	public void onEvent(TypedEventDispatcher.Event<?> event) {
		if ((event == null) || (event.getName() == null) || event.getName().isEmpty()) return;

		if (EventConstants.switchShowUiOptions.equals(event.getName())) {
			// Saved before the adapter is replaced, so the pager can go back to the same page
			// afterwards.
			int pos = viewPager.getCurrentItem();

			try {
				// A new adapter is built through its (Context, FragmentManager) constructor, so
				// createFragments reads the show-options preferences again. If construction fails,
				// the error is logged and the previous pagerAdapter is passed to setupAdapter.
				Constructor<?> c = adapterClass.getConstructor(Context.class, FragmentManager.class);
				pagerAdapter = (CustomFragmentPagerAdapter) c.newInstance(getActivity(), getChildFragmentManager());
			} catch (Exception e) {
				Log.e(getClass().getName(), "#onCreateView:settingsFragment" + e.getMessage(), e);
			}

			setupAdapter(pagerAdapter, pos);

		} else if (EventConstants.switchUiLayout.equals(event.getName())) {
			// Starts LayoutDeciderActivity and then finishes the current activity, so the new
			// layout preference takes effect in a new activity.
			startActivity(new Intent(getActivity(), LayoutDeciderActivity.class));
			getActivity().finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		View sepView = rootView.findViewById(R.id.sep);
		if (sepView != null) {
			String appUi = PreferenceHelper.getAppUI(getActivity());

			// Phone layout hides the separator. Tablet layouts show it only in portrait and always
			// get the background drawable, whatever the orientation.
			if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(appUi)) {
				sepView.setVisibility(View.GONE);

			} else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(appUi) || SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(appUi)) {
				if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
					sepView.setVisibility(View.GONE);
				} else if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
					sepView.setVisibility(View.VISIBLE);
				}
				rootView.setBackgroundResource(R.drawable.background_shape);
			}
		}

		return rootView;
	}
	
	@Override
	public void setCurrentTab(String tab) {
		// Indices follow SettingsSectionsPagerAdapter; the UI options title maps to 3, which
		// exists only when the fourth page was added.
		if (getString(R.string.historyServer).equals(tab)) onPageSelected(0);
		else if (getString(R.string.testSettings).equals(tab)) onPageSelected(1);
		else if (getString(R.string.advancedPage_title).equals(tab)) onPageSelected(2);
		else if (getString(R.string.uiOptionsPage_title).equals(tab)) onPageSelected(3);
	}

	/**
	 * Settings pages need no action when they become the selected page.
	 */
	@Override
	public void onFragmentSelected(Fragment fragment) {
	}
}
