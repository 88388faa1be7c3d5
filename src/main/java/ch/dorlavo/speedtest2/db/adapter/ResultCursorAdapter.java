/*
 * Binds rows of a speed test result cursor into list rows: date and time from the timestamp,
 * series and test id, average download, upload and round trip figures, server, location and
 * connection, with icons sized by the configured UI type. The caller picks the plain or the
 * selection layout at construction, sets the sorted column with setSortById, and shares a set of
 * selected _id values through getSelection and setSelection. bindView highlights the sorted column
 * and checks rows whose _id is in that set. getView picks zebra backgrounds, switching to error
 * variants when a row's success column is 0.
 */
package ch.dorlavo.speedtest2.db.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Typeface;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import ch.dorlavo.android.commons.format.SpeedFormatter;
import ch.dorlavo.android.commons.format.TimeFormatter;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.utils.LocationEnum;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

public class ResultCursorAdapter extends SimpleCursorAdapter {

    /**
     * Created once per adapter so every bind reuses them; bold marks the test id, bold italic
     * marks the sorted column.
     */
    private final Typeface boldTypeface;
    private final Typeface boldItalicTypeface;
    /**
     * View id of the column the list is sorted by; 0, or any id not matched in bindView,
     * highlights the test id.
     */
    private int sortColumn = 0;
    
    /**
     * Set only by the second constructor, together with the selection layout that holds
     * checkBoxSelection, so bindView only looks for the checkbox when that layout is in use.
     */
    private boolean selectionMode = false;

    /**
     * Contains the primary keys of the selected records
     */
    private Set<Long> selection = null;


    /**
     * Looked up by name among platform drawables once when the class loads; getIdentifier yields 0
     * when the platform has no drawable of that name.
     */
    private static final int checkIconResId = Resources.getSystem().getIdentifier(
            "btn_check_holo_dark", "drawable", "android");

    public ResultCursorAdapter(Context context, Cursor c, String[] from, int[] to, int flags) {
        super(context, R.layout.result_row, c, from, to, flags);
        this.boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        this.boldItalicTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
    }
    
    public ResultCursorAdapter(Context context, Cursor c, String[] from, int[] to, int flags, boolean selectionMode) {
        super(context, selectionMode ? R.layout.result_row_selection : R.layout.result_row, c, from, to, flags);
        this.selectionMode = selectionMode;
        this.boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        this.boldItalicTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
    }

    /**
     * Takes effect on the next bind only; the list has to be redrawn for visible rows to change
     * style.
     */
    public void setSortById(int sort) {
        sortColumn = sort;
    }
    
    /**
     * Lazily creates an empty set; because the set itself is returned, ids the caller adds to it
     * show up as checked on later binds.
     */
    public Set<Long> getSelection() {
        if (selection == null) {
            selection = new HashSet<Long>();
        }
        return selection;
    }    

    /**
     * Replaces the set by reference; passing null leaves every checkbox unchecked until
     * getSelection creates a new set.
     */
    public void setSelection(Set<Long> selection) {
        this.selection = selection;
	}
    
    @Override
    public void bindView(final View view, final Context ctx, final Cursor cursor) {
        TextView resultId = (TextView) view.findViewById(R.id.HC_Ids);
        TextView date = (TextView) view.findViewById(R.id.HC_Date);
        TextView time = (TextView) view.findViewById(R.id.HC_Time);
        ImageView conn_img = (ImageView) view.findViewById(R.id.HC_Icon);
        ImageView download_img = (ImageView) view.findViewById(R.id.HC_icon_down);
        ImageView upload_img = (ImageView) view.findViewById(R.id.HC_icon_up);
        ImageView rtt_img = (ImageView) view.findViewById(R.id.HC_icon_rtt);
        ImageView upload_to_server_failed = (ImageView) view.findViewById(R.id.HC_icon_upload_to_server_failed);
        TextView download = (TextView) view.findViewById(R.id.HC_Download);
        TextView upload = (TextView) view.findViewById(R.id.HC_Upload);
        TextView rtt = (TextView) view.findViewById(R.id.HC_RTT);
        TextView server = (TextView) view.findViewById(R.id.HC_Server);
        TextView location = (TextView) view.findViewById(R.id.HC_Location);
        TextView connection = (TextView) view.findViewById(R.id.HC_Connection);
        
        // Views are recycled, so each typeface is reset here before the sorted column is
        // highlighted below; otherwise an earlier highlight would stay on a reused row.
        resultId.setTypeface(boldTypeface);
        download.setTypeface(Typeface.DEFAULT);
        upload.setTypeface(Typeface.DEFAULT);
        rtt.setTypeface(Typeface.DEFAULT);
        
        // The timestamp is in milliseconds; %tF renders it as year-month-day and %tH:%tM as a
        // 24-hour time in the device's default time zone.
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        Calendar gc = new GregorianCalendar();
        gc.setTimeInMillis(timestamp);
        
        // set date
        date.setText(String.format("%tF", gc));
        // set time
        time.setText(String.format("%tH:%tM", gc, gc));


        // set test id
        int seriesId = cursor.getInt(cursor.getColumnIndex("series_id"));
        int testId = cursor.getInt(cursor.getColumnIndex("test_id"));
        resultId.setText(ctx.getString(R.string.test_format, seriesId, testId));

        // download measurements
        String speedDownFormatted = SpeedFormatter.format(ctx, cursor.getLong(cursor.getColumnIndex("speed_down")));
        // Only a real value gets the average prefix; the placeholder text is shown on its own.
        if (!SpeedFormatter.placeholder().equals(speedDownFormatted))
            download.setText(ctx.getString(R.string.average) + " " + speedDownFormatted);
        else
            download.setText(speedDownFormatted);

        // upload measurement
        // try to display the optimized (really available) speed first
          long upload_speed = cursor.getLong(cursor.getColumnIndex("speed_up"));
          // Falls back to the client-measured rate when speed_up is 0 or negative, e.g. speed_up 0
          // and speed_up_client 800 shows 800; when both are at most 0, the value -1 goes to the
          // formatter.
          long upload_speed_client = cursor.getLong(cursor.getColumnIndex("speed_up_client"));
          if (upload_speed <= 0) {
              if (upload_speed_client > 0) {
                  upload_speed = upload_speed_client;
              } else {
                  upload_speed = -1;
              }
          }
        String speedUpFormatted = SpeedFormatter.format(ctx, upload_speed);
        if (!SpeedFormatter.placeholder().equals(speedUpFormatted))
            upload.setText(ctx.getString(R.string.average) + " " + speedUpFormatted);
        else
            upload.setText(speedUpFormatted);

        // round trip time measurements
        if (cursor.getInt(cursor.getColumnIndex("rtt")) > 0) {
            // Only a positive rtt is formatted; 0 or a negative value shows the not-available text
            // instead.
            rtt.setText(ctx.getString(R.string.average) + " " +
                    TimeFormatter.format(ctx, cursor.getInt(cursor.getColumnIndex("rtt"))));
        } else {
            rtt.setText(ctx.getString(R.string.notAvailable));
        }

        // set server
        server.setText(cursor.getString(cursor.getColumnIndex("server_name")));
        // When fromKey returns null the location label is set to an empty string.
        LocationEnum locationEnum = LocationEnum.fromKey(cursor
                .getString(cursor.getColumnIndex("location")));
        location.setText(locationEnum != null ? locationEnum.getLabel(ctx) : "");
        // set connection
        connection.setText(cursor.getString(cursor.getColumnIndex("connection")));

        String appUIType = PreferenceHelper.getAppUI(ctx);
        // Icon edge length: 16 for the two tablet UI types, 32 for the phone type and for any
        // other value, e.g. tablet portrait gives 16 by 16 icons.
        int smallItem = SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue()
                .equals(appUIType) ? 32 : (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET
                .getValue().equals(appUIType) || SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT
                .getValue().equals(appUIType)) ? 16 : 32;
        conn_img.getLayoutParams().width = smallItem;
        conn_img.getLayoutParams().height = smallItem;
        // Any connection other than WIFI, compared ignoring case, gets the mobile network icon.
        if (cursor.getString(cursor.getColumnIndex("connection")).equalsIgnoreCase("WIFI"))
            conn_img.setImageResource(R.drawable.wifi_dark);
        else
            conn_img.setImageResource(R.drawable.wwan_dark);

        download_img.getLayoutParams().width = smallItem;
        download_img.getLayoutParams().height = smallItem;
        download_img.setImageResource(R.drawable.arrow_down);

        upload_img.getLayoutParams().width = smallItem;
        upload_img.getLayoutParams().height = smallItem;
        upload_img.setImageResource(R.drawable.arrow_up);

        rtt_img.getLayoutParams().width = smallItem;
        rtt_img.getLayoutParams().height = smallItem;
        rtt_img.setImageResource(R.drawable.arrow_up_down);

        // Exactly one label gets bold italic; unknown ids, including the default 0, fall through
        // to the test id.
        if (sortColumn == R.id.HC_Ids) {
            resultId.setTypeface(boldItalicTypeface);
        } else if (sortColumn == R.id.HC_Download) {
            download.setTypeface(boldItalicTypeface);
        } else if (sortColumn == R.id.HC_Upload) {
                upload.setTypeface(boldItalicTypeface);
        } else if (sortColumn == R.id.HC_RTT) {
                rtt.setTypeface(boldItalicTypeface);
        } else {
                resultId.setTypeface(boldItalicTypeface);
        }    
        
        if (selectionMode) {
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBoxSelection);
            if (checkBox != null) {
                checkBox.setButtonDrawable(checkIconResId);
                // Rows are matched to the selection by their _id primary key; the checkbox only
                // mirrors the set here and does not change it.
                Long id = cursor.getLong(cursor.getColumnIndex("_id"));
                boolean checked = selection != null && selection.contains(id) ? true : false;
                checkBox.setChecked(checked);
            }
        }
    }
    

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // For a cursor adapter the item is the cursor moved to this row, so success is read before
        // the row is bound; a cursor that is not a CursorWrapper, or has no success column, counts
        // as successful.
        final Object selectedItem = getItem(position);
        boolean success = true;
        if (selectedItem instanceof CursorWrapper) {
            CursorWrapper wrapper = (CursorWrapper)selectedItem;
            int columnIndex = wrapper.getColumnIndex("success");
            success = columnIndex != -1 ? wrapper.getInt(columnIndex) != 0 : true;
        }
        View rowView = super.getView(position, convertView, parent);
    
        // Set the zebra stripes
        if (!success) {
            // Odd positions use the _2 drawables and even ones the plain ones, so rows alternate;
            // failed tests use the error variants of both.
            rowView.setBackgroundResource(
                    position % 2 != 0 ? R.drawable.result_list_selector_2_error : R.drawable.result_list_selector_error);
        } else {
            rowView.setBackgroundResource(
                    position % 2 != 0 ? R.drawable.result_list_selector_2 : R.drawable.result_list_selector);
        }
        return rowView;
    }
}
