/*
 * Drives the tablet main screen, where the measurement, results, map and settings fragments share
 * one layout and the measurement and settings areas act as slide-in panels. onCreate sets the
 * action bar text and calls initLayout, which registers an event listener and adds only those
 * fragments the FragmentManager has not already restored. Events, menu items, widget intent
 * extras, back presses and touches beside the panels all change panel visibility; opening one
 * panel hides the other, and the toggles apply their change 250 ms after it is requested. Menu
 * items are rebuilt from TestService.isRunning() and isStopRequested() whenever the menu is
 * prepared, such as after invalidateOptionsMenu.
 */
package ch.dorlavo.speedtest2.ui;

import android.animation.LayoutTransition;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.android.commons.ui.viewpager.CustomViewPagerFragment;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.service.TestService;
import ch.dorlavo.speedtest2.ui.adapter.SettingsViewPagerFragment;
import ch.dorlavo.speedtest2.ui.utils.EventConstants;
import ch.dorlavo.speedtest2.ui.utils.EventHandler;
import ch.dorlavo.speedtest2.ui.utils.EventHandlerListener;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants;

public class TabletMainActivity extends BaseMainActivity {

    /**
     * The same array is used to register in initLayout and onResume and to unregister in
     * onDestroy, so any new event must be added here to reach the listener.
     */
    private static final String[] eventNames = new String[] { EventConstants.switchAdvMode, EventConstants.switchShowUiOptions, EventConstants.switchTabletShowMeasurementAction, EventConstants.measurementEnableStart };

    /**
     * Created in initLayout and registered there and again in onResume for the names in
     * eventNames; removed in onDestroy.
     */
    private EventHandlerListener tabletEventListener = null;

    /**
     * Set in initLayout; showResults labels this field, while toggleResults labels the view passed
     * to it.
     */
    private Button showResultsButton = null;
    /**
     * The two panel containers; onTouchEvent takes their hit rectangles to decide whether a touch
     * lies to the left of a panel.
     */
    private ViewGroup measurementLayout = null;
    private ViewGroup settingsLayout = null;

    /**
     * Cached so the event listener and onResume can rebuild the action bar text; subtitle holds
     * the version without the advanced-mode suffix.
     */
    private CharSequence title = "";
    private CharSequence subtitle = "";

    /**
     * Set when the start item had to reveal a hidden measurement panel, after its 250 ms delay;
     * cleared when the panel was already visible, or when start is re-enabled while the panel is
     * visible.
     */
    private boolean measurementPending = false;

    private Bundle savedState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {        

        super.onCreate(savedInstanceState);

        // Must come before initLayout, which looks up the fragment containers, the button and the
        // panels in this layout.
        setContentView(R.layout.activity_main_tablet);

        // initialize main activity UI
        
        title = getString(R.string.speedTest);
        subtitle = getVersion();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title != null ? title : "");
            // The version, with " - <advanced mode>" appended while advanced mode is on.
            actionBar.setSubtitle((subtitle != null ? subtitle : String.valueOf("")) + (PreferenceHelper.getAdvancedMode(TabletMainActivity.this) ? " - " + getString(R.string.switchAdvanced_title_on) : ""));
        }

        savedState = savedInstanceState;

        // Runs on every creation of the activity, so the listener and the fragment check are set
        // up anew each time.
        initLayout();

    }

    /**
     * Sets up the screen in a fixed order: registers the event listener, attaches any missing
     * fragments in one transaction and runs it at once, wires the results button, gives the three
     * column layouts a shared 150 ms transition, sets the button's visibility by orientation, and
     * turns on advertising id collection for the app tracker.
     */
    private void initLayout() {

        tabletEventListener = new EventHandlerListener() {

            @Override
            public void onEvent(EventHandler.Event event) {
                // Rebuilds the action bar text the same way onCreate does, so the advanced-mode
                // suffix appears or disappears as the preference changes.
                if (EventConstants.switchAdvMode.equals(event.getName())) {
                    ActionBar actionBar = getActionBar();
                    if (actionBar != null) {
                        actionBar.setTitle(title != null ? title : "");
                        actionBar.setSubtitle((subtitle != null ? subtitle : String.valueOf("")) + (PreferenceHelper.getAdvancedMode(TabletMainActivity.this) ? " - " + getString(R.string.switchAdvanced_title_on) : ""));
                    }
                } else if (EventConstants.switchShowUiOptions.equals(event.getName())) {
                } else if (EventConstants.switchTabletShowMeasurementAction.equals(event.getName())) {
                    // The measurement item's visibility comes from
                    // PreferenceHelper.getShowMeasurementOption, which onPrepareOptionsMenu reads
                    // again after this call.
                    invalidateOptionsMenu();
                } else if (EventConstants.measurementEnableStart.equals(event.getName())) {
                    // The source is unboxed into a boolean just below; a null source would throw
                    // NullPointerException, so such events are ignored.
                    if (event.getSource() == null) {
                        return;
                    }
                    boolean isEnabled = (Boolean) event.getSource();
                    if (isEnabled) {
                        // Start is possible again, so the orientation lock is released and the
                        // system may rotate the screen.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        // The panel revealed by the start item is now on screen, so the pending
                        // mark is dropped.
                        if (measurementPending && findViewById(R.id.container_layout_measurement).getVisibility() == View.VISIBLE) {
                            measurementPending = false;
                        }
                    } else {
                        // lock the current orientation while a measurement is not startable
                        int orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        // For example, a portrait configuration locks SCREEN_ORIENTATION_PORTRAIT,
                        // while landscape or any other configuration value locks
                        // SCREEN_ORIENTATION_LANDSCAPE.
                        setRequestedOrientation(orientation);
                    }
                    // Makes onPrepareOptionsMenu recompute the start and stop items for the new
                    // state.
                    invalidateOptionsMenu();

                }
            }
        };
        EventHandler.getInstance().addListener(tabletEventListener, eventNames);

        // Fragments restored by the FragmentManager are found by container id; new ones are
        // created only for empty containers.
        FragmentManager fm = getSupportFragmentManager();
        // Begun by the first missing fragment and shared by the rest, so all additions are
        // committed together; it stays null when all four fragments already exist.
        FragmentTransaction fragmentTransaction = null;
        Fragment fragmentMeasurement = fm.findFragmentById(R.id.container_measurement);
        // ensure we do not create multiple instances
        if (fragmentMeasurement == null) {
            fragmentMeasurement = new MeasurementFragment();
            fragmentTransaction = fm.beginTransaction();
            // The launching intent's extras, which may carry widget commands, become the
            // measurement fragment's arguments.
            fragmentMeasurement.setArguments(getIntent().getExtras());
            fragmentTransaction.replace(R.id.container_measurement, fragmentMeasurement, null);
        }

        Fragment fragmentResults = fm.findFragmentById(R.id.container_results);
        // ensure we do not create multiple instances
        if (fragmentResults == null) {
            fragmentResults = new ResultFragment();
            if (fragmentTransaction == null) {
                fragmentTransaction = fm.beginTransaction();
            }
            fragmentTransaction.replace(R.id.container_results, fragmentResults, null);
        }

        Fragment fragmentMap = fm.findFragmentById(R.id.container_map);
        // ensure we do not create multiple instances
        if (fragmentMap == null) {
            fragmentMap = new MapFragment();
            if (fragmentTransaction == null) {
                fragmentTransaction = fm.beginTransaction();
            }
            fragmentTransaction.replace(R.id.container_map, fragmentMap, null);
        }

        Fragment fragmentSettings = fm.findFragmentById(R.id.container_settings);
        // ensure we do not create multiple instances
        if (fragmentSettings == null) {
            fragmentSettings = new SettingsViewPagerFragment();
            if (fragmentTransaction == null) {
                fragmentTransaction = fm.beginTransaction();
            }
            fragmentTransaction.replace(R.id.container_settings, fragmentSettings, null);
        }

        if (fragmentTransaction != null) {
            fragmentTransaction.commit();
            // Runs the commit synchronously so the fragments are attached before later
            // findFragmentById calls, such as those in the menu handlers and panel toggles.
            fm.executePendingTransactions();
        }

        showResultsButton = (Button) findViewById(R.id.buttonShowResults);
        
        if (showResultsButton != null) {
            showResultsButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleResults(v);
                }
            });
        }
        
        measurementLayout = (ViewGroup) findViewById(R.id.container_layout_measurement);
        settingsLayout = (ViewGroup) findViewById(R.id.container_layout_settings);
        
        // One transition instance serves all three layouts, animating children appearing and
        // disappearing and the resulting layout changes for 150 ms each.
        LayoutTransition transition = new LayoutTransition();
        transition.setDuration(LayoutTransition.APPEARING, 150);
        transition.setDuration(LayoutTransition.DISAPPEARING, 150);
        transition.setDuration(LayoutTransition.CHANGE_APPEARING, 150);
        transition.setDuration(LayoutTransition.CHANGE_DISAPPEARING, 150);

        ((LinearLayout) findViewById(R.id.layout_result)).setLayoutTransition(transition);
        ((LinearLayout) findViewById(R.id.layout_measurement)).setLayoutTransition(transition);
        ((LinearLayout) findViewById(R.id.layout_settings)).setLayoutTransition(transition);

        // The results toggle is offered only in landscape; portrait hides it, and any other
        // orientation value leaves the visibility set in the layout.
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            showResultsButton.setVisibility(View.VISIBLE);
        } else if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
            showResultsButton.setVisibility(View.GONE);
        }
        
        // getApplication() is cast to DorlavoSpeedTestApp, which supplies the tracker.
        DorlavoSpeedTestApp application = (DorlavoSpeedTestApp) getApplication();
        application.getTracker(DorlavoSpeedTestApp.TrackerName.APP_TRACKER).enableAdvertisingIdCollection(true);

    }
    
    /**
     * Flips the results list between gone and visible; hiding it also hides the result details.
     * For example, in landscape with results gone, a click shows them, sets arrow_left and returns
     * true; the next click hides both views, sets arrow_right and returns false.
     */
    protected boolean toggleResults(View v) {
        final View rl1 = findViewById(R.id.container_results);
        final View rl2 = findViewById(R.id.container_result_details);
        if (rl1.getVisibility() == View.GONE) {
            rl1.setVisibility(View.VISIBLE);
            if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
                ((Button)v).setText(R.string.arrow_left);
            } else if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
                ((Button)v).setText(R.string.arrow_down);
            }
            return true;
        } else {
            rl1.setVisibility(View.GONE);
            rl2.setVisibility(View.GONE);
            if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
                ((Button)v).setText(R.string.arrow_right);
            } else if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
                ((Button)v).setText(R.string.arrow_up);
            }
            return false;
        }
    }
    
    /**
     * Same visibility and arrow rules as toggleResults, but sets the given state instead of
     * flipping it.
     */
    protected void showResults(boolean enabled) {
        final View rl1 = findViewById(R.id.container_results);
        final View rl2 = findViewById(R.id.container_result_details);
        if (enabled) {
            rl1.setVisibility(View.VISIBLE);
            if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
                showResultsButton.setText(R.string.arrow_left);
            } else if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
                showResultsButton.setText(R.string.arrow_down);
            }
        } else {
            rl1.setVisibility(View.GONE);
            rl2.setVisibility(View.GONE);
            if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
                showResultsButton.setText(R.string.arrow_right);
            } else if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
                showResultsButton.setText(R.string.arrow_up);
            }
        }
    }

    /**
     * Applies at once, without the 250 ms delay of the toggles; showing hides the settings panel
     * first, hiding leaves settings untouched.
     */
    protected void showMeasurementPanel(boolean enabled) {
        final View rl1 = findViewById(R.id.container_layout_measurement);
        final View rl2 = findViewById(R.id.container_layout_settings);
        if (enabled) {
            if (rl2.getVisibility() == View.VISIBLE) {
                rl2.setVisibility(View.GONE);
            }
            rl1.setVisibility(View.VISIBLE);
        } else {
            rl1.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        // Registered before super.onResume; onDestroy is the only place the listener is removed.
        EventHandler.getInstance().addListener(tabletEventListener, eventNames);
        super.onResume();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // A null, empty or "?" subtitle is read again from getVersion before the action bar
            // text is rebuilt.
            if (subtitle == null || "".equals(subtitle) || subtitle.equals("?")) {
                subtitle = getVersion();
            }
            actionBar.setTitle(title != null ? title : "");
            actionBar.setSubtitle((subtitle != null ? subtitle : String.valueOf("")) + (PreferenceHelper.getAdvancedMode(TabletMainActivity.this) ? " - " + getString(R.string.switchAdvanced_title_on) : ""));
        }
        // The current intent is processed on every resume; a widget command clears its extras.
        handleWidgetCommand(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the activity's intent so the onResume that follows passes the new extras to
        // handleWidgetCommand instead of the old ones.
        setIntent(intent);
    }

    /**
     * Acts only on the first command flag found true, checked in this order: start, stop and
     * location open the measurement panel, results shows the results list, map hides it, and
     * settings closes the measurement panel and toggles settings. For example, extras with both
     * START and SETTINGS set only open the measurement panel. An intent without extras changes
     * nothing.
     */
    private void handleWidgetCommand(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.getBoolean("ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_START", false)) {
                showMeasurementPanel(true);
            } else if (extras.getBoolean("ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_STOP", false)) {
                showMeasurementPanel(true);
            } else if (extras.getBoolean("ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_LOCATION", false)) {
                showMeasurementPanel(true);
            } else if (extras.getBoolean("ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_RESULTS", false)) {
                showResults(true);
            } else if (extras.getBoolean("ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_MAP", false)) {
                showResults(false);
            } else if (extras.getBoolean("ch.dorlavo.speedtest2.ui.handler.COMMAND_WIDGET_SETTINGS", false)) {
                showMeasurementPanel(false);
                // toggleSettingsPanel flips the panel, so a settings command closes settings if
                // they are already open.
                toggleSettingsPanel();
            }
            // Extras marked for clearing are dropped once handled, so they are not replayed.
            if (extras.getBoolean("ch.dorlavo.speedtest2.ui.handler.COMMAND_CLEAR_EXTRAS", false)) {
                intent.replaceExtras((Bundle) null);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Uses the same eventNames as registration, so every subscribed event is released.
        EventHandler.getInstance().removeListener(tabletEventListener, eventNames);

        super.onDestroy();
    }

    /**
     * The activity only receives touches that no view consumed. A touch whose raw screen X lies
     * left of the settings panel's hit rectangle hides that panel; failing that, one left of the
     * measurement panel hides it unless a test is running. Either case consumes the touch even if
     * the panel was already gone: with the settings rectangle at left 800, a touch at x 300 is
     * consumed by the first check and the measurement check is never reached.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        Rect outRect = new Rect();
        settingsLayout.getHitRect(outRect);
        if (event.getRawX() < outRect.left){
            final View view = findViewById(R.id.container_layout_settings);
            if (view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.GONE);
            }
            return true;
        }

        outRect = new Rect();
        measurementLayout.getHitRect(outRect);
        if (event.getRawX() < outRect.left){
            final View view = findViewById(R.id.container_layout_measurement);
            if (view.getVisibility() == View.VISIBLE && !TestService.isRunning()) {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        
        return super.onTouchEvent(event);
    }
    
    /**
     * Inflates the tablet menu, then sets item state: start is enabled only when no test runs,
     * stop only while one runs and no stop was requested, and each gets a light icon when
     * disabled. The measurement item is always enabled and shown per preference, settings follows
     * isAllowSettings, and sort and filter are hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retValue = super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.activity_main_tablet, menu);
        MenuItem item = menu.findItem(R.id.menu_start);
        if (item != null) {
            item.setVisible(true);
            item.setEnabled(!TestService.isRunning());
            item.setIcon(TestService.isRunning() ? R.drawable.ic_action_start_light : R.drawable.ic_action_start_dark);
        }
        item = menu.findItem(R.id.menu_stop);
        if (item != null) {
            item.setVisible(true);
            item.setEnabled(!isStopRequested() && TestService.isRunning());
            item.setIcon(!item.isEnabled() ? R.drawable.ic_action_stop_light : R.drawable.ic_action_stop_dark);
        }
        item = menu.findItem(R.id.menu_measurement);
        if (item != null) {
            item.setEnabled(true);
            item.setIcon(item.isEnabled() ? R.drawable.ic_action_time_dark : R.drawable.ic_action_time_light);
            item.setVisible(PreferenceHelper.getShowMeasurementOption(this));
        }
        item = menu.findItem(R.id.menu_settings);
        if (item != null) {
            item.setEnabled(isAllowSettings());
            item.setIcon(!isAllowSettings() ? R.drawable.ic_action_settings_light : R.drawable.ic_action_settings);
        }
        item = menu.findItem(R.id.menu_about);
        if (item != null) {
            // The about title is formatted with the version; onPrepareOptionsMenu does not touch
            // it.
            item.setTitle(getString(R.string.menu_about, getVersion()));
        }
        item = menu.findItem(R.id.menu_result_sort);
        if (item != null) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.menu_result_filter);
        if (item != null) {
            item.setVisible(false);
        }
        return retValue;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Repeats the item state from onCreateOptionsMenu each time the menu is prepared, e.g.
        // after invalidateOptionsMenu from the event listener or from the delayed call after
        // start, so start and stop follow TestService.
        boolean retValue = super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_start);
        if (item != null) {
            item.setVisible(true);
            item.setEnabled(!TestService.isRunning());
            item.setIcon(TestService.isRunning() ? R.drawable.ic_action_start_light : R.drawable.ic_action_start_dark);
        }
        item = menu.findItem(R.id.menu_stop);
        if (item != null) {
            item.setVisible(true);
            item.setEnabled(!isStopRequested() && TestService.isRunning());
            item.setIcon(!item.isEnabled() ? R.drawable.ic_action_stop_light : R.drawable.ic_action_stop_dark);
        }
        item = menu.findItem(R.id.menu_measurement);
        if (item != null) {
            item.setEnabled(true);
            item.setIcon(item.isEnabled() ? R.drawable.ic_action_time_dark : R.drawable.ic_action_time_light);
            item.setVisible(PreferenceHelper.getShowMeasurementOption(this));
        }
        item = menu.findItem(R.id.menu_settings);
        if (item != null) {
            item.setEnabled(isAllowSettings());
            item.setIcon(!isAllowSettings() ? R.drawable.ic_action_settings_light : R.drawable.ic_action_settings);
        }
        item = menu.findItem(R.id.menu_result_sort);
        if (item != null) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.menu_result_filter);
        if (item != null) {
            item.setVisible(false);
        }
        return retValue;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        // A null menu is reported as not opened, without calling super.
        if (menu != null) {
            return super.onMenuOpened(featureId, menu);
        } else {
            return false;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The home button is consumed without any action.
            case android.R.id.home:
                return true;
            case R.id.menu_start:
                // Ignored while a test is already running; the item is still reported as handled.
                if (!TestService.isRunning()) {

                    // Opening the measurement panel hides settings, as the panel toggles do.
                    View view = findViewById(R.id.container_layout_settings);
                    if (view.getVisibility() == View.VISIBLE) {
                        view.setVisibility(View.GONE);
                    }

                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_measurement);
                    if (fragment != null && fragment instanceof MeasurementFragment) {
                        final View settingsView = findViewById(R.id.container_layout_settings);
                        if (settingsView.getVisibility() == View.VISIBLE) {
                            settingsView.post(new Runnable() {
                                @Override
                                public void run() {
                                    settingsView.setVisibility(View.GONE);
                                }
                            });                            
                        }
                        ((MeasurementFragment) fragment).onStartClicked(fragment.getView());

                        // A hidden measurement panel appears after 250 ms and is marked pending;
                        // an already visible one is not pending.
                        final View view1 = findViewById(R.id.container_layout_measurement);
                        if (View.GONE == view1.getVisibility()) {
                            view1.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    view1.setVisibility(View.VISIBLE);
                                    measurementPending = true;
                                }
                            }, 250);
                        } else {
                            measurementPending = false;
                        }
                        // Taps on the area beside the panel close it on the next frame, but while
                        // a test runs the touch is returned unhandled and the panel stays open.
                        findViewById(R.id.frame_measurement_placeholder).setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                final View view = findViewById(R.id.container_layout_measurement);
                                if (view.getVisibility() == View.VISIBLE) {
                                    if (TestService.isRunning()) {
                                        return false;
                                    }
                                    view.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            view1.setVisibility(View.GONE);
                                        }
                                    });
                                    return true;
                                }
                                return false;
                            }

                        });

                        // After 1500 ms the menu is rebuilt, so start and stop are checked again
                        // against TestService.isRunning() after the start request.
                        fragment.getView().postDelayed(new Runnable() {
                            public void run() {
                                invalidateOptionsMenu();
                            }
                        }, 1500);
                    }
                }
                return true;
            case R.id.menu_stop:
                // No dialog unless a test runs and no stop was already requested.
                if (TestService.isRunning() && !isStopRequested()) {
                    showStopTestDialog();
                }
                return true;
            case R.id.menu_visitresults:
                openFeedbackUrl();
                return true;
            case R.id.menu_help:
                showHelpDialog();
                return true;
            case R.id.menu_measurement:
                toggleMeasurementPanel();
                return true;
            case R.id.menu_about:
                showAboutDialog();
                return true;
            case R.id.menu_sendfeedback:
                sendFeedbackEmail();
                return true;
            case R.id.menu_licenses:
                showLicenseDialog();
                return true;
            case R.id.menu_changelog:
                showChangelogDialog((IAdditionalHandler) null);
                return true;
            case R.id.menu_settings:
                // While settings are not allowed, the selection is consumed silently.
                if (!isAllowSettings()) {
                    return true;
                }
                // The phone UI opens SettingsActivity with request code 10; both tablet UIs toggle
                // the in-place panel; any other value does nothing.
                String appUi = PreferenceHelper.getAppUI(this);
                if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(appUi)) {
                    Intent intent = new Intent(this, SettingsActivity.class);
                    startActivityForResult(intent, 10);
                } else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(appUi) || SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(appUi)) {
                    toggleSettingsPanel();
                }
                return true;
            case R.id.menu_result_sort:
                return true;
            case R.id.menu_result_filter:
                return true;

        }

        // Unhandled items go to the base activity.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides settings on the next frame, flips the measurement panel after 250 ms, reinstalls the
     * placeholder listener that closes the panel on tap when no test runs, and returns the
     * measurement fragment or null. Visibility is read when called but changed later, so two calls
     * within 250 ms both see the same state and schedule the same change.
     */
    protected MeasurementFragment toggleMeasurementPanel() {
        final View view = findViewById(R.id.container_layout_settings);
        if (view.getVisibility() == View.VISIBLE) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            });
        }
        final View view1 = findViewById(R.id.container_layout_measurement);
        if (View.GONE == view1.getVisibility()) {
            view1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view1.setVisibility(View.VISIBLE);
                }
            }, 250);
        } else {
            view1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view1.setVisibility(View.GONE);
                }
            }, 250);
        }
        findViewById(R.id.frame_measurement_placeholder).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View view = findViewById(R.id.container_layout_measurement);
                if (view.getVisibility() == View.VISIBLE) {
                    if (TestService.isRunning()) {
                        return false;
                    }
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view1.setVisibility(View.GONE);
                        }
                    });
                    return true;
                }
                return false;
            }
            
        });
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_measurement);
        if (fragment != null && fragment instanceof MeasurementFragment) {
            return (MeasurementFragment) fragment;
        } else {
            return null;
        }

    }

    /**
     * Mirrors toggleMeasurementPanel for settings: hides measurement on the next frame, flips
     * settings after 250 ms, and returns the settings fragment when it is a
     * CustomViewPagerFragment, otherwise null. Its placeholder listener closes settings on tap
     * whether or not a test runs.
     */
    protected CustomViewPagerFragment toggleSettingsPanel() {
        final View view = findViewById(R.id.container_layout_measurement);
        if (view.getVisibility() == View.VISIBLE) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            });
        }
        final View rl2 = findViewById(R.id.container_layout_settings);
        if (View.GONE == rl2.getVisibility()) {
            rl2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rl2.setVisibility(View.VISIBLE);
                }
            }, 250);
        } else {
            rl2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rl2.setVisibility(View.GONE);
                }
            }, 250);
        }
        findViewById(R.id.frame_settings_placeholder).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View view = findViewById(R.id.container_layout_settings);
                if (view.getVisibility() == View.VISIBLE) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            rl2.setVisibility(View.GONE);
                        }
                    });
                    return true;
                }
                return false;
            }

        });
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_settings);
        if (fragment != null && fragment instanceof CustomViewPagerFragment) {
            return (CustomViewPagerFragment) fragment;
        } else {
            return null;
        }

    }
    
    /**
     * Kept across configuration changes by setRetainInstance; the HTML page follows the current
     * orientation, and an undefined orientation leaves it unset.
     */
    protected void showHelpDialog() {
        FragmentManager fm = getSupportFragmentManager();
        
        GenericWebDialogFragment helpDialogFragment = new GenericWebDialogFragment();
        helpDialogFragment.setRetainInstance(true);
        helpDialogFragment.setTitleResource(R.string.helpDialog_title);
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            helpDialogFragment.setHtmlResource(R.string.help_tablet);
        } else if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
            helpDialogFragment.setHtmlResource(R.string.help_tablet_port);
        }
        helpDialogFragment.show(fm, null);
    }
    
    @Override
    public void onBackPressed() {

        // While settings are not allowed, back does nothing at all: no panel is closed and the
        // activity stays.
        if (!isAllowSettings()) {
            return;
        }

        // Back closes an open settings panel first, then an open measurement panel; a running test
        // keeps the measurement panel open but the press is still consumed.
        View view = findViewById(R.id.container_layout_settings);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
            return;
        }

        view = findViewById(R.id.container_layout_measurement);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            if (!TestService.isRunning()) {
                view.setVisibility(View.GONE);
            }
            return;
        }

        // Back reaches the default behavior only when both panels are closed.
        super.onBackPressed();

    }

}
