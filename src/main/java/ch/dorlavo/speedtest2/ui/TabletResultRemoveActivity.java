/*
 * Hosts a single ResultRemoveFragment in the container view and puts the app name and package
 * version into the action bar subtitle. The menu's help item opens a GenericWebDialogFragment
 * whose HTML is chosen from the type of the fragment in the container, and the up button finishes
 * the activity with result code 99.
 */
package ch.dorlavo.speedtest2.ui;

import android.app.ActionBar;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import ch.dorlavo.speedtest.R;

public class TabletResultRemoveActivity extends FragmentActivity {
	@SuppressWarnings("unused")
	protected WebView webView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_delete);

		ActionBar ab = getActionBar();
		if (ab != null) {
			// Stays "?" in the subtitle when the package lookup throws.
			String version = "?";
			try {
				PackageManager manager = this.getPackageManager();
				PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
				version = info.versionName;
			} catch (android.content.pm.PackageManager.NameNotFoundException e) {
				Log.e(getClass().getName(), "Package name not found", e);
			}

			ab.setSubtitle(getString(R.string.speedTest) + " - " + version);
			ab.setDisplayHomeAsUpEnabled(true);

			FragmentManager fm = getSupportFragmentManager();
			Fragment fragment = fm.findFragmentById(R.id.container);
			// After a recreation the fragment manager restores the fragment, so a new one is added
			// only when none is found, which avoids stacking a second copy.
			if (fragment == null) {
				fragment = new ResultRemoveFragment();
				fm.beginTransaction().add(R.id.container, fragment).commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_results_remove, menu);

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
		fragment = fm.findFragmentById(R.id.container);
		if (fragment != null) {
			GenericWebDialogFragment dialog = new GenericWebDialogFragment();
			dialog.setTitleResource(R.string.helpDialog_title);
			// A fragment of any other type gets a dialog with only the title resource set.
			if (fragment instanceof ResultRemoveFragment) {
				dialog.setHtmlResource(R.string.help_settings_data_remove);
			}
			dialog.show(fm, null);
		}
	}
}
