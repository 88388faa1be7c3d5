/*
 * Shows a dialog listing the servers whose active column is 1. Tapping a row stores its row id,
 * hostname and port in fields and marks that row current in the adapter. OK dismisses the dialog
 * and passes the stored values to an optional handler. Because OK reads the fields, it reports the
 * last tapped row, or 0, null, null and 0 if no row was tapped. The listener setters only take
 * effect if called before onCreateView, which wires the buttons to whatever listeners the fields
 * hold at that time.
 */
package ch.dorlavo.speedtest2.ui;

import android.app.ActionBar;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.android.commons.utils.UIUtils;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;
import ch.dorlavo.speedtest2.db.adapter.ServerCursorAdapter;

import java.util.StringTokenizer;

public class ServerDialogFragment extends DialogFragment {
	
	private ListView serverList;
	private Button okButton;
	private Button cancelButton;
	
	/**
	 * Selection state that the row click listener fills and that the getters and the OK listener
	 * read. serverName is set to null on every tap.
	 */
	private long serverId;
	private String serverName;
	private String serverHostname;
	private int serverPort;
	
	public long getServerId() {
		return serverId;
	}

	public String getServerName() {
		return serverName;
	}

	public String getServerHostname() {
		return serverHostname;
	}

	public int getServerPort() {
		return serverPort;
	}

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	/**
	 * Dismisses first, then calls the handler with four values in the order id, name, hostname,
	 * port.
	 */
	private View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
			if(okClickHandler != null) {
				okClickHandler.handle(serverId, serverName, serverHostname, serverPort);
			}
		}
	};

	private IAdditionalHandler okClickHandler = null;

	public ServerDialogFragment() {
		setStyle(STYLE_NORMAL, R.style.dorlavoDialog_Fragment);
	}
	
	public void setOnCancelClickListener(View.OnClickListener onClickListener) {
		this.cancelClickListener = onClickListener;
	}

	/**
	 * Replacing this drops the default OK behaviour, so okClickHandler is no longer called unless
	 * the new listener calls it.
	 */
	public void setOnOkClickListener(View.OnClickListener onClickListener) {
		this.okClickListener = onClickListener;
	}

	public void setOnOkClickHandler(IAdditionalHandler onShowHandler) {
		this.okClickHandler = onShowHandler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set title.
		String dialogTitle = getString(R.string.serverDialog_title);
		// When shown as a dialog the title goes on the dialog window; when embedded, it goes on
		// the activity's action bar instead.
		if (getShowsDialog()) {
			getDialog().setTitle(dialogTitle);
			getDialog().setCancelable(true);
		} else {
			ActionBar ab = getActivity().getActionBar();
			if (ab != null) {
				ab.setTitle(dialogTitle);
				if(getActivity() instanceof BaseMainActivity) {
					ab.setSubtitle(((BaseMainActivity)getActivity()).getVersion());
				}
			}
		}

		// Inflate view.
		final View view = inflater.inflate(R.layout.fragment_server_dialog, container, false);
		serverList = (ListView)view.findViewById(android.R.id.list);
		
		// Builds the selection "active=?" with the argument "1", so only active server rows are
		// listed.
		String selection = String.format("%s%s", "active", "=?");
		String[] selectionArgs = { Integer.toString(1) };
		final ServerCursorAdapter adapter = SpeedTestDBAccess.getInstance(getActivity()).getServerCursorAdapter(selection, selectionArgs);
		serverList.setAdapter(adapter);
		serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// The hostname is the text before the first ':' of the row's url entry, so
				// "host1:5001" gives "host1"; an empty entry makes nextToken throw.
				TextView urlEntry = (TextView)itemView.findViewById(R.id.url_entry);
				StringTokenizer st = new StringTokenizer(urlEntry.getText().toString(), ":");

				serverId = id;
				
				serverName = null;
				serverHostname = st.nextToken();
				// The port comes from the row's port column.
				Cursor row = (Cursor) parent.getItemAtPosition(position);
				serverPort = row.getInt(row.getColumnIndex("port"));

				// Tells the adapter the chosen id, then forces a redraw so the list reflects the
				// new current row.
				adapter.setCurrentServerId(id);
				adapter.notifyDataSetChanged();
			}
		});


		okButton = (Button)view.findViewById(R.id.buttonOk);
		okButton.setOnClickListener(okClickListener);
		cancelButton = (Button)view.findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(cancelClickListener);

		// dirty hack to adapt the size
		view.post(new Runnable() {
		    @Override
			public void run( ) {
		        // Runs after the view is attached, when the parent has given it layout params, and
		        // fixes its height at 375 dp converted to pixels.
		        ViewGroup.LayoutParams params = view.getLayoutParams();
	            params.height = UIUtils.dpToPx(getActivity(), 375.0f);
		        view.setLayoutParams(params);
		        view.invalidate( );
		    }
		});
		return view;
	}

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
    	Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// The dialog from the superclass is styled in place before it is returned.
		ch.dorlavo.speedtest2.ui.utils.UIUtils.styleDialogDividers(dialog);
    	
        return dialog;
    }

}
