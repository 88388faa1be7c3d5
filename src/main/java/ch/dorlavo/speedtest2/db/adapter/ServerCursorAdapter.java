/*
 * Binds server rows into list items showing name and hostname, coloured white when the active flag
 * is set and red otherwise, with a radio button marking the chosen server.
 */
package ch.dorlavo.speedtest2.db.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;

public class ServerCursorAdapter extends SimpleCursorAdapter {

	/**
	 * -1 means no override; bindView then compares each row with the server id stored in the
	 * preferences.
	 */
	private long currentServerId = -1;

	public ServerCursorAdapter(Context context, Cursor c, String[] from,
			int[] to, int flags) {
		super(context, R.layout.server_item_2, c, from, to, flags);
	}

	public void setCurrentServerId(long currentServerId) {
		this.currentServerId = currentServerId;
	}

	@Override
	public void bindView(View view, Context ctx, Cursor cursor) {

		long serverId = cursor.getLong(cursor
				.getColumnIndex("_id"));
		String serverName = cursor.getString(cursor.getColumnIndex("name"));
		String serverUrl = cursor.getString(cursor
				.getColumnIndex("hostname"));
		boolean active = cursor.getInt(cursor.getColumnIndex("active")) != 0;

		TextView name = (TextView) view.findViewById(R.id.name_entry);
		TextView url = (TextView) view.findViewById(R.id.url_entry);
		RadioButton rb = (RadioButton) view.findViewById(R.id.radio);

		if (active){
			name.setTextColor(Color.WHITE);
			url.setTextColor(Color.WHITE);
		}
		else {
			name.setTextColor(Color.RED);
			url.setTextColor(Color.RED);
		}

		name.setText(serverName);
		url.setText(serverUrl);

		// For example, after setCurrentServerId(5) only the row with _id 5 is checked, whatever
		// server id the preferences hold.
		if (currentServerId == -1) {
			rb.setChecked(PreferenceHelper.getServerId(ctx) == serverId);
		} else {
			rb.setChecked(currentServerId == serverId);
		}
	}
}
