/*
 * Portrait variant of the tablet screen that keeps all of TabletMainActivity's behavior, but hides
 * the results toggle button and always shows the portrait help page.
 */
package ch.dorlavo.speedtest2.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import ch.dorlavo.speedtest.R;

@SuppressLint("Registered")
public class TabletPortMainActivity extends TabletMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // Hidden after super.onCreate because initLayout there sets the button's visibility from
        // the current orientation.
        super.onCreate(savedInstanceState);

        // hide the results toggle button in portrait layout
        
        View view = findViewById(R.id.buttonShowResults);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        
    }

    /**
     * Unlike the parent's dialog, this one is not retained and does not depend on orientation.
     */
    @Override
    protected void showHelpDialog() {
        FragmentManager fm = getSupportFragmentManager();
        
        GenericWebDialogFragment helpDialogFragment = new GenericWebDialogFragment();
        helpDialogFragment.setTitleResource(R.string.helpDialog_title);
        helpDialogFragment.setHtmlResource(R.string.help_tablet_port);
        helpDialogFragment.show(fm, null);
    }
    
}
