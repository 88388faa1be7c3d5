/*
 * Reads and writes the app's SQLite store of speed-test results, the key/value detail rows
 * attached to each result, and the list of test servers. Most instance methods go through the
 * ContentResolver URIs of the SpeedTestDBContract tables, or reach the SQLiteDatabase held by the
 * in-process SpeedTestDBContentProvider and run SQL on it directly. The static helpers take any
 * SQLiteDatabase, including an export file opened read-only by openDatabase. Cursors are mapped to
 * Result, ResultDetail, Server and TestDetails objects or to generic column-name maps, and static
 * builders produce ORDER BY and WHERE fragments with their bound arguments. On a writable
 * database, the direct reads and writes run inside a begin/setSuccessful/end transaction.
 */
package ch.dorlavo.speedtest2.db;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import ch.dorlavo.android.commons.utils.Utils;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest.data.TestDetails;
import ch.dorlavo.speedtest2.db.adapter.ServerCursorAdapter;
import ch.dorlavo.speedtest2.db.model.ExportManifest;
import ch.dorlavo.speedtest2.db.model.Result;
import ch.dorlavo.speedtest2.db.model.ResultDetail;
import ch.dorlavo.speedtest2.db.model.Server;
import ch.dorlavo.speedtest2.model.json.HSIServer;
import ch.dorlavo.speedtest2.model.json.HSIServerList;
import ch.dorlavo.speedtest2.service.SpeedTestResult;
import ch.dorlavo.speedtest2.utils.FilterEnum;
import ch.dorlavo.speedtest2.utils.SortEnum;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SpeedTestDBAccess {

    /**
     * The map containing the instances of this class
     */
    private static final Map<Class<? extends Context>, SpeedTestDBAccess> instances = new HashMap<Class<? extends Context>, SpeedTestDBAccess>();

    /**
     * The context
     */
    private final Context context;

    /**
     * Get instance of SpeedTestDBAccess, one per context class; null if the context is null.
     */
    public static final SpeedTestDBAccess getInstance(Context context) {
        if (context == null) {
            return null;
        }
        // Two different objects of the same Context subclass, for example two instances of one
        // Activity, get the instance created for whichever reached here first, and with it that
        // first context.
        SpeedTestDBAccess instance = instances.get(context.getClass());
        if (instance == null) {
            instance = new SpeedTestDBAccess(context);
            instances.put(context.getClass(), instance);
        }
        return instance;
    }

    /**
     * Private, so getInstance and its per-class cache are the only way to obtain an object.
     */
    private SpeedTestDBAccess(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Uses a dorlavoSpeedTest directory on external storage, created if absent. Falls back to
     * Utils.getStorageDir when external storage yields no directory.
     */
    public File getExportDir() {
        File file = null;
        File sdCard = Environment.getExternalStorageDirectory();
        if (sdCard == null) {
            file = Utils.getStorageDir(context);
        } else {
            file = new File(sdCard, "dorlavoSpeedTest");

            if (!file.exists()) {
                // The result of mkdirs is not checked, so the returned path is handed back whether
                // or not the directory could be created.
                file.mkdirs();
            }
        }
        return file;
    }

    /**
     * Returns the .zip files in exportDir that contain a manifest.xml which
     * ExportManifest.readFromXml turns into a non-null object, sorted by file name. The manifests
     * are parsed only to decide acceptance and are then discarded; getExportManifests keeps them.
     */
    public Set<File> listExportFiles(File exportDir) {
        File[] files = exportDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                // Files without the .zip suffix are rejected without being opened, and only the
                // suffix is checked, so it is case-sensitive.
                if (file.getName().endsWith(".zip")) {
                    ZipFile zipFile = null;
                    try {
                        zipFile = new ZipFile(file);
                        ZipEntry manifestEntry = zipFile.getEntry("manifest.xml");
                        if (manifestEntry == null) {
                            return false;
                        } else {
                            ExportManifest manifest = ExportManifest.readFromXml(zipFile.getInputStream(manifestEntry));
                            if (manifest == null) {
                                return false;
                            } else {
                                return true;
                            }
                        }
                    } catch(Exception e) {
                        // Any failure while opening the archive or parsing the manifest is logged
                        // at debug level, and control falls through to the final return false, so
                        // unreadable archives are skipped rather than reported.
                        Log.d(SpeedTestDBAccess.class.getSimpleName(), e.getMessage(), e);
                    } finally {
                        // The finally block closes the archive on every path, including the early
                        // returns from inside the try, so no ZipFile stays open after the filter
                        // decides.
                        if (zipFile != null) {
                            try {
                                zipFile.close();
                            } catch (IOException e) {
                                Log.d(SpeedTestDBAccess.class.getSimpleName(), e.getMessage(), e);
                            }
                        }
                    }
                }
                
                return false;
            }
            
        });
        
        // Callers must handle null, not an empty set. listFiles gives null when exportDir is not a
        // directory or cannot be read, and an empty array when nothing passed the filter; both
        // cases end here.
        if (files == null || files.length == 0) {
            return null;
        }

        // Ordering uses only the bare file name. That is enough because every entry comes from one
        // directory, where names are unique. A null on either side compares as equal.
        Set<File> set = new TreeSet<File>(new Comparator<File>() {

            public int compare(File lhsFile, File rhsFile) {
                if (lhsFile == null || rhsFile == null) {
                    return 0;
                }
                return lhsFile.getName().compareTo(rhsFile.getName());
            }
        });
        
        Collections.addAll(set, files);
        
        return set;
    }
    
    /**
     * Returns a map from each valid export archive to its parsed manifest, ordered by file name,
     * or null when none qualify. The FileFilter does the work as a side effect: every accepted
     * file's manifest is stored in fileManifestMap while listFiles runs.
     */
    public Map<File, ExportManifest> getExportManifests(File exportDir) {
        Map<File, ExportManifest> fileManifestMap = new TreeMap<File, ExportManifest>(new Comparator<File>() {

            public int compare(File lhsFile, File rhsFile) {
                if (lhsFile == null || rhsFile == null) {
                    return 0;
                }
                return lhsFile.getName().compareTo(rhsFile.getName());
            }
        });
        
        // The array returned here serves only for the emptiness check below; the entries that
        // matter were already put into fileManifestMap by accept.
        File[] exportFiles = exportDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                if (!pathname.getName().endsWith(".zip")) {
                    return false;
                }
                ZipFile zipFile = null;
                try {
                    zipFile = new ZipFile(pathname);
                    ZipEntry manifestEntry = zipFile.getEntry("manifest.xml");
                    if (manifestEntry == null) {
                        return false;
                    } else {
                        ExportManifest manifest = ExportManifest.readFromXml(zipFile.getInputStream(manifestEntry));
                        if (manifest == null) {
                            return false;
                        } else {
                            // The manifest is stored before accept returns true, so every file
                            // counted in exportFiles has a matching map entry.
                            fileManifestMap.put(pathname, manifest);
                        }
                    }
                } catch(Exception e) {
                    Log.d(SpeedTestDBAccess.class.getSimpleName(), e.getMessage(), e);
                    // A failed archive is logged and rejected, and no map entry is created for it,
                    // because the put happens only after a successful parse.
                    return false;
                } finally {
                    if (zipFile != null) {
                        try {
                            zipFile.close();
                        } catch (IOException e) {
                            Log.d(SpeedTestDBAccess.class.getSimpleName(), e.getMessage(), e);
                        }
                    }
                }
                return true;
            }

        });
        
        // When listFiles fails or no archive qualifies, null is returned instead of the empty map.
        if (exportFiles == null || exportFiles.length == 0) {
            return null;
        }
        
        return fileManifestMap;
    }

    /**
     * Resolves the on-device location of the speedtest2.db database through the context; the file
     * is not checked for existence.
     */
    public File getDatabaseFile() {
        return context.getDatabasePath("speedtest2.db");
    }

    /**
     * The shorter query overloads fill the parameters they omit with null. A null orderBy, limit
     * or offset leaves that clause out of the SQL, and a null column filter keeps every column.
     */
    public List<Map<String, Object>> query(String columns, String from, String where, String orderBy, Integer limit, Long offset, List<String> whereArgs) {
        return query(columns, from, where, orderBy, limit, offset, whereArgs, null);
    }

    public List<Map<String, Object>> query(String columns, String from, String where, String orderBy, List<String> whereArgs) {
        return query(columns, from, where, orderBy, null, null, whereArgs, null);
    }

    public List<Map<String, Object>> query(String columns, String from, String where, Integer limit, Long offset, List<String> whereArgs) {
        return query(columns, from, where, null, limit, offset, whereArgs, null);
    }

    public List<Map<String, Object>> query(String columns, String from, String where, List<String> whereArgs) {
        return query(columns, from, where, null, null, null, whereArgs, null);
    }

    public List<Map<String, Object>> query(String columns, String from, String where) {
        return query(columns, from, where, null, null, null, null, null);
    }

    /**
     * Runs a SELECT on the database of the in-process SpeedTestDBContentProvider and returns rows
     * as column-name maps, via the static query. Returns null when there is no resolver, when the
     * provider is not local, or when it is not a SpeedTestDBContentProvider.
     */
    public List<Map<String, Object>> query(String columns, String from, String where, String orderBy, Integer limit, Long offset, List<String> whereArgs, Set<String> columnFilter) {
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }
        ContentProviderClient contentProviderClient = contentResolver.acquireContentProviderClient("ch.dorlavo.speedtest2.db.SpeedTestDBContentProvider");
        ContentProvider contentProvider = contentProviderClient.getLocalContentProvider();
        // The client is released as soon as the local provider object has been taken from it; the
        // provider reference is still used afterwards to reach its database.
        contentProviderClient.release();
        if (contentProvider == null) {
            return null;
        }
        SQLiteDatabase database = null;
        // getLocalContentProvider gives an object only for a provider running in this process, and
        // only SpeedTestDBContentProvider exposes the raw database, so any other provider leads to
        // the null return below.
        if (contentProvider instanceof SpeedTestDBContentProvider) {
            SpeedTestDBContentProvider speedTestDBContentProvider = (SpeedTestDBContentProvider) contentProvider;
            database = speedTestDBContentProvider.getInternalSQLiteDatabase();
        }
        if (database == null) {
            return null;
        }
        return query(database, columns, from, where, orderBy, limit, offset, whereArgs, columnFilter);
    }

    /**
     * Updates rows directly on the provider's database and returns the number of rows changed.
     * Every case in which the database cannot be reached returns 0, the same value as an update
     * that matched nothing.
     */
    public int update(String table, ContentValues values, String where, List<String> whereArgs) {
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return 0;
        }
        ContentProviderClient contentProviderClient = contentResolver.acquireContentProviderClient("ch.dorlavo.speedtest2.db.SpeedTestDBContentProvider");
        ContentProvider contentProvider = contentProviderClient.getLocalContentProvider();
        contentProviderClient.release();
        if (contentProvider == null) {
            return 0;
        }
        SQLiteDatabase database = null;
        if (contentProvider instanceof SpeedTestDBContentProvider) {
            SpeedTestDBContentProvider speedTestDBContentProvider = (SpeedTestDBContentProvider) contentProvider;
            database = speedTestDBContentProvider.getInternalSQLiteDatabase();
        }
        if (database == null) {
            return 0;
        }
        return update(database, table, values, where, whereArgs);
    }

    /**
     * Loads detail rows for a page of results in one SQL statement. A subquery picks result ids
     * from test_result using where, orderBy, limit and offset and is joined to test_result_detail,
     * optionally restricted to middleKeys and leftWhere. Example: where "success=?", limit 10,
     * offset 20 and keys {a, b} give FROM "(SELECT _id FROM test_result WHERE success=? LIMIT 10
     * OFFSET 20) AS result JOIN test_result_detail ON (result._id=test_result_detail.id)" WHERE
     * "(test_result_detail.key=? OR test_result_detail.key=?)".
     */
    public List<TestDetails> queryTestDetails(String where, List<String> whereArgs, String leftWhere, List<String> leftWhereArgs, Set<String> middleKeys, String orderBy, Integer limit, Long offset) {
        List<TestDetails> results = new ArrayList<TestDetails>();
        // Arguments are collected in textual placeholder order: the subquery's where arguments
        // first, since that subquery sits in the FROM part, then one argument per middle key, then
        // leftWhereArgs. Reordering these additions would bind values to the wrong placeholders.
        List<String> whereArgsList = new ArrayList<String>();

        String firstSelect = String.format(Locale.ENGLISH, "SELECT %s FROM %s", "_id", "test_result");
        if (where != null && !where.isEmpty()) {
            firstSelect = firstSelect.concat(String.format(Locale.ENGLISH, " WHERE %s", where));
            // whereArgs are kept only when a non-empty where is given, so arguments passed without
            // a condition are dropped.
            if (whereArgs != null) {
                whereArgsList.addAll(whereArgs);
            }
        }
        if (orderBy != null && !orderBy.isEmpty()) {
            firstSelect = firstSelect.concat(String.format(Locale.ENGLISH, " ORDER BY %s", orderBy));
        }
        if (limit != null && limit > 0) {
            firstSelect = firstSelect.concat(String.format(Locale.ENGLISH, " LIMIT %d", limit));
            // OFFSET is appended only after a positive LIMIT, because SQLite accepts OFFSET only
            // inside a LIMIT clause. A limit of null or 0 therefore also ignores offset.
            if (offset != null && offset >= 0) {
                firstSelect = firstSelect.concat(String.format(Locale.ENGLISH, " OFFSET %d", offset));
            }
        }

        // The subquery becomes a derived table aliased as result, so the join condition can refer
        // to result._id.
        firstSelect = String.format(Locale.ENGLISH, "(%s) AS %s", firstSelect, "result");
        String secondSelect = String.format(Locale.ENGLISH, "%s.*", "test_result_detail");

        firstSelect = String.format(Locale.ENGLISH, "%s JOIN %s ON (%s.%s=%s.%s)", firstSelect, "test_result_detail", "result", "_id", "test_result_detail", "id");

        String middleWhere = null;
        if (middleKeys != null && !middleKeys.isEmpty()) {
            String innerMiddleWhere = "(";
            boolean first = true;
            // Each key adds one equality test joined by OR inside parentheses. The parentheses
            // keep the group intact when leftWhere is ANDed after it.
            for (String key : middleKeys) {
                String right = String.format("%s.%s=?", "test_result_detail", "key");
                innerMiddleWhere = innerMiddleWhere.concat(!first ? " OR " : "").concat(right);
                whereArgsList.add(key);
                first = false;
            }
            middleWhere = innerMiddleWhere.concat(")");
        }
        if (leftWhere != null) {
            // leftWhere is ANDed after the key group, or stands alone when there are no keys. Its
            // arguments follow the key arguments, matching the placeholder order in the text.
            middleWhere = middleWhere == null ? leftWhere : middleWhere.concat(" AND ").concat(leftWhere);
            if (leftWhereArgs != null) {
                whereArgsList.addAll(leftWhereArgs);
            }
        }

        // The generic query overload is used. An empty argument list is passed as null so that no
        // empty array is bound.
        List<Map<String, Object>> rawResults = query(secondSelect, firstSelect, middleWhere, null, null, null, whereArgsList.isEmpty() ? null : whereArgsList);

        if (rawResults != null) {
            // Group the detail rows by result id
            final Map<Long, TestDetails> fromClause = new HashMap<Long, TestDetails>();

            // Rows are grouped by their id column into one TestDetails per result. The first row
            // seen for an id creates the object, and later rows add their key/value to it.
            for (Map<String, Object> item : rawResults) {
                TestDetails testDetailsItem;
                // The id column holds integers, which the generic query stores as Long values, so
                // this cast matches what it produces.
                Long keyItem = (Long) item.get("id");
                testDetailsItem = fromClause.get(keyItem);
                if (testDetailsItem == null) {
                    testDetailsItem = new TestDetails(keyItem.longValue());
                    fromClause.put(keyItem, testDetailsItem);
                }
                String key = (String) item.get("key");
                String type = (String) item.get("type");
                // A result whose rows all fail this key check still keeps the TestDetails created
                // above, only without any values.
                if (middleKeys != null && !middleKeys.contains(key)) {
                    continue;
                }
                // The type letter selects the column to read: s takes the string column, f the
                // double column and l the long column. A row whose chosen column is null, or whose
                // type is none of these, adds nothing.
                if (type != null) {
                    if (type.equalsIgnoreCase("s") && item.get("string") != null) {
                        testDetailsItem.putString(key, (String) item.get("string"));
                    } else if (type.equalsIgnoreCase("f") && item.get("double") != null) {
                        testDetailsItem.putDouble(key, ((Double) item.get("double")).doubleValue());
                    } else if (type.equalsIgnoreCase("l") && item.get("long") != null) {
                        testDetailsItem.putLong(key, ((Long) item.get("long")).longValue());
                    }
                }
            }

            // The raw row maps are no longer needed once grouped and are cleared here.
            rawResults.clear();

            // Output order comes from HashMap iteration over the ids. The ORDER BY in the subquery
            // decides only which results fall inside the LIMIT window, not the order in which they
            // are returned.
            Iterator<Long> iterator = fromClause.keySet().iterator();
            while (iterator.hasNext()) {
                Long key = iterator.next();
                TestDetails testDetailsItem = fromClause.get(key);
                // Groups whose TestDetails reports -1 as its id are left out of the result list.
                if (-1L != testDetailsItem.getMyTestId()) {
                    results.add(testDetailsItem);
                }
            }

            fromClause.clear();
        }

        return results;
    }

    /**
     * Sums the long column of detail rows over test_result joined with test_result_detail and
     * returns the total divided by 1024 twice. Example: a raw sum of 3145728 returns 3.0.
     * Conditions are ANDed in this order: the detail key, the connection-not-WIFI test when
     * skipWifi is set, leftWhere, then rightWhere, with arguments appended in the same order.
     */
    public double sumTrafficMegabytes(String leftWhere, List<String> leftWhereArgs, String rightWhere, List<String> rightWhereArgs, String grouByKey, boolean skipWifi) {
        String select = String.format(Locale.ENGLISH, "sum(%s)", "long");
        String groupFrom = String.format(Locale.ENGLISH, "%s JOIN %s ON (%s.%s=%s.%s)", "test_result", "test_result_detail", "test_result", "_id", "test_result_detail", "id");

        List<String> whereArgs = new ArrayList<String>();
        String where = String.format("%s.%s=?", "test_result_detail", "key");
        if (grouByKey != null && !grouByKey.isEmpty()) {
            whereArgs.add(grouByKey);
        }
        if (skipWifi) {
            where = where.concat(String.format(" AND %s.%s!=?", "test_result", "connection"));
            // WIFI is bound as an argument instead of being written into the SQL, so it is
            // compared as an exact value against the connection column.
            whereArgs.add("WIFI");
        }
        if (leftWhere != null && !leftWhere.isEmpty()) {
            where = where.concat(" AND ").concat(leftWhere);
            if (leftWhereArgs != null) {
                whereArgs.addAll(leftWhereArgs);
            }
        }
        if (rightWhere != null && !rightWhere.isEmpty()) {
            where = where.concat(" AND ").concat(rightWhere);
            if (rightWhereArgs != null) {
                whereArgs.addAll(rightWhereArgs);
            }
        }

        // The four-argument overload is used, so there is no ORDER BY and no LIMIT.
        List<Map<String, Object>> mapList = query(select, groupFrom, where, whereArgs);

        double traffic = 0;
        if (mapList != null) {
            for (Map<String, Object> item : mapList) {
                // Each row holds a single sum column, so its only value is taken. sum() over zero
                // matching rows yields SQL NULL, which arrives here as null and is skipped,
                // leaving the total at 0.
                Long tmpLong = (Long) item.values().iterator().next();
                if (tmpLong == null) {
                    continue;
                }
                traffic += tmpLong.doubleValue();
            }
        }

        return traffic / 1024.0 / 1024.0;
    }

    /**
     * Loads every stored result together with its detail rows through the provider's database. The
     * main cursor is read first, then one detail query runs per result. On a writable database all
     * of these reads share a single transaction.
     */
    public List<Result> getAllResults() {
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }
        ContentProviderClient contentProviderClient = contentResolver.acquireContentProviderClient("ch.dorlavo.speedtest2.db.SpeedTestDBContentProvider");
        ContentProvider contentProvider = contentProviderClient.getLocalContentProvider();
        contentProviderClient.release();
        if (contentProvider == null) {
            return null;
        }
        SQLiteDatabase database = null;
        if (contentProvider instanceof SpeedTestDBContentProvider) {
            SpeedTestDBContentProvider speedTestDBContentProvider = (SpeedTestDBContentProvider) contentProvider;
            database = speedTestDBContentProvider.getInternalSQLiteDatabase();
        }
        if (database == null) {
            return null;
        }
        if (!database.isReadOnly()) {
            database.beginTransaction();
        }
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s", "test_result");
        String sqlDetail = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=?", "test_result_detail", "id");
        Cursor cursor = database.rawQuery(sql, null);
        List<Result> results = null;
        if (cursor != null) {
            results = readResults(cursor);
            cursor.close();
        }
        if (results != null) {
            for (Result result : results) {
                // Results with a negative row id are returned without detail lookups.
                if (result.getAndroidId() < 0) {
                    continue;
                }
                // Detail rows are linked to their result by the detail table's id column, which
                // holds the result's _id.
                Cursor cursorDetails = database.rawQuery(sqlDetail, new String[] {
                    Long.toString(result.getAndroidId())
                });
                if (cursorDetails != null) {
                    List<ResultDetail> readResultDetails = readResultDetails(cursorDetails);
                    cursorDetails.close();
                    result.getResultDetailList().addAll(readResultDetails);
                }
            }
        }
        if (!database.isReadOnly()) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return results;
    }

    /**
     * Looks up a stored result matching the given one and returns the first row, or null. With
     * compareAllFields, every stored value column must match. Otherwise only timestamp, series_id
     * and test_id are compared. withDetails also loads the detail rows of each match.
     */
    public Result findResult(Result result, boolean compareAllFields, boolean withDetails) {
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }
        ContentProviderClient contentProviderClient = contentResolver.acquireContentProviderClient("ch.dorlavo.speedtest2.db.SpeedTestDBContentProvider");
        ContentProvider contentProvider = contentProviderClient.getLocalContentProvider();
        contentProviderClient.release();
        if (contentProvider == null) {
            return null;
        }
        SQLiteDatabase database = null;
        if (contentProvider instanceof SpeedTestDBContentProvider) {
            SpeedTestDBContentProvider speedTestDBContentProvider = (SpeedTestDBContentProvider) contentProvider;
            database = speedTestDBContentProvider.getInternalSQLiteDatabase();
        }
        if (database == null) {
            return null;
        }
        if (!database.isReadOnly()) {
            database.beginTransaction();
        }
        String sql;
        String[] selectionArgs;
        if (compareAllFields) {
            // Nullable text columns are wrapped in IFNULL(column,''), and the matching arguments
            // go through emptyIfNull, so a null field in the Result matches a NULL column.
            // Example: a null connection binds '' and meets IFNULL(connection,'') = ''.
            sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=? AND %s=? AND %s=? AND %s=? AND %s=? AND IFNULL(%s,'')=? AND IFNULL(%s,'')=? AND IFNULL(%s,'')=? AND %s=? AND %s=? AND IFNULL(%s,'')=?", "test_result", "timestamp", "speed_down", "speed_up", "speed_up_client", "rtt", "connection", "location", "server_name", "velocity", "success", "error_message");

            // Speeds are narrowed to float before formatting, the same precision readResults uses
            // when it reads them back with getFloat. The success flag is bound as 1 or 0, the way
            // saveResult and insertResult store it.
            selectionArgs = new String[] {
                    Double.toString(result.getTimestamp()),
                    Float.toString(Double.valueOf(result.getSpeedDown()).floatValue()),
                    Float.toString(Double.valueOf(result.getSpeedUp()).floatValue()),
                    Float.toString(Double.valueOf(result.getSpeedUpClient()).floatValue()),
                    Long.toString(result.getRtt()),
                    emptyIfNull(result.getConnection()),
                    emptyIfNull(result.getUserLocation()),
                    emptyIfNull(result.getServerName()),
                    Double.toString(result.getVelocity()),
                    Integer.toString(result.isSuccess() ? 1 : 0),
                    emptyIfNull(result.getErrorMessage())
            };
        } else {
            sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=? AND %s=? AND %s=?", "test_result", "timestamp", "series_id", "test_id");

            // In this mode the three key columns are bound in the same order as the placeholders:
            // timestamp, series_id, test_id.
            selectionArgs = new String[] {
                    Double.toString(result.getTimestamp()),
                    Long.toString(result.getSeriesId()),
                    Long.toString(result.getTestId())
            };
        }
        String sqlDetail = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=?", "test_result_detail", "id");
        Cursor cursor = database.rawQuery(sql, selectionArgs);
        List<Result> readResults = null;
        if (cursor != null) {
            readResults = readResults(cursor);
            cursor.close();
        }
        if (withDetails) {
            if (readResults != null) {
                for (Result res : readResults) {
                    if (res.getAndroidId() < 0) {
                        continue;
                    }
                    Cursor cursorDetails = database.rawQuery(sqlDetail, new String[] {
                        Long.toString(res.getAndroidId())
                    });
                    if (cursorDetails != null) {
                        List<ResultDetail> readResultDetails = readResultDetails(cursorDetails);
                        cursorDetails.close();
                        res.getResultDetailList().addAll(readResultDetails);
                    }
                }
            }
        }
        if (!database.isReadOnly()) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        // When several rows match, only the first returned by SQLite is used; its position depends
        // on the query plan, since no ORDER BY is given.
        if (readResults != null && !readResults.isEmpty()) {
            return readResults.get(0);
        }
        return null;
    }

    /**
     * Pairs with the IFNULL(column,'') comparisons in findResult, so that null and the empty
     * string bind the same value.
     */
    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Collects the distinct server names of test_result rows matching where, sorted in natural
     * String order by the TreeSet. When the query returns null or nothing, an empty set is
     * returned.
     */
    public Set<String> getServerNames(String where, List<String> whereArgs) {
        final Set<String> newTreeSet = new TreeSet<String>();
        List<Map<String, Object>> resultSet = query(getDistinctServerNameColumn(), "test_result", where, whereArgs);
        if (resultSet != null && !resultSet.isEmpty()) {
            for (Map<String, Object> map : resultSet) {
                newTreeSet.add((String) map.get("server_name"));
            }
        }
        return newTreeSet;
    }

    /**
     * Each sum is aliased with its column's own name, so code reading the result maps can use the
     * same keys for summed and unsummed queries.
     */
    public static String getSumColumns() {
        return String.format(Locale.ENGLISH, "sum(%s) AS %s, sum(%s) AS %s, sum(%s) AS %s", "speed_down", "speed_down", "speed_up", "speed_up", "speed_up_client", "speed_up_client");
    }

    /**
     * The alias keeps the map key as server_name, which getServerNames reads back.
     */
    public static String getDistinctServerNameColumn() {
        return String.format(Locale.ENGLISH, "distinct %s AS %s", "server_name", "server_name");
    }

    /**
     * Maps every remaining row of the cursor to a Result and closes the cursor itself, so callers
     * must not use it afterwards. A null cursor gives an empty list. Speeds and velocity are read
     * as float, rtt as int, and success is true only for the value 1.
     */
    public static List<Result> readResults(Cursor cursor) {
        List<Result> results = new ArrayList<Result>();
        if (cursor == null) {
            return results;
        }
        while (cursor.moveToNext()) {
            // Indexes are looked up by column name, so any SELECT that includes these columns
            // works, whatever its column order.
            int indexId = cursor.getColumnIndex("_id");
            int indexTimestamp = cursor.getColumnIndex("timestamp");
            int indexSeriesId = cursor.getColumnIndex("series_id");
            int indexTestId = cursor.getColumnIndex("test_id");
            int indexSpeedDown = cursor.getColumnIndex("speed_down");
            int indexSpeedUp = cursor.getColumnIndex("speed_up");
            int indexSpeedUpClient = cursor.getColumnIndex("speed_up_client");
            int indexRtt = cursor.getColumnIndex("rtt");
            int indexConnection = cursor.getColumnIndex("connection");
            int indexLocation = cursor.getColumnIndex("location");
            int indexServerName = cursor.getColumnIndex("server_name");
            int indexVelocity = cursor.getColumnIndex("velocity");
            int indexSuccess = cursor.getColumnIndex("success");
            int indexErrorMessage = cursor.getColumnIndex("error_message");

            Result result = new Result();

            result.setAndroidId(cursor.getLong(indexId));
            result.setTimestamp(cursor.getDouble(indexTimestamp));
            result.setSeriesId(cursor.getLong(indexSeriesId));
            result.setTestId(cursor.getLong(indexTestId));
            result.setSpeedDown(cursor.getFloat(indexSpeedDown));
            result.setSpeedUp(cursor.getFloat(indexSpeedUp));
            result.setSpeedUpClient(cursor.getFloat(indexSpeedUpClient));
            result.setRtt(cursor.getInt(indexRtt));
            result.setConnection(cursor.getString(indexConnection));
            result.setUserLocation(cursor.getString(indexLocation));
            result.setServerName(cursor.getString(indexServerName));
            result.setVelocity(cursor.getFloat(indexVelocity));
            result.setSuccess(cursor.getInt(indexSuccess) == 1);
            result.setErrorMessage(cursor.getString(indexErrorMessage));

            results.add(result);
        }
        cursor.close();
        return results;
    }

    /**
     * Maps every row of a test_result_detail cursor to a ResultDetail and closes the cursor
     * itself. All three value columns are copied for every row; the type column tells which one
     * carries the value. A null cursor gives an empty list.
     */
    public static List<ResultDetail> readResultDetails(Cursor cursorDetails) {
        List<ResultDetail> results = new ArrayList<ResultDetail>();
        if (cursorDetails == null) {
            return results;
        }
        while (cursorDetails.moveToNext()) {
            int indexDetailKey = cursorDetails.getColumnIndex("key");
            int indexDetailType = cursorDetails.getColumnIndex("type");
            int indexDetailString = cursorDetails.getColumnIndex("string");
            int indexDetailDouble = cursorDetails.getColumnIndex("double");
            int indexDetailLong = cursorDetails.getColumnIndex("long");

            ResultDetail detail = new ResultDetail();

            detail.setKey(cursorDetails.getString(indexDetailKey));
            detail.setType(cursorDetails.getString(indexDetailType));
            detail.setString(cursorDetails.getString(indexDetailString));
            detail.setDouble(cursorDetails.getDouble(indexDetailDouble));
            detail.setLong(cursorDetails.getLong(indexDetailLong));

            results.add(detail);
        }
        cursorDetails.close();
        return results;
    }

    /**
     * Stores a finished measurement in test_result through the ResultTable URI and returns the new
     * row id, or -1 for null input. A missing download, upload or RTT part is stored as -1.
     * velocity is always stored as 0.
     */
    public long insertResult(SpeedTestResult speedTestResult) {
        if (speedTestResult == null) {
            return -1L;
        }

        ContentValues values = new ContentValues();
        values.put("timestamp", Long.valueOf(speedTestResult.getTimestamp()));
        values.put("series_id", Long.valueOf(speedTestResult.getSeriesId()));
        values.put("test_id", Long.valueOf(speedTestResult.getTestId()));
        values.put("speed_down", Long.valueOf(speedTestResult.getDownloadResult() == null ? -1L : speedTestResult.getDownloadResult().getDataRateAvg()));
        values.put("speed_up", Long.valueOf(speedTestResult.getUploadResult() == null ? -1L : speedTestResult.getUploadResult().getDataRateAvgServer()));
        values.put("speed_up_client", Long.valueOf(speedTestResult.getUploadResult() == null ? -1L : speedTestResult.getUploadResult().getDataRateAvg()));
        // RTT is converted from nanoseconds to milliseconds
        values.put("rtt", Long.valueOf(speedTestResult.getRttResult() == null ? -1L : speedTestResult.getRttResult().getRttAvg() / 1000000L));
        values.put("connection", speedTestResult.getConnectionType());
        values.put("location", speedTestResult.getUserLocation());
        values.put("server_name", speedTestResult.getTestServer());
        values.put("velocity", Float.valueOf(0f));
        values.put("success", Integer.valueOf(speedTestResult.isSuccess() ? 1 : 0));
        values.put("error_message", speedTestResult.getErrorMessage());

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = SpeedTestDBContract.ResultTable.contentUri;
        uri = contentResolver.insert(uri, values);
        // The row id is parsed from the last segment of the URI returned by the provider's insert,
        // so this relies on that URI ending with the numeric id.
        return Long.parseLong(uri.getLastPathSegment());
    }
    
    /**
     * Writes each entry of details as its own test_result_detail row through the ResultDetailTable
     * URI, tagged s, l or f by the Java type of its value. A value that is neither String, Long
     * nor Double, for example an Integer, produces a row holding only id and key, which the type
     * checks in queryTestDetails then skip.
     */
    public void insertTestDetails(TestDetails details) {
        Iterator<String> detailKeys = details.getData().keySet().iterator();
        while (detailKeys.hasNext()) {
            ContentValues detailValues = new ContentValues();
            detailValues.put("id", Long.valueOf(details.getMyTestId()));
            String key = detailKeys.next();
            Object value = details.getData().get(key);
            detailValues.put("key", key);
            if (value instanceof String) {
                detailValues.put("type", "s");
                detailValues.put("string", (String) value);
            } else if (value instanceof Number) {
                if (value instanceof Long) {
                    detailValues.put("type", "l");
                    detailValues.put("long", Long.valueOf(((Number) value).longValue()));
                } else if (value instanceof Double) {
                    detailValues.put("type", "f");
                    detailValues.put("double", Double.valueOf(((Number) value).doubleValue()));
                }
            }
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = SpeedTestDBContract.ResultDetailTable.contentUri;
            contentResolver.insert(uri, detailValues);
        }
    }
    
    /**
     * Builds a ServerCursorAdapter over the server rows that match selection, ordered by priority
     * and then by name; returns null when the query gives no cursor. The cursor is handed to the
     * adapter and is not closed here.
     */
    public ServerCursorAdapter getServerCursorAdapter(String selection, String[] selectionArgs) {
        String[] projection = {
                "_id", "name", "hostname", "port", "active"
        };
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = SpeedTestDBContract.ServerTable.contentUri;
        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, "priority ASC, name ASC");
        if (cursor == null) {
            return null;
        }

        String[] fromColumns = {
                "name", "hostname", "port", "active"
        };
        int[] toViews = {
                R.id.name_entry, R.id.url_entry, R.id.url_entry
        };
        return new ServerCursorAdapter(context, cursor, fromColumns, toViews, 0);
    }
    
    /**
     * Returns the first server row matching selection, including its row id, or null when nothing
     * matches. The cursor is closed on both paths.
     */
    public Server findServer(String selection, String[] selectionArgs) {
        Server server = null;
        String[] projection = {
            "_id", "name", "hostname", "port", "active", "logo", "city", "country", "country_code"
        };
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = SpeedTestDBContract.ServerTable.contentUri;
        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            server = new Server();
            server.setAndroidId(cursor.getLong(cursor.getColumnIndex("_id")));
            server.setName(cursor.getString(cursor.getColumnIndex("name")));
            server.setHostName(cursor.getString(cursor.getColumnIndex("hostname")));
            server.setPort(cursor.getInt(cursor.getColumnIndex("port")));
            // Any nonzero active value counts as active.
            server.setActive(cursor.getInt(cursor.getColumnIndex("active")) == 0 ? false : true);
            server.setLogo(cursor.getString(cursor.getColumnIndex("logo")));
            server.setCity(cursor.getString(cursor.getColumnIndex("city")));
            server.setCountry(cursor.getString(cursor.getColumnIndex("country")));
            server.setCountryCode(cursor.getString(cursor.getColumnIndex("country_code")));
        }
        
        if (cursor != null) {
            cursor.close();
        }
        
        return server;
    }
    
    /**
     * Returns every active server through the ServerTable URI. Inactive rows are skipped, and the
     * row id is not copied into the Server objects, unlike in findServer.
     */
    public List<Server> getFullServerList() {
        List<Server> servers = new ArrayList<Server>();
        
        String[] projection = {
            "_id",
            "name",
            "hostname",
            "port",
            "active",
            "logo",
            "city",
            "country",
            "country_code"
        };
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = SpeedTestDBContract.ServerTable.contentUri;
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        if (cursor != null) {
        
        while (cursor.moveToNext()) {
            boolean active = cursor.getInt(cursor.getColumnIndex("active")) == 0 ? false : true;
            if (!active) {
                continue;
            }
            
            Server server = new Server();
            
            server.setName(cursor.getString(cursor.getColumnIndex("name")));
            server.setHostName(cursor.getString(cursor.getColumnIndex("hostname")));
            server.setPort(cursor.getInt(cursor.getColumnIndex("port")));
            server.setActive(true);
            server.setLogo(cursor.getString(cursor.getColumnIndex("logo")));
            server.setCity(cursor.getString(cursor.getColumnIndex("city")));
            server.setCountry(cursor.getString(cursor.getColumnIndex("country")));
            server.setCountryCode(cursor.getString(cursor.getColumnIndex("country_code")));
            
            servers.add(server);
        }
        
        cursor.close();
        }
        
        return servers;
    }
    
    /**
     * Returns all results in insertion order by _id, without detail rows. readResults closes the
     * cursor, and a null cursor yields an empty list.
     */
    public List<Result> getFullResultList() {
        String[] projection = {
                "_id",
                "timestamp",
                "series_id",
                "test_id",
                "speed_down",
                "speed_up",
                "speed_up_client",
                "rtt",
                "connection",
                "location",
                "server_name",
                "velocity",
                "success",
                "error_message"
        };
        String sortOrder = "_id ASC";
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = SpeedTestDBContract.ResultTable.contentUri;
        Cursor cursor = contentResolver.query(uri, projection, null, null, sortOrder);
        return readResults(cursor);
    }

    /**
     * Delegates with no limit, so every result that matches where is loaded.
     */
    public List<TestDetails> queryTestDetails(String where, String[] whereArgs, Set<String> aliases) {
        return queryTestDetails(where, whereArgs, (Integer) null, aliases);
    }

    /**
     * Provider-based counterpart of the SQL-join queryTestDetails: one query selects result ids,
     * then each id gets its own detail query. Only keys in aliases are kept when aliases is
     * non-null. Every result read yields a TestDetails, even one without details, and a null main
     * cursor makes the whole method return null.
     */
    public List<TestDetails> queryTestDetails(String where, String[] whereArgs, Integer limit, Set<String> aliases) {
        List<TestDetails> results = new ArrayList<TestDetails>();

        String[] projection = {
                "_id"
        };
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = SpeedTestDBContract.ResultTable.contentUri;
        // The limit travels inside the sort-order argument. Example: limit 5 gives "timestamp DESC
        // LIMIT 5", which relies on the provider placing sortOrder right after ORDER BY. Without a
        // limit there is no ordering at all.
        Cursor cursor = contentResolver.query(uri, projection, where, whereArgs, limit != null ? String.format(Locale.ENGLISH, "%s%s%s%d", "timestamp", " DESC", " LIMIT ", limit) : null);
        String[] detailProjection = {
                "id", "key", "type", "string", "long", "double"
        };
        if (cursor == null) {
            return null;
        }
        while (cursor.moveToNext()) {
            long resId = cursor.getLong(cursor.getColumnIndex("_id"));
            String detailSelection = "id=?";
            String[] detailSelectionArgs = {
                    Long.toString(resId)
            };
            ContentResolver detailContentResolver = context.getContentResolver();
            Uri detailUri = SpeedTestDBContract.ResultDetailTable.contentUri;
            Cursor detailCursor = detailContentResolver.query(detailUri, detailProjection, detailSelection, detailSelectionArgs, null);
            // A result whose detail query yields no cursor is left out of the list entirely.
            if (detailCursor == null) {
                continue;
            }
            TestDetails testDetails = new TestDetails(resId);
            if (detailCursor.moveToNext()) {
                int indexKey = detailCursor.getColumnIndex("key");
                int indexType = detailCursor.getColumnIndex("type");
                int indexString = detailCursor.getColumnIndex("string");
                int indexDouble = detailCursor.getColumnIndex("double");
                int indexLong = detailCursor.getColumnIndex("long");
                do {
                    String key = detailCursor.getString(indexKey);
                    String type = detailCursor.getString(indexType);
                    // continue in a do-while loop jumps to the while condition, so moveToNext
                    // still runs and the skipped row does not stop the loop.
                    if (aliases != null && !aliases.contains(key)) {
                        continue;
                    }
                    if (type != null) {
                        // Checking the column type for NULL keeps null values out, because a plain
                        // getDouble or getLong would otherwise turn them into a number.
                        if (type.equalsIgnoreCase("s") && detailCursor.getType(indexString) != Cursor.FIELD_TYPE_NULL) {
                            testDetails.putString(key, detailCursor.getString(indexString));
                        } else if (type.equalsIgnoreCase("f") && detailCursor.getType(indexDouble) != Cursor.FIELD_TYPE_NULL) {
                            testDetails.putDouble(key, detailCursor.getDouble(indexDouble));
                        } else if (type.equalsIgnoreCase("l") && detailCursor.getType(indexLong) != Cursor.FIELD_TYPE_NULL) {
                            testDetails.putLong(key, detailCursor.getLong(indexLong));
                        }
                    }
                } while (detailCursor.moveToNext());
            }
            detailCursor.close();
            results.add(testDetails);
        }
        
        cursor.close();
        
        return results;
    }

    /**
     * A null id set means delete every result and detail row.
     */
    public void deleteAll() {
        deleteResults((Set<Long>) null);
    }

    /**
     * Deletes results and their detail rows through the provider. With null, all details are
     * deleted, then all results, and the sqlite_sequence entry for test_result_detail is removed
     * so its ids restart; the counter of test_result is left in place. With a set, each non-null
     * id has its result row and then its detail rows deleted; an empty set deletes nothing.
     */
    public void deleteResults(Set<Long> androidIds) {
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return;
        }
        if (androidIds == null) {
            Uri uri = SpeedTestDBContract.ResultDetailTable.contentUri;
            contentResolver.delete(uri, null, null);
            uri = SpeedTestDBContract.ResultTable.contentUri;
            contentResolver.delete(uri, null, null);
            uri = SpeedTestDBContract.BuildInSQLiteSequenceTable.contentUri;
            contentResolver.delete(uri, "name=?", new String[] {
                "test_result_detail"
            });
        } else {
            Uri uri = SpeedTestDBContract.ResultTable.contentUri;
            Uri detailUri = SpeedTestDBContract.ResultDetailTable.contentUri;
            for (Long androidId : androidIds) {
                if (androidId == null) {
                    continue;
                }
                String[] selectionArgs = {
                    androidId.toString()
                };
                contentResolver.delete(uri, "_id=?", selectionArgs);
                contentResolver.delete(detailUri, "id=?", selectionArgs);
            }
        }
    }

    /**
     * Returns MIN or MAX of a column chosen by the contract class. colName defaults to _id for
     * ServerTable and to test_id for ResultTable. ResultDetailTable and every other class return
     * -1 without a query, and -1 is also returned when the cursor has no row. The variable keeps
     * its minId name for the maximum too.
     */
    public long getExtremeId(Class<?> clazz, boolean min, String colName) {
        long minId = -1L;
        // The chosen pattern is filled with the column name below, for example MAX(test_id).
        String sql = min ? "MIN(%s)" : "MAX(%s)";
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        if (SpeedTestDBContract.ServerTable.class.isAssignableFrom(clazz)) {
            String[] projection = {
                String.format(Locale.ENGLISH, sql, colName == null ? "_id" : colName)
            };
            Uri uri = SpeedTestDBContract.ServerTable.contentUri;
            cursor = contentResolver.query(uri, projection, null, null, null);
        } else if (SpeedTestDBContract.ResultTable.class.isAssignableFrom(clazz)) {
            String[] projection = {
                String.format(Locale.ENGLISH, sql, colName == null ? "test_id" : colName)
            };
            Uri uri = SpeedTestDBContract.ResultTable.contentUri;
            cursor = contentResolver.query(uri, projection, null, null, null);
        } else if (SpeedTestDBContract.ResultDetailTable.class.isAssignableFrom(clazz)) {
            return -1L;
        } else {
            return -1L;
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                minId = cursor.getLong(0);
            }
            cursor.close();
        }
        return minId;
    }

    /**
     * Returns the distinct series ids of all results in ascending order, through the TreeSet.
     */
    public Set<Long> getDistinctSeriesIds() {
        Set<Long> ids = new TreeSet<Long>();
        String[] projection = {
            String.format(Locale.ENGLISH, "DISTINCT %s", "series_id")
        };
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = SpeedTestDBContract.ResultTable.contentUri;
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids;
    }

    /**
     * Inserts one server through the ServerTable URI and returns the row id parsed from the
     * returned URI. active is stored as 1 or 0.
     */
    public long insertServer(Server server) {
        ContentValues values = new ContentValues();
        values.put("name", server.getName());
        values.put("hostname", server.getHostName());
        values.put("port", Integer.valueOf(server.getPort()));
        values.put("active", Integer.valueOf(server.isActive() ? 1 : 0));
        values.put("logo", server.getLogo());
        values.put("city", server.getCity());
        values.put("country", server.getCountry());
        values.put("country_code", server.getCountryCode());
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = SpeedTestDBContract.ServerTable.contentUri;
        uri = contentResolver.insert(uri, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * MAX(_id) over all servers; the 0 default applies when the cursor has no row.
     */
    public long getMaxServerId() {
        String[] projection = {
            String.format(Locale.ENGLISH, "MAX(%s)", "_id")
        };
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = SpeedTestDBContract.ServerTable.contentUri;
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        long maxId = 0L;
        if (cursor.moveToFirst()) {
            maxId = cursor.getLong(0);
        }
        cursor.close();
        return maxId;
    }

    /**
     * Reads every stored server, including inactive ones, into an HSIServerList. Columns are read
     * by position, so the projection order and the index arguments below must be changed together.
     */
    private HSIServerList readServerList(ContentResolver contentResolver) {
        HSIServerList hsiServers = new HSIServerList();
        String[] projection = {
                "_id", "name", "hostname", "port", "active", "logo", "city", "country", "country_code"
        };
        Uri uri = SpeedTestDBContract.ServerTable.contentUri;
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        while (cursor.moveToNext()) {
            HSIServer server = new HSIServer();
            server.setAndroidId(cursor.getLong(0));
            server.setName(cursor.getString(1));
            server.setHostname(cursor.getString(2));
            server.setPort(cursor.getInt(3));
            server.setActive(cursor.getInt(4));
            server.setLogo(cursor.getString(5));
            server.setCity(cursor.getString(6));
            server.setCountry(cursor.getString(7));
            server.setCountryCode(cursor.getString(8));
            hsiServers.getServerList().add(server);
        }
        cursor.close();
        return hsiServers;
    }

    /**
     * Makes the server table follow the given list. Stored servers that the list does not contain,
     * as decided by HSIServer.equals, are deleted first. Each incoming server is then updated when
     * a row with the same hostname and port exists, or inserted otherwise. Example: stored {A:80,
     * B:80} and incoming {A:80, C:443} update A, insert C, and return their two ids, with B
     * deleted if it is not equal to any incoming entry.
     */
    public Set<Long> syncServers(HSIServerList hsiServersByStartTime) {
        ContentResolver contentResolver = context.getContentResolver();
        HSIServerList hsiServers = readServerList(contentResolver);
        for (HSIServer server : hsiServers.getServerList()) {
            if (hsiServersByStartTime.getServerList().contains(server)) {
                continue;
            }
            // A stored server can be deleted only through its row id, so entries without one are
            // left in place.
            if (server.getAndroidId() != null) {
                Uri uri = SpeedTestDBContract.ServerTable.contentUri;
                contentResolver.delete(uri, "_id=?", new String[] {
                    "" + server.getAndroidId()
                });
            }
        }
        Set<Long> androidIds = new TreeSet<Long>();
        for (HSIServer server : hsiServersByStartTime.getServerList()) {
            ContentValues values = new ContentValues();
            values.put("name", server.getName());
            values.put("hostname", server.getHostname());
            values.put("port", server.getPort());
            values.put("active", server.getActive());
            values.put("logo", server.getLogo());
            values.put("city", server.getCity());
            values.put("country", server.getCountry());
            values.put("country_code", server.getCountryCode());
            // priority is written only when a weighting is present, so an update without one keeps
            // the stored priority.
            if (server.getWeighting() != null) {
                values.put("priority", server.getWeighting());
            }
            String[] projection = {
                "_id"
            };
            Uri uri = SpeedTestDBContract.ServerTable.contentUri;
            String where = "hostname=? AND port=?";
            String[] whereArgs = {
                    server.getHostname(), "" + server.getPort()
            };
            // hostname plus port is the lookup key; if several rows share it, only the first is
            // updated and reported.
            Cursor cursor = contentResolver.query(uri, projection, where, whereArgs, null);
            if (cursor.moveToNext()) {
                long androidId = cursor.getLong(0);
                contentResolver.update(uri, values, "_id=?", new String[] {
                        "" + androidId
                });
                androidIds.add(androidId);
            } else {
                uri = contentResolver.insert(uri, values);
                androidIds.add(Long.parseLong(uri.getLastPathSegment()));
            }
            cursor.close();
        }
        return androidIds;
    }

    /**
     * Saves a Result, usually one read from another database, and returns its new row id. With
     * makeMergeSeries the row goes into series 0 with test_id one above the current maximum there;
     * for example a maximum of 7 gives 8. When the provider's database is reachable and writable,
     * the row is inserted inside a transaction; otherwise it goes through the ResultTable URI.
     */
    public long saveResult(Result result, boolean makeMergeSeries, boolean postponeDetails) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentProviderClient contentProviderClient = contentResolver.acquireContentProviderClient("ch.dorlavo.speedtest2.db.SpeedTestDBContentProvider");
        ContentProvider contentProvider = contentProviderClient.getLocalContentProvider();
        contentProviderClient.release();
        SQLiteDatabase database = null;
        if (contentProvider instanceof SpeedTestDBContentProvider) {
            SpeedTestDBContentProvider speedTestDBContentProvider = (SpeedTestDBContentProvider) contentProvider;
            database = speedTestDBContentProvider.getInternalSQLiteDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("timestamp", Double.valueOf(result.getTimestamp()));
        // The next test id is computed before the branch, because the detail loop below also needs
        // it to rewrite the testTestId detail.
        long maxTestId = getMaxTestIdFromMergeSeries() + 1L;
        if (makeMergeSeries) {
            values.put("series_id", Long.valueOf(0L));
            values.put("test_id", Long.valueOf(maxTestId));
        } else {
            values.put("series_id", Long.valueOf(result.getSeriesId()));
            values.put("test_id", Long.valueOf(result.getTestId()));
        }
        values.put("speed_down", Double.valueOf(result.getSpeedDown()));
        values.put("speed_up", Double.valueOf(result.getSpeedUp()));
        values.put("speed_up_client", Double.valueOf(result.getSpeedUpClient()));
        values.put("rtt", Long.valueOf(result.getRtt()));
        values.put("connection", result.getConnection());
        values.put("location", result.getUserLocation());
        values.put("server_name", result.getServerName());
        values.put("velocity", Double.valueOf(result.getVelocity()));
        values.put("success", Integer.valueOf(result.isSuccess() ? 1 : 0));
        values.put("error_message", result.getErrorMessage());
        Uri uri;
        long resultId = 0L;
        if (database != null && !database.isReadOnly()) {
            database.beginTransaction();
            resultId = database.insert("test_result", null, values);
            // When postponeDetails is false the transaction ends here, and the method returns
            // right after the row insert without writing any detail rows. Only when it is true do
            // the details get written, and the transaction is then committed after them at the
            // end.
            if (!postponeDetails) {
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        } else {
            uri = contentResolver.insert(SpeedTestDBContract.ResultTable.contentUri, values);
            resultId = Long.parseLong(uri.getLastPathSegment());
        }
        if (!postponeDetails) {
            return resultId;
        }
        // The array is filled only when there is no direct database; each detail keeps its list
        // position through index.
        ContentValues[] detailValuesList = new ContentValues[result.getResultDetailList().size()];
        int index = 0;
        for (ResultDetail detail : result.getResultDetailList()) {
            ContentValues detailValues = new ContentValues();
            detailValues.put("id", Long.valueOf(resultId));
            String key = detail.getKey();
            detailValues.put("key", key);
            // In a merge series, three details are rewritten so they agree with the new row:
            // uploadedToServer is set to false, and testSeriesId and testTestId take 0 and the new
            // test id. Every other detail keeps its stored type and value; an unknown type stores
            // only id and key.
            if (makeMergeSeries && "uploadedToServer".equals(key)) {
                detailValues.put("type", "s");
                detailValues.put("string", Boolean.FALSE);
            } else if (makeMergeSeries && "testSeriesId".equals(key)) {
                detailValues.put("type", "l");
                detailValues.put("long", Long.valueOf(0L));
            } else if (makeMergeSeries && "testTestId".equals(key)) {
                detailValues.put("type", "l");
                detailValues.put("long", Long.valueOf(maxTestId));
            } else if ("s".equals(detail.getType())) {
                detailValues.put("type", "s");
                detailValues.put("string", detail.getString());
            } else if ("l".equals(detail.getType())) {
                detailValues.put("type", "l");
                detailValues.put("long", Long.valueOf(detail.getLong()));
            } else if ("f".equals(detail.getType())) {
                detailValues.put("type", "f");
                detailValues.put("double", Double.valueOf(detail.getDouble()));
            }
            // With a direct database, details are inserted one by one inside the transaction
            // opened above; otherwise they are gathered for a single bulkInsert through the
            // provider.
            if (database != null) {
                database.insert("test_result_detail", null, detailValues);
            } else {
                detailValuesList[index] = detailValues;
            }
            index++;
        }
        if (database == null) {
            contentResolver.bulkInsert(SpeedTestDBContract.ResultDetailTable.contentUri, detailValuesList);
        }
        if (database != null && !database.isReadOnly()) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return resultId;
    }

    /**
     * Highest test_id among series-0 results, the series saveResult uses for merged results. The 0
     * default applies when the cursor has no row.
     */
    public long getMaxTestIdFromMergeSeries() {
        String[] projection = {
            String.format(Locale.ENGLISH, "MAX(%s)", "test_id")
        };
        String selection = "series_id=?";
        String[] selectionArgs = {
            Long.toString(0L)
        };
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = SpeedTestDBContract.ResultTable.contentUri;
        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
        long maxId = 0L;
        if (cursor.moveToFirst()) {
            maxId = cursor.getLong(0);
        }
        cursor.close();
        return maxId;
    }

    /**
     * Builds an ORDER BY fragment. DEFAULT sorts by series_id and then by test_id; DOWN, UP and
     * RTT replace that with a single column. Any order value other than SORT_ORDER_DESC means
     * ascending. Example: DOWN with descending gives "speed_down DESC", and DEFAULT with ascending
     * gives "series_id ASC,test_id ASC". A sort value matching none of these keeps the default.
     */
    public static String buildOrderClause(SortEnum sortEnumValue, SortEnum orderEnumValue) {

        // Default
        String sort = "series_id" + (orderEnumValue == SortEnum.SORT_ORDER_DESC ? " DESC" : " ASC");
        sort = sort.concat(",").concat("test_id" + (orderEnumValue == SortEnum.SORT_ORDER_DESC ? " DESC" : " ASC"));

        if (SortEnum.DEFAULT == sortEnumValue) {
            return sort;
        } else if (SortEnum.DOWN == sortEnumValue) {
            sort = "speed_down" + (orderEnumValue == SortEnum.SORT_ORDER_DESC ? " DESC" : " ASC");
        } else if (SortEnum.UP == sortEnumValue) {
            sort = "speed_up" + (orderEnumValue == SortEnum.SORT_ORDER_DESC ? " DESC" : " ASC");
        } else if (SortEnum.RTT == sortEnumValue) {
            sort = "rtt" + (orderEnumValue == SortEnum.SORT_ORDER_DESC ? " DESC" : " ASC");
        }

        return sort;
    }

    /**
     * Builds a WHERE fragment with its bound arguments and returns Object[]{String clause,
     * List<String> args}, or null when there is no condition. The groups are ANDed in this order:
     * error state, connection types, series ids, server names. Example: error
     * ERROR_SHOW_ONLY_ERRORS, series {3} and servers {x}, with no connection type, give "success=?
     * AND (series_id=?) AND (server_name=?)" and args ["0", "3", "x"].
     */
    public static Object[] buildFilterClause(Set<FilterEnum> filterEnumSet, Set<Long> seriesIds, FilterEnum error, Set<String> servers) {
        // The three inputs are copied into TreeSets, so the caller's sets are not changed and each
        // group comes out in sorted, repeatable order. All three inputs must be non-null, since
        // each is iterated.
        Set<FilterEnum> tempFilterEnumSet = new TreeSet<FilterEnum>();
        for (FilterEnum filterEnumValue : filterEnumSet) {
            tempFilterEnumSet.add(filterEnumValue);
        }
        Set<Long> tempSeriesIds = new TreeSet<Long>();
        for (Long seriesIdItem : seriesIds) {
            tempSeriesIds.add(seriesIdItem);
        }
        Set<String> tempServers = new TreeSet<String>();
        for (String tmpServer : servers) {
            tempServers.add(tmpServer);
        }
        // Entries that give no condition are dropped first, so that every remaining entry of a
        // group adds one condition and the " OR " separators and groups stay well formed.
        tempSeriesIds.remove(-1L);
        tempServers.remove("");
        StringBuilder filterClauseBuilder = new StringBuilder();
        List<String> filterClauseArgsList = new ArrayList<String>();

        // The error condition is written first, and its argument is first in the list, matching
        // its position at the start of the clause. Any other error value adds nothing.
        if (error != null) {
            switch (error) {
            case ERROR_SHOW_ONLY_ERRORS:
                filterClauseBuilder.append("success=?");
                filterClauseArgsList.add(Integer.toString(0));
                break;
            case ERROR_SHOW_NO_ERRORS:
                filterClauseBuilder.append("success=?");
                filterClauseArgsList.add(Integer.toString(1));
                break;
            default:
                break;
            }
        }

        // ALL returns null even when an error condition was already built, so no filtering is
        // applied at all.
        if (tempFilterEnumSet.contains(FilterEnum.ALL)) {
            return null;
        }

        // INVERT is recorded before it is removed from the set, and at the end it wraps the whole
        // clause, error condition included, in NOT(...).
        boolean invertFilter = tempFilterEnumSet.contains(FilterEnum.INVERT);
        if (!tempFilterEnumSet.isEmpty()) {
            tempFilterEnumSet.remove(FilterEnum.CONNECTION);
            tempFilterEnumSet.remove(FilterEnum.MOBILE);
            tempFilterEnumSet.remove(FilterEnum._4G);
            tempFilterEnumSet.remove(FilterEnum._3G);
            tempFilterEnumSet.remove(FilterEnum._2G);
            tempFilterEnumSet.remove(FilterEnum.MIXED);
            tempFilterEnumSet.remove(FilterEnum.SERIES);
            tempFilterEnumSet.remove(FilterEnum.SERVER);
            tempFilterEnumSet.remove(FilterEnum.INVERT);
            // After these removals and the retainAll, only the nine connection-type values can
            // remain, so every entry left in the set writes one LIKE fragment in the switch below.
            tempFilterEnumSet.retainAll(EnumSet.of(FilterEnum.WIFI, FilterEnum.GPRS, FilterEnum.EDGE, FilterEnum.UMTS,
                    FilterEnum.HSDPA, FilterEnum.HSPA, FilterEnum.LTE, FilterEnum.MIXED_WIFI, FilterEnum.MIXED_MOBILE));
        }

        if (!tempFilterEnumSet.isEmpty()) {
            if (filterClauseBuilder.length() > 0 && (!tempFilterEnumSet.isEmpty() || !tempSeriesIds.isEmpty() || !tempServers.isEmpty())) {
                filterClauseBuilder.append(" AND ");
            }
            filterClauseBuilder.append("(");

            int index = 0;

            for (FilterEnum filterEnumValue : tempFilterEnumSet) {
                switch (filterEnumValue) {
                case WIFI:
                    // Connection tests are case-insensitive substring matches with the label
                    // written into the SQL, so they add no arguments. The two mixed variants
                    // compare case-sensitively against the SpeedTestConstants labels.
                    filterClauseBuilder.append(String.format("UPPER(%s) LIKE UPPER('%%%s%%')", "connection", "WIFI"));
                    break;
                case GPRS:
                    filterClauseBuilder.append(String.format("UPPER(%s) LIKE UPPER('%%%s%%')", "connection", "GPRS"));
                    break;
                case EDGE:
                    filterClauseBuilder.append(String.format("UPPER(%s) LIKE UPPER('%%%s%%')", "connection", "EDGE"));
                    break;
                case UMTS:
                    filterClauseBuilder.append(String.format("UPPER(%s) LIKE UPPER('%%%s%%')", "connection", "UMTS"));
                    break;
                case HSDPA:
                    filterClauseBuilder.append(String.format("UPPER(%s) LIKE UPPER('%%%s%%')", "connection", "HSDPA"));
                    break;
                case HSPA:
                    filterClauseBuilder.append(String.format("UPPER(%s) LIKE UPPER('%%%s%%')", "connection", "HSPA"));
                    break;
                case LTE:
                    filterClauseBuilder.append(String.format("UPPER(%s) LIKE UPPER('%%%s%%')", "connection", "LTE"));
                    break;
                case MIXED_WIFI:
                    filterClauseBuilder.append(String.format("%s LIKE '%%%s%%'", "connection", SpeedTestConstants.mixedLabel));
                    break;
                case MIXED_MOBILE:
                    filterClauseBuilder.append(String.format("%s LIKE '%%%s%%'", "connection", SpeedTestConstants.mobileLabel));
                    break;
                default:
                    ++index;
                    continue;
                }

                ++index;
                // OR is appended only between fragments; this count is right because every
                // remaining entry writes exactly one fragment.
                if (index < tempFilterEnumSet.size()) {
                    filterClauseBuilder.append(" OR ");
                }
            }

            filterClauseBuilder.append(")");
        }

        if (!tempSeriesIds.isEmpty()) {
            if (filterClauseBuilder.length() > 0) {
                filterClauseBuilder.append(" AND ");
            }
            filterClauseBuilder.append("(");

            int index = 0;

            // Each series id becomes a bound series_id=? test, ORed together inside one
            // parenthesized group that is ANDed to what came before.
            for (Long seriesId : tempSeriesIds) {
                if (seriesId == null || seriesId == -1L) {
                    continue;
                }
                filterClauseBuilder.append("series_id=?");
                filterClauseArgsList.add(seriesId.toString());
                ++index;

                if (index < tempSeriesIds.size()) {
                    filterClauseBuilder.append(" OR ");
                }
            }

            filterClauseBuilder.append(")");
        }

        if (!tempServers.isEmpty()) {
            if (filterClauseBuilder.length() > 0) {
                filterClauseBuilder.append(" AND ");
            }
            filterClauseBuilder.append("(");

            int index = 0;

            // Server names are bound as arguments in sorted order, after the series ids, which
            // matches their position in the clause text.
            for (String server : tempServers) {
                if (server == null || server.isEmpty()) {
                    continue;
                }
                filterClauseBuilder.append("server_name=?");
                filterClauseArgsList.add(server);
                ++index;

                if (index < tempServers.size()) {
                    filterClauseBuilder.append(" OR ");
                }
            }

            filterClauseBuilder.append(")");
        }

        String filterClause = filterClauseBuilder.toString();

        if (!filterClause.isEmpty()) {
            // Example: "success=? AND (series_id=?)" becomes "NOT (success=? AND (series_id=?))".
            if (invertFilter) {
                filterClause = String.format(Locale.ENGLISH, "%s(%s)", "NOT ", filterClause);
            }
            return new Object[] {
                    filterClause, filterClauseArgsList
            };
        }

        return null;
    }

    /**
     * Opens a database file such as an exported copy, or returns null when the path is not an
     * existing regular file.
     */
    public static SQLiteDatabase openDatabase(File file) {
        if (file != null && file.isFile()) {
            // Read-only, without localized collators
            return SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
        return null;
    }

    /**
     * Shorthand with no order, no limit, no arguments and no column filter.
     */
    public static List<Map<String, Object>> query(SQLiteDatabase database, String columns, String from, String where) {
        return query(database, columns, from, where, null, null, null, null, null);
    }

    /**
     * Assembles SELECT columns FROM from, adding WHERE, ORDER BY, LIMIT and OFFSET when given, and
     * returns each row as a map from column name to Long, Double, String, byte[] or null, chosen
     * by the storage class of each value. Returns null for a null database or an empty from; empty
     * columns become *. Example: limit 0 adds no LIMIT at all, so every row is returned and offset
     * is ignored.
     */
    public static List<Map<String, Object>> query(SQLiteDatabase database, String columns, String from, String where, String orderBy, Integer limit, Long offset, List<String> whereArgs, Set<String> columnFilter) {
        if (database == null) {
            return null;
        }
        if (from == null || from.isEmpty()) {
            return null;
        }
        if (columns == null || columns.isEmpty()) {
            columns = "*";
        }
        // On a writable database even this read runs inside a transaction, which is committed
        // after the cursor has been closed.
        if (!database.isReadOnly()) {
            database.beginTransaction();
        }
        String sql = String.format(Locale.ENGLISH, "SELECT %s FROM %s", columns, from);
        if (where != null && !where.isEmpty()) {
            sql = sql.concat(String.format(Locale.ENGLISH, " WHERE %s", where));
        }
        if (orderBy != null && !orderBy.isEmpty()) {
            sql = sql.concat(String.format(Locale.ENGLISH, " ORDER BY %s", orderBy));
        }
        if (limit != null && limit > 0) {
            sql = sql.concat(String.format(Locale.ENGLISH, " LIMIT %d", limit));
            if (offset != null && offset >= 0L) {
                sql = sql.concat(String.format(Locale.ENGLISH, " OFFSET %d", offset));
            }
        }
        // Every statement is logged at verbose level, with its placeholders but without the bound
        // values.
        Log.v(SpeedTestDBAccess.class.getName(), sql);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        Cursor cursor = database.rawQuery(sql, whereArgs == null ? null : whereArgs.toArray(new String[0]));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Map<String, Object> row = new HashMap<String, Object>();
                for (String columnName : cursor.getColumnNames()) {
                    // A null or empty columnFilter keeps every column; otherwise only the named
                    // ones get map entries. Columns that share a name occupy a single map key.
                    if (columnFilter == null || columnFilter.isEmpty() || columnFilter.contains(columnName)) {
                        int columnIndex = cursor.getColumnIndex(columnName);
                        switch (cursor.getType(columnIndex)) {
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(columnName, null);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(columnName, cursor.getLong(columnIndex));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(columnName, cursor.getDouble(columnIndex));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.put(columnName, cursor.getString(columnIndex));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row.put(columnName, cursor.getBlob(columnIndex));
                            break;
                        default:
                            break;
                        }
                    }
                }
                rows.add(row);
            }
            cursor.close();
        }
        if (!database.isReadOnly()) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return rows;
    }

    /**
     * Same loading as getAllResults, but for any database, for example one opened from an export
     * file with openDatabase. Returns null for a null database; otherwise every result with its
     * detail rows.
     */
    public static List<Result> readAllResults(SQLiteDatabase database) {
        if (database == null) {
            return null;
        }
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s", "test_result");
        String sqlDetail = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=?", "test_result_detail", "id");
        if (!database.isReadOnly()) {
            database.beginTransaction();
        }
        Cursor cursor = database.rawQuery(sql, null);
        List<Result> results = readResults(cursor);
        cursor.close();
        for (Result result : results) {
            if (result.getAndroidId() < 0) {
                continue;
            }
            Cursor cursorDetails = database.rawQuery(sqlDetail, new String[] {
                Long.toString(result.getAndroidId())
            });
            List<ResultDetail> readResultDetails = readResultDetails(cursorDetails);
            cursorDetails.close();
            result.getResultDetailList().addAll(readResultDetails);
        }
        if (!database.isReadOnly()) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return results;
    }

    /**
     * Reads one result by row id, with its details when withDetails is set, or returns null for a
     * null database or when no row matches. androidId must be non-null, because it is converted to
     * a string for binding.
     */
    public static Result readResult(SQLiteDatabase database, Long androidId, boolean withDetails) {
        if (database == null) {
            return null;
        }
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=?", "test_result", "_id");
        String sqlDetail = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=?", "test_result_detail", "id");
        if (!database.isReadOnly()) {
            database.beginTransaction();
        }
        Cursor cursor = database.rawQuery(sql, new String[] {
            androidId.toString()
        });
        List<Result> results = readResults(cursor);
        cursor.close();
        if (withDetails) {
            for (Result res : results) {
                if (res.getAndroidId() < 0) {
                    continue;
                }
                Cursor cursorDetails = database.rawQuery(sqlDetail, new String[] {
                    Long.toString(res.getAndroidId())
                });
                List<ResultDetail> readResultDetails = readResultDetails(cursorDetails);
                cursorDetails.close();
                res.getResultDetailList().addAll(readResultDetails);
            }
        }
        if (!database.isReadOnly()) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        if (!results.isEmpty()) {
            return results.get(0);
        }
        return null;
    }

    /**
     * Reads the active servers straight from the server table of any database, skipping rows whose
     * active value is 0. As in getFullServerList, row ids are not copied into the Server objects.
     */
    public static List<Server> readActiveServers(SQLiteDatabase database) {
        if (database == null) {
            return null;
        }
        List<Server> servers = new ArrayList<Server>();
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s", "server");
        if (!database.isReadOnly()) {
            database.beginTransaction();
        }
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            boolean active = cursor.getInt(cursor.getColumnIndex("active")) == 0 ? false : true;
            if (!active) {
                continue;
            }

            Server server = new Server();

            server.setName(cursor.getString(cursor.getColumnIndex("name")));
            server.setHostName(cursor.getString(cursor.getColumnIndex("hostname")));
            server.setPort(cursor.getInt(cursor.getColumnIndex("port")));
            server.setActive(true);
            server.setLogo(cursor.getString(cursor.getColumnIndex("logo")));
            server.setCity(cursor.getString(cursor.getColumnIndex("city")));
            server.setCountry(cursor.getString(cursor.getColumnIndex("country")));
            server.setCountryCode(cursor.getString(cursor.getColumnIndex("country_code")));

            servers.add(server);
        }
        cursor.close();
        if (!database.isReadOnly()) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return servers;
    }

    /**
     * Returns the number of updated rows, or 0 without touching the database when the database is
     * null or the table name is null or empty. A null where updates every row of the table.
     */
    public static int update(SQLiteDatabase database, String table, ContentValues values, String where, List<String> whereArgs) {
        if (database != null && table != null && !table.isEmpty()) {
            return database.update(table, values, where, whereArgs == null ? null : whereArgs.toArray(new String[0]));
        }
        return 0;
    }

    /**
     * Column expression counting all matching rows, for use as the columns argument of query.
     */
    public static String getCountColumn() {
        return "count(*)";
    }
}
