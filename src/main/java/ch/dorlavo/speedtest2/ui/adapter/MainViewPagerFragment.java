/*
 * Hosts the main pager, measurement, history and map, on top of CustomViewPagerFragment, and adds
 * tab switching from the revealMarker event. It also sets the separator visibility for the chosen
 * layout, sends analytics screen views on page changes and opens a page-specific help dialog. On
 * each page change it finds the live ResultFragment by its pager tag to reload or cancel its
 * statistics work, then calls an optional handler set from outside. Tabs are selected by their
 * localized title, which setCurrentTab turns into a page index.
 */
package ch.dorlavo.speedtest2.ui.adapter;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.android.commons.events.TypedEventDispatcher;
import ch.dorlavo.android.commons.ui.viewpager.CustomViewPagerFragment;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.ui.DorlavoSpeedTestApp;
import ch.dorlavo.speedtest2.ui.GenericWebDialogFragment;
import ch.dorlavo.speedtest2.ui.MapFragment;
import ch.dorlavo.speedtest2.ui.MeasurementFragment;
import ch.dorlavo.speedtest2.ui.ResultFragment;
import ch.dorlavo.speedtest2.ui.utils.EventConstants;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MainViewPagerFragment extends CustomViewPagerFragment {

	/**
	 * Optional callback run after every page-change handling; it stays null until
	 * setOnFragmentChangeHandler is called.
	 */
	private IAdditionalHandler fragmentChangeHandler;

	public MainViewPagerFragment() {
		super();
		fragmentChangeHandler = null;
		// Tells the base pager fragment which adapter type to build for this pager.
		adapterClass = MainSectionsPagerAdapter.class;
	}

	public void setOnFragmentChangeHandler(IAdditionalHandler handler) {
		this.fragmentChangeHandler = handler;
	}

	@Override
	public String[] defineListenTo() {
		String[] listenTo = {
				EventConstants.revealMarker,
		};

		return listenTo;
	}

	@Override
	public void onEvent(TypedEventDispatcher.Event<?> event) {
		// Events without a name are ignored before any name comparison.
		if ((event == null) || (event.getName() == null) || event.getName().isEmpty()) return;

		if (EventConstants.revealMarker.equals(event.getName())) {
			if (event.getContent() == null) return;
			// The revealMarker payload must be a Long, since the cast would fail on any other
			// type. A null id or -1 means no marker and leaves the tab unchanged.
			Long id = (Long) event.getContent();

			if (id == null || id == -1) return;
			if (getActivity() == null) return;

			// Switches by the localized title of the map tab, which setCurrentTab turns into page
			// 2.
			setCurrentTab(getActivity().getString(R.string.title_maps));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(getActivity().getBaseContext());
		// Sends analytics hits stored on the device before the view is built.
		analytics.dispatchLocalHits();

		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		View sepView = rootView.findViewById(R.id.sep);
		if (sepView != null) {
			String appUi = PreferenceHelper.getAppUI(getActivity());

			// The separator is hidden in phone layout. In either tablet layout it shows only in
			// portrait; an undefined orientation, or an unknown layout value, leaves it as the
			// layout file sets it.
			if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(appUi)) {
				sepView.setVisibility(View.GONE);

			} else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(appUi) || SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(appUi)) {
				if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
					sepView.setVisibility(View.GONE);
				} else if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
					sepView.setVisibility(View.VISIBLE);
				}
			}
		}

		return rootView;
	}

	@Override  
	public void onFragmentSelected(Fragment fragment) {
		if (fragment == null) return;
		if (pagerAdapter == null) return;

		// The loop does not stop at a match, so pos ends as the last ResultFragment position, or
		// -1 if the adapter has none.
		int pos = -1;
		for (int i=0; i<pagerAdapter.getCount(); i++) {
			if (pagerAdapter.getFragments().get(i) instanceof ResultFragment) {
				pos = i;
			}
		}

		if (pos > -1) {
			// Looks up the live page instance by the tag a fragment pager adapter gives its pages,
			// "android:switcher:<pager id>:<position>". With the history page at 1 that is the tag
			// ending in ":1".
			Fragment tmpFragment = getChildFragmentManager().findFragmentByTag(String.format("android:switcher:%d:%d", R.id.pager, pos));
			if ((tmpFragment != null) && (tmpFragment instanceof ResultFragment)) {

				// Statistics are reloaded only when the history page is the one selected; leaving
				// it for another page cancels its running statistics task.
				if (tmpFragment == fragment) {
					((ResultFragment) tmpFragment).reloadStats();
				} else {
					((ResultFragment) tmpFragment).cancelStatsTask();
				}
			}

			// Screen views are sent only when a ResultFragment position was found, so an adapter
			// without one reports nothing.
			if (fragment instanceof MeasurementFragment) {
				Tracker tracker = ((DorlavoSpeedTestApp) getActivity().getApplication()).getTracker(DorlavoSpeedTestApp.TrackerName.APP_TRACKER);
				tracker.setScreenName("MeasurementFragment");
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
			else if (fragment instanceof ResultFragment) {
				Tracker tracker = ((DorlavoSpeedTestApp) getActivity().getApplication()).getTracker(DorlavoSpeedTestApp.TrackerName.APP_TRACKER);
				tracker.setScreenName("ResultFragment");
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
			else if (fragment instanceof MapFragment) {
				Tracker tracker = ((DorlavoSpeedTestApp) getActivity().getApplication()).getTracker(DorlavoSpeedTestApp.TrackerName.APP_TRACKER);
				tracker.setScreenName("MapFragment");
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
		}

		// Runs after the null checks at the top, so a null fragment or a missing adapter skips the
		// handler as well.
		if (fragmentChangeHandler != null) {
			fragmentChangeHandler.handle();
		}

	}

	public void showHelpDialog() {
		FragmentManager fm = getChildFragmentManager();
		GenericWebDialogFragment gwdf = new GenericWebDialogFragment();

		// Retaining the instance keeps the help dialog across configuration changes.
		gwdf.setRetainInstance(true);
		gwdf.setTitleResource(R.string.helpDialog_title);

		// The help text follows the current page. If that page is none of the three types, no HTML
		// resource is set and no screen view is sent, but the dialog still opens with its title.
		if (currentFragment instanceof MeasurementFragment) {
			gwdf.setHtmlResource(R.string.help_measurement);
			Tracker tracker = ((DorlavoSpeedTestApp) getActivity().getApplication()).getTracker(DorlavoSpeedTestApp.TrackerName.APP_TRACKER);
			tracker.setScreenName("HelpFragment Measurement");
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		else if (currentFragment instanceof ResultFragment) {
			gwdf.setHtmlResource(R.string.help_results);
			Tracker tracker = ((DorlavoSpeedTestApp) getActivity().getApplication()).getTracker(DorlavoSpeedTestApp.TrackerName.APP_TRACKER);
			tracker.setScreenName("HelpFragment Result");
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		else if (currentFragment instanceof MapFragment) {
			gwdf.setHtmlResource(R.string.help_results_map);
			Tracker tracker = ((DorlavoSpeedTestApp) getActivity().getApplication()).getTracker(DorlavoSpeedTestApp.TrackerName.APP_TRACKER);
			tracker.setScreenName("HelpFragment Map");
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}

		gwdf.show(fm, null);
	}

	@Override
	public void setCurrentTab(String tab) {
		// Compares against localized titles; a title that matches none of them leaves the current
		// page unchanged.
		if (getString(R.string.singleMeasurement).equals(tab)) onPageSelected(0);
		else if (getString(R.string.title_history).equals(tab)) onPageSelected(1);
		else if (getString(R.string.title_maps).equals(tab)) onPageSelected(2);
	}
}
