/*
 * One Robolectric test that stores two results in series 3 and 4 and checks that the sort and
 * filter dialogs change the history list and the map markers together. Sorting is done from the
 * history tab. Filtering is done first from the history tab and then from the map tab, and each
 * time both views must follow. filterSeries drives the open filter dialog, and several calls can
 * work on one dialog.
 */
package ch.dorlavo.speedtest2.ui;

import static ch.dorlavo.speedtest2.ui.UiTestSupport.checkFilter;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.dialog;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.find;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.map;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.showTab;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.start;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.storeResult;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import ch.dorlavo.speedtest.R;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: the filter and sort dialogs change what the history list and the map show. */
@RunWith(RobolectricTestRunner.class)
public class FilterSortTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void filterAndSortDialogsChangeTheHistoryAndTheMap() {
        // first is series 3 at 46.95 and second is series 4 at 47.37, stored 100 seconds later.
        long first = storeResult(app, 3, 7, 1_700_000_000_000L, "LTE", 46.95, 7.44, false, "Bern");
        long second = storeResult(app, 4, 2, 1_700_000_100_000L, "WIFI", 47.37, 8.54, false, "Zurich");
        PhoneMainActivity main = (PhoneMainActivity) start();
        ResultFragment history = showTab(main, 1, ResultFragment.class);
        // The map is found in the fragment manager before its tab is shown, and the test waits
        // until it has one marker per result.
        GoogleMap map = map(find(main.getSupportFragmentManager(), MapFragment.class));
        waitUntil(() -> history.getListView().getCount() == 2 && map.getMarkers().size() == 2);
        // Before any sort, the later-stored result is listed first.
        assertEquals(second, history.getListView().getItemIdAtPosition(0));

        // Sort by download rate (descending by default): the faster first result comes first.
        history.getView().findViewById(R.id.history_sort).performClick();
        View sort = dialog(main, SortDialogFragment.class);
        ListView sortList = sort.findViewById(android.R.id.list);
        ListAdapter sortItems = sortList.getAdapter();
        // Rows are built through the adapter's getView, and the radio labelled "Download" is
        // checked directly; rows without a radio are skipped.
        for (int i = 0; i < sortItems.getCount(); i++) {
            View row = sortItems.getView(i, null, sortList);
            RadioButton radio = row.findViewById(R.id.radio);
            if (radio != null && "Download".contentEquals(radio.getText())) {
                radio.setChecked(true);
            }
        }
        sort.findViewById(R.id.buttonOk).performClick();
        waitUntil(() -> history.getListView().getItemIdAtPosition(0) == first);

        // Filter on series 4: the list and the map show its one result.
        history.getView().findViewById(R.id.history_filter).performClick();
        filterSeries(main, true, "Series 4");
        waitUntil(() -> history.getListView().getCount() == 1 && map.getMarkers().size() == 1);
        assertEquals(second, history.getListView().getItemIdAtPosition(0));
        // The remaining marker sits at 47.37, the latitude of the series 4 result.
        assertEquals(47.37, map.getMarkers().get(0).getPosition().latitude, 1e-9);

        // The map's own filter: series 3 instead of 4, on the map and in the history list.
        MapFragment mapScreen = showTab(main, 2, MapFragment.class);
        // The map tab has its own filter button under the same id as the history's.
        mapScreen.getView().findViewById(R.id.history_filter).performClick();
        // Unchecking series 4 leaves the dialog open, so the next call checks series 3 in the same
        // dialog and presses OK.
        filterSeries(main, false, "Series 4");
        filterSeries(main, true, "Series 3");
        waitUntil(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getPosition().latitude == 46.95);
        // The history list follows the map's filter and shows only the series 3 result.
        waitUntil(() -> history.getListView().getCount() == 1 && history.getListView().getItemIdAtPosition(0) == first);
    }

    /** Checks or unchecks a series in the open filter dialog; after a check, waits for its live count, then OK. */
    private static void filterSeries(PhoneMainActivity main, boolean checked, String series) {
        View filter = dialog(main, FilterDialogFragment.class);
        checkFilter(filter, series, checked);
        // Only a check waits and presses OK, so an uncheck can be combined with a later check.
        if (checked) {
            TextView count = filter.findViewById(R.id.historyCount);
            // Each series holds one of the two stored results, hence "1 of 2 results".
            waitUntil(() -> "1 of 2 results".contentEquals(count.getText()));
            filter.findViewById(R.id.buttonOk).performClick();
        }
    }
}
