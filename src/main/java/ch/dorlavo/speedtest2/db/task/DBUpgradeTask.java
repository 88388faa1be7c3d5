package ch.dorlavo.speedtest2.db.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An asynchronous task to execute the database upgrade transactions
 * with a proper progress bar displayed.
 */
public class DBUpgradeTask extends AsyncTask<SQLiteDatabase, Integer, Boolean> {

	private SpeedTestDBAccess dbAccess;
	private ProgressDialog progressDialog;
    private boolean showDialog;
	private Context context;

    /** An optional handler to additionally handle processing outside this task's scope. */
    private IAdditionalHandler additionalHandler;
	
	/** The Android internal style dependent resource IDs for the alert dialog. */
	private final int parentPanelId;
	/**
	 * getIdentifier returns 0 when the platform has no such id. Every findViewById result in
	 * onPreExecute is null-checked, so a missing id only skips that cosmetic change.
	 */
	private final int contentPanelId;
	private final int customPanelId;
	private final int messageId;
	private final int progressPercentId;
	private final int progressNumberId;
	
	/** A reference to the message view for additional UI updates. */
	private View messageView;

	/**
	 * Constructor of upgrade task associated with a UI related context.
	 * @param context
	 */
	public DBUpgradeTask(Context context) {
        
		this.context = context;
		// Shared instance from SpeedTestDBAccess.getInstance.
		dbAccess = SpeedTestDBAccess.getInstance(context);
		
		// Show a progress dialog.
		progressDialog = new ProgressDialog(context, R.style.dorlavoDialog);
		progressDialog.setMessage("");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the dialog stays up until finishUpgrade dismisses it.
		progressDialog.setCancelable(false);

        // Standard Android style is used on the progress dialog, therefore
        // the resource identifiers to apply new styles are fetched dynamically.
		parentPanelId = Resources.getSystem().getIdentifier("parentPanel", "id", "android"); 
		contentPanelId = Resources.getSystem().getIdentifier("contentPanel", "id", "android"); 
		customPanelId = Resources.getSystem().getIdentifier("customPanel", "id", "android"); 
		messageId = Resources.getSystem().getIdentifier("message", "id", "android");
		progressPercentId = Resources.getSystem().getIdentifier("progress_percent", "id", "android");
		progressNumberId = Resources.getSystem().getIdentifier("progress_number", "id", "android");
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread. The 250 ms pause below holds that thread while the dialog lays
		// out.
		super.onPreExecute();

        // Only display a progress dialog if such a dialog was requested.
        if (showDialog) {

            // Give some time for the dialog to be fully set before the process is started.
            progressDialog.show();
            try { Thread.sleep(250); } catch (InterruptedException ex) {
                Log.d(this.getClass().getSimpleName(), ex.getMessage(), ex);
            }

            // Some cosmetic changes.
            if (progressDialog.getWindow() == null)
                return;

            // Change the alert dialog style.
            Window window = progressDialog.getWindow();
            if (window == null)
                return;

            // Each styling step applies only to views found in this dialog's layout.
            View view = window.findViewById(parentPanelId);
            if (view != null) {
                view.setBackgroundResource(R.drawable.toast_bg_shape);
            }

            view = window.findViewById(contentPanelId);
            if (view != null) {
                view.setBackgroundResource(android.R.color.transparent);
            }

            view = window.findViewById(customPanelId);
            if (view != null) {
                view.setBackgroundResource(android.R.color.transparent);
            }

            // Change some text colors.
            messageView = window.findViewById(messageId);
            // Kept in a field for later UI updates after onPreExecute.
            if (messageView != null) {
                ((TextView)messageView).setTextColor(context.getResources().getColor(R.color.dorlavoDarkBlue));
            }

            view = window.findViewById(progressPercentId);
            if (view != null) {
                ((TextView)view).setTextColor(context.getResources().getColor(R.color.dorlavoDarkBlue));
            }

            view = window.findViewById(progressNumberId);
            if (view != null) {
                ((TextView)view).setTextColor(context.getResources().getColor(R.color.dorlavoDarkBlue));
            }
        }
	}
	
	@Override
	protected Boolean doInBackground(SQLiteDatabase... db) {

        // Runs on a worker thread. Only the first database passed to execute() is used.
        return upgradeDatabase(db);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		
		updateProgress(values);
	}

	@Override
	protected void onPostExecute(Boolean result) {

		finishUpgrade(result);
	}
	

	/**
	 * Execute the upgrade steps which are to restore any backed up data from a table used in
	 * previous app version to a new model used in current version. 
	 * @param db  The database object on which the updates should be performed.
	 * @return false if no database was given or restoring the 'test_result' backup failed, true otherwise.
	 */
	protected Boolean upgradeDatabase(SQLiteDatabase... db) {
		
		// Report to the user about an ongoing process.
		publishProgress(R.string.task_dbupgrade_msg);
		
		// Pause a while to let the user have the chance to see the dialog popup on low execution time devices.
		try { Thread.sleep(1000); } catch (InterruptedException ex) {
			Log.d(this.getClass().getSimpleName(), ex.getMessage(), ex);
		}

		// A secure operation which requires a database handler.
		if (db == null || db.length == 0)
			return false;
		// Any further databases in the array are ignored.
		SQLiteDatabase database = db[0];
        // setTransactionSuccessful is reached unless restoring test_result fails, in which case
        // endTransaction rolls back.
        database.beginTransaction();

		// Restore 'test_result' values using the backup table, if it exists.
		boolean backupExists = false;
		try {
			// The table name is a bound parameter. Any returned row means the backup table exists.
			Cursor cursor = database.rawQuery(
					"SELECT name FROM sqlite_master WHERE type='table' AND name=?",
					new String[] { "test_result_backup" });
			if (cursor != null && cursor.moveToNext()) {
				backupExists = true;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLException ex) {
			Log.e(this.getClass().getName(),
					"A problem occurred while checking whether or not the backup table "
							+ "'test_result_backup' exists or not.", ex);
		}

		if (backupExists) {
			// restoreTable takes the destination first and the source second.
			if (!restoreTable(database, "test_result", "test_result_backup")) {
                // Report to the user about errors or wrong steps.
                publishProgress(R.string.task_dbupgrade_error);

                // Pause a while to let the user have the chance to see the dialog popup on low execution time devices.
                try { Thread.sleep(1000); } catch (InterruptedException ex) {
                    Log.d(this.getClass().getSimpleName(), ex.getMessage(), ex);
                }
                // Ending without marking success rolls back everything done inside this
                // transaction.
                database.endTransaction();
                return false;
            }
		}

		// Restore 'test_result_detail' values using the backup table, if it exists.
		backupExists = false;
		try {
			Cursor cursor = database.rawQuery(
					"SELECT name FROM sqlite_master WHERE type='table' AND name=?",
					new String[] { "test_result_detail_backup" });
			if (cursor != null && cursor.moveToNext()) {
				backupExists = true;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLException ex) {
			Log.e(this.getClass().getName(),
					"A problem occurred while checking whether or not the backup table "
							+ "'test_result_detail_backup' exists or not.", ex);
		}

		if (backupExists) {
			if (restoreTable(database, "test_result_detail",
					"test_result_detail_backup")) {
                // Report to the user about a successfully finished upgrade.
                publishProgress(R.string.task_dbupgrade_success);
			} else {
                // Report to the user about errors or wrong steps.
                publishProgress(R.string.task_dbupgrade_error);
            }
		}
		
		// Pause a while to let the user have the chance to see the dialog popup on low execution time devices.
		try { Thread.sleep(1000); } catch (InterruptedException ex) {
			Log.d(this.getClass().getSimpleName(), ex.getMessage(), ex);
		}
        // Commits whatever was restored above.
        database.setTransactionSuccessful();
        database.endTransaction();
		return true;
	}
	
	/**
	 * Try to copy all values from one table to another.
	 * This is used during an upgrade where a backup table was created and its values should be restored for the new table.
	 * @param sourceTable The source table from which values should be copied
	 * @param destinationTable The destination table to where the values should be inserted.
	 * return false if no columns of the source table could be fetched or the insert failed, true otherwise.
	 */
	private boolean restoreTable(SQLiteDatabase db, String destinationTable, String sourceTable) {

		// Fetch the structure (columns) of the backup table.
		List<String> testResultColumnNames = new ArrayList<String>();
		try {
			Cursor cursor = db.rawQuery(
					String.format(Locale.ENGLISH, "PRAGMA table_info(%s)", sourceTable), null);
			while (cursor.moveToNext()) {
				testResultColumnNames.add(cursor.getString(cursor.getColumnIndex("name")));
			}
			cursor.close();
		} catch (SQLException ex) {
			Log.e(this.getClass().getName(),
					"A problem occurred while fetching PRAGMA 'table_info' from backup table '"
							+ sourceTable + "'.", ex);
		}
		
		if (testResultColumnNames.isEmpty())
			return false;
		
		// Format a proper insert SQL statement with listed columns.
		StringBuilder columns = new StringBuilder();
		// Joins the names with commas, e.g. [_id, series_id, test_id] gives "_id, series_id,
		// test_id".
		for (int i = 0; i < testResultColumnNames.size(); i++) {
			columns.append(testResultColumnNames.get(i));
			if (i + 1 < testResultColumnNames.size()) {
				columns.append(", ");
			}
		}
		
		// Restore the backed up values.
		try {
			// The same column list is used on both sides, so columns are matched by name, and the
			// destination must have every backup column. Destination columns absent from the
			// backup get their default or NULL. Example: INSERT INTO test_result (_id, series_id)
			// SELECT _id, series_id FROM test_result_backup.
			db.execSQL(String.format(
					Locale.ENGLISH,
					"INSERT INTO %s (%s) SELECT %s FROM %s",
					destinationTable, columns.toString(), columns.toString(), sourceTable));
		} catch (SQLException ex) {
			Log.e(this.getClass().getName(),
					"A problem occurred while restoring the backed up data from '"
							+ sourceTable + "' to '" + destinationTable
							+ "'.", ex);
			return false;
		}
		
		return true;
	}
	
	/** 
	 * This method is implemented under the overridden {@link #onProgressUpdate(Integer[])} method,
	 * where the progress is periodically updated in the UI.
	 * @param progress
	 */
	protected void updateProgress(Integer... progress) {
		super.onProgressUpdate(progress);
		if (progress == null || progress.length == 0)
			return;
		
		// Synchronize any UI changes.
		if (!progressDialog.isShowing())
			return;
		
		// progress[0] carries a string resource id, not a percentage. Ids not listed leave the
		// message unchanged.
		switch (progress[0]) {
		
		case R.string.task_dbupgrade_msg:
			progressDialog.setMessage(context.getString(progress[0]));
			break;
		case R.string.task_dbupgrade_error:
			progressDialog.setMessage(context.getString(progress[0]));
			break;
		case R.string.task_dbupgrade_success:
			progressDialog.setMessage(context.getString(progress[0]));
			break;
		default:
			break;
		}

	}

	/**
	 * This method is implemented under the overridden {@link #onPostExecute(Boolean)} method,
	 * where UI related changes can be prepared after the task has been finished. 
	 * @param result
	 */
	protected void finishUpgrade(Boolean result) {
		super.onPostExecute(result);

        // Dismissing the progress dialog.
		// Synchronize any UI changes.
		if (progressDialog.isShowing())
			progressDialog.dismiss();
		
		// De-reference some objects so that the garbage collector could remove the instances (if wanted).
		context = null;
		// The fields are cleared, so this instance cannot run UI updates again.
		dbAccess = null;
		progressDialog = null;
        // Called after the dialog is dismissed, whatever the upgrade result.
        if (this.additionalHandler != null) {
            this.additionalHandler.handle();
        }
	}
}
