/*
 * Checks the map tab against three stored results, and in the second test the OSM tile path
 * against a local ReferenceServer. With the marker limit at 2, the first test pages through the
 * markers, then taps a marker and its info window by sending raw touch events at screen points
 * from the map projection. The second test switches the map type in the options panel and waits
 * until the server has served a tile and the tile cache directory has filled. It then reads that
 * tile back through the overlay and checks that touches inside and outside the panel keep or close
 * the options.
 */
package ch.dorlavo.speedtest2.ui;

import static ch.dorlavo.speedtest2.ui.UiTestSupport.find;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.map;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.showTab;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.start;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.storeResult;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest.library.utils.UpcServiceTriggerTest;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.stub.server.ReferenceServer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 7: the map screen's markers, the selected result's circle and track, pages, and OSM tiles. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Id of the Bern result, used to match the details dialog opened from its info window.
     */
    private long bern;

    @Before
    public void storeThreeResults() {
        // Timestamps rise from Bern to Zurich to Geneva, so the first page holds Zurich and Geneva
        // and the second holds only Bern; Geneva, stored with true, is the one asserted to carry
        // the error marker.
        bern = storeResult(app, 3, 7, 1_700_000_000_000L, "LTE", 46.95, 7.44, false, "Bern");
        storeResult(app, 3, 8, 1_700_000_100_000L, "WIFI", 47.37, 8.54, false, "Zurich");
        storeResult(app, 4, 1, 1_700_000_200_000L, "UMTS", 46.20, 6.14, true, "Geneva");
        // Three results at 2 per page give two pages, which the pagination asserts below rely on.
        PreferenceHelper.setInt(app, "MarkerLimit", 2);
    }

    @Test
    public void showsTheResultsByPageAndTheSelectedResultsCircleAndTrack() {
        PhoneMainActivity main = (PhoneMainActivity) start();
        MapFragment screen = showTab(main, 2, MapFragment.class);
        GoogleMap map = map(screen);

        // Page 1 of 2: the newest two; a failed test has the error marker, Wi-Fi the hue 240.
        waitUntil(() -> map.getMarkers().size() == 2);
        // Markers are found by latitude: 46.20 is Geneva and 47.37 is Zurich.
        assertEquals(R.drawable.error_marker_42, marker(map, 46.20).getIcon().resourceId);
        assertEquals(240f, marker(map, 47.37).getIcon().hue, 0f);
        screen.getView().findViewById(R.id.buttonPagination).performClick();
        // The "to" field shows 2, the page count for 3 results at 2 per page.
        assertEquals("2", ((TextView) screen.getView().findViewById(R.id.to)).getText().toString());
        screen.getView().findViewById(R.id.toRight).performClick();
        // After moving right, page 2 holds the single remaining result, Bern at 46.95.
        waitUntil(() -> map.getMarkers().size() == 1);
        Marker lte = marker(map, 46.95);
        assertEquals(210f, lte.getIcon().hue, 0f);
        assertEquals("2", ((TextView) screen.getView().findViewById(R.id.from)).getText().toString());

        // A tap on the marker shows its info window, its accuracy circle and its track.
        View mapView = screen.getChildFragmentManager().findFragmentById(R.id.map_frame).getView();
        // A tap lands only if the marker's projected point is strictly inside the map view, so
        // this waits until the marker is on screen.
        waitUntil(() -> inside(mapView, map.toScreen(lte.getPosition())));
        tap(mapView, map.toScreen(lte.getPosition()));
        assertTrue(lte.isInfoWindowShown());
        assertEquals(1, map.getCircles().size());
        assertEquals(30.0, map.getCircles().get(0).getRadius(), 0.0);
        assertEquals(app.getResources().getColor(R.color.download_dark), map.getPolylines().get(0).getColor());
        assertEquals(46.951, map.getPolylines().get(0).getPoints().get(1).latitude, 1e-9);

        // A tap on the info window opens the result's details.
        View window = mapView.findViewById(R.id.textResultInfo_date);
        // The info window's position is read from its parent's translation, and adding 2 puts the
        // tap just inside its top-left corner.
        PointF onWindow = new PointF(((View) window.getParent()).getTranslationX() + 2, ((View) window.getParent()).getTranslationY() + 2);
        tap(mapView, onWindow);
        waitUntil(() -> find(main.getSupportFragmentManager(), DetailsDialogFragment.class) != null);
        assertEquals(bern, find(main.getSupportFragmentManager(), DetailsDialogFragment.class).getArguments().getLong("_id"));
    }

    @Test
    public void osmMapTypeShowsTilesFromTheServerAndTheOptionsCloseOnATouchOutside() throws Exception {
        try (ReferenceServer server = new ReferenceServer(80).startTls(443, UpcServiceTriggerTest.testServerContext())) {
            PhoneMainActivity main = (PhoneMainActivity) start();
            MapFragment screen = showTab(main, 2, MapFragment.class);
            GoogleMap map = map(screen);
            View options = screen.getView().findViewById(R.id.map_options);
            screen.getView().findViewById(R.id.toggle_map_options).performClick();
            assertEquals(View.VISIBLE, options.getVisibility());

            screen.getView().findViewById(R.id.map_option_view_osm).performClick();
            assertEquals(101, PreferenceHelper.getMapType(app));
            // GoogleMap type 0 is MAP_TYPE_NONE, so no base map is drawn under the tile overlay,
            // while the preference holds 101, the value that also names the cache directory below.
            assertEquals(0, map.getMapType());
            TileOverlay osm = map.getTileOverlays().get(0);
            File cache = new File(app.getCacheDir(), "osmTiles_101");
            // Waits for both conditions: at least one tile request reached the server, and
            // osmTiles_101 holds at least one file.
            waitUntil(() -> !server.tiles.isEmpty() && cache.list() != null && cache.list().length > 0);
            // A recorded tile path splits into zoom, x and y in that order, which is why the parts
            // are passed to getTile(x, y, zoom) as indexes 1, 2, 0.
            String[] tile = server.tiles.get(0).split("/");
            waitUntil(() -> osm.getTile(Integer.parseInt(tile[1]), Integer.parseInt(tile[2]), Integer.parseInt(tile[0])) != null);
            assertNotNull(osm.getTile(Integer.parseInt(tile[1]), Integer.parseInt(tile[2]), Integer.parseInt(tile[0])).data);

            // The options stay open on a touch inside their panel, and close on one outside it.
            View overlay = screen.getView().findViewById(R.id.map_overlay);
            View panel = screen.getView().findViewById(R.id.container_map_option);
            // One pixel inside the panel's bottom-right corner, so the touch falls on the panel
            // and the options stay visible.
            touch(overlay, new PointF(panel.getRight() - 1, panel.getBottom() - 1));
            assertEquals(View.VISIBLE, options.getVisibility());
            // Ten pixels left of and below the panel's bottom-left corner, outside it, so the
            // options close.
            touch(overlay, new PointF(panel.getLeft() - 10, panel.getBottom() + 10));
            assertEquals(View.GONE, options.getVisibility());
        }
    }

    /**
     * Compares with ==, so the test depends on each marker's latitude equalling the stored literal
     * exactly; a missing marker fails the test with an AssertionError.
     */
    private static Marker marker(GoogleMap map, double latitude) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().latitude == latitude) {
                return marker;
            }
        }
        throw new AssertionError("no marker at " + latitude);
    }

    private static boolean inside(View view, PointF point) {
        // The bounds are strict, so a point at 0 or on the far edge counts as outside.
        return point.x > 0 && point.y > 0 && point.x < view.getWidth() && point.y < view.getHeight();
    }

    private static void tap(View view, PointF point) {
        touch(view, point);
        // Differs from touch only by this waitUntil call, whose condition is already true.
        waitUntil(() -> true);
    }

    private static void touch(View view, PointF point) {
        // A DOWN at time 0 and an UP at time 10 on the same point form a tap rather than a drag;
        // the coordinates are relative to the view that receives them.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, point.x, point.y, 0));
    }
}
