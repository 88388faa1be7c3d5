/*
 * Routes ContentResolver requests to tables of the SQLite database opened through
 * SpeedTestDBHelper, dispatching on the codes that SpeedTestDBContract.uriMatcher returns.
 * Directory codes, below 200, act on a whole table with the caller's selection. Item codes, 200
 * and above, restrict the operation to the row whose _id is the URI's last path segment. Inserts,
 * updates and deletes notify observers, and queries register their cursor on the request URI so it
 * learns of those changes. onCreate must have run before any operation, because it creates the
 * helper that every method uses.
 */
package ch.dorlavo.speedtest2.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * A content provider for the internal speed test database.
 */

public class SpeedTestDBContentProvider extends ContentProvider {

    /**
     * Set only in onCreate and shared by all operations. Each call asks it for the database again
     * instead of keeping an SQLiteDatabase field.
     */
    private SpeedTestDBHelper dbHelper;

    /**
     * The Android framework instantiates providers through this public no-argument constructor and
     * then calls onCreate, where the real setup happens.
     */
    public SpeedTestDBContentProvider() {
    }

    @Override
    public boolean onCreate() {
        // Create the instance of OpenHelper on create
        dbHelper = new SpeedTestDBHelper(getContext());
        // Returning true reports a successful start. SQLiteOpenHelper opens or creates the
        // database file only on the first getWritableDatabase call.
        return true;
    }

    /**
     * Resolve the database instance used by the provider.
     * @return The SQLite database used by the content provider.
     */
    public SQLiteDatabase getInternalSQLiteDatabase() {
        // Before onCreate has run, dbHelper is null, and callers get null instead of an exception.
        if (dbHelper != null) {
            return dbHelper.getWritableDatabase();
        } else {
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // For a URI not registered in the contract, the matcher returns UriMatcher.NO_MATCH, which
        // reaches the default branch and throws IllegalArgumentException.
        int uriMatch = SpeedTestDBContract.uriMatcher.match(uri);
        // Relies on onCreate having set dbHelper.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsAffected;

        switch (uriMatch) {
            // Directory deletes pass the caller's selection through unchanged, so a null selection
            // removes every row of the named table.
            case SpeedTestDBContract.BuildInSQLiteSequenceTable.uriCodeDir:
                rowsAffected = deleteRows(uri, uriMatch, db, SpeedTestDBContract.BuildInSQLiteSequenceTable.name, selection, selectionArgs);
                break;

            case SpeedTestDBContract.ServerTable.uriCodeDir:
                rowsAffected = deleteRows(uri, uriMatch, db, SpeedTestDBContract.ServerTable.name, selection, selectionArgs);
                break;

            case SpeedTestDBContract.ResultTable.uriCodeDir:
                rowsAffected = deleteRows(uri, uriMatch, db, SpeedTestDBContract.ResultTable.name, selection, selectionArgs);
                break;

            case SpeedTestDBContract.ResultDetailTable.uriCodeDir:
                rowsAffected = deleteRows(uri, uriMatch, db, SpeedTestDBContract.ResultDetailTable.name, selection, selectionArgs);
                break;

            // Item deletes notify and return inside the switch; in every branch the count from
            // deleteRows is returned.
            case SpeedTestDBContract.ServerTable.uriCodeItem:
                rowsAffected = deleteRows(uri, uriMatch, db, SpeedTestDBContract.ServerTable.name, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return rowsAffected;

            case SpeedTestDBContract.ResultTable.uriCodeItem:
                rowsAffected = deleteRows(uri, uriMatch, db, SpeedTestDBContract.ResultTable.name, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return rowsAffected;

            case SpeedTestDBContract.ResultDetailTable.uriCodeItem:
                rowsAffected = deleteRows(uri, uriMatch, db, SpeedTestDBContract.ResultDetailTable.name, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return rowsAffected;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Only directory deletes reach this point; they notify observers of the table URI they
        // were called with.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsAffected;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, so no MIME type is reported for any table or row.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only directory codes are handled here. An item URI such as server/7 falls to the default
        // branch and throws.
        final int uriMatch = SpeedTestDBContract.uriMatcher.match(uri);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri out;

        switch (uriMatch) {
            case SpeedTestDBContract.BuildInSQLiteSequenceTable.uriCodeDir:
                // The returned row URI is built from the table's contentUri constant, not from the
                // incoming uri.
                out = insertRow(SpeedTestDBContract.BuildInSQLiteSequenceTable.contentUri, db, SpeedTestDBContract.BuildInSQLiteSequenceTable.name, values);
                break;

            case SpeedTestDBContract.ServerTable.uriCodeDir:
                out = insertRow(SpeedTestDBContract.ServerTable.contentUri, db, SpeedTestDBContract.ServerTable.name, values);
                break;

            case SpeedTestDBContract.ResultTable.uriCodeDir:
                out = insertRow(SpeedTestDBContract.ResultTable.contentUri, db, SpeedTestDBContract.ResultTable.name, values);
                break;

            case SpeedTestDBContract.ResultDetailTable.uriCodeDir:
                out = insertRow(SpeedTestDBContract.ResultDetailTable.contentUri, db, SpeedTestDBContract.ResultDetailTable.name, values);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Observers are notified on the new row's URI, e.g. server/12, rather than on the URI
        // passed in.
        getContext().getContentResolver().notifyChange(out, null);
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unlike delete, insert and update, query also accepts the join codes 105 and 205.
        int uriMatch = SpeedTestDBContract.uriMatcher.match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        SQLiteQueryBuilder builder;

        switch (uriMatch) {
            case SpeedTestDBContract.BuildInSQLiteSequenceTable.uriCodeDir:
                builder = buildQuery(uri, uriMatch, db, SpeedTestDBContract.BuildInSQLiteSequenceTable.name);
                break;

            case SpeedTestDBContract.ServerTable.uriCodeDir:
                builder = buildQuery(uri, uriMatch, db, SpeedTestDBContract.ServerTable.name);
                break;

            case SpeedTestDBContract.ResultTable.uriCodeDir:
                builder = buildQuery(uri, uriMatch, db, SpeedTestDBContract.ResultTable.name);
                break;

            case SpeedTestDBContract.ResultDetailTable.uriCodeDir:
                builder = buildQuery(uri, uriMatch, db, SpeedTestDBContract.ResultDetailTable.name);
                break;

            // The full JOIN clause becomes the builder's table, so the query spans results and
            // their details, and columns are best named as in ResultDetailJoinTable.Cols.
            case SpeedTestDBContract.ResultDetailJoinTable.uriCodeDir:
                builder = buildQuery(uri, uriMatch, db, SpeedTestDBContract.ResultDetailJoinTable.joinClause);
                break;

            // Item codes share buildQuery with directory codes. buildQuery adds the _id
            // restriction itself because these codes are 200 or above.
            case SpeedTestDBContract.ServerTable.uriCodeItem:
                builder = buildQuery(uri, uriMatch, db, SpeedTestDBContract.ServerTable.name);
                break;

            case SpeedTestDBContract.ResultTable.uriCodeItem:
                builder = buildQuery(uri, uriMatch, db, SpeedTestDBContract.ResultTable.name);
                break;

            case SpeedTestDBContract.ResultDetailTable.uriCodeItem:
                builder = buildQuery(uri, uriMatch, db, SpeedTestDBContract.ResultDetailTable.name);
                break;

            case SpeedTestDBContract.ResultDetailJoinTable.uriCodeItem:
                builder = buildQuery(uri, uriMatch, db, SpeedTestDBContract.ResultDetailJoinTable.joinClause);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The two nulls are groupBy and having. The caller's selection is ANDed with any _id
        // condition that buildQuery appended.
        Cursor cursor = builder.query(
                db,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );
        // Registering the request URI lets later notifyChange calls on that URI signal this
        // cursor's observers that its data changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Mirrors delete. Directory codes use the caller's selection; item codes restrict the
        // update to one _id and notify inside the switch.
        int uriMatch = SpeedTestDBContract.uriMatcher.match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsAffected;

        switch (uriMatch) {
            case SpeedTestDBContract.BuildInSQLiteSequenceTable.uriCodeDir:
                rowsAffected = updateRows(uri, uriMatch, db, SpeedTestDBContract.BuildInSQLiteSequenceTable.name, values, selection, selectionArgs);
                break;

            case SpeedTestDBContract.ServerTable.uriCodeDir:
                rowsAffected = updateRows(uri, uriMatch, db, SpeedTestDBContract.ServerTable.name, values, selection, selectionArgs);
                break;

            case SpeedTestDBContract.ResultTable.uriCodeDir:
                rowsAffected = updateRows(uri, uriMatch, db, SpeedTestDBContract.ResultTable.name, values, selection, selectionArgs);
                break;

            case SpeedTestDBContract.ResultDetailTable.uriCodeDir:
                rowsAffected = updateRows(uri, uriMatch, db, SpeedTestDBContract.ResultDetailTable.name, values, selection, selectionArgs);
                break;

            case SpeedTestDBContract.ServerTable.uriCodeItem:
                rowsAffected = updateRows(uri, uriMatch, db, SpeedTestDBContract.ServerTable.name, values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return rowsAffected;

            case SpeedTestDBContract.ResultTable.uriCodeItem:
                rowsAffected = updateRows(uri, uriMatch, db, SpeedTestDBContract.ResultTable.name, values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return rowsAffected;

            case SpeedTestDBContract.ResultDetailTable.uriCodeItem:
                rowsAffected = updateRows(uri, uriMatch, db, SpeedTestDBContract.ResultDetailTable.name, values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return rowsAffected;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Only directory updates reach this point, notifying on the table URI they were called
        // with.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsAffected;
    }

    /* -----------------------------------------------------------------------------------------------
     * Private
     * -----------------------------------------------------------------------------------------------
     */

    private int deleteRows(Uri uri, int uriMatch, SQLiteDatabase db,
                           String table, String selection, String[] selectionArgs) {
        int rowsAffected;
        // The last segment is read for every code but used only for item codes. For a directory
        // URI it is just the table name.
        String id = uri.getLastPathSegment();
        // The directory codes are 101 to 105, and the item codes 202 to 205 address one row. The
        // matcher's '#' wildcard accepts only digits, so the id segment is numeric.
        if (uriMatch < 200) {
            rowsAffected = db.delete(table, selection, selectionArgs);
        } else if (TextUtils.isEmpty(selection)) {
            // For .../server/7 with no selection, the clause becomes "_id=7". selectionArgs is
            // dropped because this clause has no placeholders.
            rowsAffected = db.delete(table, "_id=" + id, null);
        } else {
            // With selection "active=?" and args {"1"}, the clause becomes "_id=7 AND active=?".
            // The id adds no placeholder, so the args still line up.
            rowsAffected = db.delete(table, "_id=" + id + " AND " + selection, selectionArgs);
        }
        return rowsAffected;
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 on error, and that number becomes the
     * last path segment, e.g. a row id of 12 gives server/12.
     */
    private Uri insertRow(final Uri contentUri, final SQLiteDatabase db, final String table, final ContentValues values) {
        final long id = db.insert(table, null, values);
        return contentUri
                .buildUpon()
                .appendPath(String.valueOf(id))
                .build();
    }

    /**
     * Creates a fresh builder per query. The table argument may be a plain table name or the join
     * clause.
     */
    private SQLiteQueryBuilder buildQuery(Uri uri, int uriMatch, SQLiteDatabase db, String table) {
        SQLiteQueryBuilder out = new SQLiteQueryBuilder();
        String id;
        // Directory codes query the whole table and leave all filtering to the selection passed to
        // builder.query.
        if (uriMatch < 200) {
            out.setTables(table);
        } else {
            out.setTables(table);
            id = uri.getLastPathSegment();
            // appendWhere stores this condition in the builder, which ANDs it with the caller's
            // selection when query runs. For server/7 with selection "active=1", only row 7 is
            // returned, and only if it is active.
            out.appendWhere("_id=" + id);
        }
        return out;
    }

    /**
     * Uses the same three cases as deleteRows. contentValues supplies the new column values, and
     * for item URIs the selection is combined with the _id condition in the same way, e.g. "_id=7
     * AND active=?".
     */
    private int updateRows(Uri uri, int uriMatch, SQLiteDatabase db,
                           String table, ContentValues contentValues, String selection, String[] selectionArgs) {
        int rowsAffected;
        String id = uri.getLastPathSegment();
        if (uriMatch < 200) {
            rowsAffected = db.update(table, contentValues, selection, selectionArgs);
        } else if (TextUtils.isEmpty(selection)) {
            rowsAffected = db.update(table, contentValues, "_id=" + id, null);
        } else {
            rowsAffected = db.update(table, contentValues, "_id=" + id + " AND " + selection, selectionArgs);
        }
        return rowsAffected;
    }
}
