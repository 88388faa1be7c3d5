package ch.dorlavo.speedtest2.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import ch.dorlavo.speedtest.R;

/**
 * Tablet variant fixed to the portrait layout and help text.
 */
@SuppressLint("Registered")
public class TabletPortMainActivity extends TabletMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // The results button is hidden after super.onCreate, because the parent shows it whenever
        // the configuration reports landscape.
        super.onCreate(savedInstanceState);

        // hide the results toggle button in portrait layout
        
        View view = findViewById(R.id.buttonShowResults);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        
    }

    @Override
    protected void getWidgetIds() {
        FragmentManager fm = getSupportFragmentManager();
        
        GenericWebDialogFragment differentLocationDialogFragment = new GenericWebDialogFragment();
        differentLocationDialogFragment.setTitleResource(R.string.helpDialog_title);
        differentLocationDialogFragment.setHtmlResource(R.string.help_tablet_port);
        differentLocationDialogFragment.show(fm, null);
    }
    
}
