/*
 * Shows a running speed test, as a dialog or embedded in an activity, with a half-second
 * elapsed-time counter that turns yellow and then red, and, when the graph preference is on, a
 * line chart of download and upload points next to a needle gauge whose scale depends on the
 * current network type. onCreateView builds the views and registers a FragmentHandler with the
 * EventHandler for the names in handledEvents, and the lifecycle callbacks register or remove it
 * again and stop the counter. addDownloadPoint, addUploadPoint and updateGauge change the chart
 * and gauge, while startMeasurement and stopMeasurement create and retire a MeasurementThread.
 * That thread never sets views itself; it posts CounterTextUpdater and ErrorTextUpdater runnables
 * to the text views so the changes run on the UI thread.
 */
package ch.dorlavo.speedtest2.ui;

import android.app.ActionBar;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.android.commons.format.SpeedFormatter;
import ch.dorlavo.android.commons.network.ConnectionHelper;
import ch.dorlavo.android.commons.network.ConnectionHelper.SimpleMobileNetworkConnection;
import ch.dorlavo.android.commons.ui.gauge.GaugeCalculator;
import ch.dorlavo.android.commons.utils.UIUtils;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.ui.handler.FragmentHandler;
import ch.dorlavo.speedtest2.ui.utils.EventConstants;
import ch.dorlavo.speedtest2.ui.utils.EventHandler;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend.LegendPosition;
import com.github.mikephil.charting.components.XAxis.XAxisPosition;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.Locale;

public class RunDialogFragment extends DialogFragment {

	/**
	 * Event names the fragmentHandler listens for; the same array goes to every addListener and
	 * removeListener call so registration and removal always match.
	 */
	private static final String[] handledEvents = { EventConstants.switchAdvMode,
			EventConstants.measurementStatusInfo, EventConstants.measurementStartStopCounter, EventConstants.measurementCanceled,
			EventConstants.clearLastMeasurement, EventConstants.measurementDl, EventConstants.measurementDlMax,
			EventConstants.measurementUl, EventConstants.measurementUlMax, EventConstants.measurementRtt,
			EventConstants.measurementRttMin, EventConstants.measurementData, EventConstants.measurementProgress,
			EventConstants.progressMax, EventConstants.progressFull, EventConstants.measurementEnableStart,
			EventConstants.measurementDownVal, EventConstants.measurementUpVal, EventConstants.measurementDownStart,
			EventConstants.measurementUpStart };

	/**
	 * Listener wrapper for this fragment, created in onCreateView and used with handledEvents for
	 * each register and remove call.
	 */
	private FragmentHandler fragmentHandler = null;

	/**
	 * Current counter thread, or null when no counter runs; stopMeasurement always resets it to
	 * null.
	 */
	private MeasurementThread measurementThread = null;

	private ProgressBar progressBar;

	private TextView counterText;

	private TextView errorText;

	private LinearLayout graphContainer;

	/**
	 * Only created in onCreateView when the graph preference is on; otherwise it stays null.
	 */
	private LineChart lineChart;

	private Button stopButton;

	/**
	 * Default stop action dismisses the fragment; onCreateView attaches whatever listener this
	 * field holds at that moment, so setOnStopClickListener only affects views created after it is
	 * called.
	 */
	private OnClickListener stopClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	/**
	 * Default finish action run by notifyFinish; it also dismisses the fragment.
	 */
	private IAdditionalHandler finishHandler = new IAdditionalHandler() {

		@Override
		public void handle(Object... args) {
			dismiss();
		}
	};

	private View gaugeContainer;

	private ImageView tachoImage;

	private ImageView needleImage;

	/**
	 * Texts of the six gauge ticks and the unit; updateTickLabels fills them and the layout
	 * listener in onCreateView positions them.
	 */
	private TextView tick20Label;
	private TextView tick40Label;
	private TextView tick60Label;
	private TextView tick80Label;
	private TextView tick100Label;
	private TextView tick120Label;
	private TextView tickUnitLabel;

	/**
	 * Suffix appended to each x-axis label, read from resources in onCreateView.
	 */
	private String xUnit;

	/**
	 * Set to false by onCreateView and onResume and to true by onSaveInstanceState; isRunning
	 * exposes it.
	 */
	private boolean running = false;

	/**
	 * Reference size of the gauge artwork; the offsets in the layout listener are given in these
	 * units and scaled to the measured tacho size.
	 */
	private final int gaugeDesignWidth = 248;

	private final int gaugeDesignHeight = 178;

	/**
	 * Resolved once in onCreateView so CounterTextUpdater can recolour the counter without further
	 * resource lookups.
	 */
	private int redColor;
	private int yellowColor;
	private int whiteColor;

	/**
	 * Default constructor.
	 */
	public RunDialogFragment() {
		super();
		// Applies the app dialog theme with a normal frame.
		setStyle(STYLE_NORMAL, R.style.dorlavoDialog_Fragment);

	}

	/**
	 * Stops the measurement counter on the ui.
	 * 
	 * @param interruptRunnable
	 *            whether to interrupt the counter runnable or not
	 */
	public void stopMeasurement(boolean interruptRunnable) {

		// Without a counter thread there is nothing to stop, and the progress bar and texts are
		// left as they are.
		if (measurementThread == null)
			return;

		// stop measurement UI counter
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}

		// The flag ends the thread's loop at its next check; it is set before the optional
		// interrupt, so a sleep cut short leads straight to the loop exit.
		if (!measurementThread.stopRequested) {
			measurementThread.stopRequested = true;

		}
		// getResources throws IllegalStateException on a fragment without a host, hence the
		// isDetached checks before touching resources and views.
		if (counterText != null && !isDetached()) {
			counterText.setTextColor(getResources().getColor(R.color.white));
			counterText.setText("");
		}
		if (errorText != null && !isDetached()) {
			errorText.setText("");
		}
		// Without an interrupt the thread may still sleep up to 500 ms and then post its final
		// hide updates; the field is cleared either way.
		if (interruptRunnable && measurementThread.isAlive()) {
			measurementThread.interrupt();
		}

		measurementThread = null;
	}

	/**
	 * Starts the measurement counter thread and eventually displays it on the
	 * ui.
	 */
	public void startMeasurement() {

		// Retires any running counter first; because stopMeasurement clears measurementThread, the
		// check below always builds a new thread, which matters since a Java Thread can be started
		// only once.
		stopMeasurement(true);

		if (measurementThread == null) {
			// The thread reads its thresholds and label in its field initializers, so it must be
			// constructed while the fragment is attached.
			measurementThread = new MeasurementThread();
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}

		measurementThread.start();

	}

	public LinearLayout getGraphContainer() {
		return graphContainer;
	}

	public LineChart getLineChart() {
		return lineChart;
	}

	public Button getStopButton() {
		return stopButton;
	}

	/**
	 * Register a new onlick listener for the stop button.
	 * 
	 * @param l
	 */
	public void setOnStopClickListener(OnClickListener l) {
		this.stopClickListener = l;
	}

	/**
	 * Set a new IAdditionalHandler which will be called by
	 * {@link #notifyFinish()}.
	 * 
	 * @param handler
	 */
	public void setOnFinishHandler(IAdditionalHandler handler) {
		this.finishHandler = handler;
	}

	/**
	 * Calls the additional handler of the finish event.
	 */
	public void notifyFinish() {
		// Runs whatever handler setOnFinishHandler last installed, by default a dismiss, with no
		// arguments.
		this.finishHandler.handle();
	}

	/**
	 * Returns the running flag.
	 * 
	 * @return
	 */
	public boolean isRunning() {
		return this.running;
	}

	/**
	 * True once the fragment has been dismissed or removed, so it must not be dismissed again.
	 */
	public boolean isFinished() {
		return !isAdded() || isRemoving();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super
		.onSaveInstanceState(savedInstanceState);
		// Marked as running once state is saved; the next onCreateView or onResume sets it back to
		// false.
		this.running = true;
	}

	/**
	 * Handles the creation of the fragment view.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		final String title = getString(R.string.testRunDialog_title);

		this.xUnit = getActivity().getString(R.string.testRunDialog_lineGraph_xUnit);

		// In dialog mode the title goes on the dialog, which stays cancelable; embedded, it goes
		// on the activity's action bar when one exists.
		if (this.getShowsDialog()) {
			this.getDialog().setTitle(title);
			this.getDialog().setCancelable(true);
		} else {
			final ActionBar actionBar = getActivity().getActionBar();
			if (actionBar != null) {
				actionBar.setTitle(title);
			}
		}

		final View rootView = inflater.inflate(R.layout.fragment_run,
				container, false);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarInf);

		counterText = (TextView) rootView
				.findViewById(R.id.textViewProgress_counter);
		// Both texts start empty; the counter thread fills them later.
		if (counterText != null) {
			counterText.setText("");
		}
		errorText = (TextView) rootView
				.findViewById(R.id.textViewProgress_error);
		if (errorText != null) {
			errorText.setText("");
		}

		graphContainer = (LinearLayout) rootView
				.findViewById(R.id.graph_container);

		// Takes the connection helper from either host activity type; with any other host it stays
		// null and updateGauge then uses the scale for an unknown mobile network.
		if (getActivity() instanceof BaseMainActivity) {
			connectionHelper = ((BaseMainActivity) getActivity())
					.getConnectionHelper();
		} else if (getActivity() instanceof RunActivity) {
			connectionHelper = ((RunActivity) getActivity())
					.getConnectionHelper();
		}

		final String uiType = PreferenceHelper
				.getAppUI(getActivity());

		// init UI
		if (!PreferenceHelper.getShowGraph(getActivity())) {

			// Without the graph the second separator is shown and the gauge container is taken out
			// of graphContainer; lineChart and the gauge images and labels then stay null.
			rootView.findViewById(R.id.viewMeasurementSep2).setVisibility(
					View.VISIBLE);

			// remove gauge
			gaugeContainer = rootView.findViewById(R.id.gaugeContainer);
			graphContainer.removeView(gaugeContainer);

		} else {
			// init linechart
			// use the maximum of download and upload duration to calculate
			// number of measurement points needed and set it
			final int dl_duration = PreferenceHelper
					.getDownloadDuration(getActivity());

			final int ul_duration = PreferenceHelper
					.getUploadDuration(getActivity());

			// The longer of the two test durations decides the chart capacity.
			final int duration = dl_duration < ul_duration ? ul_duration
					: dl_duration;

			// two points per second plus a small margin
			final int maxPoints = duration * 2 + 5 * 1;

			lineChart = new LineChart(getActivity());
			lineChart.getLegend().setPosition(LegendPosition.ABOVE_CHART_RIGHT);
			lineChart.getLegend().setTextColor(
					getResources().getColor(android.R.color.white));

			lineChart.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));

			lineChart.setMaxVisibleValueCount(maxPoints);
			lineChart.setDrawGridBackground(false);
			lineChart.setDescription("");
			lineChart.setNoDataTextDescription("");

			lineChart.getAxisRight().setDrawLabels(false);
			lineChart.getAxisLeft().setTextColor(
					getResources().getColor(android.R.color.white));

			lineChart.getAxisLeft().setTextSize(8f);
			// Y values are speeds; each is truncated to a long before SpeedFormatter formats it,
			// so 12.7 is formatted as 12.
			lineChart.getAxisLeft().setValueFormatter(new YAxisValueFormatter() {
				@Override
				public String getFormattedValue(float value, YAxis yAxis) {
					final long newValue = Double.valueOf(value).longValue();
					return SpeedFormatter.format(getActivity(), newValue);
				}
			});
			lineChart.getXAxis().setPosition(XAxisPosition.BOTTOM);
			lineChart.getXAxis().setTextColor(
					getResources().getColor(android.R.color.white));
			lineChart.getXAxis().setTextSize(8f);
			lineChart.getXAxis().setAvoidFirstLastClipping(true);

			lineChart.setTouchEnabled(false);
			lineChart.setDragEnabled(false);
			lineChart.setScaleEnabled(false);
			lineChart.setPinchZoom(false);

			// An empty LineData is installed up front so addDownloadPoint and addUploadPoint find
			// data and only add datasets, x labels and entries.
			LineData data = new LineData();
			// add empty data
			lineChart.setData(data);

			// adjust height
			if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET
					.getValue().equals(uiType)
					|| SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT
					.getValue().equals(uiType)) {
				// Tablet layouts get a 200 dp minimum chart height and the phone layout 125 dp,
				// with the legend hidden on screens reported below 4.0; other UI values keep the
				// chart default.
				lineChart.setMinimumHeight(UIUtils.dpToPx(
						getActivity(), 200));
			} else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE
					.getValue().equals(uiType)) {
				lineChart.setMinimumHeight(UIUtils.dpToPx(
						getActivity(), 125));
				if (LayoutDeciderActivity.getScreenSize() < 4.0) {
					lineChart.getLegend().setEnabled(false);
				}
			}

			// init gauge
			gaugeContainer = rootView.findViewById(R.id.gaugeContainer);
			tachoImage = (ImageView) rootView.findViewById(R.id.imageViewTacho);
			// The needle starts at the gauge's minimum angle, which animateNeedle also uses to
			// choose between absolute and relative rotation.
			needleImage = (ImageView) rootView
					.findViewById(R.id.imageViewNeedle);
			// init scale labels and speeds
			needleImage
			.setRotation((float) GaugeCalculator.NONLINEAR_GAUGE
					.getMinAngle());
			tick20Label = (TextView) rootView.findViewById(R.id.textView_tick20);
			tick40Label = (TextView) rootView.findViewById(R.id.textView_tick40);
			tick60Label = (TextView) rootView.findViewById(R.id.textView_tick60);
			tick80Label = (TextView) rootView.findViewById(R.id.textView_tick80);
			tick100Label = (TextView) rootView
					.findViewById(R.id.textView_tick100);
			tick120Label = (TextView) rootView
					.findViewById(R.id.textView_tick120);
			tickUnitLabel = (TextView) rootView
					.findViewById(R.id.textView_tickUnit);

			// re-layout gauge once the tacho has been measured
			if (tachoImage != null && needleImage != null) {
				// Global layout fires repeatedly, so the tacho sizing is guarded by initialized
				// and done once, while the offsets below are recomputed on every pass from the
				// tacho's current size.
				tachoImage.getViewTreeObserver().addOnGlobalLayoutListener(
						new OnGlobalLayoutListener() {

							// Per-listener flag, true after the first pass that found every gauge
							// view.
							private boolean initialized = false;

							@Override
							public void onGlobalLayout() {

								// Returns until every gauge view exists and the container is
								// visible; a pass that returns here leaves initialized false, so
								// sizing is tried again on the next pass.
								if (gaugeContainer == null
										|| gaugeContainer.getVisibility() != View.VISIBLE
										|| tachoImage == null
										|| needleImage == null
										|| tick20Label == null
										|| tick40Label == null
										|| tick60Label == null
										|| tick80Label == null
										|| tick100Label == null
										|| tick120Label == null
										|| tickUnitLabel == null) {
									return;
								}

								// Shrinks the tacho's maximum size once: 0.6 on small screens, at
								// density 240 0.6 with a soft-button bar and 0.75 without, at 320
								// 0.75 with a bar and 0.9 without, elsewhere 0.75 only with a bar.
								if (!initialized) {
									// rework for smartphones layout
									if (LayoutDeciderActivity.getScreenSize() < 4.0) {
										// Example: a tacho measured 400 px wide gets a maximum
										// width of 240 px.
										tachoImage
										.setMaxWidth((int) (tachoImage
												.getWidth() * 0.6));
										tachoImage
										.setMaxHeight((int) (tachoImage
												.getHeight() * 0.6));
									} else if (240 == LayoutDeciderActivity
											.getDisplayDensity()) {
										// hdpi
										if (LayoutDeciderActivity
												.getSoftbuttonsbarHeight() > 0) {
											tachoImage
											.setMaxWidth((int) (tachoImage
													.getWidth() * 0.6));
											tachoImage
											.setMaxHeight((int) (tachoImage
													.getHeight() * 0.6));
										} else {
											tachoImage
											.setMaxWidth((int) (tachoImage
													.getWidth() * 0.75));
											tachoImage
											.setMaxHeight((int) (tachoImage
													.getHeight() * 0.75));
										}

									} else if (320 == LayoutDeciderActivity
											.getDisplayDensity()) {
										// xhdpi
										if (LayoutDeciderActivity
												.getSoftbuttonsbarHeight() > 0) {
											tachoImage
											.setMaxWidth((int) (tachoImage
													.getWidth() * 0.75));
											tachoImage
											.setMaxHeight((int) (tachoImage
													.getHeight() * 0.75));
										} else {
											tachoImage
											.setMaxWidth((int) (tachoImage
													.getWidth() * 0.9));
											tachoImage
											.setMaxHeight((int) (tachoImage
													.getHeight() * 0.9));
										}
									} else {
										// default
										if (LayoutDeciderActivity
												.getSoftbuttonsbarHeight() > 0) {
											tachoImage
											.setMaxWidth((int) (tachoImage
													.getWidth() * 0.75));
											tachoImage
											.setMaxHeight((int) (tachoImage
													.getHeight() * 0.75));
										}
									}

								}

								// Design-unit offsets are scaled with integer arithmetic before
								// the float cast; for a 356 px tall tacho the needle moves down
								// 356 * 36 / 178 = 72 px.
								needleImage
								.setTranslationY((float) (tachoImage
										.getHeight()
										* 36
										/ RunDialogFragment.this.gaugeDesignHeight));
								needleImage
								.setRotation(needleImage
										.getRotation());

								// Each tick label moves from its layout position onto the dial; a
								// 496 px wide tacho shifts this label by 496 * -90 / 248 = -180
								// px, and integer division truncates, so a 250 px width gives -90
								// rather than -90.7.
								tick20Label
								.setTranslationX((float) (tachoImage
										.getWidth()
										* -90 / RunDialogFragment.this.gaugeDesignWidth));
								tick20Label
								.setTranslationY((float) (tachoImage
										.getHeight()
										* 35 / RunDialogFragment.this.gaugeDesignHeight));

								tick40Label
								.setTranslationX((float) (tachoImage
										.getWidth()
										* -65 / RunDialogFragment.this.gaugeDesignWidth));
								tick40Label
								.setTranslationY((float) (tachoImage
										.getHeight()
										* -22 / RunDialogFragment.this.gaugeDesignHeight));

								tick60Label
								.setTranslationX((float) (tachoImage
										.getWidth()
										* -15 / RunDialogFragment.this.gaugeDesignWidth));
								tick60Label
								.setTranslationY((float) (tachoImage
										.getHeight()
										* -52 / RunDialogFragment.this.gaugeDesignHeight));

								tick80Label
								.setTranslationX((float) (tachoImage
										.getWidth()
										* 40 / RunDialogFragment.this.gaugeDesignWidth));
								tick80Label
								.setTranslationY((float) (tachoImage
										.getHeight()
										* -46 / RunDialogFragment.this.gaugeDesignHeight));

								tick100Label
								.setTranslationX((float) (tachoImage
										.getWidth()
										* 77 / RunDialogFragment.this.gaugeDesignWidth));
								tick100Label
								.setTranslationY((float) (tachoImage
										.getHeight()
										* 3 / RunDialogFragment.this.gaugeDesignHeight));

								tick120Label
								.setTranslationX((float) (tachoImage
										.getWidth()
										* 77 / RunDialogFragment.this.gaugeDesignWidth));
								tick120Label
								.setTranslationY((float) (tachoImage
										.getHeight()
										* 68 / RunDialogFragment.this.gaugeDesignHeight));

								// The unit label is only moved vertically.
								tickUnitLabel
								.setTranslationY((float) (tachoImage
										.getHeight()
										* 75 / RunDialogFragment.this.gaugeDesignHeight));

								// On the first complete pass the download scale is set and the
								// needle aimed at speed 0, so the dial shows tick labels before
								// any measurement arrives.
								if (!initialized) {
									updateGauge(1, 0);
								}

								initialized = true;
							}
						});

				// add gauge
				if (gaugeContainer != null) {
					// Made visible here because updateGauge, updateTickLabels and animateNeedle
					// all return without effect while the container is not visible.
					gaugeContainer.setVisibility(View.VISIBLE);
				}
				// The chart is inserted as child 3 of graphContainer; this happens only when both
				// gauge images were found.
				graphContainer.addView(lineChart, 3);

				// hide separator when the gauge is shown
				if (gaugeContainer != null
						&& gaugeContainer.getVisibility() == View.VISIBLE) {
					// gaugeContainer was just made visible, so the else branch below runs only
					// when the container was not found in the layout.
					rootView.findViewById(R.id.viewMeasurementSep2)
					.setVisibility(View.GONE);
					graphContainer
					.setBackgroundResource(R.drawable.background_shape_light);

				} else {

					rootView.findViewById(R.id.viewMeasurementSep2)
					.setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.viewMeasurementSep1)
					.setVisibility(View.VISIBLE);
				}

			}

		}

		stopButton = (Button) rootView
				.findViewById(R.id.buttonMeasurementStop);
		stopButton.setOnClickListener(stopClickListener);

		// In average mode the three result labels read as averages, otherwise as download and
		// upload maximum and round-trip minimum.
		final boolean calcAverage = PreferenceHelper
				.getAverageMode(getActivity());

		TextView downloadLabel = (TextView) rootView
				.findViewById(R.id.textMeasuremntDownloadLabel);
		if (downloadLabel != null) {
			downloadLabel
			.setText(getString(calcAverage ? R.string.download_avg
					: R.string.download_max));
		}
		TextView uploadLabel = (TextView) rootView
				.findViewById(R.id.textMeasuremntUploadLabel);
		if (uploadLabel != null) {
			uploadLabel.setText(getString(calcAverage ? R.string.upload_avg
					: R.string.upload_max));
		}
		TextView rrtLabel = (TextView) rootView
				.findViewById(R.id.textMeasuremntRttLabel);
		if (rrtLabel != null) {
			rrtLabel.setText(getString(calcAverage ? R.string.rtt_avg
					: R.string.rtt_long_min));
		}

		// Registered here and again in onResume(). onDetach(), onDestroyView() and onDestroy() remove it with the same handledEvents
		// array and also stop the counter.
		this.fragmentHandler = new FragmentHandler(this);
		EventHandler.getInstance().addListener(this.fragmentHandler,
				RunDialogFragment.handledEvents);

		running = false;

		// cache colors
		redColor = getResources().getColor(R.color.red);
		yellowColor = getResources().getColor(R.color.yellow);
		whiteColor = getResources().getColor(R.color.white);

		return rootView;

	}

	/**
	 * Handles the event of adding a download point to the graph.
	 * 
	 * @param measurementPoint
	 * @param MByteperSec
	 */
	public void addDownloadPoint(long measurementPoint, long MByteperSec) {
		// Needs lineChart, which exists only when the graph preference is on; dataset 0 holds
		// download points and is created with download styling on first use.
		LineData data = lineChart.getData();
		if (data != null) {

			ILineDataSet set = data.getDataSetByIndex(0);

			if (set == null) {
				set = createDataSet(0);
				data.addDataSet(set);
			}

			// An x label is added only when the index reaches the current label count, so both
			// series share labels; index 7 gets 3.5 plus xUnit because the index is halved.
			if (measurementPoint >= data.getXValCount()) {
				data.addXValue(String.format(Locale.ENGLISH, "%.1f%s",
						measurementPoint / 2f, xUnit));
			}
			// The speed becomes the y value and the point index, narrowed to int, the x index.
			data.addEntry(new Entry(MByteperSec, (int) measurementPoint), 0);

			lineChart.notifyDataSetChanged();

			// limit the number of visible entries and move the viewport
			lineChart.setVisibleXRangeMaximum(120);
			// At most 120 x positions are visible and the view scrolls to keep the newest in
			// sight; with 130 labels it moves to x 9.
			lineChart.moveViewToX(data.getXValCount() - 121);

		}
	}

	/**
	 * Handles the event of adding a upload point to the graph.
	 * 
	 * @param measurementPoint
	 * @param MByteperSec
	 */
	public void addUploadPoint(long measurementPoint, long MByteperSec) {

		LineData data = lineChart.getData();
		if (data != null) {

			// Same steps as addDownloadPoint, on dataset 1 with upload styling.
			ILineDataSet set = data.getDataSetByIndex(1);

			if (set == null) {
				set = createDataSet(1);
				data.addDataSet(set);
			}

			if (measurementPoint >= data.getXValCount()) {
				data.addXValue(String.format(Locale.ENGLISH, "%.1f%s",
						measurementPoint / 2f, xUnit));
			}

			data.addEntry(new Entry(MByteperSec, (int) measurementPoint), 1);

			lineChart.notifyDataSetChanged();

			// limit the number of visible entries and move the viewport
			lineChart.setVisibleXRangeMaximum(120);
			lineChart.moveViewToX(data.getXValCount() - 121);
		}

	}

	/**
	 * Builds a dataset by index: 0 gives download colours, 1 upload colours, and any other value a
	 * generic left-axis set with fill and highlight colours; all three hide value labels.
	 */
	private LineDataSet createDataSet(int setCondition) {

		if (setCondition == 0) {

			// create dataset for download
			LineDataSet set = new LineDataSet(null, "Download");
			set.setColor(getResources().getColor(R.color.download));
			set.setLineWidth(1f);
			set.setCircleColor(getResources().getColor(R.color.download));
			set.setCircleRadius(1f);
			set.setDrawCircleHole(false);
			set.setValueTextSize(9f);
			set.setDrawValues(false);
			return set;
		} else if (setCondition == 1) {
			// create dataset for upload
			LineDataSet set = new LineDataSet(null, "Upload");
			set.setColor(getResources().getColor(R.color.upload));
			set.setLineWidth(1f);
			set.setCircleColor(getResources().getColor(R.color.upload));
			set.setCircleRadius(1f);
			set.setDrawCircleHole(false);
			set.setValueTextSize(9f);
			set.setDrawValues(false);
			return set;
		}

		// empty dataset

		LineDataSet d = new LineDataSet(null, "Dynamic Data");
		d.setAxisDependency(YAxis.AxisDependency.LEFT);
		d.setFillAlpha(65);
		d.setFillColor(ColorTemplate.getHoloBlue());
		d.setHighLightColor(Color.rgb(244, 117, 117));
		d.setValueTextColor(Color.WHITE);
		d.setDrawValues(false);
		return d;

	}

	/**
	 * Applies the app's dialog styling.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super
				.onCreateDialog(savedInstanceState);
		// The app's own UIUtils is fully qualified because the commons UIUtils is imported under
		// the same simple name.
		ch.dorlavo.speedtest2.ui.utils.UIUtils.styleDialogDividers(dialog);
		return dialog;
	}

	@Override
	public void onResume() {
		// Clears the running flag set by onSaveInstanceState, then listens again before
		// super.onResume.
		running = false;

		EventHandler.getInstance().addListener(this.fragmentHandler,
				RunDialogFragment.handledEvents);

		super.onResume();
	}

	@Override
	public void onDetach() {
		// Removal and stopMeasurement repeat in onDestroyView and onDestroy; once the thread field
		// is null, stopMeasurement returns at once, so later calls only repeat removeListener.
		EventHandler.getInstance().removeListener(this.fragmentHandler,
				RunDialogFragment.handledEvents);

		stopMeasurement(true);

		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		EventHandler.getInstance().removeListener(this.fragmentHandler,
				RunDialogFragment.handledEvents);

		stopMeasurement(true);

		super
		.onDestroyView();
	}

	@Override
	public void onDestroy() {
		EventHandler.getInstance().removeListener(this.fragmentHandler,
				RunDialogFragment.handledEvents);
		stopMeasurement(true);
		super.onDestroy();
	}

	/**
	 * Source of the network type for updateGauge; set in onCreateView from the host activity and
	 * may stay null.
	 */
	private ConnectionHelper connectionHelper = null;
	/**
	 * Unit level returned by scaleUnit for the current scale, -1 before any scale is set.
	 */
	private int gaugeLevel = -1;

	// provide "wirespeed" scale values AND alternative scale values for known
	// network type
	// WIFI
	private long wifiDownloadMax = 150000000;
	/**
	 * The upload maximum sits below the download maximum for every network type; updateGauge picks
	 * the pair by connection, with 4G using the unknown values.
	 */
	private long wifiUploadMax = 75000000;
	// UNKOWN state
	private long unknownDownloadMax = 150000000;
	private long unknownUploadMax = 50000000;
	// 3G state
	private long threeGDownloadMax = 42000000;
	private long threeGUploadMax = 34000000;
	// 2G state
	private long twoGDownloadMax = 236000;
	private long twoGUploadMax = 110000;
	/**
	 * Last maximum used for the scale, shared by download and upload, so tick labels are rebuilt
	 * only when the maximum changes; -1 forces a rebuild on the first call.
	 */
	private long lastScaleValue = -1;

	/**
	 * Updates the gauge with the given speed.
	 * 
	 * @param measurement
	 *            1 for download, 2 for upload
	 * @param speed
	 */
	public void updateGauge(final int measurement, long speed) {

		// Does nothing while the gauge container is absent or not visible.
		if (gaugeContainer == null
				|| gaugeContainer.getVisibility() != View.VISIBLE) {
			return;
		}

		long maxSpeed = 0;

		// WiFi wins whenever the helper reports it; otherwise the mobile generation picks the
		// maximum, falling back to UNKNOWN without a helper or mobile connection.
		boolean wifiActive = connectionHelper != null
				&& ConnectionHelper.BaseNetworkConnection.WIFI == connectionHelper
				.getBaseNetworkConnection();

		boolean updateScale = false;
		if (1 == measurement) {
			if (wifiActive) {
				maxSpeed = wifiDownloadMax;
			} else {

				// DOWNLOAD
				final SimpleMobileNetworkConnection mobilenet;

				if (connectionHelper != null
						&& connectionHelper.getMobileNetworkConnection() != null) {
					mobilenet = SimpleMobileNetworkConnection
							.fromMobileNetworkConnection(connectionHelper
									.getMobileNetworkConnection());
				} else {
					mobilenet = SimpleMobileNetworkConnection.UNKNOWN;
				}

				// 4G shares the unknown maximum and any other mobile value uses the WiFi maximum.
				if (SimpleMobileNetworkConnection.UNKNOWN == mobilenet) {
					maxSpeed = unknownDownloadMax;
				} else if (SimpleMobileNetworkConnection._2G == mobilenet) {
					maxSpeed = twoGDownloadMax;

				} else if (SimpleMobileNetworkConnection._3G == mobilenet) {
					maxSpeed = threeGDownloadMax;

				} else if (SimpleMobileNetworkConnection._4G == mobilenet) {
					maxSpeed = unknownDownloadMax;

				} else {
					maxSpeed = wifiDownloadMax;
				}
			}
			// Example: a WiFi download sets 150000000; a following WiFi upload switches to
			// 75000000 and relabels, while further upload calls keep the labels.
			if (lastScaleValue != maxSpeed) {
				updateScale = true;
			}
			lastScaleValue = maxSpeed;

		} else if (2 == measurement) {

			if (wifiActive) {
				maxSpeed = wifiUploadMax;
			} else {
				// UPLOAD

				final SimpleMobileNetworkConnection mobilenet;

				if (connectionHelper != null
						&& connectionHelper.getMobileNetworkConnection() != null) {
					mobilenet = SimpleMobileNetworkConnection
							.fromMobileNetworkConnection(connectionHelper
									.getMobileNetworkConnection());
				} else {
					mobilenet = SimpleMobileNetworkConnection.UNKNOWN;
				}

				if (SimpleMobileNetworkConnection.UNKNOWN == mobilenet) {
					maxSpeed = unknownUploadMax;
				} else if (SimpleMobileNetworkConnection._2G == mobilenet) {
					maxSpeed = twoGUploadMax;
				} else if (SimpleMobileNetworkConnection._3G == mobilenet) {
					maxSpeed = threeGUploadMax;
				} else if (SimpleMobileNetworkConnection._4G == mobilenet) {
					maxSpeed = unknownUploadMax;
				} else {
					maxSpeed = wifiUploadMax;
				}

			}

			if (lastScaleValue != maxSpeed) {
				updateScale = true;
			}
			lastScaleValue = maxSpeed;
		}

		if (updateScale) {
			updateTickLabels(maxSpeed);
		}

		// The nonlinear gauge turns speed and maximum into a needle angle, which animateNeedle
		// approaches over 500 ms.
		double angle = GaugeCalculator.NONLINEAR_GAUGE.angleForSpeed(maxSpeed,
				speed);

		animateNeedle(angle);

	}

	/**
	 * Writes six tick texts and the unit from the gauge calculator, so scaleLabels must return at
	 * least six entries and the tick views from onCreateView must exist.
	 */
	private void updateTickLabels(double wireSpeed) {
		if (gaugeContainer == null
				|| gaugeContainer.getVisibility() != View.VISIBLE) {
			return;
		}
		String[] labels = GaugeCalculator.NONLINEAR_GAUGE.scaleLabels(
				getActivity(), wireSpeed);
		String unitLabel = GaugeCalculator.NONLINEAR_GAUGE.scaleUnitLabel(
				getActivity(), wireSpeed);
		this.gaugeLevel = GaugeCalculator.NONLINEAR_GAUGE.scaleUnit(wireSpeed);

		// update view elements
		tick20Label.setText(labels[0]);
		tick40Label.setText(labels[1]);
		tick60Label.setText(labels[2]);
		tick80Label.setText(labels[3]);
		tick100Label.setText(labels[4]);
		tick120Label.setText(labels[5]);
		tickUnitLabel.setText(unitLabel);

	}

	private void animateNeedle(double angle) {

		if (gaugeContainer == null
				|| gaugeContainer.getVisibility() != View.VISIBLE) {
			return;
		}

		// Past the minimum angle the needle turns by the difference from its current rotation,
		// otherwise it is set to the target directly; a needle at 30 past the minimum with a
		// target of 50 turns by 20.
		if (needleImage.getRotation() > (float) GaugeCalculator.NONLINEAR_GAUGE
				.getMinAngle()) {
			needleImage.animate().setDuration(500)
			.rotationBy((float) (angle - needleImage.getRotation()));
		} else {
			needleImage.animate().setDuration(500).rotation((float) angle);
		}

	}

	/**
	 * Thread running the timer.
	 * 
	 * 
	 */
	private final class MeasurementThread extends Thread {

		/**
		 * Written by stopMeasurement from another thread and read by the loop in run.
		 */
		private boolean stopRequested = false;

		/**
		 * Whole seconds since run started, taken from the wall clock after each sleep.
		 */
		private long elapsedSeconds;

		/**
		 * Set at construction: the total test duration is the warning threshold and twice it the
		 * error threshold, so 30 gives yellow from 30 s and red with the error message from 60 s.
		 */
		private final int warnThresholdSeconds = PreferenceHelper
				.getTotalDuration(getActivity());

		private final int errorThresholdSeconds = warnThresholdSeconds * 2;

		private final String progressLabel = getString(R.string.progress_duration);

		/**
		 * Default constructor.
		 */
		public MeasurementThread() {
			super();
		}

		/**
		 * Scheduled job execution.
		 */
		@Override
		public void run() {

			this.elapsedSeconds = 0;
			final long startTime = System.currentTimeMillis() / 1000;

			try {
				// Each round posts fresh updates to the views and then sleeps 500 ms, so the
				// counter refreshes about twice a second.
				while (!this.stopRequested) {

					if (counterText != null && !isDetached()) {

						// update counter text
						counterText
						.post(new CounterTextUpdater(
								progressLabel,
								this.elapsedSeconds,
								this.elapsedSeconds >= this.warnThresholdSeconds,
								this.elapsedSeconds >= this.errorThresholdSeconds));

					}
					if (errorText != null && !isDetached()) {

						boolean showError = this.elapsedSeconds >= this.errorThresholdSeconds;

						errorText.post(new ErrorTextUpdater(showError));
					}

					try {
						sleep(500);
					} catch (final InterruptedException e) {
						// An interrupt only cuts the sleep short; the loop keeps going until
						// stopRequested is set.
						Log.i(getClass().getSimpleName(), e.getMessage(), e);
					}
					// Recomputed from the start time instead of counted, so late wakeups do not
					// add up; dividing milliseconds by 1000 makes the value step once per second.
					this.elapsedSeconds = (System.currentTimeMillis() / 1000)
							- startTime;
				}

				// After the loop a counter value of -1 with both flags false clears the text and
				// restores white.
				if (counterText != null && !isDetached()) {
					// hide counter text
					counterText.post(new CounterTextUpdater(progressLabel, -1,
							false, false));
				}
				if (errorText != null && !isDetached()) {
					// hide error text
					errorText.post(new ErrorTextUpdater(false));
				}

			} catch (IllegalStateException e) {
				// An IllegalStateException in the loop ends the thread with a log entry instead of
				// leaving it uncaught.
				Log.e(getClass().getName(),
						"Error during updating the UI from another thread.", e);
			}

		}
	}

	/**
	 * Runnable posted to counterText so text and colour change on the UI thread; each instance
	 * carries one snapshot of the counter and its flags.
	 */
	private final class CounterTextUpdater implements Runnable {

		/**
		 * The message format.
		 */
		private final String messageFormat;

		/**
		 * The counter value.
		 */
		private final long counterValue;

		private final boolean isWarning;

		private final boolean isError;

		/**
		 * Default constructor.
		 * 
		 * @param messageFormat
		 * @param counterValue
		 * @param isWarning
		 * @param isError
		 */
		public CounterTextUpdater(String messageFormat, long counterValue,
				boolean isWarning, boolean isError) {
			super();
			this.messageFormat = messageFormat;
			this.counterValue = counterValue;
			this.isWarning = isWarning;
			this.isError = isError;
		}

		/**
		 * Scheduled job execution.
		 */
		@Override
		public void run() {

			try {
				if (counterText == null) {
					return;
				}
				if (isDetached()) {
					return;
				}

				// Values of zero or below clear the text; 12 is formatted into the progress label
				// pattern, while 0 on the first round shows nothing.
				if (this.messageFormat != null && !isDetached()) {
					counterText
					.setText(this.counterValue > 0 ? String.format(
							this.messageFormat, this.counterValue)
							: "");
				}

				// A warning without an error shows the text in yellow.
				if (this.isError) {
					// Error is checked first, so past the error threshold the text is red even
					// though the warning flag is also true.
					if (!isDetached()) {
						counterText.setTextColor(redColor);
					}
				} else if (this.isWarning) {
					if (!isDetached()) {
						counterText.setTextColor(yellowColor);
					}
				} else if (!this.isWarning && !this.isError && !isDetached()) {
					counterText.setTextColor(whiteColor);
				}

			} catch (IllegalStateException e) {
				Log.e(getClass().getName(),
						"Error during updating the UI from another thread.", e);

			}

		}

	}

	/**
	 * Runnable posted to errorText that shows the error message or clears it on the UI thread.
	 */
	private final class ErrorTextUpdater implements Runnable {

		private final boolean showError;

		public ErrorTextUpdater(boolean showError) {
			this.showError = showError;
		}

		@Override
		public void run() {
			try {

				// Returns when the view is missing or the fragment is detached, since getString
				// needs a host.
				if (errorText == null) {
					return;
				}
				if (isDetached()) {
					return;
				}

				if (!isDetached()) {
					errorText
					.setText(this.showError ? getString(R.string.testRunDialog_message_error)
							: "");
				}

			} catch (IllegalStateException e) {
				Log.e(getClass().getName(),
						"Error during updating the UI from another thread.", e);

			}
		}

	}

}
