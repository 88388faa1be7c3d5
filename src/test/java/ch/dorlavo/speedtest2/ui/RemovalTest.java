/*
 * Stores three results with advanced mode on, deletes some through the result-removal screen, and
 * counts what the database still holds. The phone test reaches that screen from SettingsActivity's
 * pager and selects rows through the filters and the select-all box. The tablet test opens the
 * settings panel from the menu and selects rows one by one. Both use openRemoval, which goes to
 * the third settings page and follows its remove action to the requested screen type, and
 * removeSelection, which confirms and waits until the progress dialog closes so the database read
 * that follows sees the deletion done.
 */
package ch.dorlavo.speedtest2.ui;

import static ch.dorlavo.speedtest2.ui.UiTestSupport.checkFilter;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.confirm;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.dialog;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.open;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.openSettings;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.start;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.storeResult;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import ch.dorlavo.android.commons.ui.viewpager.CustomFragmentPagerAdapter;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;
import ch.dorlavo.speedtest2.db.model.Result;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: results selected by the filters (phone) or one by one (tablet) are deleted. */
@RunWith(RobolectricTestRunner.class)
public class RemovalTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Id of the Bern result, the one row the tablet test leaves unselected.
     */
    private long bern;

    @Before
    public void storeResultsInAdvancedMode() {
        PreferenceHelper.setAdvancedMode(app, true);
        bern = storeResult(app, 3, 7, 1_700_000_000_000L, "LTE", 46.95, 7.44, false, "Bern");
        storeResult(app, 3, 8, 1_700_000_100_000L, "LTE", 47.37, 8.54, false, "Zurich");
        // Two results share the server name Zurich and two share the first value 3, so the Zurich
        // filter leaves 2 rows and adding "Series 3" leaves only the second result.
        storeResult(app, 4, 1, 1_700_000_200_000L, "WIFI", 47.37, 8.54, false, "Zurich");
    }

    @Test
    public void phoneRemovesTheResultsSelectedByTheFilters() {
        SettingsActivity settings = openSettings((PhoneMainActivity) start());
        ResultRemoveFragment removal = openRemoval(settings, settings.viewPager, ResultRemoveActivity.class);
        ListView list = removal.getListView();
        waitUntil(() -> list.getCount() == 3);

        // Results of server Zurich; a later filter change (series 3) keeps that server filter.
        removal.getView().findViewById(R.id.history_filter).performClick();
        View filter = dialog(removal.getActivity(), FilterDialogFragment.class);
        checkFilter(filter, "Zurich", true);
        filter.findViewById(R.id.buttonOk).performClick();
        // Zurich alone keeps the second and third results.
        waitUntil(() -> list.getCount() == 2);
        removal.getView().findViewById(R.id.history_filter).performClick();
        filter = dialog(removal.getActivity(), FilterDialogFragment.class);
        // The filter dialog is opened anew, and the drop from 2 rows to 1 shows that the earlier
        // Zurich choice is kept alongside the series.
        checkFilter(filter, "Series 3", true);
        filter.findViewById(R.id.buttonOk).performClick();
        waitUntil(() -> list.getCount() == 1);

        ((CheckBox) removal.getView().findViewById(R.id.checkBoxSelectAll)).setChecked(true);
        // Select-all covers only the one row the filters leave, so one of three results is deleted
        // and 2 remain.
        removeSelection(removal);
        List<Result> left = SpeedTestDBAccess.getInstance(app).getFullResultList();
        assertEquals(2, left.size());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletRemovesTheSelectedResults() {
        TabletMainActivity main = (TabletMainActivity) start();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Fragment panel = main.getSupportFragmentManager().findFragmentById(R.id.container_settings);
        // The panel must be laid out and shown before its pager is looked up.
        waitUntil(() -> panel.getView() != null && panel.getView().isShown());
        ResultRemoveFragment removal = openRemoval(main, panel.getView().findViewById(R.id.pager), TabletResultRemoveActivity.class);
        ListView list = removal.getListView();
        waitUntil(() -> list.getCount() == 3);

        // Clicks every row except Bern's, selecting two of the three.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) != bern) {
                shadowOf(list).performItemClick(i);
            }
        }
        removeSelection(removal);
        List<Result> left = SpeedTestDBAccess.getInstance(app).getFullResultList();
        assertEquals(1, left.size());
        assertEquals("Bern", left.get(0).getServerName());
    }

    /** The advanced settings page's "remove results" opens the removal screen of the type. */
    private static ResultRemoveFragment openRemoval(FragmentActivity host, ViewPager pages, Class<? extends FragmentActivity> screen) {
        // Index 2 is the advanced page; its fragment is taken from the adapter at the same index,
        // and its view must exist before the button is clicked.
        pages.setCurrentItem(2);
        Fragment advanced = ((CustomFragmentPagerAdapter) pages.getAdapter()).getFragments().get(2);
        waitUntil(() -> advanced.getView() != null);
        advanced.getView().findViewById(R.id.settings_removeSpecific).performClick();
        // The returned activity is of the requested type, and the removal fragment sits in its
        // R.id.container.
        FragmentActivity removal = open(screen);
        return (ResultRemoveFragment) removal.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Confirms the removal and waits until its task has finished (its progress dialog is gone). */
    private static void removeSelection(ResultRemoveFragment removal) {
        removal.getView().findViewById(R.id.imageButtonDiscard).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Read right after confirming, so the latest dialog is the removal's progress dialog
        // rather than the confirmation.
        Dialog progress = ShadowDialog.getLatestDialog();
        // The removal has finished only once this dialog closes, and the database checks in both
        // tests depend on that.
        waitUntil(() -> !progress.isShowing());
    }
}
