package ch.dorlavo.speedtest2.ui;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.ui.adapter.SettingsSectionsPagerAdapter;
import ch.dorlavo.speedtest2.ui.handler.MainWidgetProvider;
import ch.dorlavo.speedtest2.ui.utils.EventConstants;
import ch.dorlavo.speedtest2.ui.utils.EventHandler;
import ch.dorlavo.speedtest2.ui.utils.EventHandlerListener;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Settings screen with one action-bar tab per pager page. It keeps tabs and pages in step and
 * refreshes the home-screen widgets on create and on back.
 */
public class SettingsActivity extends FragmentActivity implements ActionBar.TabListener {

	/**
	 * Only these two events reach eventListener.
	 */
	private static final String[] eventNames = { EventConstants.switchShowUiOptions, EventConstants.switchUiLayout };
	
	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections.
	 */
	protected SettingsSectionsPagerAdapter sectionsPagerAdapter;
	protected ViewPager viewPager;
	private String versionName = "?";
	private EventHandlerListener eventListener = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		eventListener = new EventHandlerListener() {
			@Override
			public void onEvent(EventHandler.Event event) {
				if(EventConstants.switchShowUiOptions.equals(event.getName())) {
					// Setting a new adapter drops the current pages, so the index is saved first
					// and restored afterwards. ViewPager clamps it if the new adapter has fewer
					// pages.
					int index = viewPager.getCurrentItem();
					sectionsPagerAdapter = new SettingsSectionsPagerAdapter(SettingsActivity.this, getSupportFragmentManager());
					viewPager.setAdapter(sectionsPagerAdapter);
					ActionBar actionBar = getActionBar();
					if(actionBar != null) {
						// Tabs are rebuilt so their count and titles match the new adapter.
						actionBar.removeAllTabs();
						for (int i = 0; i < sectionsPagerAdapter.getCount(); i++) {
							// Create a tab with text corresponding to the page title defined by
							// the adapter. Also specify this Activity object, which implements
							// the TabListener interface, as the callback (listener) for when
							// this tab is selected.
							actionBar.addTab(actionBar.newTab()
									.setText(sectionsPagerAdapter.getPageTitle(i))
									.setTabListener(SettingsActivity.this));
						}
					}
					viewPager.setCurrentItem(index);
				} else if(EventConstants.switchUiLayout.equals(event.getName())) {
					// Result 666 on closeSettings, distinct from the 99 used by the Up button, so
					// the caller can tell the two apart.
					setResult(666);
					finish();
				}
			}
		};
		EventHandler.getInstance().addListener(eventListener, eventNames);


		// Set up the action bar.
		final ActionBar actionBar = getActionBar();
		// viewPager and the tabs are assigned only inside this branch.
		if(actionBar != null) {

			try {
				// versionName stays "?" if the lookup fails.
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(this.getClass().getName(), "Package name not found", e);
			}

			actionBar.setSubtitle(getString(R.string.speedTest) + " - " + versionName);
			
			actionBar.setDisplayHomeAsUpEnabled(true);

			// Create the adapter that will return a fragment for each of the
			// sections of the activity.
			sectionsPagerAdapter = new SettingsSectionsPagerAdapter(this, getSupportFragmentManager());

			// Set up the ViewPager with the sections adapter.
			viewPager = (ViewPager) findViewById(R.id.pager);
			viewPager.setAdapter(sectionsPagerAdapter);

			// When swiping between different sections, select the corresponding
			// tab.
			viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override public void onPageSelected(int position) {
					actionBar.setSelectedNavigationItem(position);
				}
			});

			// For each of the sections in the app, add a tab to the action bar.
			for (int i = 0; i < sectionsPagerAdapter.getCount(); i++) {
				// Create a tab with text corresponding to the page title defined by
				// the adapter. Also specify this Activity object, which implements
				// the TabListener interface, as the callback (listener) for when
				// this tab is selected.
				actionBar.addTab(actionBar.newTab()
						.setText(sectionsPagerAdapter.getPageTitle(i))
						.setTabListener(this));
			}
			// Tab navigation mode is switched on after all tabs exist.
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);			
		}
		updateWidgets();
	}

	/**
	 * Sends ACTION_APPWIDGET_UPDATE directly to MainWidgetProvider with all its widget ids. The
	 * array is empty when no widget is placed.
	 */
	private void updateWidgets() {
		Intent intent = new Intent(this, MainWidgetProvider.class);

		//update the widget
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		//update all widgets of this provider
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, getWidgetIds());
		sendBroadcast(intent);
	}
	
	private int[] getWidgetIds() {
		ComponentName thisWidget = new ComponentName(getApplicationContext(), MainWidgetProvider.class);  
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		return appWidgetManager.getAppWidgetIds(thisWidget);
	}

	@Override
	public void onBackPressed() {
		// Runs before super, which finishes the activity.
		updateWidgets();
		super.onBackPressed();
	}
	
	@Override
	public void recreate() {
		int index = viewPager.getCurrentItem();
		super.recreate();
		viewPager.setCurrentItem(index);
	}

	@Override protected void onResume() {
		// Re-added on every resume but removed only in onDestroy.
		EventHandler.getInstance().addListener(eventListener, eventNames);
		ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setSubtitle(getString(R.string.speedTest) + " - " + versionName);
		}
		super.onResume();
		
		// Runs on every resume, not just the first start, so the page named by the starting intent
		// is selected again whenever the activity returns. The first true flag wins. Page indices
		// 0 to 3 follow the adapter's page order, and false skips the scroll animation.
		Intent callingIntent = getIntent();
		if(callingIntent != null) {
			Bundle extras = callingIntent.getExtras();
			if(extras != null && !extras.isEmpty()) {
				if(extras.getBoolean(getString(R.string.historyServer))) {
					viewPager.setCurrentItem(0, false);

				} else if(extras.getBoolean(getString(R.string.testSettings))) {
					viewPager.setCurrentItem(1, false);

				} else if(extras.getBoolean(getString(R.string.advancedPage_title))) {
					viewPager.setCurrentItem(2, false);

				} else if(extras.getBoolean(getString(R.string.uiOptionsPage_title))) {
					viewPager.setCurrentItem(3, false);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_settings, menu);
		// The help item is hidden in this activity.
		MenuItem helpItem = menu.findItem(R.id.menu_help);
		helpItem.setVisible(false);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_help:
			showHelpDialog();
			return true;
		case android.R.id.home:
			// The Up button closes the settings.
			setResult(99);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void showHelpDialog() {
		FragmentManager fm = getSupportFragmentManager();
		// Matches the tag FragmentPagerAdapter gives its pages: container id, then item id (the
		// position by default). The result is null if the current page was never created, and then
		// no dialog is shown.
		Fragment fragment = fm.findFragmentByTag(String.format(
				"android:switcher:%d:%d",
				R.id.pager,
				viewPager.getCurrentItem()));
		if (fragment != null) {
			GenericWebDialogFragment fragmentDialog = new GenericWebDialogFragment();
		
			fragmentDialog.setTitleResource(R.string.helpDialog_title);
			
			// Pages of any other type get a dialog with only the title set and no tracker hit.
			if(fragment instanceof ServerSettingsFragment) {
				fragmentDialog.setHtmlResource(R.string.help_settings_server);
				Tracker tracker = ((DorlavoSpeedTestApp) getApplication()).getTracker(
						DorlavoSpeedTestApp.TrackerName.APP_TRACKER);
				tracker.setScreenName("HelpFragment Settings Reference Server");
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			} else if(fragment instanceof SpeedTestSettingsFragment) {
				fragmentDialog.setHtmlResource(R.string.help_settings_test);
				Tracker tracker = ((DorlavoSpeedTestApp) getApplication()).getTracker(
						DorlavoSpeedTestApp.TrackerName.APP_TRACKER);
				tracker.setScreenName("HelpFragment Settings Measurement");
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
	        } else if(fragment instanceof AdvancedSettingsFragment) {
	        	fragmentDialog.setHtmlResource(R.string.help_settings_advanced);
	        	Tracker tracker = ((DorlavoSpeedTestApp) getApplication()).getTracker(
						DorlavoSpeedTestApp.TrackerName.APP_TRACKER);
				tracker.setScreenName("HelpFragment Settings Advanced");
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}

			fragmentDialog.show(fm, null);
		}
	}

	@Override
	protected void onDestroy() {
		// Removed only here, so events are still handled while the activity is paused or stopped.
		EventHandler.getInstance().removeListener(eventListener, eventNames);

		super.onDestroy();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Nothing to do...
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Nothing to do...
	}

}
