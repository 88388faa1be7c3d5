/*
 * Supplies the settings pager with server, test and advanced pages, plus a layout options page
 * only when both advanced mode and show-options preferences are on. The preferences are read in
 * createFragments, so building a new adapter is what brings that fourth page in or out.
 */
package ch.dorlavo.speedtest2.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import ch.dorlavo.android.commons.ui.viewpager.CustomFragmentPagerAdapter;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.ui.AdvancedSettingsFragment;
import ch.dorlavo.speedtest2.ui.ServerSettingsFragment;
import ch.dorlavo.speedtest2.ui.SpeedTestSettingsFragment;
import ch.dorlavo.speedtest2.ui.UIConfigurationSettingsFragment;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class SettingsSectionsPagerAdapter extends CustomFragmentPagerAdapter {

	public SettingsSectionsPagerAdapter(Context context, FragmentManager fm) {
		super(context, fm);
	}
	
	@Override
	public List<Fragment> createFragments() {
		List<Fragment> fragments = new ArrayList<Fragment>();
		
		fragments.add(new ServerSettingsFragment());
		fragments.add(new SpeedTestSettingsFragment());
		fragments.add(new AdvancedSettingsFragment());
		// The UI page is added only when both preferences are true; otherwise the pager has three
		// pages.
		if (PreferenceHelper.getAdvancedMode(context) && PreferenceHelper.getShowOptions(context)) {
			fragments.add(new UIConfigurationSettingsFragment());
		}
		
		return fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// getItem is called to instantiate the fragment for the given page.
		Fragment fragment = fragments.get(position);
		// Each page receives a new empty Bundle, not the adapter's shared arguments.
		Bundle args = new Bundle();
		
		if (fragment != null) fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
	

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
		case 0:
			return context.getString(R.string.historyServer);
		case 1:
			return context.getString(R.string.testSettings);
		case 2:
			return context.getString(R.string.advancedPage_title);
		// Position 3 only occurs when the optional UI page was added in createFragments.
		case 3:
			return context.getString(R.string.uiOptionsPage_title);
		}
		return null;
	}
	
	@Override
	public int getItemPosition(Object object)
	{
	    // Treating every item as moved forces all pages to be rebuilt when the data set changes,
	    // which lets the page count change between three and four.
	    return POSITION_NONE;
	}
}
