package ch.dorlavo.speedtest2.db.task;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.dorlavo.android.commons.network.ConnectionHelper;
import ch.dorlavo.android.commons.utils.Utils;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest.library.data.model.builder.MobileResult;
import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;
import ch.dorlavo.speedtest2.db.model.ServerUploadRoot;
import ch.dorlavo.speedtest2.ui.BaseMainActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An asynchronous task to upload locally stored files (containing speed test results) to a server.
 */
public class ServerUploadTask extends AsyncTask<Void, Integer, Boolean> {

	private SpeedTestDBAccess dbAccess;
	private ProgressDialog progressDialog;
	/**
	 * Decided once in the constructor. Network changes after construction are not seen by this
	 * task.
	 */
	private boolean connected = false;
	private Context context;

	/** The filename prefix used on all failed upload files to determine if they should be handled. */
	private String filenamePrefix = null;
	/** A list of files which are detected to be used in the upload attempt of the task. */
	private File[] files;
	/** The succeeded upload count. */
	private int successCount;
	/** The total upload count. */
	private int totalCount;
	
	/** The Android internal style dependent resource IDs for the alert dialog. */
	private final int parentPanelId;
	private final int contentPanelId;
	private final int customPanelId;
	private final int messageId;
	private final int progressPercentId;
	private final int progressNumberId;
	
	/** A reference to the message view for additional UI updates. */
	private View messageView;

	/**
	 * Constructor of server upload task associated with a UI related context.
	 * @param context
	 */
	public ServerUploadTask(Context context) {
		
		this.context = context;
		dbAccess = SpeedTestDBAccess.getInstance(context);
		// For any other context, connected stays false and doInBackground returns false without
		// uploading.
		if (context instanceof BaseMainActivity) {
			ConnectionHelper helper = ((BaseMainActivity)context).getConnectionHelper();
			connected = (helper != null && helper.isNetworkConnected());
		}
		
		// Show a progress dialog.
		progressDialog = new ProgressDialog(context, R.style.dorlavoDialog);
		progressDialog.setMessage("");
		// Horizontal style so setMax/setProgress display the file count.
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);

        // Standard Android style is used on the progress dialog, therefore
        // the resource identifiers to apply new styles are fetched dynamically.
		parentPanelId = Resources.getSystem().getIdentifier("parentPanel", "id", "android"); 
		contentPanelId = Resources.getSystem().getIdentifier("contentPanel", "id", "android"); 
		customPanelId = Resources.getSystem().getIdentifier("customPanel", "id", "android"); 
		messageId = Resources.getSystem().getIdentifier("message", "id", "android");
		progressPercentId = Resources.getSystem().getIdentifier("progress_percent", "id", "android");
		progressNumberId = Resources.getSystem().getIdentifier("progress_number", "id", "android");
		
		// Configure the filename check to make sure that filenames are generated using the same prefix.
		filenamePrefix = this.context.getString(R.string.serverUpload_failed_filenamePrefix);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Reset so a missing folder or file list leaves totalCount at 0, which suppresses the
		// finishing Toast.
		successCount = 0;
		totalCount = 0;
		
		// Configure filename filtering in a folder where stored failed upload attempt files should be.
		File folder = Utils.getStorageDirectory(context);
		if (folder == null)
			return;
		
		// listFiles returns null if the folder is not a directory or cannot be read.
		files = folder.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				
				// Case-sensitive prefix match only; the rest of the name is not checked.
				if (filename.startsWith(filenamePrefix))
					return true;
				
				return false;
			}
		});
		if (files == null)
			return;
		
		// Final count of detected upload files.
		totalCount = files.length;

		// Set the range of a proper progress bar.
		progressDialog.setMax(totalCount);
		
		// Display the progress bar only if connection is on and more than one file is to be uploaded.
		if (connected && totalCount > 1) {

			// Give some time for the dialog to be fully set before the process is started.
			progressDialog.show();
			// Runs on the UI thread. The dialog is shown only for more than one file, and
			// updateProgress ignores updates while it is hidden.
			try { Thread.sleep(250); } catch (InterruptedException ex) {}

			// Some cosmetic changes.
			if (progressDialog.getWindow() == null)
				return;
			
			// Change the alert dialog style.
			Window window = progressDialog.getWindow();
			if (window == null)
				return;
			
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
	protected Boolean doInBackground(Void... v) {

        // Offline with pending files gives false, so finishUpload shows the problems message with
        // 0 of totalCount.
        if (!connected)
            return false;

		// Nothing to upload counts as success.
		if (files == null || files.length == 0)
			return true;
		
		// Process each file individually.
		for (int i = 0; i < files.length; i++) {
			
			// Report to the user about an ongoing process progress.
			publishProgress(i, UPLOAD_PROGRESS_UPDATING);
			// Progress is sent as (value, code). For three files a clean run sends (0, -1), (1,
			// 1), (1, -1), (2, 1), (2, -1), (3, 1).
			try { Thread.sleep(500); } catch (InterruptedException e) {}
			
			File currentFile = files[i];
			// Fetch the upload model from locally stored file.
			ServerUploadRoot fileModel = null;
			try {
				fileModel = ServerUploadRoot.readFromXml(currentFile);
			} catch (Exception ex) {
				Log.e(this.getClass().getName(), "Can't read the PerformanceMobile model from an internal file: "
								+ currentFile.getName(), ex);
			}
			// Fail for the current file if no model object was read from the file.
			if (fileModel == null) {
				// Report to the user about a failed upload.
				publishProgress(i, UPLOAD_PROGRESS_FAILED);
				// An unreadable file sends (i, FAILED) and skips to the next file, so the bar is
				// not advanced for it.
				try { Thread.sleep(250); } catch (InterruptedException ex) {}
				continue;
			}
			
			// Try to upload the file's test data to the server.
			String xmlString = null;
			StringWriter xmlWriter = new StringWriter();
			try {
				// Only the PerformanceMobile is serialized. The reference server and local IP go
				// to the upload as separate arguments.
				MobileResult.storeMobileResultAsXml(fileModel.getPerformanceMobile(), xmlWriter);
				xmlWriter.flush();
				xmlWriter.close();
			} catch (Exception ex) {
				// A serialization error is logged and the file is kept and reported as failed.
				Log.e(this.getClass().getName(), "Exception: " + ex.getMessage(), ex);
				publishProgress(i, UPLOAD_PROGRESS_FAILED);
				continue;
			}

			xmlString = xmlWriter.toString();
			
			// Attempt to upload the test data.
			if (ch.dorlavo.speedtest2.utils.Utils.uploadResult(xmlString, fileModel.getDetails().getReferenceServer(), fileModel.getDetails().getLocalMobileIp())) {
				 // Since the upload was successful, try to update the sent status for all
				 // submitted values.
				 long seriesId = fileModel.getPerformanceMobile().getTestResult().getSeriesID();
				 // These two ids select the matching local test_result rows.
				 long testId = fileModel.getPerformanceMobile().getTestResult().getTestID();

				 List<String> params = new ArrayList<String>();
				 params.add(Long.toString(seriesId));
				 params.add(Long.toString(testId));
				 // %S upper-cases its argument, giving "SERIES_ID=? AND series_id"-style mixing:
				 // "SERIES_ID=? AND test_id=?". SQLite column names are case-insensitive, so it
				 // still matches series_id.
				 List<Map<String, Object>> testResultIds = dbAccess.query("_id", "test_result",
						 String.format(Locale.ENGLISH, "%S=? AND %s=?",
								 "series_id",
								 "test_id"), params);
			
				 // For each matching row, the detail entry with key "uploadedToServer" gets the
				 // string "true". An update only changes existing rows; no entry is inserted if
				 // none exists.
				 for (Map<String, Object> row : testResultIds) {
					 Long ID = (Long)row.get("_id");

					 params = new ArrayList<String>();
					 params.add(ID.toString());
					 params.add("uploadedToServer");
					 ContentValues cv = new ContentValues();
					 cv.put("string", Boolean.TRUE.toString());		 
					 dbAccess.update("test_result_detail", cv,
								 String.format(Locale.ENGLISH, "%S=? AND %s=?",
								 "id",
								 "key"), params);
				 }

				// Delete the actual file to prevent resending.
				String debugMessage = null;
				 // If delete fails, the file keeps its prefix and is uploaded again on the next
				 // run.
				 debugMessage = currentFile.getAbsolutePath() + " -> deleted=" + currentFile.delete();
				 Log.v(this.getClass().getName(), ":deleteFile " + debugMessage);
				 
				 // Increase the counter which tracks the total number of succeeded submissions.
				 successCount++;
			} else {
				// Report to the user about a failed upload.
				publishProgress(i, UPLOAD_PROGRESS_FAILED);
				continue;
			}
			
			// Report to the user about the finished upload with the overall processed total.
			publishProgress(i + 1, UPLOAD_PROGRESS_SUCCESS);
		}
		
		// Processing all files is a success if all of them were successfully uploaded.
		// One or more failures will set the result to false.
		if (successCount == totalCount)
			return true;
		
		// Any failed or unreadable file gives false, e.g. 2 of 3 uploaded.
		return false;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

		updateProgress(values);
	}

	@Override
	protected void onPostExecute(Boolean result) {

		finishUpload(result);
	}

	/**
	 * This method is implemented under the overridden {@link #onProgressUpdate(Integer[])} method,
	 * where the progress is periodically updated in the UI.
	 * @param progress
	 */
	protected void updateProgress(Integer... progress) {
		super.onProgressUpdate(progress);
		// Expects two values: progress[0] is the index or count, progress[1] one of the
		// UPLOAD_PROGRESS codes.
		int progressValue = progress[0].intValue();
		
		if (progressDialog.isShowing()) {
			// The Integer is unboxed for comparison with the int constant.
			if (progress[1] == UPLOAD_PROGRESS_UPDATING) {
				if (messageView != null)
					((TextView)messageView).setTextColor(context.getResources().getColor(R.color.dorlavoDarkBlue));
				progressDialog.setMessage(context.getString(R.string.serverUpload_progressDialog_message,
						progressValue));
			} else {
				// A success keeps the current message and only sets the colour; a failure switches
				// to red with the failed message.
				boolean success = (progress[1] == UPLOAD_PROGRESS_SUCCESS ? true : false);
				if (messageView != null) {
					if (success)
						((TextView)messageView).setTextColor(context.getResources().getColor(R.color.dorlavoDarkBlue));
					else {
						((TextView)messageView).setTextColor(context.getResources().getColor(R.color.darkRed));
						progressDialog.setMessage(context.getString(R.string.serverUpload_progressDialog_message_failed,
								   progressValue));
					}
				}
			}
			// Bounded by setMax(totalCount) from onPreExecute.
			progressDialog.setProgress(progressValue);
		}
	}

	/**
	 * This method is implemented under the overridden {@link #onPostExecute(Boolean)} method,
	 * where UI related changes can be prepared after the task has been finished. 
	 * @param result
	 */
	protected void finishUpload(Boolean result) {
		super.onPostExecute(result);

		// Dismissing the progress dialog.
		// Synchronize any UI changes.
		if (progressDialog.isShowing())
			progressDialog.dismiss();

		// Display a finishing Toast popup if there were any files to upload.
		if (totalCount > 0) {
			String message = null;

			// The success format takes one argument and the problems format takes two. For
			// example, 2 of 3 uploaded gives format(problems, 2, 3).
			String formatMessage = context.getString(result ? R.string.serverUpload_finish_success
					: R.string.serverUpload_finish_problems);
			
			if (result) {
				message = String.format(formatMessage, totalCount);
			} else {
				message = String.format(formatMessage, successCount, totalCount);
			}
			
			// A null view falls back to the default Toast layout.
			View view = createToastView(message);
			
			if (view == null) {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			} else {
				Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
				toast.setView(view);
				toast.show();
			}
		}

		// De-reference some objects so that the garbage collector could remove the instances (if wanted).
		context = null;
		// Cleared so this finished instance cannot touch the UI or files again.
		dbAccess = null;
		progressDialog = null;
		filenamePrefix = null;
		files = null;
	}
	
	/**
	 * A simple method which creates a Toast view for a given Toast layout.
	 * @param message A string message to be displayed in the Toast popup
	 * @return A view according to the target Toast layout.
	 */
	private View createToastView(String message) {
		
		// Bind UI elements in a newly inflated Toast layout view.
		LayoutInflater inflater = LayoutInflater.from(context);
		if (inflater == null)
			return null;
		
		LinearLayout parentForViewInflate = new LinearLayout(context);
		// With attachToRoot true, inflate returns the parent, so the text view is looked up
		// beneath the wrapper.
		View layout = inflater.inflate(R.layout.toast_message, parentForViewInflate,
				true);

		// Set final message.
		TextView textMessage = (TextView) layout
				.findViewById(R.id.textView_toast_message);
		textMessage.setText(message);
		// The wrapper holding the inflated layout becomes the Toast view.
		return parentForViewInflate;
	}
	
	/** Upload progress code for indicating an active process. */
	private static final int UPLOAD_PROGRESS_UPDATING = -1;
	
	/** Upload progress code for indicating a succeeded upload. */
	private static final int UPLOAD_PROGRESS_SUCCESS = 1;
	
	/** Upload progress code for indicating a failed upload. */
	private static final int UPLOAD_PROGRESS_FAILED = 0;
}
