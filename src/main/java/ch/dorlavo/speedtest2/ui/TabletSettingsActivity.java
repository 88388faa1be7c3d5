/*
 * Shows the settings pages in a ViewPager, with one action bar tab per page, and keeps tab and
 * page selection in step in both directions. An EventHandler listener reacts to two events:
 * switchShowUiOptions rebuilds the adapter and the tabs while keeping the current page, and
 * switchUiLayout finishes with result code 666. The listener is registered in onCreate and again
 * in onResume, and removed only in onDestroy. Home-screen widgets get an update broadcast on
 * create and on back. onResume opens the page requested by boolean flags in the launching intent's
 * extras.
 */
package ch.dorlavo.speedtest2.ui;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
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

/**
 * Class for the settings view. Shows the settings pages as action bar tabs.
 */
public class TabletSettingsActivity extends FragmentActivity implements ActionBar.TabListener {
	/**
	 * The same two names are passed to every addListener and removeListener call, so registering
	 * and removing cover the same events.
	 */
	private static final String[] eventNames = { EventConstants.switchShowUiOptions, EventConstants.switchUiLayout };
	protected SettingsSectionsPagerAdapter pagerAdapter;
	protected ViewPager viewPager;
	private EventHandlerListener eventListener = null;
	/**
	 * Cached so onResume can reset the subtitle without asking the package manager again. It stays
	 * "?" if the lookup fails.
	 */
	private String versionName = "?";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		this.eventListener = new EventHandlerListener() {
			@Override
			public void onEvent(EventHandler.Event e) {
				if (EventConstants.switchShowUiOptions.equals(e.getName())) {
					// The position is captured first, because the new adapter and tabs replace the
					// old ones, and it is restored once both are rebuilt.
					int pos = viewPager.getCurrentItem();
					// The tabs below are rebuilt from this new adapter's getCount() and page
					// titles, so the tab count follows whatever page set the adapter now reports.
					pagerAdapter = new SettingsSectionsPagerAdapter(TabletSettingsActivity.this, getSupportFragmentManager());
					viewPager.setAdapter(pagerAdapter);
					ActionBar actionBar = getActionBar();
					if (actionBar != null) {
						actionBar.removeAllTabs();
						// Add tabs for each fragment in the activity
						for (int i = 0; i < pagerAdapter.getCount(); i++) {
							actionBar.addTab(actionBar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(TabletSettingsActivity.this));
						}
					}
					viewPager.setCurrentItem(pos);
				} else if (EventConstants.switchUiLayout.equals(e.getName())) {
					// The caller receives result code 666 from this exit path.
					setResult(666);
					finish();
				}
			}
		};
		EventHandler.getInstance().addListener(this.eventListener, eventNames);

		// setup Actionbar
		android.app.ActionBar ab = getActionBar();
		if (ab != null) {
			// extract version
			String version = "?";
			try {
				PackageManager manager = this.getPackageManager();
				PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
				this.versionName = info.versionName;
				version = this.versionName;
			} catch (android.content.pm.PackageManager.NameNotFoundException e) {
				Log.e(getClass().getName(), "Package name not found", e);
			}
			ab.setSubtitle(getString(R.string.speedTest) + " - " + version);
			ab.setDisplayHomeAsUpEnabled(true);

			pagerAdapter = new SettingsSectionsPagerAdapter(this, getSupportFragmentManager());
			viewPager = (ViewPager) findViewById(R.id.pager);
			viewPager.setAdapter(pagerAdapter);
			// Swiping selects the matching tab here, and onTabSelected moves the pager when a tab
			// is tapped, so both controls always show the same index.
			viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// When swiping between different app sections, select the
					// corresponding tab.
					// We can also use ActionBar.Tab#select() to do this if we
					// have a reference to the
					// Tab.
					ab.setSelectedNavigationItem(position);
				}
			});

			// Add tabs for each fragment in the activity
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				// Tabs are added in adapter order, so a tab's position equals its page index,
				// which onTabSelected and the page listener both rely on.
				ab.addTab(ab.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(this));
			}
			ab.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_TABS);
		}
		// Broadcasts ACTION_APPWIDGET_UPDATE to MainWidgetProvider, carrying the ids from
		// getWidgetIds.
		updateWidgets();
	}

	private void updateWidgets() {
		Intent intentWidget = new Intent(this, MainWidgetProvider.class);
		intentWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] widgetIds = getWidgetIds();
		intentWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
		sendBroadcast(intentWidget);
	}

	/**
	 * Returns the ids of every placed instance of MainWidgetProvider, so a single broadcast
	 * reaches them all.
	 */
	private int[] getWidgetIds() {
		// Get all ids
		ComponentName thisWidget = new ComponentName(getApplicationContext(), MainWidgetProvider.class);
		return AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(thisWidget);
	}

	@Override
	public void onBackPressed() {
		// Widgets are refreshed again when the user leaves with back, before the activity is
		// finished.
		updateWidgets();
		super.onBackPressed();
	}

	@Override
	public void recreate() {
		// The page index is saved before super.recreate() and reapplied after it.
		int pos = viewPager.getCurrentItem();
		super.recreate();
		viewPager.setCurrentItem(pos);
	}

	@Override
	protected void onResume() {
		EventHandler.getInstance().addListener(this.eventListener, eventNames);
		ActionBar ab = this.getActionBar();
		if (ab != null) {
			ab.setSubtitle(getString(R.string.speedTest) + " - " + this.versionName);
		}
		super.onResume();
		// getIntent() returns the same launching intent on every resume, so the requested page is
		// selected again each time the activity resumes.
		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if ((extras != null) && !extras.isEmpty()) {
				// get the requested settings page from the extras
				boolean serverPrefs = extras.getBoolean(getString(R.string.historyServer));
				boolean testPrefs = extras.getBoolean(getString(R.string.testSettings));
				boolean advPrefs = extras.getBoolean(getString(R.string.advancedPage_title));
				boolean uiPrefs = extras.getBoolean(getString(R.string.uiOptionsPage_title));

				// The first true flag wins, in the order server, test, advanced, UI, which maps to
				// pages 0 to 3 without smooth scrolling. With testPrefs and uiPrefs both true, for
				// example, page 1 is shown.
				if (serverPrefs) {
					viewPager.setCurrentItem(0, false);
				} else if (testPrefs) {
					viewPager.setCurrentItem(1, false);
				} else if (advPrefs) {
					viewPager.setCurrentItem(2, false);
				} else if (uiPrefs) {
					viewPager.setCurrentItem(3, false);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_settings, menu);
		// The help item is hidden, although the menu handler below still routes it to
		// showHelpDialog.
		menu.findItem(R.id.menu_help).setVisible(false);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.menu_help:
			showHelpDialog();
			return true;
		case android.R.id.home: {
			// The caller receives result code 99 from this exit path.
			setResult(99);
			finish();
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	protected void showHelpDialog() {
		FragmentManager fm = getSupportFragmentManager();

		// retrieve active fragment
		Fragment fragment = null;
		// Finds the current page's fragment by the tag format "android:switcher:<pager id>:<page
		// index>". If no fragment carries that tag, no dialog is shown.
		fragment = fm.findFragmentByTag(String.format("android:switcher:%d:%d", R.id.pager, viewPager.getCurrentItem()));
		if (fragment != null) {
			GenericWebDialogFragment dialog = new GenericWebDialogFragment();
			dialog.setTitleResource(R.string.helpDialog_title);
			// A page fragment of any other type, such as the UI options page, gets a dialog with
			// only the title set.
			if (fragment instanceof ServerSettingsFragment) {
				dialog.setHtmlResource(R.string.help_settings_server);
			} else if (fragment instanceof SpeedTestSettingsFragment) {
				dialog.setHtmlResource(R.string.help_settings_test);
			} else if (fragment instanceof AdvancedSettingsFragment) {
				dialog.setHtmlResource(R.string.help_settings_advanced);
			}
			dialog.show(fm, null);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered here so that events sent after destruction no longer rebuild this
		// activity's views.
		EventHandler.getInstance().removeListener(this.eventListener, eventNames);
		super.onDestroy();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		this.viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

}
