/*
 * Fetches the server list in the background, retrying up to five times, then syncs it into the
 * database and caches it locally, reporting each stage in a spinner dialog. The constructor
 * decides whether the dialog is used at all and prepares it, and onPreExecute shows and restyles
 * it. doInBackground runs fetchServerList, whose publishProgress calls carry a string resource id
 * plus optional format arguments to onProgressUpdate on the UI thread. onPostExecute dismisses the
 * dialog, clears the context, database access and dialog references, and then runs the optional
 * completion handler.
 */
package ch.dorlavo.speedtest2.db.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.android.commons.network.ConnectionHelper;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;
import ch.dorlavo.speedtest2.model.json.HSIServerList;
import ch.dorlavo.speedtest2.ui.BaseMainActivity;
import ch.dorlavo.speedtest2.utils.Utils;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

/**
 * Takes no input parameters and produces no result; progress values are Integers, a string
 * resource id followed by any format arguments.
 */
public class StaticDataUpdateTask extends
		AsyncTask<Void, Integer, Void> {

    /**
	 * Used resources
	 */
	private static final int MAX_RETRIES = 5;

	/**
	 * Ids of framework views inside the dialog, looked up by name in the android package;
	 * onPreExecute uses them to restyle the dialog's panels and texts.
	 */
	private final int parentPanelId;
	private final int contentPanelId;
	private final int customPanelId;
	private final int messageId;
	private final int progressPercentId;
	private final int progressNumberId;

	/**
	 * Data access objects
	 */
	private Context context;
	private SpeedTestDBAccess dbAccess;

	/**
	 * Optional completion handler, called when the task has finished.
	 */
	private IAdditionalHandler completionHandler = null;

	/* Progress Dialog */
	private ProgressDialog progressDialog;
	private View mProgressDialogMessage;

	/* Private variables */
	private boolean showDialog = false;
	/**
	 * Counts failed attempts across loop iterations; since an AsyncTask instance runs only once,
	 * it starts at zero for the single run.
	 */
	private int retryCount = 0;

	/**
	 * Constructor
	 */
	public StaticDataUpdateTask(Context context) {
		super();
		this.context = context;
		this.dbAccess = SpeedTestDBAccess.getInstance(context);
		// The dialog is used only when the context is a BaseMainActivity reporting a connected
		// network; otherwise showDialog stays false, the dialog is never shown and every progress
		// update is dropped by the isShowing check.
		if (context instanceof BaseMainActivity) {
			BaseMainActivity bma = (BaseMainActivity) context;
			ConnectionHelper connectionHelper = bma.getConnectionHelper();
			showDialog = connectionHelper != null && connectionHelper.isNetworkConnected();
		}
		this.progressDialog = new ProgressDialog(context, R.style.dorlavoDialog);
		this.progressDialog.setMessage("");
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable by the user, so only onPostExecute closes it.
		this.progressDialog.setCancelable(false);

		/* Initialize progress dialog custom views */
		parentPanelId = Resources.getSystem().getIdentifier("parentPanel", "id",
				"android");
		contentPanelId = Resources.getSystem().getIdentifier("contentPanel",
				"id", "android");
		customPanelId = Resources.getSystem().getIdentifier("customPanel", "id",
				"android");
		messageId = Resources.getSystem().getIdentifier("message", "id",
				"android");
		// getIdentifier returns 0 for an unknown name, so any of these ids can be 0; onPreExecute
		// null-checks each view found with them.
		progressPercentId = Resources.getSystem().getIdentifier(
				"progress_percent", "id", "android");
		progressNumberId = Resources.getSystem().getIdentifier("progress_number",
				"id", "android");
		
	}

	/**
	 * Constructor
	 * 
	 * @param completionHandler
	 *            - A handler that is executed after the task completes
	 */
	public StaticDataUpdateTask(Context context,
			IAdditionalHandler completionHandler) {
		this(context);
		// Runs at the end of onPostExecute, after the dialog is dismissed and the task's
		// references are cleared.
		this.completionHandler = completionHandler;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (this.showDialog) {
			this.progressDialog.show();
			try {
				// Sleeps 250 ms on the calling thread after show(), before the window's views are
				// looked up; an interrupt is only logged.
				Thread.sleep(250L);
			} catch (InterruptedException ie) {
				Log.d(getClass().getSimpleName(), ie.getMessage(), ie);
			}
			if (this.progressDialog.getWindow() == null) {
				return;
			}
			Window toastview = this.progressDialog.getWindow();
			if (toastview == null) {
				return;
			}
	
			/* Set the background and text color of the dialog */
	        View parentPanel = toastview.findViewById(parentPanelId);
	        // Each view is restyled only if found: the outer panel gets the app's toast
	        // background, the inner panels become transparent, and the message and progress texts
	        // turn dark blue.
	        if (parentPanel != null) {
	        	parentPanel.setBackgroundResource(R.drawable.toast_bg_shape);
	        }
	        View contentPanel = toastview.findViewById(contentPanelId);
	        if (contentPanel != null) {
	        	contentPanel.setBackgroundResource(android.R.color.transparent);
	        }        
	        View customPanel = toastview.findViewById(this.customPanelId);
	        if (customPanel != null) {
	        	customPanel.setBackgroundResource(android.R.color.transparent);
	        }
			mProgressDialogMessage = toastview.findViewById(messageId);
			if (mProgressDialogMessage != null) {
				((TextView) mProgressDialogMessage).setTextColor(context.getResources().getColor(
						R.color.dorlavoDarkBlue));
			}
			View progressPercentMessage = toastview.findViewById(progressPercentId);
			if (progressPercentMessage != null) {
				((TextView) progressPercentMessage).setTextColor(context.getResources().getColor(
						R.color.dorlavoDarkBlue));
			}
			View progressNumberMessage = toastview.findViewById(progressNumberId);
			if (progressNumberMessage != null) {
				((TextView) progressNumberMessage).setTextColor(context.getResources().getColor(
						R.color.dorlavoDarkBlue));
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {

		/* Update the server list */
        Log.d(getClass().getName(), "updating server list");
        // The result only changes the log line; doInBackground returns null either way, so
        // onPostExecute can't tell success from failure.
        if (!fetchServerList()) {
            Log.d(getClass().getName(), "updating server list - fail");
	    } else {
            Log.d(getClass().getName(), "updating server list - success");
	    }

		return null;

	}

	/**
	 * Fetch the HSI server list
	 */
	private boolean fetchServerList() {
		// Shows the first message, then waits one second before the first attempt.
		publishProgress(R.string.task_serverlist_msg);
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException ie) {
			Log.d(getClass().getSimpleName(), ie.getMessage(), ie);
		}

		HSIServerList serverList = null;

		// Example with every attempt failing: retryCount goes 0 to 4, publishing retry 1/5 through
		// 5/5, each followed by a one-second pause, so together with the waits before and after,
		// the method sleeps about seven seconds plus the fetch times.
		while (retryCount < MAX_RETRIES) {
			if (isCancelled()) {
				break;
			}

			try {
				// An exception skips the assignment and leaves serverList null, so the loop falls
				// through to the retry branch; a fetch that returns null without throwing is
				// retried the same way.
				serverList = Utils.fetchServerList(context
						.getString(R.string.task_serverlist_path));
			} catch (JsonProcessingException e1) {
				Log.e(getClass().getName(),
						"JsonProcessingException while parsing the result",
						e1.fillInStackTrace());
			} catch (IOException e1) {
				Log.e(getClass().getName(),
						"IOException while receiving/reading the result",
						e1.fillInStackTrace());
			} catch (Exception e) {
			    Log.e(getClass().getName(), "Generic Exception while fetching result", e.fillInStackTrace());
			}

			// A non-null list ends the loop at once, skipping the retry message and pause.
			if (null != serverList) {
				break;
			}

			// Failed
			// Wait, and try again
			publishProgress(R.string.task_serverlist_retry, retryCount + 1,
					MAX_RETRIES);
			
			// An interrupt during this pause ends the loop only if the task was cancelled;
			// otherwise the attempt is counted and the loop goes on.
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException ie) {
				if (isCancelled()) {
					break;
               	}
			}
			retryCount++;

		}

		// If syncServers fails, the error message is shown and logged, the list is still cached,
		// and the method returns false.
		boolean synced = false;
		if (null != serverList) {
			// Got the list; sync it with the DB, and also save it in cache
			try {
				dbAccess.syncServers(serverList);
				synced = true;
				publishProgress(R.string.task_serverlist_success);
			}  catch (Exception e) {
				Log.e(getClass().getName(), "Exception while syncing the server list", e);
				publishProgress(R.string.task_serverlist_error);
			}

			// A failed cache write is only logged and doesn't change the returned value.
			try {
				Utils.saveServerList(context, serverList);
			} catch (IOException ioe) {
				Log.e(getClass().getName(), ioe.getMessage(), ioe);
			}
		} else {
			// Display an error message
			publishProgress(R.string.task_serverlist_error);
		}		
				
		/* Wait */
		try {
			// Keeps the final success or error message on screen for a second before onPostExecute
			// dismisses the dialog.
			Thread.sleep(1000L);
		} catch (InterruptedException ie) {
			Log.d(getClass().getSimpleName(), ie.getMessage(), ie);
		}
		
		return synced;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		// values[0] is always a string resource id from fetchServerList; empty calls are ignored.
		if (null == values || values.length == 0) {
			return;
		}

		// Updates are dropped when the dialog was never shown, as when no network was connected at
		// construction.
		if (!progressDialog.isShowing()) {
			return;
		}

		// Any other id leaves the message unchanged.
		switch (values[0]) {
		case R.string.task_serverlist_msg:
			progressDialog.setMessage(context.getString(values[0]));
			break;
		case R.string.task_serverlist_success:
			progressDialog.setMessage(context.getString(values[0]));
			break;
		case R.string.task_serverlist_error:
			progressDialog.setMessage(context.getString(values[0]));
			break;
		// Only the retry message is formatted: values[1] is the 1-based attempt number and
		// values[2] is MAX_RETRIES, e.g. (retry, 2, 5) after the second failure.
		case R.string.task_serverlist_retry:
			progressDialog.setMessage(context
					.getString(values[0], values[1], values[2]));
			break;
		}
		
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		// Dismisses only a dialog that is showing, which also covers the case where it was never
		// shown.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// Always null the variables, regardless of dialog showing
		this.context = null;
		this.dbAccess = null;
		this.progressDialog = null;
		
		// The handler runs after the references are cleared, so it can't rely on this task's
		// context or dialog.
		if (null != completionHandler) {
			completionHandler.handle();
		}
		
	}

}
