/*
 * Runs the phone main screen. onCreate puts the tab pager fragment into the main container, or
 * reuses a restored one, and fills the drawer list; a drawer click closes the drawer and then acts
 * on the chosen item. Widget commands arrive as boolean intent extras. onNewIntent swaps in the
 * newest intent so that onResume, which runs after it, switches tabs or opens settings. The action
 * bar home button toggles the drawer, and the help menu item opens the pager's help dialog.
 */
package ch.dorlavo.speedtest2.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.ui.adapter.MainViewPagerFragment;
import ch.dorlavo.speedtest2.ui.utils.DrawerItemEnum;

/**
 * Phone main screen: the measurement, history and map tabs of MainViewPagerFragment, and a
 * navigation drawer with the DrawerItemEnum items, opened from the action bar's home button.
 */
public class PhoneMainActivity extends BaseMainActivity {

    /**
     * The drawer layout and its list are found in onCreate and are used later to open and close
     * the drawer.
     */
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    /**
     * Set in onCreate and used by the drawer, widget and menu handlers, so those must not run
     * before onCreate.
     */
    private MainViewPagerFragment pagerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_phone);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.speedTest);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // As on the tablet, a fragment restored after recreation is kept.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.container_main);
        if (fragment == null) {
            fragment = new MainViewPagerFragment();
            fm.beginTransaction().replace(R.id.container_main, fragment).commit();
            // Runs the commit now instead of in a later message, so the fragment is added before
            // the handlers below and onResume use it.
            fm.executePendingTransactions();
        }
        // The cast needs the container to hold a MainViewPagerFragment; any other restored
        // fragment would throw ClassCastException here.
        pagerFragment = (MainViewPagerFragment) fragment;

        drawerLayout = (DrawerLayout) findViewById(R.id.activity_main);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setAdapter(new DrawerItemEnum.DrawerItemArrayAdapter(this));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes before the item is handled, so a dialog or a new activity
                // opens over a closed drawer.
                drawerLayout.closeDrawer(drawerList);
                // The adapter's items are DrawerItemEnum values, which is what makes this cast
                // hold.
                onDrawerItemSelected((DrawerItemEnum) parent.getItemAtPosition(position));
            }
        });
    }

    protected void onDrawerItemSelected(DrawerItemEnum item) {
        // Any drawer item not listed here does nothing.
        switch (item) {
            case MAIN:
                pagerFragment.setCurrentTab(getString(R.string.singleMeasurement));
                break;
            case HELP:
                pagerFragment.showHelpDialog();
                break;
            case SETTINGS:
                openSettings();
                break;
            case VIEW_RESULTS:
                openFeedbackUrl();
                break;
            case SEND_FEEDBACK:
                sendFeedbackEmail();
                break;
            case CHANGELOG:
                // No handler is passed; the cast gives the null a parameter type.
                showChangelogDialog((IAdditionalHandler) null);
                break;
            case ABOUT:
                showAboutDialog();
                break;
        }
    }

    /**
     * Settings are locked while a test runs. Request code 10 as on the tablet; a result of 666
     * restarts through LayoutDeciderActivity (BaseMainActivity).
     */
    private void openSettings() {
        if (isAllowSettings()) {
            startActivityForResult(new Intent(this, SettingsActivity.class), 10);
        }
    }

    @Override
    protected void onResume() {
        // Widget commands are read on each resume, both for the intent that started the activity
        // and for one that arrives through onNewIntent.
        super.onResume();
        handleWidgetCommand(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent in onResume would still return the first intent, and new widget
        // commands would be missed.
        setIntent(intent);
    }

    /**
     * The widget's commands as on the tablet: START, STOP and LOCATION show the measurement tab,
     * RESULTS the history, MAP the map, SETTINGS opens the settings. Extras marked for clearing are
     * dropped once handled, so the command is not replayed on the next resume.
     */
    private void handleWidgetCommand(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Only the first command that matches is acted on; if START and RESULTS are both set,
            // the measurement tab wins.
            if (extras.getBoolean("ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_START", false)
                    || extras.getBoolean("ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_STOP", false)
                    || extras.getBoolean("ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_LOCATION", false)) {
                pagerFragment.setCurrentTab(getString(R.string.singleMeasurement));
            } else if (extras.getBoolean("ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_RESULTS", false)) {
                pagerFragment.setCurrentTab(getString(R.string.title_history));
            } else if (extras.getBoolean("ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_MAP", false)) {
                pagerFragment.setCurrentTab(getString(R.string.title_maps));
            } else if (extras.getBoolean("ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_SETTINGS", false)) {
                openSettings();
            }
            // Clearing depends only on its own flag, whether or not a command above matched.
            if (extras.getBoolean("ch.dorlavo.speedtest2.ui.handler.COMMAND_CLEAR_EXTRAS", false)) {
                // The cast to Bundle selects the replaceExtras overload that takes a Bundle rather
                // than the one that takes an Intent.
                intent.replaceExtras((Bundle) null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main_phone, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home toggles the drawer instead of going up, even though the action bar shows it as an
        // up button.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (drawerLayout.isDrawerOpen(drawerList)) {
                    drawerLayout.closeDrawer(drawerList);
                } else {
                    drawerLayout.openDrawer(drawerList);
                }
                return true;
            case R.id.menu_help:
                pagerFragment.showHelpDialog();
                return true;
        }
        // Other items, including ones from the base class menu, are left to BaseMainActivity.
        return super.onOptionsItemSelected(item);
    }
}
