/*
 * Drives the phone's history tab under Robolectric: two results are saved straight through
 * SpeedTestDBAccess, the tab is selected on the main pager, and ResultFragment is then asked three
 * times to re-filter and re-sort. The rows arrive asynchronously, so each request is followed by
 * awaitRows, which pumps the main looper until both the list and the count text catch up. A row
 * click is then expected to add a DetailsDialogFragment to the pager's child fragment manager,
 * carrying the clicked row's id.
 */
package ch.dorlavo.speedtest2.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;
import ch.dorlavo.speedtest2.db.SpeedTestDBTest;
import ch.dorlavo.speedtest2.ui.adapter.MainViewPagerFragment;
import ch.dorlavo.speedtest2.utils.FilterEnum;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SortEnum;

import java.util.EnumSet;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4: the history tab lists the stored results with their statistics, sorted, filtered; a click shows details. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void historyListsStatsSortsFiltersAndOpensDetails() throws Exception {
        PreferenceHelper.setServerListLastUpdate(app, System.currentTimeMillis()); // no server-list update now
        PhoneMainActivity phone = (PhoneMainActivity) UiTestSupport.start();
        SpeedTestDBAccess dba = SpeedTestDBAccess.getInstance(app);
        // The two results differ in download value (9,000,000 against 5,000,000) and in network
        // type, so the DOWN sort and the LTE filter each single out a different one.
        long fast = dba.saveResult(SpeedTestDBTest.result(1, 1, 9000000, "WIFI", true), false, true);
        long slow = dba.saveResult(SpeedTestDBTest.result(1, 2, 5000000, "Mobile(LTE)", true), false, true);
        MainViewPagerFragment pager = (MainViewPagerFragment) phone.getSupportFragmentManager()
                .findFragmentById(R.id.container_main);
        pager.setCurrentTab(app.getString(R.string.title_history));
        ResultFragment history = null;
        // Keeps the last ResultFragment among the pager's children; if there is none, history
        // stays null and the next line fails with a NullPointerException.
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof ResultFragment) {
                history = (ResultFragment) f;
            }
        }
        ListView list = history.getListView();
        TextView count = history.getView().findViewById(R.id.historyCount);
        // No filters, empty id and server sets and all results, so only the sort differs between
        // this call and the next.
        history.applyFilterAndSort(EnumSet.noneOf(FilterEnum.class), new TreeSet<Long>(), FilterEnum.ERROR_SHOW_ALL_RESULTS,
                new TreeSet<String>(), SortEnum.DEFAULT, SortEnum.SORT_ORDER_DESC);
        awaitRows(list, 2, count, "2 of 2 results");
        // With the DEFAULT descending order the later-saved slow result is at position 0 and fast
        // at position 1.
        assertEquals(fast, list.getItemIdAtPosition(1));

        history.applyFilterAndSort(EnumSet.noneOf(FilterEnum.class), new TreeSet<Long>(), FilterEnum.ERROR_SHOW_ALL_RESULTS,
                new TreeSet<String>(), SortEnum.DOWN, SortEnum.SORT_ORDER_DESC);
        awaitRows(list, 2, count, "2 of 2 results");
        // DOWN descending puts 9,000,000 ahead of 5,000,000, so fast moves to position 0.
        assertEquals(fast, list.getItemIdAtPosition(0));

        history.applyFilterAndSort(EnumSet.of(FilterEnum.LTE), new TreeSet<Long>(), FilterEnum.ERROR_SHOW_ALL_RESULTS,
                new TreeSet<String>(), SortEnum.DOWN, SortEnum.SORT_ORDER_DESC);
        // Only the "Mobile(LTE)" result passes the LTE filter, while the count text still names
        // the 2 stored results.
        awaitRows(list, 1, count, "1 of 2 results");
        assertEquals(slow, list.getItemIdAtPosition(0));

        // The row view is built fresh from the adapter for position 0, and slow is passed as its
        // id because it is the only row left.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, slow);
        // Commits the click's dialog transaction before the fragments are searched.
        shadowOf(Looper.getMainLooper()).idle();
        DetailsDialogFragment details = null;
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof DetailsDialogFragment) {
                details = (DetailsDialogFragment) f;
            }
        }
        assertEquals(slow, details.getArguments().getLong("_id"));
    }

    /** Runs the looper until the list has the rows and the statistics show the count. */
    private static void awaitRows(ListView list, int rows, TextView count, String countText) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 seconds, and the loop ends early once the row count
        // and the count text both match.
        for (int i = 0; i < 100 && (list.getCount() != rows || !countText.equals(count.getText().toString())); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the loop so that a timeout fails with the actual values.
        assertEquals(rows, list.getCount());
        assertEquals(countText, count.getText().toString());
    }
}
