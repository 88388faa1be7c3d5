/*
 * Lists the active servers through a CursorLoader, sorted by priority and then by name. A tap
 * saves the server's row id, hostname and port to preferences and then dispatches
 * updateMeasurement. The adapter is created in onActivityCreated before the loader is started, so
 * onLoadFinished and onLoaderReset find an adapter to swap cursors into. A reload button runs
 * StaticDataUpdateTask, records the last-update time once that task finishes, and sends an
 * analytics event. A FragmentHandler listens for serverListUpdated events while the view exists.
 */
package ch.dorlavo.speedtest2.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.db.SpeedTestDBContract;
import ch.dorlavo.speedtest2.db.adapter.ServerCursorAdapter;
import ch.dorlavo.speedtest2.db.task.StaticDataUpdateTask;
import ch.dorlavo.speedtest2.ui.handler.FragmentHandler;
import ch.dorlavo.speedtest2.ui.utils.EventConstants;
import ch.dorlavo.speedtest2.ui.utils.EventHandler;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.StringTokenizer;

/**
 * The fragment that lists the active servers and lets the user select one.
 */
public class ServerSettingsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * The only event name the FragmentHandler is registered for with EventHandler.
	 */
	private static final String[] eventFilter = { EventConstants.serverListUpdated };

	private ImageButton reloadButton;

	private ServerCursorAdapter adapter;
	private FragmentHandler fragmentHandler = null;

	private class ReloadButtonListener implements View.OnClickListener {

		@Override public void onClick(View v) {
			// The task calls this when it finishes, so the last-update time is stored only after
			// the reload, not when the button is pressed.
			IAdditionalHandler onTaskFinishedHandler = new IAdditionalHandler() {
				@Override public void handle(Object... params) {
					PreferenceHelper.setServerListLastUpdate(getActivity(), System.currentTimeMillis());
				}
			};
			StaticDataUpdateTask task = new StaticDataUpdateTask(getActivity(), onTaskFinishedHandler);
			task.execute();

			DorlavoSpeedTestApp application = (DorlavoSpeedTestApp)getActivity().getApplication();
			 Tracker tracker = application.getTracker(DorlavoSpeedTestApp.TrackerName.APP_TRACKER);
			 tracker.send(new HitBuilders.EventBuilder()
	            .setCategory("ReloadServerList")
	            .setAction("manualReload")
	            .build());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings_server, container, false);
		// A new handler is made for each view. It is registered here and again in onResume, and
		// removed in both onDestroyView and onDestroy.
		fragmentHandler = new FragmentHandler(this);

		EventHandler.getInstance().addListener(fragmentHandler, eventFilter);
		

		ReloadButtonListener reloadListener = new ReloadButtonListener();
		reloadButton = (ImageButton)rootView.findViewById(R.id.imageButton_reloadServerList);
		reloadButton.setOnClickListener(reloadListener);
		return rootView;
	}

	@Override
	public void onResume() {
		EventHandler.getInstance().addListener(fragmentHandler, eventFilter);
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		EventHandler.getInstance().removeListener(fragmentHandler, eventFilter);
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		EventHandler.getInstance().removeListener(fragmentHandler, eventFilter);
		super.onDestroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Same filter as the server dialog: rows with active = 1. The projection includes _id,
		// which a CursorAdapter needs, and rows come back ordered by priority, then name.
		String selection = String.format("%s%s", "active", "=?");
		String[] selectionArgs = { Integer.toString(1) };
		String[] projection = { "_id", "name", "hostname", "port", "active" };
		CursorLoader cursorLoader = new CursorLoader(
				getActivity(), SpeedTestDBContract.ServerTable.contentUri,
				projection, selection, selectionArgs, "priority ASC, name ASC");
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Hands the loaded cursor to the adapter, which then redraws the list.
		adapter.swapCursor(data);
        
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clears the adapter's cursor so it keeps no reference to the cursor the loader is
		// releasing.
		adapter.swapCursor(null);
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String[] fields = new String[] {
	            "name",
	            "hostname",
	            "port",
				"active"};
		
		// Both hostname and port are bound to url_entry, the view whose text onListItemClick
		// splits on ':'.
		int[] viewIds = new int[]{
				R.id.name_entry,
				R.id.url_entry,
				R.id.url_entry};
		
		// The adapter is kept across view recreation. It is built only the first time, with no
		// cursor until the loader delivers one.
		setListAdapter(null);
		if(adapter == null) {
			adapter = new ServerCursorAdapter(getActivity(), null, fields, viewIds, 0);
		}
		setListAdapter(adapter);

        // Uses loader id 1. initLoader reuses an existing loader with that id, so a recreated view
        // gets the already loaded cursor again.
        getLoaderManager().initLoader(1, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		TextView urlEntry = (TextView)v.findViewById(R.id.url_entry);
		// Hostname is the text before the first ':', and the port is the row's port column. An
		// empty entry makes nextToken throw.
		StringTokenizer st = new StringTokenizer(urlEntry.getText().toString(), ":");
		Cursor row = (Cursor) l.getItemAtPosition(position);
		PreferenceHelper.setServerId(getActivity(), id);
		PreferenceHelper.setServer(getActivity(), st.nextToken());
		PreferenceHelper.setServerPort(getActivity(), row.getInt(row.getColumnIndex("port")));

		// Redraws the rows after the preferences change.
		adapter.notifyDataSetChanged();

		// Tells listeners, with no source object, that the measurement should be updated for the
		// new server.
		EventHandler.getInstance().dispatch(null,EventConstants.updateMeasurement);
	}
}
