/*
 * Robolectric tests that drive the settings pages against a local reference server holding two
 * test servers, once in the phone's SettingsActivity and once in the tablet's settings panel. Each
 * test picks the second server from the server page and checks the stored host and port. It then
 * turns on advanced mode and the UI-options switch on the third page, and checks that a fourth
 * page is added. A fresh server is started before each test and closed after it. Shared steps go
 * through UiTestSupport, where waitUntil runs the main looper until views exist or preferences
 * settle.
 */
package ch.dorlavo.speedtest2.ui;

import static ch.dorlavo.speedtest2.ui.UiTestSupport.confirm;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.open;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.openSettings;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.start;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import ch.dorlavo.android.commons.ui.viewpager.CustomFragmentPagerAdapter;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.ui.adapter.SettingsViewPagerFragment;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.stub.server.ReferenceServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 1: each settings page shows and changes its settings, on the phone and in the tablet panel. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The current test's reference server, built by serverWithTwoTestServers on ports 80 and 8008
     * and replaced for every test.
     */
    private ReferenceServer server;

    @Before
    public void serverWithTwoTestServers() throws Exception {
        server = UiTestSupport.serverWithTwoTestServers();
    }

    @After
    public void stopServer() {
        // Closing releases the server's ports before the next test builds its own server on the
        // same ports.
        server.close();
    }

    @Test
    public void phoneSettingsPagesShowAndChangeTheSettings() {
        // start() returns a plain Activity. The cast holds because the default screen qualifier is
        // phone-sized, so LayoutDeciderActivity opens PhoneMainActivity, as StartTest checks.
        SettingsActivity settings = openSettings((PhoneMainActivity) start());
        List<Fragment> pages = settings.sectionsPagerAdapter.getFragments();
        // Before the UI-options switch is turned on, the adapter holds exactly three pages; page 0
        // is the server page.
        assertEquals(3, pages.size());

        pickSecondServer((ServerSettingsFragment) pages.get(0));

        // The wait keeps findViewById from running on a page whose view the pager has not created
        // yet, which would throw on a null view.
        settings.viewPager.setCurrentItem(1);
        waitUntil(() -> pages.get(1).getView() != null);
        ((Spinner) pages.get(1).getView().findViewById(R.id.spinnerDownloadTime)).setSelection(3);
        // Selecting spinner position 3 must end in a download duration of 20. The preference is
        // written by the page's own handling of the selection, so the test polls instead of
        // reading it at once.
        waitUntil(() -> PreferenceHelper.getDownloadDuration(settings) == 20);
        // Without advanced mode the upload duration follows the download duration.
        assertEquals(20, PreferenceHelper.getUploadDuration(settings));

        // Page 2 holds the advanced-mode switch that showUiOptions presses.
        settings.viewPager.setCurrentItem(2);
        waitUntil(() -> pages.get(2).getView() != null);
        showUiOptions(pages.get(2));
        // The UI-options switch grows the adapter from 3 to 4 pages, with
        // UIConfigurationSettingsFragment last, and the action bar gets a matching fourth tab.
        assertEquals(4, settings.sectionsPagerAdapter.getCount());
        assertTrue(settings.sectionsPagerAdapter.getItem(3) instanceof UIConfigurationSettingsFragment);
        assertEquals(4, settings.getActionBar().getTabCount());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletPanelPagesShowAndChangeTheSettings() {
        // The xlarge landscape qualifier makes start() open TabletMainActivity. There the settings
        // menu item fills container_settings with SettingsViewPagerFragment instead of starting an
        // activity.
        TabletMainActivity main = (TabletMainActivity) start();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        SettingsViewPagerFragment panel = (SettingsViewPagerFragment) main.getSupportFragmentManager().findFragmentById(R.id.container_settings);
        ViewPager pager = panel.getView().findViewById(R.id.pager);
        List<Fragment> pages = ((CustomFragmentPagerAdapter) pager.getAdapter()).getFragments();
        pickSecondServer((ServerSettingsFragment) pages.get(0));

        // The tablet pager goes straight to page 2; no page count is asserted before the switch,
        // only the count of 4 after it.
        pager.setCurrentItem(2);
        waitUntil(() -> pages.get(2).getView() != null);
        showUiOptions(pages.get(2));
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(((CustomFragmentPagerAdapter) pager.getAdapter()).getFragments().get(3) instanceof UIConfigurationSettingsFragment);
    }

    /** The server page lists the stored servers (fetched from the stand-in at the start); a click picks one. */
    private void pickSecondServer(ServerSettingsFragment page) {
        // The list is filled later from the stored server list, so the wait needs both a view and
        // exactly two rows. Any other count fails after waitUntil's 60 s limit.
        waitUntil(() -> page.getView() != null && page.getListView().getCount() == 2);
        ListView list = page.getListView();
        // Position 1 is the second row, so the stored values must be second.example and 8080, the
        // second entry serverWithTwoTestServers adds.
        shadowOf(list).performItemClick(1);
        assertEquals("second.example", PreferenceHelper.getServer(page.getActivity()));
        assertEquals(8080, PreferenceHelper.getServerPort(page.getActivity()));
    }

    /** Advanced mode (confirmed) shows the advanced part; its switch adds the UI-options page. */
    private void showUiOptions(Fragment advanced) {
        ((Switch) advanced.getView().findViewById(R.id.testSettings_buttonSwitchAdvancedMode)).performClick();
        // Pressing the switch opens a confirmation dialog; only its positive button sets advanced
        // mode, which the next line asserts.
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(PreferenceHelper.getAdvancedMode(advanced.getActivity()));
        ((Switch) advanced.getView().findViewById(R.id.switch_showUIOptions)).performClick();
        // A condition that is always true runs the main looper for one 20 ms step. This lets the
        // work posted by the switch, such as adding the page, run before the caller checks counts.
        waitUntil(() -> true);
    }
}
