/*
 * Hosts the result removal screen. onCreate sets the layout and puts the app's version name into
 * the action bar subtitle. It adds a ResultRemoveFragment to the container only when the container
 * is empty, so a recreated activity keeps the fragment the FragmentManager restored. The options
 * menu gives Up, which finishes with result code 99, and help, which opens a web dialog whose HTML
 * depends on the type of the fragment in the container.
 */
package ch.dorlavo.speedtest2.ui;

import android.app.ActionBar;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import ch.dorlavo.speedtest.R;

/**
 * Activity hosting the {@link ResultRemoveFragment}.
 */
public class ResultRemoveActivity 
extends FragmentActivity {
    /**
     * WebView used to display documents.
     */
    protected WebView webView = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_delete);
        
        // "?" is what the subtitle shows when the package lookup throws NameNotFoundException.
        String versionName = "?";
        
        try {
            versionName = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(this.getClass().getName(), "Package name not found", e);
        }
        
        ActionBar actionBar = this.getActionBar();
        
        if (actionBar != null) {
            actionBar.setSubtitle(this.getString(R.string.speedTest) + " - " + versionName);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
        FragmentManager fragmentManager = this.getSupportFragmentManager();        
        
        // The FragmentManager restores existing fragments after recreation, so adding
        // unconditionally would stack a second list fragment in the container.
        if (fragmentManager.findFragmentById(R.id.container) == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.container, new ResultRemoveFragment());
            fragmentTransaction.commit();
        }
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.activity_results_remove, menu);
		return true;
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up does not navigate to a parent. It finishes this activity and hands result code 99
            // to the caller's activity-result callback.
            this.setResult(99);
            this.finish();
            
            return true;

			case R.id.menu_help:
				this.showHelp();

				return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Opens the Help documentation as a WebView.
     */
    protected void showHelp() {
        FragmentManager manager = this.getSupportFragmentManager();
        Fragment activeFragment = manager.findFragmentById(R.id.container);
        
        // Help appears only when the container holds a fragment. The HTML resource is set only for
        // a ResultRemoveFragment, so any other fragment gets a dialog with just the title.
        if (activeFragment != null) {
            GenericWebDialogFragment helpFragment = new GenericWebDialogFragment();
            
            helpFragment.setTitleResource(R.string.helpDialog_title);
            
            if (activeFragment instanceof ResultRemoveFragment) {
                helpFragment.setHtmlResource(R.string.help_settings_data_remove);
            }
            
            helpFragment.show(manager, null);
        }
    }
}
