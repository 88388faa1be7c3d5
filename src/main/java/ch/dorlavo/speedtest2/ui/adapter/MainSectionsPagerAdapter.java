/*
 * Supplies the main pager with three pages in a fixed order, measurement, history and map, and
 * titles matching those positions. Each page is created once, in createFragments, and getItem
 * reuses that instance with a fresh copy of the adapter's arguments.
 */
package ch.dorlavo.speedtest2.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import ch.dorlavo.android.commons.ui.viewpager.CustomFragmentPagerAdapter;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.ui.MapFragment;
import ch.dorlavo.speedtest2.ui.MeasurementFragment;
import ch.dorlavo.speedtest2.ui.ResultFragment;

import java.util.ArrayList;
import java.util.List;

public class MainSectionsPagerAdapter extends CustomFragmentPagerAdapter {

	public MainSectionsPagerAdapter(Context context, FragmentManager fm) {
		super(context, fm);
	}
	
	@Override
	public List<Fragment> createFragments() {
		List<Fragment> fragments = new ArrayList<Fragment>();
		
		fragments.add(new MeasurementFragment());
		fragments.add(new ResultFragment());
		fragments.add(new MapFragment());
		
		return fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// getItem is called to instantiate the fragment for the given page.
		Fragment fragment = fragments.get(position);
		Bundle args = new Bundle();
		// The shared arguments are copied into a new Bundle, so each page gets its own Bundle
		// rather than the adapter's.
		if (arguments != null) args.putAll(arguments);

		if (fragment != null) fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		// Show 3 total pages.
		return fragments.size();
	}
	
	@Override
	public List<Fragment> getFragments() {
        return fragments;
    }
	
	@Override
	public CharSequence getPageTitle(int position) {
		// Positions follow the order in createFragments; any position past 2 has no title and
		// returns null.
		switch (position) {
		case 0:
			return context.getString(R.string.singleMeasurement);
		case 1:
			return context.getString(R.string.title_history);
		case 2:
			return context.getString(R.string.title_maps);
		}
		return null;
	}
	
	@Override
	public int getItemPosition(Object object)
	{
	    // Reporting every item as no longer in place makes the pager drop and rebuild all pages
	    // whenever the data set changes.
	    return POSITION_NONE;
	}

}
