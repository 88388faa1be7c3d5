/*
 * Shows the settings pages inside a fragment, with a TabHost strip of empty tabs above a ViewPager
 * that uses the child fragment manager. Page and tab selection are synced both ways, and after
 * each change a 250 ms animation centres the current tab in its horizontal scroll strip. An
 * EventHandler listener rebuilds adapter and tabs on switchShowUiOptions and restarts through
 * LayoutDeciderActivity on switchUiLayout. A separator view is shown or hidden from the UI layout
 * preference and the screen orientation.
 */
package ch.dorlavo.speedtest2.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import ch.dorlavo.android.commons.utils.UIUtils;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.ui.adapter.SettingsSectionsPagerAdapter;
import ch.dorlavo.speedtest2.ui.utils.EventConstants;
import ch.dorlavo.speedtest2.ui.utils.EventHandler;
import ch.dorlavo.speedtest2.ui.utils.EventHandlerListener;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants;

import java.util.Locale;

/**
 * Class for the settings view. Shows the settings pages in a tab host above a
 * view pager.
 */
public class TabletSettingsFragment extends Fragment implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
	private static final String[] eventNames = { EventConstants.switchShowUiOptions, EventConstants.switchUiLayout };
	protected SettingsSectionsPagerAdapter pagerAdapter;
	protected ViewPager viewPager;
	private EventHandlerListener eventListener = null;
	private TabHost tabHost;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The listener is created per view. It is registered here and again in onResume.
		this.eventListener = new EventHandlerListener() {
			@Override
			public void onEvent(EventHandler.Event e) {
				if (EventConstants.switchShowUiOptions.equals(e.getName())) {
					int pos = viewPager.getCurrentItem();
					// The child fragment manager is used because the pages are fragments nested
					// inside this fragment.
					pagerAdapter = new SettingsSectionsPagerAdapter(getActivity(), getChildFragmentManager());
					viewPager.setAdapter(pagerAdapter);

					// Tabs are cleared and rebuilt so that their count and titles match the new
					// adapter.
					tabHost.clearAllTabs();
					// Add tabs for each fragment in the activity
					for (int i = 0; i < pagerAdapter.getCount(); i++) {
						TabHost.TabSpec tabSpec = tabHost.newTabSpec(String.format(Locale.ENGLISH, "android:switcher:%d:%d", R.id.pager, i))
								.setIndicator(pagerAdapter.getPageTitle(i)).setContent(new BlankTabContentFactory(TabletSettingsFragment.this.getActivity()));
						tabHost.addTab(tabSpec);
					}
					// Runs after the tabs exist, because it styles the tab widget's current
					// children.
					setTabStyle(tabHost);
					viewPager.setCurrentItem(pos);
					// The layout must place the tab widget directly inside a HorizontalScrollView,
					// or this cast throws.
					final HorizontalScrollView scrollView = (HorizontalScrollView) getView().findViewById(android.R.id.tabs).getParent();
					// Posting defers the scroll until after layout, when tab positions and widths
					// are measured.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							// Centres the current tab: a tab at left 400 and width 120 in a strip
							// 600 wide gives 400 - 300 + 60 = 160, so the tab's centre at 460 sits
							// mid-view.
							int scrollPos = tabHost.getCurrentTabView().getLeft() - (scrollView.getWidth() / 2) + (tabHost.getCurrentTabView().getWidth() / 2);
							ObjectAnimator anim = ObjectAnimator.ofInt(scrollView, "scrollX", scrollPos);
							anim.setDuration(250);
							anim.start();
						}
					});
				} else if (EventConstants.switchUiLayout.equals(e.getName())) {
					/*
					 * restart through the layout decider activity
					 */
					Intent intent = new Intent(getActivity(), LayoutDeciderActivity.class);
					// The new activity is started before the host activity is finished.
					startActivity(intent);
					getActivity().finish();
				}
			}
		};
		EventHandler.getInstance().addListener(this.eventListener, eventNames);

		View view = inflater.inflate(R.layout.fragment_settings, container, false);

		pagerAdapter = new SettingsSectionsPagerAdapter(getActivity(), getChildFragmentManager());
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		// The background step does nothing. onPostExecute runs later on the main thread, so the
		// adapter is attached only after onCreateView has returned, while the tabs below are built
		// at once from pagerAdapter.getCount().
		AsyncTask<Void, Void, Void> attachTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				viewPager.setAdapter(pagerAdapter);
			}
		};
		attachTask.execute();
		viewPager.setOnPageChangeListener(this);

		tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		// setup() must run before tabs are added to a TabHost that was found by id.
		tabHost.setup();
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			// The tab tags use the same "android:switcher:<pager id>:<index>" format as the page
			// fragment tags.
			TabHost.TabSpec tabSpec = tabHost.newTabSpec(String.format(Locale.ENGLISH, "android:switcher:%d:%d", R.id.pager, i)).setIndicator(pagerAdapter.getPageTitle(i))
					.setContent(new BlankTabContentFactory(TabletSettingsFragment.this.getActivity()));
			tabHost.addTab(tabSpec);
		}
		// Set after the tabs are added, so the first addTab's automatic selection of tab 0 does
		// not reach onTabChanged.
		tabHost.setOnTabChangedListener(this);
		this.setTabStyle(tabHost);
		// The separator is optional in the layout. It is hidden for the phone UI and for tablet
		// UIs in landscape, and shown for tablet UIs in portrait; any other case keeps the
		// layout's default visibility.
		View v = view.findViewById(R.id.sep);
		if (v != null) {
			String uiLayout = PreferenceHelper.getAppUI(getActivity());
			if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(uiLayout)) {
				v.setVisibility(View.GONE);
			} else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(uiLayout) || SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(uiLayout)) {
				// tablet
				if (Configuration.ORIENTATION_LANDSCAPE == this.getResources().getConfiguration().orientation) {
					v.setVisibility(View.GONE);
				} else if (Configuration.ORIENTATION_PORTRAIT == this.getResources().getConfiguration().orientation) {
					v.setVisibility(View.VISIBLE);
				}
			}
		}
		return view;
	}

	/**
	 * Assumes every tab indicator contains a TextView with id android.R.id.title, as the text
	 * indicators set above do.
	 */
	public void setTabStyle(TabHost tabHost) {
		tabHost.getTabWidget().setBackgroundResource(R.drawable.tab_bg_shape);

		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextAppearance(this.getActivity(), R.style.dorlavoTextView_Medium);
			// set the style of the tab title
			tv.setAllCaps(false);
			// Horizontal padding becomes 5dp on each side, and vertical padding is kept.
			tv.setPadding(UIUtils.dpToPx(this.getActivity(), 5), tv.getPaddingTop(), UIUtils.dpToPx(this.getActivity(), 5), tv.getPaddingBottom());
			tv.setTextColor(this.getResources().getColor(R.color.white));
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_selector);
		}
	}

	@Override
	public void onResume() {
		// Registers the listener again. onDestroyView() and onDestroy() remove it.
		EventHandler.getInstance().addListener(this.eventListener, eventNames);
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		EventHandler.getInstance().removeListener(this.eventListener, eventNames);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		EventHandler.getInstance().removeListener(this.eventListener, eventNames);
		super.onDestroy();
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int pos) {
		// When swiping between different app sections, select the
		// corresponding tab.
		this.tabHost.setCurrentTab(pos);
		final HorizontalScrollView scrollView = (HorizontalScrollView) getView().findViewById(android.R.id.tabs).getParent();
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				int scrollPos = tabHost.getCurrentTabView().getLeft() - (scrollView.getWidth() / 2) + (tabHost.getCurrentTabView().getWidth() / 2);
				ObjectAnimator anim = ObjectAnimator.ofInt(scrollView, "scrollX", scrollPos);
				anim.setDuration(250);
				anim.start();

			}
		});
	}

	@Override
	public void onTabChanged(String arg0) {
		// Moves the pager to the tapped tab's index, which matches the page because tabs were
		// added in adapter order.
		this.viewPager.setCurrentItem(tabHost.getCurrentTab());
		final HorizontalScrollView scrollView = (HorizontalScrollView) getView().findViewById(android.R.id.tabs).getParent();
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				int scrollPos = tabHost.getCurrentTabView().getLeft() - (scrollView.getWidth() / 2) + (tabHost.getCurrentTabView().getWidth() / 2);
				ObjectAnimator anim = ObjectAnimator.ofInt(scrollView, "scrollX", scrollPos);
				anim.setDuration(250);
				anim.start();
			}
		});
	}

	@Override
	public void onPageScrollStateChanged(int pos) {

	}

	/**
	 * TabHost needs content for every tab. This factory supplies an empty zero-minimum-size view,
	 * so the visible content comes only from the ViewPager.
	 */
	private class BlankTabContentFactory implements TabHost.TabContentFactory {
		private final Context context;

		public BlankTabContentFactory(Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

}
