package ch.dorlavo.speedtest2.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ch.dorlavo.speedtest2.db.task.DBUpgradeTask;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Opens "speedtest2.db" and builds its schema from SQL assets under "db/". On an upgrade it keeps
 * past results only when their column names still match the new schema.
 */
public class SpeedTestDBHelper extends SQLiteOpenHelper {

    private final Context context;

    public SpeedTestDBHelper(Context context) {
        // Raising this version number makes the next open call onUpgrade, which drops the server
        // table and re-seeds it.
        super(context, "speedtest2.db", null, 3);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The order matters. The tables must exist before the restore steps can compare their
        // columns with the backups. The default servers go in last, into the newly created server
        // table. On a fresh install there are no backup tables, so the restore steps do nothing.
        db.execSQL(SpeedTestDBContract.ServerTable.formatTemplate(readSqlAsset(context, "server.sql")));
        db.execSQL(SpeedTestDBContract.ResultTable.formatTemplate(readSqlAsset(context, "test_result.sql")));
        db.execSQL(SpeedTestDBContract.ResultDetailTable.formatTemplate(readSqlAsset(context, "test_result_detail.sql")));
        // The restore step is given the drop statement for the empty table just created, so it can
        // be replaced by the backup.
        restoreTableIfColumnsMatch(db, "test_result", "test_result_backup", "DROP TABLE IF EXISTS test_result");
        restoreTableIfColumnsMatch(db, "test_result_detail", "test_result_detail_backup", "DROP TABLE IF EXISTS test_result_detail");
        executeSqlScript(context, db, "server_default.sql");
    }

    // Method is called during an upgrade of the database,
    // e.g. if you increase the database version
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(getClass().getName(), "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // delete server table
        db.execSQL("DROP TABLE IF EXISTS server");

        // Result tables are renamed rather than dropped, so onCreate can move them back. If the
        // columns differ, the "_backup" tables stay in place and DBUpgradeTask copies their rows.
        renameTablesToBackup(db);

        // reset last update of the server list
        PreferenceHelper.setServerListLastUpdate(context, 0L);

        onCreate(db);

        // Backup tables whose columns differ from the new ones are still there: copy their rows
        // into the new tables. The task is started on the main thread, as AsyncTask requires.
        new Handler(Looper.getMainLooper()).post(() -> new DBUpgradeTask(context).execute(db));
    }

    private void renameTablesToBackup(SQLiteDatabase db) {
        // rename tables to '_backup'
        db.execSQL(String.format(Locale.ENGLISH, "ALTER TABLE %s RENAME TO %s", "test_result", "test_result_backup"));
        db.execSQL(String.format(Locale.ENGLISH, "ALTER TABLE %s RENAME TO %s", "test_result_detail", "test_result_detail_backup"));

    }

    /**
     * Compares only the sets of column names, so column order and types are ignored. For example,
     * new {_id, a, b} against backup {_id, a} is not equal, and nothing is restored. Returns false
     * only when column names could not be read. It returns true both when the backup was restored
     * and when it was left alone. onCreate ignores the result.
     */
    private boolean restoreTableIfColumnsMatch(SQLiteDatabase db, String tableName, String tableNameBackup, String statementDropTable) {

        // check if backup table exists
        boolean tableBackupExists = false;
        try {
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableNameBackup});
            tableBackupExists = cursor != null && cursor.moveToNext();
            if (cursor != null) cursor.close();
        } catch (SQLException e) {
            Log.e(getClass().getName(),
                    "A problem occurred while checking whether or not the backup table '"
                            + tableNameBackup + "' exists or not.", e);
        }
        // return true, if no backup table exists, because then there is nothing to restore
        if (!tableBackupExists) {
            Log.d(getClass().getName(), "The backup table '" + tableNameBackup + "' for table '" + tableName + "' does not exist. Nothing to do");
            return true;
        }
        // fetch columns from new table
        Set<String> columnNamesNewTable = new HashSet<String>();
        try {
            // fetch the column information from the new table
            Cursor cursor = db.rawQuery(String.format(Locale.ENGLISH, "PRAGMA table_info(%s)", tableName), null);
            while (cursor.moveToNext()) {
                columnNamesNewTable.add(cursor.getString(cursor.getColumnIndex("name")));
            }
            cursor.close();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "A problem occurred while fetching PRAGMA 'table_info' from table '"
                    + tableName + "'.", e);
        }

        // An empty set means the query failed or the table does not exist. The restore is
        // abandoned and the backup is left as it is.
        if (columnNamesNewTable.isEmpty()) {
            Log.w(getClass().getName(), "Could not fetch any column names from table " + tableName);
            return false;
        }

        // fetch columns from backup table
        Set<String> columnNamesBackupTable = new HashSet<String>();
        try {
            // fetch the column information from the backuped table
            Cursor cursor = db.rawQuery(String.format(Locale.ENGLISH, "PRAGMA table_info(%s)", tableNameBackup), null);
            while (cursor.moveToNext()) {
                columnNamesBackupTable.add(cursor.getString(cursor.getColumnIndex("name")));
            }
            cursor.close();
        } catch (SQLException e) {
            Log.e(getClass().getName(),
                    "A problem occurred while fetching PRAGMA 'table_info' from backup table '"
                            + tableNameBackup + "'.", e);
        }

        if (columnNamesBackupTable.isEmpty()) {
            Log.w(getClass().getName(), "Could not fetch any column names from backup table " + tableNameBackup);
            return false;
        }

        // check if the columns from the new table are same to the ones from the backuped table
        if (columnNamesNewTable.equals(columnNamesBackupTable)) {
            // all columns are equal. Restore the backup table.
            // this is done by dropping the already created, but not used additional table.
            db.execSQL(statementDropTable);
            // and rename the backup table to original table name
            db.execSQL(String.format(Locale.ENGLISH, "ALTER TABLE %s RENAME TO %s", tableNameBackup, tableName));
        }
        return true;
    }

    /**
     * Executes every non-empty, non-comment line of the given asset below "db/" as a SQL statement.
     */
    protected static void executeSqlScript(Context context, SQLiteDatabase db, String assetName) {
        BufferedReader reader = null;
        InputStream in = null;
        try {
            in = context.getAssets().open("db/" + assetName);

            reader = new BufferedReader(new InputStreamReader(in));
            String line = null;
            // Each line must hold one complete statement, because a statement spread over several
            // lines is executed in pieces. Only lines starting with "--" in the first column are
            // skipped; indented comments are executed.
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("--")) {
                    // skip empty and comment lines
                    continue;
                }
                db.execSQL(line);
            }
        } catch (IOException e) {
            Log.d(SpeedTestDBHelper.class.getSimpleName(), e.getMessage(), e);
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                Log.d(SpeedTestDBHelper.class.getSimpleName(), e.getMessage(), e);
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Log.d(SpeedTestDBHelper.class.getSimpleName(), e.getMessage(), e);
            }
        }
    }

    /**
     * Returns the whole asset, without blank and "--" lines, as one string for a single execSQL
     * call. After an IOException it returns whatever was read so far, which may be empty.
     */
    protected static String readSqlAsset(Context context, String assetName) {
        StringBuilder builder = new StringBuilder();
        InputStream in = null;
        BufferedReader reader = null;
        String line = null;
        try {
            in = context.getAssets().open("db/" + assetName);
            reader = new BufferedReader(new InputStreamReader(in));

            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("--")) {
                    // skip empty and comment lines
                    continue;
                }
                // The separator keeps tokens on neighbouring lines apart. For example, "a" and "b"
                // become "a \nb \n".
                builder.append(line).append(" \n");
            }
        } catch (IOException e) {
            Log.d(SpeedTestDBHelper.class.getSimpleName(), e.getMessage(), e);
        }

        // close reader
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                Log.d(SpeedTestDBHelper.class.getSimpleName(), e.getMessage(), e);
            }
        }
        // close read asset
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Log.d(SpeedTestDBHelper.class.getSimpleName(), e.getMessage(), e);
            }
        }
        return builder.toString();
    }
}
