package ch.dorlavo.speedtest2.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import ch.dorlavo.android.commons.ui.viewpager.CustomFragmentPagerAdapter;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest.data.TestDetails;
import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;
import ch.dorlavo.speedtest2.db.SpeedTestDBContract;
import ch.dorlavo.speedtest2.ui.utils.DrawerItemEnum;
import ch.dorlavo.stub.server.ReferenceServer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The native version's start as the launcher runs it, and what the screen tests share. */
final class UiTestSupport {

    private UiTestSupport() {
    }

    /** The reference-server stand-in on this machine, listing two test servers (First, Second on port 8080). */
    static ReferenceServer serverWithTwoTestServers() throws IOException {
        ReferenceServer server = new ReferenceServer(80, 8008).start();
        server.servers.add(server("First", "first.example", 80));
        server.servers.add(server("Second", "second.example", 8080));
        return server;
    }

    private static Map<String, Object> server(String name, String hostname, int port) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", name);
        entry.put("hostname", hostname);
        entry.put("port", port);
        entry.put("testPorts", "8008");
        entry.put("city", "Bern");
        entry.put("country", "Switzerland");
        entry.put("countryCode", "CH");
        entry.put("weighting", 1);
        return entry;
    }

    /**
     * Starts LayoutDeciderActivity and the main screen it opens (phone or tablet by screen size).
     * Robolectric keeps the app's statics between tests: the tasks that an earlier test queued
     * finish first.
     */
    static Activity start() {
        CountDownLatch queued = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        waitUntil(() -> queued.getCount() == 0);
        Robolectric.buildActivity(LayoutDeciderActivity.class).setup();
        Activity main = open(Activity.class);
        // The device has a position fix (the map centres without waiting for one).
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.95);
        fix.setLongitude(7.44);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
        waitUntil(() -> true);
        return main;
    }

    /** Builds the activity that the app started last, as the system would. */
    static <T extends Activity> T open(Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            T activity = expected.cast(Robolectric.buildActivity(type, intent).setup().get());
            waitUntil(() -> true);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the settings from the phone's drawer. */
    static SettingsActivity openSettings(PhoneMainActivity main) {
        ListView drawer = main.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemAtPosition(i) == DrawerItemEnum.SETTINGS) {
                shadowOf(drawer).performItemClick(i);
            }
        }
        return open(SettingsActivity.class);
    }

    /** The first fragment of the type in the manager or in its fragments' child managers. */
    static <T> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T child = fragment == null || !fragment.isAdded() ? null : find(fragment.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The phone's tab of the given fragment type, shown (measurement, history or map). */
    static <T extends Fragment> T showTab(PhoneMainActivity main, int index, Class<T> type) {
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(index);
        T tab = type.cast(((CustomFragmentPagerAdapter) pager.getAdapter()).getFragments().get(index));
        waitUntil(() -> tab.getView() != null);
        return tab;
    }

    /** The view of the dialog fragment of the type that the activity shows, once it is created. */
    static View dialog(FragmentActivity activity, Class<? extends DialogFragment> type) {
        waitUntil(() -> find(activity.getSupportFragmentManager(), type) != null
                && find(activity.getSupportFragmentManager(), type).getView() != null);
        return find(activity.getSupportFragmentManager(), type).getView();
    }

    /** Checks or unchecks the filter dialog's row with the text (a series, a server). */
    static void checkFilter(View filterDialog, String row, boolean checked) {
        ExpandableListView list = filterDialog.findViewById(android.R.id.list);
        ExpandableListAdapter filters = list.getExpandableListAdapter();
        for (int group = 0; group < filters.getGroupCount(); group++) {
            for (int child = 0; child < filters.getChildrenCount(group); child++) {
                View view = filters.getChildView(group, child, false, null, list);
                TextView text = view.findViewById(R.id.text);
                if (text != null && row.contentEquals(text.getText())) {
                    ((CheckBox) view.findViewById(R.id.check)).setChecked(checked);
                }
            }
        }
    }

    /** The map that the map screen shows (the Google Maps stand-in), once it is ready. */
    static GoogleMap map(MapFragment screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.map_frame)).getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0] != null);
        return map[0];
    }

    /** Runs the main looper (its clock 20 ms a step) until the condition holds, while background work goes on. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Presses the button (DialogInterface.BUTTON_*) of the alert dialog shown last. */
    static void confirm(int button) {
        Button b = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button);
        b.performClick();
        waitUntil(() -> true);
    }

    /**
     * Stores a result as the service does: its row and its details (id = the row's _id). The
     * position is "lat/lon"; a connection type; download and upload samples every 0.5 s.
     */
    static long storeResult(Context context, long series, long test, long timestamp, String connection,
                            double latitude, double longitude, boolean error, String server) {
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("series_id", series);
        values.put("test_id", test);
        values.put("speed_down", 8_000_000L * test);
        values.put("speed_up", 2_000_000L * test);
        values.put("speed_up_client", 2_000_000L * test);
        values.put("rtt", 20L);
        values.put("connection", connection);
        values.put("location", "Indoor");
        values.put("server_name", server);
        values.put("velocity", 0f);
        values.put("success", error ? 0 : 1);
        values.put("error_message", error ? "failed" : null);
        Uri row = context.getContentResolver().insert(SpeedTestDBContract.ResultTable.contentUri, values);
        long id = Long.parseLong(row.getLastPathSegment());

        TestDetails details = new TestDetails(id);
        details.putLong("testSeriesId", series);
        details.putLong("testTestId", test);
        details.putLong("testTimestamp", timestamp);
        details.putLong("userId", 4711L);
        details.putString("connectionType", connection);
        details.putString("errorDuringTest", Boolean.toString(error));
        details.putString("uploadedToServer", "true");
        details.putLong("downloadAverage", 8_000_000L * test);
        details.putLong("uploadAverage", 2_000_000L * test);
        details.putString("downloadStreamInfo", "3/4");
        details.putString("uploadStreamInfo", "1");
        details.putString("downloadResults", "1000;2000;3000");
        details.putLong("downloadDuration", 1500L);
        details.putString("uploadResults", "500;700");
        details.putLong("uploadDuration", 1000L);
        details.putDouble("deviceLatitude", latitude);
        details.putDouble("deviceLongitude", longitude);
        details.putDouble("deviceAccuracy", 30.0);
        details.putString("downloadLocationStart", latitude + "/" + longitude);
        details.putString("downloadLocationEnd", (latitude + 0.001) + "/" + longitude);
        details.putString("testServerName", server);
        SpeedTestDBAccess.getInstance(context).insertTestDetails(details);
        return id;
    }
}
