/*
 * Robolectric tests that store one measurement result, start the main activity, click that result
 * in the history list and check the DetailsDialogFragment that opens. The phone test expects it
 * shown as a dialog. The tablet test runs on an xlarge landscape configuration with the integrated
 * details preference and expects it embedded in the layout. Both tests go through clickFirstResult
 * and then assertDetails, which reads the labels, stream counts and chart. A third test calls
 * TestDetails.formatValue directly for coordinates and distance.
 */
package ch.dorlavo.speedtest2.ui;

import static ch.dorlavo.speedtest2.ui.UiTestSupport.find;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.showTab;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.start;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.storeResult;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest.data.TestDetails;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants.AppUITabletDetailsType;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 2: a stored result's details and chart, as a dialog (phone) and embedded (tablet). */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noServerListUpdate() {
        // Runs before every test, so each started activity already finds a current server-list
        // timestamp.
        PreferenceHelper.setServerListLastUpdate(app, System.currentTimeMillis()); // queued before the history's load
    }

    @Test
    public void phoneHistoryClickShowsTheDetailsDialog() {
        // Series 3, test id 7 and connection type LTE are the values assertDetails reads back from
        // the view.
        storeResult(app, 3, 7, 1_700_000_000_000L, "LTE", 46.95, 7.44, false, "Second");
        PhoneMainActivity main = (PhoneMainActivity) start();
        // On the phone layout, tab index 1 holds the history ResultFragment.
        ResultFragment history = showTab(main, 1, ResultFragment.class);

        DetailsDialogFragment details = clickFirstResult(main, history);
        // getShowsDialog is true when the fragment was shown as a dialog rather than added into a
        // layout container.
        assertTrue(details.getShowsDialog());
        assertTrue(details.getDialog().isShowing());
        assertDetails(details.getView());
    }

    /**
     * The qualifiers give a 1280x800 dp xlarge landscape screen, on which start() is expected to
     * return a TabletMainActivity.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletHistoryClickEmbedsTheDetails() {
        storeResult(app, 3, 7, 1_700_000_000_000L, "LTE", 46.95, 7.44, false, "Second");
        // The integrated details type makes the click embed the fragment instead of opening a
        // dialog, which the asserts below check.
        PreferenceHelper.setTabletDetailsType(app, AppUITabletDetailsType.PREF_DEFAULT_UI_TABLET_DETAILS_INTEGRATED.getValue());
        TabletMainActivity main = (TabletMainActivity) start();
        // On the tablet the history is a fixed fragment in container_results, not a tab.
        ResultFragment history = (ResultFragment) main.getSupportFragmentManager().findFragmentById(R.id.container_results);

        DetailsDialogFragment details = clickFirstResult(main, history);
        assertFalse(details.getShowsDialog());
        assertEquals(View.VISIBLE, main.findViewById(R.id.container_result_details).getVisibility());
        assertDetails(details.getView());
    }

    /**
     * Expects exactly one stored row and clicks position 0 through the Robolectric ListView
     * shadow. It then waits first for the fragment to appear in the support fragment manager and
     * then for its view, because the fragment can exist before its view is created.
     */
    private static DetailsDialogFragment clickFirstResult(Activity main, ResultFragment history) {
        waitUntil(() -> history.getListView().getCount() == 1);
        ListView list = history.getListView();
        shadowOf(list).performItemClick(0);
        // find returns null until the fragment has been added, so the wait polls for a non-null
        // result.
        waitUntil(() -> find(((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager(), DetailsDialogFragment.class) != null);
        DetailsDialogFragment details = find(((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager(), DetailsDialogFragment.class);
        waitUntil(() -> details.getView() != null);
        return details;
    }

    private static void assertDetails(View view) {
        assertEquals("7", text(view, R.id.TestTestId));
        assertEquals("3", text(view, R.id.TestSeriesId));
        assertEquals("LTE", text(view, R.id.ConnectionType));
        // 3 of 4 configured download streams ran: the real count is marked red.
        assertEquals("3", text(view, R.id.details_stream_down_real));
        assertEquals("4", text(view, R.id.details_stream_down_config));
        // The real stream count must use the red color resource, compared as the resolved color
        // value.
        assertEquals(view.getResources().getColor(R.color.red), ((TextView) view.findViewById(R.id.details_stream_down_real)).getCurrentTextColor());
        // An upload stream info without the separator shows as the configured count.
        assertEquals("1", text(view, R.id.details_stream_up_config));

        LinearLayout graph = view.findViewById(R.id.graph_container);
        assertEquals(View.VISIBLE, graph.getVisibility());
        // The chart is taken to be the last child of the graph container.
        LineData chart = ((LineChart) graph.getChildAt(graph.getChildCount() - 1)).getData();
        assertEquals(3, chart.getDataSetByIndex(0).getEntryCount());
        assertEquals(2000f, chart.getDataSetByIndex(0).getEntryForIndex(1).getVal(), 0f);
        assertEquals(2, chart.getDataSetByIndex(1).getEntryCount());
        assertEquals(3, chart.getXValCount());
        // Only the first three characters of the second x label are compared, so any further
        // digits do not matter.
        assertEquals("0.5", chart.getXVals().get(1).substring(0, 3));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void southernWesternCoordinatesAndDistanceInTens() {
        TestDetails details = new TestDetails(1L);
        details.putDouble("deviceLatitude", -33.87);
        details.putDouble("deviceLongitude", 0.5);
        details.putDouble("deviceAccuracy", 10.0);
        details.putDouble("deviceDistance", 123.0);
        // Expected strings are built with the default locale, so the decimal separator matches
        // whatever formatValue produces.
        assertEquals(String.format(Locale.getDefault(), "%f", -33.87), details.formatValue(app, "deviceLatitude"));
        assertEquals(String.format(Locale.getDefault(), "%f", 0.5), details.formatValue(app, "deviceLongitude"));
        // The distance 123.0 is shown in steps of ten metres, as "120 m".
        assertEquals("120 m", details.formatValue(app, "deviceDistance"));
    }
}
