/*
 * Shows one stored speed test, picked by the "_id" argument, either as a dialog or embedded in a
 * pane. onCreateView inflates the layout, wires the OK button and calls populateDetails.
 * populateDetails queries the database for exactly one matching TestDetails, fills each labelled
 * field through formatValue, colours the stream counts and builds a line chart of the download and
 * upload samples. The share link builds an email intent through createShareIntent and
 * buildEmailBody, which walks every key of TestDetails.getKeyList. getShowsDialog splits the
 * behaviour: the title is set only in dialog mode, while touch forwarding and the footer
 * background apply only when embedded.
 */
package ch.dorlavo.speedtest2.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.dorlavo.android.commons.format.SpeedFormatter;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest.data.TestDetails;
import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;
import ch.dorlavo.speedtest2.ui.utils.UIUtils;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for showing test details. Instances of this fragment are displayed as dialogs, or in 2-pane
 * layout on large screens.
 */
public class DetailsDialogFragment extends DialogFragment {
    /**
     * Set in onCreateView from the inflated layout, which is also where its click listener is
     * attached.
     */
    private Button okButton;

    /**
     * setStyle must run before onCreateDialog builds the dialog, so it is set here in the
     * constructor.
     */
    public DetailsDialogFragment() {
        setStyle(STYLE_NORMAL, R.style.dorlavoDialog_Fragment);
    }

    /**
     * Default OK action. After dismiss(), it only goes on when the fragment manager finds a fragment in
     * R.id.container_result_details, and then hides that container if it is visible.
     */
    private android.view.View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	dismiss();
            
        	// No fragment in R.id.container_result_details means there is no embedded details pane
        	// to hide, so the listener stops after the dismissal.
        	if (getFragmentManager().findFragmentById(R.id.container_result_details) == null) return;
        	
        	// Only close the details when in 2-pane layout
        	View containerView = getActivity().findViewById(R.id.container_result_details);
        	// findViewById yields null when the activity layout has no such container, and a
        	// container that is already hidden is left as it is.
        	if (containerView != null && containerView.getVisibility() == View.VISIBLE) {
	            containerView.setVisibility(View.GONE);
        	}
        }
    };

    /**
     * Allow to replace the default onOkClickListener.
     * 
     * @param l listener to install
     */
    public void setOnOkClickListener(android.view.View.OnClickListener l) {
        // The field is read only when onCreateView binds the button, so a listener set after the
        // view exists does not reach the button already shown; set it before the view is created.
        okClickListener = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// In dialog mode the fragment builds the dialog through onCreateDialog before it asks for
    	// the view, so getDialog() holds it here; in embedded mode there is no dialog to
    	// configure.
    	if (getShowsDialog()) {
			getDialog().setCancelable(true);
		}
    	
    	View view = null;
    	
    	view = inflater.inflate(R.layout.fragment_history_details_dialog, container, false);
    	
        okButton = (Button)view.findViewById(R.id.buttonOk);
        // Binds whatever okClickListener holds at this moment, either the default or one given
        // through setOnOkClickListener.
        okButton.setOnClickListener(okClickListener);        
        
        // When the record is missing or ambiguous, populateDetails returns early and the layout
        // comes back without values.
        populateDetails(view);
        
        if (!getShowsDialog()) {// Only for non-modal style
	        // pass touch events on to the activity
	        view.setOnTouchListener(new View.OnTouchListener() {            
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                // Each touch is handed to the activity's onTouchEvent.
	                getActivity().onTouchEvent(event);                
	                // Returning false leaves the event unconsumed, so the view's own touch
	                // handling still runs after the forwarding.
	                return false;
	            }
	        });
        
	        // Only the embedded view gets this footer background; in dialog mode the footer keeps
	        // what the layout gives it.
	        view.findViewById(R.id.relativeLayouFooter).setBackgroundResource(R.drawable.footer_shape);
        }
        return view;
    }
    
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Dialog dialog = super.onCreateDialog(savedInstanceState);
    	// Styles the dialog the base class has just built, so the divider styling reaches the same
    	// instance that is shown.
    	UIUtils.styleDialogDividers(dialog);
    	return dialog;
    }
    
    private void populateDetails(View view) {
        Context context = getActivity();
        // Bundle.getLong returns 0 when "_id" was never put into the arguments, so the query then
        // looks for id 0.
        long recordId = getArguments().getLong("_id");
        
        // The id goes in as the one selection argument for "_id=?" rather than being pasted into
        // the selection text.
        List<TestDetails> details = SpeedTestDBAccess.getInstance(getActivity()).queryTestDetails("_id=?", 
        		new String[] {Long.toString(recordId)},
        		null);
        
        // Only a single matching row is shown; null, zero rows or more than one row leave the
        // inflated layout untouched, with no title and no values.
        if (details == null || details.isEmpty() || details.size() > 1) {
            return;
        }
        final TestDetails testDetails = details.get(0);
        if (getShowsDialog()) {
        	// The title is only set when there is a dialog; its text comes from the series id and
        	// the test id of this row.
        	String testIdTitle = getString(R.string.test_format, testDetails.getLong("testSeriesId"), 
            		testDetails.getLong("testTestId"));
	        getDialog().setTitle(getString(R.string.resultDetailsDialog_title, testIdTitle));
        }
        
        ImageView imgUploadedToServer = (ImageView)view.findViewById(R.id.details_uploadedToServer);
        // Boolean.parseBoolean gives true only for "true" in any letter case, so null or any other
        // text switches to the failed-upload image; otherwise the layout's image stays.
        if (!Boolean.parseBoolean(testDetails.getString("uploadedToServer"))) {
        	imgUploadedToServer.setImageResource(R.drawable.upload_to_server_failed);
        }
        
        TextView testDate = (TextView)view.findViewById(R.id.TestDate);
        // formatValue turns the stored value for each key into display text, and each field is
        // then forced to white.
        testDate.setText(testDetails.formatValue(context,"testDate"));
        testDate.setTextColor(Color.WHITE);
        TextView testTime = (TextView)view.findViewById(R.id.TestTime);
        testTime.setText(testDetails.formatValue(context,"testTime"));
        testTime.setTextColor(Color.WHITE);
        TextView userId = (TextView)view.findViewById(R.id.userId);
        userId.setText(testDetails.formatValue(context,"userId"));
        userId.setTextColor(Color.WHITE);
        TextView txtTestId = (TextView)view.findViewById(R.id.TestTestId);
        txtTestId.setText(testDetails.formatValue(context,"testTestId"));
        txtTestId.setTextColor(Color.WHITE);
        TextView txtSeriesId = (TextView)view.findViewById(R.id.TestSeriesId);
        txtSeriesId.setText(testDetails.formatValue(context,"testSeriesId"));
        txtSeriesId.setTextColor(Color.WHITE);
        
        TextView txtVersion = (TextView)view.findViewById(R.id.details_appVersion);
        txtVersion.setText(testDetails.formatValue(context, "appVersion"));
        txtVersion.setTextColor(Color.WHITE);
        TextView fctResult = (TextView)view.findViewById(R.id.fctResult);
        fctResult.setText(testDetails.formatValue(context,"fctResult"));
        fctResult.setTextColor(Color.WHITE);
        TextView downloadAverage = (TextView)view.findViewById(R.id.DownloadAverage);
        downloadAverage.setText(testDetails.formatValue(context,"downloadAverage"));
        downloadAverage.setTextColor(Color.WHITE);
        TextView downloadMaximum = (TextView)view.findViewById(R.id.DownloadMaximum);
        downloadMaximum.setText(testDetails.formatValue(context,"downloadMaximum"));
        downloadMaximum.setTextColor(Color.WHITE);
        // Stream info is optional; when it is null or empty, both download stream views keep
        // whatever the layout gives them.
        String streamInfo = testDetails.getString("downloadStreamInfo");
        if (streamInfo != null && !streamInfo.isEmpty()) {
        	// what is shown has the format realN/configN
        	String[] streams = streamInfo.split("[" + getString(R.string.streamInfo_separator)+ "]");
        	TextView realData = (TextView) view.findViewById(R.id.details_stream_down_real);
        	TextView configuredData = (TextView) view.findViewById(R.id.details_stream_down_config);
        	configuredData.setTextColor(Color.WHITE);
        	if (streams.length == 2) { // should be
        		realData.setText(streams[0]);
        		// Will be highlighted if different than config
        		realData.setTextColor(streams[0].equals(streams[1])? Color.WHITE 
        				: getActivity().getResources().getColor(R.color.red));
	        	configuredData.setText(streams[1]);
        	}
        	else { // should never happen, just in case
        		// Any other part count shows a dash for the real value and the last part as
        		// configured: "4/" splits into just "4", because String.split drops trailing empty
        		// strings, so configured shows "4".
        		realData.setText(getActivity().getString(R.string.dash));
        		realData.setTextColor(Color.WHITE);
        		configuredData.setText(streams[streams.length - 1]);
        	}
        }
        
        TextView uploadAverage = (TextView)view.findViewById(R.id.UploadAverage);
        uploadAverage.setText(testDetails.formatValue(context,"uploadAverage"));
        uploadAverage.setTextColor(Color.WHITE);
        TextView uploadMaximum = (TextView)view.findViewById(R.id.UploadMaximum);
        uploadMaximum.setText(testDetails.formatValue(context,"uploadMaximum"));
        uploadMaximum.setTextColor(Color.WHITE);
        // The upload streams get the same split, colouring and fallback, reusing the streamInfo
        // variable.
        streamInfo =  testDetails.getString("uploadStreamInfo");
        if (streamInfo != null && !streamInfo.isEmpty()) {
        	// what is shown has the format realN/configN
        	String[] streams = streamInfo.split("[" + getString(R.string.streamInfo_separator)+ "]");
        	TextView realData = (TextView) view.findViewById(R.id.details_stream_up_real);
        	TextView configuredData = (TextView) view.findViewById(R.id.details_stream_up_config);
        	configuredData.setTextColor(Color.WHITE);
        	if (streams.length == 2) { // should be
        		realData.setText(streams[0]);
        		// Will be highlighted if different than config
        		realData.setTextColor(streams[0].equals(streams[1])? Color.WHITE 
        				: getActivity().getResources().getColor(R.color.red));
	        	configuredData.setText(streams[1]);
        	}
        	else { // should never happen, just in case
        		realData.setText(getActivity().getString(R.string.dash));
        		realData.setTextColor(Color.WHITE);
        		configuredData.setText(streams[streams.length - 1]);
        	}
        }
        
        TextView rttAverage = (TextView)view.findViewById(R.id.RTTAverage);
        rttAverage.setText(testDetails.formatValue(context,"rttAverage"));
        rttAverage.setTextColor(Color.WHITE);
        TextView rttMinimum = (TextView)view.findViewById(R.id.RTTMinimum);
        rttMinimum.setText(testDetails.formatValue(context,"rttMinimum"));
        rttMinimum.setTextColor(Color.WHITE);
        TextView downloadedBytes = (TextView)view.findViewById(R.id.DownloadedBytes);
        downloadedBytes.setText(testDetails.formatValue(context,"downloadedBytes"));
        downloadedBytes.setTextColor(Color.WHITE);
        TextView uploadedBytes = (TextView)view.findViewById(R.id.UploadedBytes);
        uploadedBytes.setText(testDetails.formatValue(context,"uploadedBytes"));
        uploadedBytes.setTextColor(Color.WHITE);
        TextView totalBytes = (TextView)view.findViewById(R.id.TotalBytes);
        totalBytes.setText(testDetails.formatValue(context,"totalBytes"));
        totalBytes.setTextColor(Color.WHITE);
 
        LinearLayout graphLayout = (LinearLayout)view.findViewById(R.id.graph_container);

        // Draw graph, one sample per 0.5s.
        String downloadResults = testDetails.getString("downloadResults");
        // The durations are narrowed from long to int; they only decide whether the chart is shown
        // and do not shape the x axis.
        int downloadDuration = (int)testDetails.getLong("downloadDuration");
        String uploadResults = testDetails.getString("uploadResults");
        int uploadDuration = (int)testDetails.getLong("uploadDuration");

        // The chart is enabled when at least one direction has both sample text and a positive
        // duration; with neither, the container's visibility is left as the layout set it.
        if ((downloadResults != null && !downloadResults.isEmpty() && downloadDuration > 0)
                || (uploadResults != null && !uploadResults.isEmpty() && uploadDuration > 0)) {
        	graphLayout.setVisibility(View.VISIBLE);
        }
        
        // This reads the container's current visibility, so a container that the layout already
        // made visible also gets a chart, even with no samples.
        if (graphLayout.getVisibility() == View.VISIBLE) {

            // A new chart is built on each call and added to the container at the end of this
            // block.
            LineChart lineChart = new LineChart(getActivity());
            lineChart.getLegend().setPosition(Legend.LegendPosition.ABOVE_CHART_RIGHT);
            lineChart.getLegend().setTextColor(getResources().getColor(android.R.color.white));
            lineChart.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            lineChart.setMaxVisibleValueCount(0); // disable drawing values
            lineChart.setDrawGridBackground(false);
            lineChart.setDescription("");
            lineChart.setNoDataTextDescription("");

            // Y-axis
            lineChart.getAxisRight().setDrawLabels(false); // right yaxis
            lineChart.getAxisLeft().setTextColor(getResources().getColor(android.R.color.white));
            lineChart.getAxisLeft().setTextSize(8f);
            lineChart.getAxisLeft().setValueFormatter(new YAxisValueFormatter() {
				
				@Override
				public String getFormattedValue(float value, YAxis yAxis) {
					// Axis values arrive as float and are cut to a whole number, so 1234.9 becomes
					// 1234, before SpeedFormatter renders them.
					long val = java.lang.Double.valueOf(value).longValue();
					return SpeedFormatter.format(getActivity(), val);
				}
			});
            
            // X-axis
            lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            lineChart.getXAxis().setTextColor(getResources().getColor(android.R.color.white));
            lineChart.getXAxis().setTextSize(8f);
            
            lineChart.setTouchEnabled(false);  // disables any touch event
            lineChart.setDragEnabled(false);
            lineChart.setScaleEnabled(false);
            lineChart.setPinchZoom(false);

            // Populate download results
            List<Entry> downloadValues = new ArrayList<Entry>();
            // entryCount serves as each sample's x index and ends as the number of download
            // samples.
            int entryCount = 0;
            if (downloadResults != null) {
                // Samples are split with the same character-class pattern; each piece must parse
                // as a long, otherwise Long.parseLong throws NumberFormatException out of
                // populateDetails.
                for (String value : downloadResults.split("[" + getString(R.string.details_graphData_separator) + "]")) {
                	if (value == null) continue;
                	
                    // Entry takes the sample as its y value and its position as its x index, so
                    // the first sample sits at the first x label.
                    downloadValues.add(new Entry(Long.parseLong(value), entryCount));
                    entryCount++;
                }
            }
            LineDataSet downloadDataSet = new LineDataSet(downloadValues, "Download");

            downloadDataSet.setColor(getResources().getColor(R.color.download));
            downloadDataSet.setLineWidth(1f);
            downloadDataSet.setCircleColor(getResources().getColor(R.color.download));
            downloadDataSet.setCircleRadius(1f);
            downloadDataSet.setDrawCircleHole(false);
            downloadDataSet.setValueTextSize(9f);
            
            // Populate upload results
            List<Entry> uploadValues = new ArrayList<Entry>();
            int entryCountUpload = 0;
            if (uploadResults != null) {
                for (String value : uploadResults.split("[" + getString(R.string.details_graphData_separator) + "]")) {
                	if (value == null) continue;
                	
                    // Upload samples get their own counter, starting at 0, so both lines begin at
                    // the first x label.
                    uploadValues.add(new Entry(Long.parseLong(value), entryCountUpload));
                    entryCountUpload++;
                }
            }
            LineDataSet uploadDataSet = new LineDataSet(uploadValues, "Upload");

            uploadDataSet.setColor(getResources().getColor(R.color.upload));
            uploadDataSet.setLineWidth(1f);
            uploadDataSet.setCircleColor(getResources().getColor(R.color.upload));
            uploadDataSet.setCircleRadius(1f);
            uploadDataSet.setDrawCircleHole(false);
            uploadDataSet.setValueTextSize(9f);

            // The longer series decides how many x labels are made, so both lines fit; with 10
            // download and 8 upload samples, 10 labels are made.
            int entryCountMax = entryCount < entryCountUpload ? entryCountUpload : entryCount;

            String secString = getActivity().getString(R.string.testRunDialog_lineGraph_xUnit); // Set x unit
            List<String> xValues = new ArrayList<String>();
            double xValueCount = 0.0;
            for (int i = 0; i < entryCountMax; i++){
                // Labels step by 0.5 from 0.0, one per half-second sample: with a unit string of
                // "s", ten labels run from "0.0s" to "4.5s". Locale.ENGLISH keeps the decimal
                // point a dot in every locale.
                xValues.add(String.format(Locale.ENGLISH, "%.1f%s", xValueCount, secString));
                xValueCount += 0.5;
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(downloadDataSet);
            // Both data sets are always passed to the chart, including one with no entries.
            dataSets.add(uploadDataSet);

            LineData lineData = new LineData(xValues, dataSets);
            lineChart.setData(lineData);

            String appUiType = PreferenceHelper.getAppUI(context);

            // Only the tablet and phone UI values set a minimum height, 200dp or 125dp; any other
            // preference value keeps the chart's default height.
            if(SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(appUiType) ||
                    SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(appUiType)){
                lineChart.setMinimumHeight(ch.dorlavo.android.commons.utils.UIUtils.dpToPx(getActivity(), 200f));
            }else if(SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(appUiType)){
                lineChart.setMinimumHeight(ch.dorlavo.android.commons.utils.UIUtils.dpToPx(getActivity(), 125f));
            }

            graphLayout.addView(lineChart);
        }
        // The network, location and server fields follow the same formatValue-then-white pattern
        // as the fields above the chart.
        TextView txtconnectionType = (TextView)view.findViewById(R.id.ConnectionType);
        txtconnectionType.setText(testDetails.formatValue(context,"connectionType"));
        txtconnectionType.setTextColor(Color.WHITE);
        TextView txtoperatorSim = (TextView)view.findViewById(R.id.details_operatorSim);
        txtoperatorSim.setText(testDetails.formatValue(context,"operatorSim"));
        txtoperatorSim.setTextColor(Color.WHITE);
        TextView networkCell = (TextView)view.findViewById(R.id.NetworkCell);
        networkCell.setText(testDetails.formatValue(context,"networkCell"));
        networkCell.setTextColor(Color.WHITE);
        TextView gsmSignalStrength = (TextView)view.findViewById(R.id.GsmSignalStrength);
        gsmSignalStrength.setText(testDetails.formatValue(context,"gsmSignalStrength"));
        gsmSignalStrength.setTextColor(Color.WHITE);
        TextView txtwifiSSID = (TextView)view.findViewById(R.id.wifiSSID);
        txtwifiSSID.setText(testDetails.formatValue(context,"wifiSSID"));
        txtwifiSSID.setTextColor(Color.WHITE);
        TextView txtwifiBSSID = (TextView)view.findViewById(R.id.wifiBSSID);
        txtwifiBSSID.setText(testDetails.formatValue(context,"wifiBSSID"));
        txtwifiBSSID.setTextColor(Color.WHITE);
        TextView txtwifiRssi = (TextView)view.findViewById(R.id.wifiRssi);
        txtwifiRssi.setText(testDetails.formatValue(context,"wifiRssi"));
        txtwifiRssi.setTextColor(Color.WHITE);
        TextView deviceIP = (TextView)view.findViewById(R.id.DeviceIP);
        deviceIP.setText(testDetails.formatValue(context,"deviceIP"));
        deviceIP.setTextColor(Color.WHITE);
        TextView externalIP = (TextView)view.findViewById(R.id.ExternalIP);
        externalIP.setText(testDetails.formatValue(context,"externalIP"));
        externalIP.setTextColor(Color.WHITE);
        TextView deviceLatitude = (TextView)view.findViewById(R.id.DeviceLatitude);
        deviceLatitude.setText(testDetails.formatValue(context,"deviceLatitude"));
        deviceLatitude.setTextColor(Color.WHITE);
        TextView deviceLongitude = (TextView)view.findViewById(R.id.DeviceLongitude);
        deviceLongitude.setText(testDetails.formatValue(context,"deviceLongitude"));
        deviceLongitude.setTextColor(Color.WHITE);
        TextView deviceAltitude = (TextView)view.findViewById(R.id.DeviceAltitude);
        deviceAltitude.setText(testDetails.formatValue(context,"deviceAltitude"));
        deviceAltitude.setTextColor(Color.WHITE);
        TextView deviceVelocity = (TextView)view.findViewById(R.id.DeviceVelocity);
        deviceVelocity.setText(testDetails.formatValue(context,"deviceVelocity"));
        deviceVelocity.setTextColor(Color.WHITE);
        TextView deviceDistance = (TextView)view.findViewById(R.id.DeviceDistance);
        deviceDistance.setText(testDetails.formatValue(context,"deviceDistance"));
        deviceDistance.setTextColor(Color.WHITE);
        TextView deviceAccuracy = (TextView)view.findViewById(R.id.DeviceAccuracy);
        deviceAccuracy.setText(testDetails.formatValue(context,"deviceAccuracy"));
        deviceAccuracy.setTextColor(Color.WHITE);
        TextView testServerName = (TextView)view.findViewById(R.id.TestServerName);
        testServerName.setText(testDetails.formatValue(context,"testServerName"));
        testServerName.setTextColor(Color.WHITE);
        TextView testServerDomain = (TextView)view.findViewById(R.id.TestServerDomain);
        testServerDomain.setText(testDetails.formatValue(context,"testServerDomain"));
        testServerDomain.setTextColor(Color.WHITE);
        TextView testServerIP = (TextView)view.findViewById(R.id.TestServerIP);
        testServerIP.setText(testDetails.formatValue(context,"testServerIP"));
        testServerIP.setTextColor(Color.WHITE);
        TextView testServerCountry = (TextView)view.findViewById(R.id.TestServerCountry);
        testServerCountry.setText(testDetails.formatValue(context,"testServerCountry"));
        testServerCountry.setTextColor(Color.WHITE);
        TextView testServerState = (TextView)view.findViewById(R.id.TestServerState);
        testServerState.setText(testDetails.formatValue(context,"testServerState"));
        testServerState.setTextColor(Color.WHITE);
        TextView testServerCity = (TextView)view.findViewById(R.id.TestServerCity);
        testServerCity.setText(testDetails.formatValue(context,"testServerCity"));
        testServerCity.setTextColor(Color.WHITE);
        
        final TextView sendResultView = (TextView)view.findViewById(R.id.SendResult);
        final String sendResultTitle = getString(R.string.sendResultByMailTitle);
        // The share listener is attached in every mode and only when a single row was loaded.
        sendResultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the view selected and pressed before the chooser opens.
                sendResultView.setSelected(true);
                sendResultView.setPressed(true);

                // testDetails is the final row captured above, so the email carries the record as
                // it was loaded when the view was built.
                Intent sendIntent =
                        createShareIntent(testDetails);
                startActivity(Intent.createChooser(sendIntent, sendResultTitle));
            }
        });
        

    }
    
	/**
	 * Builds an ACTION_SEND intent whose CC list holds the address from the emailAddress resource
	 * and whose subject is formatted from the user id and the app version. The body comes from
	 * buildEmailBody. The version stays "?" when the hosting activity is not a BaseMainActivity.
	 */
	private Intent createShareIntent(TestDetails testDetails) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_CC, new String[] { getString(R.string.emailAddress) });
		String version = "?";
		if (getActivity() instanceof BaseMainActivity) {
			BaseMainActivity mainActivity = (BaseMainActivity) getActivity();
			version = mainActivity.getVersion();
		}
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.emailSubject),
		        PreferenceHelper.getUserId(this.getActivity()), version));
		sendIntent.putExtra(Intent.EXTRA_TEXT, buildEmailBody(testDetails));
		// The message/rfc822 type limits the chooser to apps that handle email.
		sendIntent.setType("message/rfc822");
		return sendIntent;
	}
    
    /**
     * Walks TestDetails.getKeyList in order and writes one "label: tab value" line per key, using
     * each key's string resource as the label and a dash for a null value. Every other key must
     * name a string resource, since getIdentifier returns 0 for an unknown name and getString(0)
     * throws Resources.NotFoundException.
     */
    private String buildEmailBody(TestDetails details) {
        StringBuilder sb = new StringBuilder("");
        
        String feedbackLink = String.format(getString(R.string.feedbackUrl),
                PreferenceHelper.getUserId(this.getActivity()));
        String currentDetailDescription = "";
        String emptyField = getString(R.string.dash);
        for (String key : TestDetails.getKeyList()) {
            // An "emptyLine" key adds a blank line and drops any pending suffix.
            if (key.equals("emptyLine")) {
                sb.append("\n");
                currentDetailDescription = "";
                continue;
            }
            // A key ending in "_d" writes no line of its own and only stores its label as a suffix
            // for the next key: for keys "x_d" then "x", the line reads "<label of x> (<label of
            // x_d>): tab <value>".
            if (key.endsWith("_d")) { // We directly add the detail value to the existing description value
                currentDetailDescription = " ("
                        + getString(this.getResources().getIdentifier(key, "string", getActivity().getPackageName()))
                        + ")";
                continue;
            } 
            String description = getString(getResources().getIdentifier(key, "string", getActivity().getPackageName()))
                    + currentDetailDescription;
            String value = details.formatValue(this.getActivity(), key);
            sb.append(description).append(": \t").append(value == null ? emptyField : value).append("\n");
            // The suffix is cleared after one use, so it applies to exactly one following key.
            currentDetailDescription = "";
        }
        // The emailTextDetails format receives the feedback link first and the assembled lines
        // second.
        return String.format(getString(R.string.emailTextDetails),
                feedbackLink, sb.toString());
    }
}
