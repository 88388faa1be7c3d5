/*
 * Robolectric tests that launch LayoutDeciderActivity and check which main activity it starts on
 * the default screen and on an xlarge landscape screen. They also check that the chosen UI type is
 * written to preferences, and that the started activity builds its tabs or panels. launch() builds
 * only the decider and hands back the intent it started; each test then builds that intent's
 * activity, as the system would.
 */
package ch.dorlavo.speedtest2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TabWidget;
import android.widget.TextView;

import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants.AppUIType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 1: the start picks the phone or tablet UI by screen size, stores it, and the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launch() {
        Robolectric.buildActivity(LayoutDeciderActivity.class).setup();
        // The intent is taken from Robolectric's queue of started activities. It is null if the
        // decider started none, and the following getComponent() call would then throw.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void phoneScreenOpensThePhoneUiWithItsTabs() {
        Intent next = launch();
        assertEquals(PhoneMainActivity.class.getName(), next.getComponent().getClassName());
        // The stored UI type must equal the phone value, so later starts can know which UI was
        // chosen.
        assertEquals(AppUIType.PREF_DEFAULT_UI_PHONE.getValue(), PreferenceHelper.getAppUI(app));

        PhoneMainActivity phone = Robolectric.buildActivity(PhoneMainActivity.class, next).setup().get();
        TabWidget tabs = phone.findViewById(android.R.id.tabs);
        // The phone screen has three tabs, and the tab at index 1 is titled History.
        assertEquals(3, tabs.getTabCount());
        assertEquals("History", ((TextView) tabs.getChildTabViewAt(1).findViewById(android.R.id.title)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletScreenOpensTheTabletUiWithItsPanels() {
        Intent next = launch();
        assertEquals(TabletMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AppUIType.PREF_DEFAULT_UI_TABLET.getValue(), PreferenceHelper.getAppUI(app));

        TabletMainActivity tablet = Robolectric.buildActivity(TabletMainActivity.class, next).setup().get();
        // On the tablet the measurement and result panels are checked by type. The map container
        // is only checked for holding some fragment.
        assertTrue(tablet.getSupportFragmentManager().findFragmentById(R.id.container_measurement) instanceof MeasurementFragment);
        assertTrue(tablet.getSupportFragmentManager().findFragmentById(R.id.container_results) instanceof ResultFragment);
        assertNotNull(tablet.getSupportFragmentManager().findFragmentById(R.id.container_map));
    }
}
