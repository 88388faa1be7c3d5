/*
 * Tests SpeedTestDBAccess and its content provider under Robolectric. Results go in through the
 * access object or a ContentResolver, and they are read back through plain queries, sort and
 * filter clauses, paging, detail queries and deletion. The static result helper builds a Result
 * whose timestamp and upload speed derive from its arguments, and DBExportImportTaskTest reuses
 * it. The two upgrade tests write a version-2 schema straight into the database file before the
 * first read through dba, so that read runs the upgrade. They then poll, because the results are
 * copied later on the main looper.
 */
package ch.dorlavo.speedtest2.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;

import ch.dorlavo.speedtest.data.MobileIntervalLog;
import ch.dorlavo.speedtest.data.TestDetails;
import ch.dorlavo.speedtest.library.data.model.mobile.LogEntry;
import ch.dorlavo.speedtest2.db.model.Result;
import ch.dorlavo.speedtest2.db.model.ResultDetail;
import ch.dorlavo.speedtest2.service.SpeedTestResult;
import ch.dorlavo.speedtest2.utils.FilterEnum;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SortEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestDBTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SpeedTestDBAccess dba = SpeedTestDBAccess.getInstance(context);

    /**
     * Builds a result whose timestamp is 1700000000000 plus one second per test id, and whose
     * upload speed is half the download. For example, result(2, 3, 5000000, ...) gets timestamp
     * 1700000003000 and upload 2500000. The varargs are read as key/value pairs, and each pair is
     * stored as a string detail of type "s".
     */
    public static Result result(long series, long test, double down, String connection, boolean success, String... details) {
        Result result = new Result();
        result.setTimestamp(1700000000000.0 + 1000 * test);
        result.setSeriesId(series);
        result.setTestId(test);
        result.setSpeedDown(down);
        result.setSpeedUp(down / 2);
        result.setRtt(20);
        result.setConnection(connection);
        result.setUserLocation("Indoor");
        result.setServerName("speedtest-server.example");
        result.setSuccess(success);
        result.setErrorMessage("");
        // Steps by two, so an odd number of detail arguments makes details[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < details.length; i += 2) {
            ResultDetail detail = new ResultDetail();
            detail.setKey(details[i]);
            detail.setType("s");
            detail.setString(details[i + 1]);
            result.getResultDetailList().add(detail);
        }
        return result;
    }

    /**
     * Selects only _id from test_result with the given where clause, arguments, order, limit and
     * offset, and returns the ids in the order the query yields them. The cast expects the row map
     * to hold each _id as a Long.
     */
    private List<Long> ids(String where, List<String> args, String orderBy, Integer limit, Long offset) {
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> row : dba.query("_id", "test_result", where, orderBy, limit, offset, args)) {
            ids.add((Long) row.get("_id"));
        }
        return ids;
    }

    @Test
    public void resultsAreStoredReadSortedFilteredPagedAndDeleted() {
        // No speeds are set on this measurement, and the read-back check below expects -1.0 as its
        // download speed.
        SpeedTestResult measured = new SpeedTestResult(1, 1);
        measured.setTimestamp(1700000000000L);
        measured.setConnectionType("WIFI");
        measured.setTestServer("speedtest-server.example");
        measured.setUserLocation("Car");
        measured.setSuccess(true);
        measured.setErrorMessage("");
        // The id returned here keys the TestDetails stored next, which hold one value of each
        // type: string, long and double.
        long first = dba.insertResult(measured);
        TestDetails details = new TestDetails(first);
        details.putString("uploadedToServer", "false");
        details.putLong("deviceDistanceDuration", 120L);
        details.putDouble("deviceVelocity", 3.5);
        dba.insertTestDetails(details);
        // Both saved results belong to series 2, with download speeds of 9000000 and 5000000. Only
        // the second carries success false, which the errors-only filter below picks out.
        long second = dba.saveResult(result(2, 2, 9000000, "Mobile(LTE)", true, "connectionType", "LTE"), false, true);
        long third = dba.saveResult(result(2, 3, 5000000, "Mobile(EDGE)", false, "connectionType", "EDGE"), false, true);

        // read back, with the details
        List<Result> all = dba.getAllResults();
        // The first element is the directly inserted measurement, with its three details attached.
        assertEquals(3, all.size());
        assertEquals(-1.0, all.get(0).getSpeedDown(), 0);
        assertEquals(3, all.get(0).getResultDetailList().size());
        // Reads the details back by result id; each value comes back through the getter of the
        // type it was stored with.
        TestDetails read = dba.queryTestDetails("_id=?", Collections.singletonList(Long.toString(first)), null, null, null, null, null, null).get(0);
        assertEquals("false", read.getString("uploadedToServer"));
        assertEquals(120L, read.getLong("deviceDistanceDuration"));
        assertEquals(3.5, read.getDouble("deviceVelocity"), 0);
        assertEquals("Car", dba.findResult(all.get(0), false, true).getUserLocation());

        // sort and page
        String byDownload = SpeedTestDBAccess.buildOrderClause(SortEnum.DOWN, SortEnum.SORT_ORDER_DESC);
        // Descending by download speed orders 9000000, 5000000 and -1.0, which is second, third,
        // first.
        assertEquals(Arrays.asList(second, third, first), ids(null, null, byDownload, null, null));
        // Limit 1 with offset 1 skips the fastest row and returns only the next one, third.
        assertEquals(Collections.singletonList(third), ids(null, null, byDownload, 1, 1L));
        // The default order, ascending, returns the rows in insertion order.
        assertEquals(Arrays.asList(first, second, third), ids(null, null, SpeedTestDBAccess.buildOrderClause(SortEnum.DEFAULT, SortEnum.SORT_ORDER_ASC), null, null));

        // filter: connection types, series and servers, errors, inverted
        Object[] filter = SpeedTestDBAccess.buildFilterClause(EnumSet.of(FilterEnum.WIFI, FilterEnum.LTE), new TreeSet<Long>(), null, new TreeSet<String>());
        assertEquals(Arrays.asList(first, second), ids((String) filter[0], (List<String>) filter[1], "_id", null, null));
        // entries that add no condition leave the clause well formed
        filter = SpeedTestDBAccess.buildFilterClause(EnumSet.of(FilterEnum.EDGE, FilterEnum.MOBILE_ALL),
                new TreeSet<>(Arrays.asList(-1L, 2L)), FilterEnum.ERROR_SHOW_ONLY_ERRORS, new TreeSet<>(Arrays.asList("", "speedtest-server.example")));
        assertEquals(Collections.singletonList(third), ids((String) filter[0], (List<String>) filter[1], null, null, null));
        // With INVERT and series 2 selected, only the series-1 result comes back.
        filter = SpeedTestDBAccess.buildFilterClause(EnumSet.of(FilterEnum.INVERT), new TreeSet<>(Collections.singletonList(2L)), null, new TreeSet<String>());
        assertEquals(Collections.singletonList(first), ids((String) filter[0], (List<String>) filter[1], null, null, null));
        // This combination yields no clause at all, so the method returns null instead of an
        // array.
        assertNull(SpeedTestDBAccess.buildFilterClause(EnumSet.of(FilterEnum.ALL), new TreeSet<Long>(), FilterEnum.ERROR_SHOW_NO_ERRORS, new TreeSet<String>()));
        assertEquals(new TreeSet<>(Arrays.asList(1L, 2L)), dba.getDistinctSeriesIds());
        // With false as the second argument this yields 3, the last of the three ids issued.
        assertEquals(3L, dba.getExtremeId(SpeedTestDBContract.ResultTable.class, false, null));

        // details of a page of results, only the asked keys
        List<TestDetails> page = dba.queryTestDetails(null, null, null, null, new HashSet<>(Collections.singletonList("connectionType")), byDownload, 1, 0L);
        assertEquals(1, page.size());
        assertEquals("LTE", page.get(0).getString("connectionType"));

        // delete one result with its details, then all
        dba.deleteResults(new HashSet<>(Collections.singletonList(second)));
        assertEquals(Arrays.asList(first, third), ids(null, null, "_id", null, null));
        assertTrue(dba.queryTestDetails("_id=?", Collections.singletonList(Long.toString(second)), null, null, null, null, null, null).isEmpty());
        dba.deleteAll();
        assertTrue(dba.getAllResults().isEmpty());

        // an interval log of a phase becomes a log entry of the uploaded result
        Location location = new Location("gps");
        location.setLatitude(46.9);
        location.setLongitude(7.4);
        location.setAltitude(540);
        MobileIntervalLog log = MobileIntervalLog.create("DownloadStart", location, "WIFI", null);
        // The log id set here is carried into the log entry as its log id.
        log.setLogid(3);
        LogEntry entry = log.toLogEntry();
        assertEquals("DownloadStart", entry.getPhase());
        assertEquals(3, entry.getLogId());
        assertEquals(46.9, entry.getPosition().getLatitude(), 0);
        assertEquals(1, entry.getPosition().getGPSLock());
    }

    @Test
    public void providerServesEachUriAsItAllows() {
        ContentResolver resolver = context.getContentResolver();
        ContentValues server = new ContentValues();
        server.put("name", "second");
        server.put("hostname", "second.example");
        server.put("port", 80);
        // The new row gets id 2 because the seeded default server already holds id 1, so the
        // returned URI is the table URI with "/2" appended.
        Uri inserted = resolver.insert(SpeedTestDBContract.ServerTable.contentUri, server);
        assertEquals(SpeedTestDBContract.ServerTable.contentUri + "/2", inserted.toString());

        // the seeded default server and the new one, by priority and name
        Cursor cursor = resolver.query(SpeedTestDBContract.ServerTable.contentUri, new String[]{"hostname"}, null, null, "priority ASC, name ASC");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("speedtest-server.example", cursor.getString(0));
        cursor.close();
        assertEquals("second.example", dba.findServer("_id=?", new String[]{"2"}).getHostName());

        ContentValues rename = new ContentValues();
        rename.put("name", "renamed");
        // An item URI selects the row by its id; with no extra selection exactly one row changes.
        assertEquals(1, resolver.update(inserted, rename, null, null));
        // The selection is combined with the id from the URI, so no row named "other" matches and
        // nothing changes.
        assertEquals(0, resolver.update(inserted, rename, "name=?", new String[]{"other"}));
        cursor = resolver.query(inserted, new String[]{"name"}, null, null, null);
        cursor.moveToFirst();
        assertEquals("renamed", cursor.getString(0));
        cursor.close();
        resolver.delete(inserted, null, null);
        // After the delete only the seeded default server is left.
        assertEquals(1, dba.getFullServerList().size());

        long id = dba.saveResult(result(1, 1, 100, "WIFI", true, "testKey", "value"), false, true);
        // Queries the joined result and detail rows, selecting by detail key; column 1 holds the
        // detail string.
        cursor = resolver.query(SpeedTestDBContract.ResultDetailJoinTable.joinContentUri,
                new String[]{SpeedTestDBContract.ResultDetailJoinTable.Cols.resultSeriesId, SpeedTestDBContract.ResultDetailJoinTable.Cols.detailString},
                SpeedTestDBContract.ResultDetailJoinTable.Cols.detailKey + "=?", new String[]{"testKey"}, null);
        cursor.moveToFirst();
        assertEquals("value", cursor.getString(1));
        cursor.close();
        // SQLite keeps the last AUTOINCREMENT value of each table in sqlite_sequence, so seq for
        // test_result equals the id just issued.
        cursor = resolver.query(SpeedTestDBContract.BuildInSQLiteSequenceTable.contentUri, new String[]{"seq"}, "name=?", new String[]{"test_result"}, null);
        cursor.moveToFirst();
        assertEquals(id, cursor.getLong(0));
        cursor.close();
        // Updates through the table URI with a selection instead of an item URI; rename builds the
        // one-column values for rtt.
        assertEquals(1, resolver.update(SpeedTestDBContract.ResultTable.contentUri, rename("rtt", 5), "_id=?", new String[]{Long.toString(id)}));

        // Each of these pairs of URI and operation is rejected with IllegalArgumentException:
        // insert on an item URI, insert or delete on the join URI, and a query on an unknown path.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(inserted, server));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(SpeedTestDBContract.ResultDetailJoinTable.joinContentUri, server));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(SpeedTestDBContract.ResultDetailJoinTable.joinContentUri, null, null));
        Uri unknown = Uri.parse("content://ch.dorlavo.speedtest2.db.SpeedTestDBContentProvider/unknown");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
    }

    @Test
    public void upgradeCopiesTheResultsOfAnOlderSchema() throws InterruptedException {
        // Writes the older schema into the file the access object opens; its detail table has no
        // long or double columns.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("speedtest2.db"), null);
        old.execSQL("CREATE TABLE server (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, hostname TEXT, port INTEGER)");
        old.execSQL("CREATE TABLE test_result (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, series_id INTEGER, test_id INTEGER, speed_down REAL, connection TEXT)");
        old.execSQL("CREATE TABLE test_result_detail (id INTEGER, key TEXT, type TEXT, string TEXT, PRIMARY KEY (id, key))");
        old.execSQL("INSERT INTO test_result (timestamp, series_id, test_id, speed_down, connection) VALUES (1700000000000, 4, 7, 1000, 'WIFI')");
        old.execSQL("INSERT INTO test_result_detail VALUES (1, 'connectionType', 's', 'WIFI')");
        // Version 2 makes the next open of the database through dba an upgrade.
        old.setVersion(2);
        old.close();
        // Set to 99 so that the check after the upgrade can show it was reset to 0.
        PreferenceHelper.setServerListLastUpdate(context, 99L);

        // opening runs onUpgrade, which starts DBUpgradeTask on the main thread
        assertTrue(dba.getAllResults().isEmpty());
        assertEquals(0L, PreferenceHelper.getServerListLastUpdate(context));
        List<Result> results = dba.getAllResults();
        // Runs the main looper and retries up to 100 times, 100 ms apart, which is about ten
        // seconds, until the copied result shows up.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            results = dba.getAllResults();
        }
        assertEquals(1, results.size());
        assertEquals(7L, results.get(0).getTestId());
        assertEquals("WIFI", results.get(0).getResultDetailList().get(0).getString());
        // One server exists after the upgrade, although the old server table held no rows.
        assertEquals(1, dba.getFullServerList().size());
    }

    /**
     * Builds values with a single integer column; used above to change rtt.
     */
    private static ContentValues rename(String key, int value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }

    @Test
    public void upgradeKeepsTheResultsWhenOnlyTheirTableChanged() throws InterruptedException {
        // Unlike the previous test, the old detail table already has the long and double columns
        // and NOT NULL keys.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("speedtest2.db"), null);
        old.execSQL("CREATE TABLE server (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, hostname TEXT, port INTEGER)");
        old.execSQL("CREATE TABLE test_result (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, series_id INTEGER, test_id INTEGER, speed_down REAL, connection TEXT)");
        old.execSQL("CREATE TABLE test_result_detail (id INTEGER NOT NULL, key TEXT NOT NULL, type TEXT, string TEXT, long INTEGER, double REAL, PRIMARY KEY (id, key))");
        old.execSQL("INSERT INTO test_result (timestamp, series_id, test_id, speed_down, connection) VALUES (1700000000000, 4, 7, 1000, 'WIFI')");
        old.execSQL("INSERT INTO test_result_detail (id, key, type, string) VALUES (1, 'connectionType', 's', 'WIFI')");
        old.setVersion(2);
        old.close();

        // the detail table keeps its columns and is taken over as it is; DBUpgradeTask copies only the results
        assertTrue(dba.getAllResults().isEmpty());
        List<Result> results = dba.getAllResults();
        // Same wait as in the previous test: idle the main looper and retry for up to about ten
        // seconds.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            results = dba.getAllResults();
        }
        assertEquals(1, results.size());
        assertEquals(7L, results.get(0).getTestId());
        assertEquals("WIFI", results.get(0).getResultDetailList().get(0).getString());
    }
}
