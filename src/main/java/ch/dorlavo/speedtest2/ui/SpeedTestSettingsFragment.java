/*
 * Builds the speed test settings screen from stored preferences and writes each user change
 * straight back through PreferenceHelper. onCreateView inflates the layout, setupSettingsViews
 * fills every switch and spinner from the stored values and attaches listeners that save the new
 * value and dispatch events through the shared EventHandler singleton, and a FragmentHandler is
 * registered for two events while the view lives. The advanced-mode preference decides whether
 * upload time and stream counts are shown separately; when it is off, download and upload
 * durations are kept equal. The nested dialog fragment shows only the duration spinners and lets a
 * caller read the chosen pair through getDurations once its view exists.
 */
package ch.dorlavo.speedtest2.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.ui.handler.FragmentHandler;
import ch.dorlavo.speedtest2.ui.utils.EventConstants;
import ch.dorlavo.speedtest2.ui.utils.EventHandler;
import ch.dorlavo.speedtest2.ui.utils.UIUtils;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings fragment whose views are built once per onCreateView and whose listeners persist each
 * change at once; there is no separate save step.
 */
public class SpeedTestSettingsFragment extends Fragment {

    /**
     * Events this fragment's handler listens for; the same array is passed when adding and when
     * removing the handler, so both calls cover the same pair.
     */
    private static final String[] events = new String[]{
            EventConstants.switchAdvMode,
            EventConstants.updateTestSettings
    };

    /**
     * Created anew in each onCreateView, so it is null until the first view is built; the
     * lifecycle methods below hand it to EventHandler.
     */
    private FragmentHandler handler = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_settings_tests, container, false);
        // Views are filled and wired before the handler exists and is registered, so no event from
        // EventHandler reaches this handler while the spinners are still unset.
        setupSettingsViews(view);
        handler = new FragmentHandler(this);
        // Registered here and again in onResume; removal happens in both onDestroyView and
        // onDestroy.
        EventHandler.getInstance().addListener(handler, events);

        return view;
    }

    /**
     * Re-registers the handler and dispatches updateTestSettings before calling super.onResume().
     */
    public void onResume() {
        EventHandler.getInstance().addListener(handler, events);
        EventHandler.getInstance().dispatch(null, EventConstants.updateTestSettings);
        super.onResume();
    }

    public void onDestroyView() {
        // Uses the same events array as registration, so the handler stops receiving both events
        // once the view is gone.
        EventHandler.getInstance().removeListener(handler, events);
        super.onDestroyView();
    }

    /**
     * Unregisters the handler, the same way as onDestroyView().
     */
    public void onDestroy() {
        EventHandler.getInstance().removeListener(handler, events);
        super.onDestroy();
    }

    /**
     * Reads every stored setting into the views of content and attaches the listeners that save
     * changes. content must be the inflated settings layout, since each findViewById result is
     * used without a null check.
     */
    protected void setupSettingsViews(View content) {
        final Switch schedulerSwitch = (Switch) content.findViewById(R.id.schedulerSwitch);

        final Spinner intervalSpinner = (Spinner) content.findViewById(R.id.spinnerInterval);
        final Spinner durationSpinner = (Spinner) content.findViewById(R.id.spinnerDuration);
        final Spinner downloadTimeSpinner = (Spinner) content.findViewById(R.id.spinnerDownloadTime);
        final Spinner uploadTimeSpinner = (Spinner) content.findViewById(R.id.spinnerUploadTime);
        final Spinner downloadStreamsSpinner = (Spinner) content.findViewById(R.id.spinnerSettingsTestStreams_down);
        final Spinner uploadStreamsSpinner = (Spinner) content.findViewById(R.id.spinnerSettingsTestStreams_up);


        // advanced features
        boolean advancedMode = PreferenceHelper.getAdvancedMode(getActivity());

        // Advanced-only rows are toggled between VISIBLE and GONE, so hidden rows take no space.
        // The mode is read only here, when the views are set up.
        content.findViewById(R.id.viewSettingsTestSep2).setVisibility(advancedMode ? View.VISIBLE : View.GONE);

        content.findViewById(R.id.textViewSettingsTestStreams_down).setVisibility(advancedMode ? View.VISIBLE : View.GONE);
        content.findViewById(R.id.spinnerSettingsTestStreams_down).setVisibility(advancedMode ? View.VISIBLE : View.GONE);

        content.findViewById(R.id.textViewSettingsTestStreams_up).setVisibility(advancedMode ? View.VISIBLE : View.GONE);
        content.findViewById(R.id.spinnerSettingsTestStreams_up).setVisibility(advancedMode ? View.VISIBLE : View.GONE);

        content.findViewById(R.id.textView_setupUpload).setVisibility(advancedMode ? View.VISIBLE : View.GONE);
        content.findViewById(R.id.spinnerUploadTime).setVisibility(advancedMode ? View.VISIBLE : View.GONE);

        ((TextView) content.findViewById(R.id.textView_setupDownload)).setText(
                advancedMode ? R.string.download : R.string.upAndDownload
        );

        // The switch and both scheduler spinners start from the same stored flag, so the interval
        // and duration spinners are enabled only while scheduling is on.
        final boolean scheduleModeActivated = PreferenceHelper.getSchedulerMode(getActivity());
        schedulerSwitch.setChecked(scheduleModeActivated);
        intervalSpinner.setEnabled(scheduleModeActivated);
        durationSpinner.setEnabled(scheduleModeActivated);

        // scheduler switch listener
        schedulerSwitch.setOnClickListener(new View.OnClickListener() {
            // Runs on click rather than on a checked-change, so the setChecked call above does not
            // trigger it. It enables or disables the two scheduler spinners, saves the flag,
            // dispatches two events that reset the shown measurement state, and sends one
            // analytics event whose action names the new state.
            public void onClick(View view) {
                final boolean enabled = schedulerSwitch.isChecked();
                intervalSpinner.setEnabled(enabled);
                durationSpinner.setEnabled(enabled);

                PreferenceHelper.setSchedulerMode(getActivity(), enabled);

                EventHandler.getInstance().dispatch(null, EventConstants.clearLastMeasurement);
                EventHandler.getInstance().dispatch("", EventConstants.measurementStatusInfo);

                if (enabled) {
                    ((DorlavoSpeedTestApp) getActivity().getApplication())
                            .getTracker(DorlavoSpeedTestApp.TrackerName.APP_TRACKER)
                            .send(new HitBuilders.EventBuilder()
                                            .setCategory("SettingsScheduleMode")
                                            .setAction("enabled")
                                            .build()
                            );
                } else {
                    ((DorlavoSpeedTestApp) getActivity().getApplication())
                            .getTracker(DorlavoSpeedTestApp.TrackerName.APP_TRACKER)
                            .send(new HitBuilders.EventBuilder()
                                            .setCategory("SettingsScheduleMode")
                                            .setAction("disabled")
                                            .build()
                            );
                }
            }
        });

        // setup streams spinner
        {
            // Every integer from the configured minimum to the maximum, inclusive; both stream
            // spinners use this one list.
            final List<Integer> streamValues = new ArrayList<Integer>();

            String streamRangeStr = getActivity().getString(R.string.testSettings_streams_range);
            String streamDelimiter = getActivity().getString(R.string.testSettings_streams_rangeSep);

            // The separator string is wrapped in brackets, so it acts as a character class and any
            // one of its characters splits. For a range string such as "1-16" with separator "-",
            // the parts are "1" and "16", giving the values 1 through 16.
            String[] streamRange = streamRangeStr.split("[" + streamDelimiter + "]");
            int streamMin = Integer.parseInt(streamRange[0]);
            int streamMax = Integer.parseInt(streamRange[1]);

            // If the minimum exceeds the maximum the loop adds nothing, and both stream spinners
            // have no entries.
            for (int i = streamMin; i <= streamMax; i++)
                streamValues.add(i);


            // Anonymous subclass only to change the drop-down rows; the collapsed spinner item
            // uses the plain layout unchanged.
            final ArrayAdapter<Integer> streamArrayAdapter_down = new ArrayAdapter<Integer>(
                    getActivity(),
                    android.R.layout.simple_spinner_item,
                    streamValues) {

                @Override
                public View getDropDownView(int position, View convertView,
                                            ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);

                    final TextView text = (TextView) v.findViewById(android.R.id.text1);
                    // The null check skips the resize for a row layout without the standard text1
                    // view.
                    if (null != text) {
                        // Each drop-down row's text view gets a fixed 50 dp height, converted to
                        // pixels for the current display density.
                        final int dpHeight = 50;
                        text.getLayoutParams().height = ch.dorlavo.android.commons.utils.UIUtils.dpToPx(getContext(), dpHeight);
                    }
                    return v;
                }
            };
            downloadStreamsSpinner.setAdapter(streamArrayAdapter_down);

            // -1 means no stored count; the download side then defaults to 4 streams.
            int downloadStreams = PreferenceHelper.getStreamCountDown(getActivity());
            if (-1 == downloadStreams) {
                downloadStreams = 4;
            }

            // Linear search for the stored count; if it lies outside the range, no selection is
            // made and the spinner keeps its first entry. Each Integer is unboxed for the
            // comparison, so values are compared, not references.
            for (int i = 0; i < streamValues.size(); i++) {
                if (streamValues.get(i) == downloadStreams) {
                    downloadStreamsSpinner.setSelection(i);
                    break;
                }
            }


            // A second adapter instance over the same list, with the same enlarged drop-down rows.
            final ArrayAdapter<Integer> streamArrayAdapter_up = new ArrayAdapter<Integer>(
                    getActivity(),
                    android.R.layout.simple_spinner_item,
                    streamValues) {

                @Override
                public View getDropDownView(int position, View convertView,
                                            ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);

                    final TextView text = (TextView) v.findViewById(android.R.id.text1);
                    if (null != text) {
                        final int dpHeight = 50;
                        text.getLayoutParams().height = ch.dorlavo.android.commons.utils.UIUtils.dpToPx(getContext(), dpHeight);
                    }
                    return v;
                }
            };
            uploadStreamsSpinner.setAdapter(streamArrayAdapter_up);

            // Upload falls back to 1 stream when nothing is stored, unlike the download default of
            // 4.
            int uploadStreams = PreferenceHelper.getStreamCountUp(getActivity());
            if (-1 == uploadStreams) {
                uploadStreams = 1;
            }

            for (int i = 0; i < streamValues.size(); i++) {
                if (streamValues.get(i) == uploadStreams) {
                    uploadStreamsSpinner.setSelection(i);
                    break;
                }
            }
        }

        // setup interval spinner
        {
            // Entries come from a string-array resource; their order must match the index chain
            // below.
            final ArrayAdapter<CharSequence> intervalArrayAdapter =
                    ArrayAdapter.createFromResource(
                            getActivity(), R.array.scheduleInterval, android.R.layout.simple_spinner_item
                    );
            intervalArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            intervalSpinner.setAdapter(intervalArrayAdapter);

            // Maps a stored interval to its entry index: 1, 2, 3, 5, 10, 30 and 60 select
            // positions 0 to 6. Any other value makes no selection, leaving the first entry.
            int scheduledInterval = PreferenceHelper.getSchedulerInterval(getActivity());
            if (scheduledInterval == 1) {
                intervalSpinner.setSelection(0);
            } else if (scheduledInterval == 2) {
                intervalSpinner.setSelection(1);
            } else if (scheduledInterval == 3) {
                intervalSpinner.setSelection(2);
            } else if (scheduledInterval == 5) {
                intervalSpinner.setSelection(3);
            } else if (scheduledInterval == 10) {
                intervalSpinner.setSelection(4);
            } else if (scheduledInterval == 30) {
                intervalSpinner.setSelection(5);
            } else if (scheduledInterval == 60) {
                intervalSpinner.setSelection(6);
            }
        }

        // setup duration spinner
        {
            final ArrayAdapter<CharSequence> durationArrayAdapter =
                    ArrayAdapter.createFromResource(
                            getActivity(), R.array.scheduleDuration, android.R.layout.simple_spinner_item
                    );
            durationArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            durationSpinner.setAdapter(durationArrayAdapter);

            // The stored duration is the entry's number times 60, as the listeners below write it.
            // A stored 120 selects index 1; any value other than the six listed, including the
            // stored fallback, selects index 6.
            final int scheduledDuration = PreferenceHelper.getSchedulerDuration(getActivity());

            if (scheduledDuration == 60) {
                durationSpinner.setSelection(0);
            } else if (scheduledDuration == 120) {
                durationSpinner.setSelection(1);
            } else if (scheduledDuration == 180) {
                durationSpinner.setSelection(2);
            } else if (scheduledDuration == 360) {
                durationSpinner.setSelection(3);
            } else if (scheduledDuration == 720) {
                durationSpinner.setSelection(4);
            } else if (scheduledDuration == 1440) {
                durationSpinner.setSelection(5);
            } else {
                durationSpinner.setSelection(6);
            }
        }

        // setup time spinner
        {
            final ArrayAdapter<CharSequence> downloadTimeArrayAdapter =
                    ArrayAdapter.createFromResource(
                            getActivity(), R.array.scheduleTestDuration, android.R.layout.simple_spinner_item
                    );
            downloadTimeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            downloadTimeSpinner.setAdapter(downloadTimeArrayAdapter);

            int scheduleDownload;
            // Stored download durations 5, 10, 15, 20 and 30 map to positions 0 to 4; any other
            // value leaves the first entry selected.
            if (5 == (scheduleDownload = PreferenceHelper.getDownloadDuration(getActivity()))) {
                downloadTimeSpinner.setSelection(0);
            } else if (10 == scheduleDownload) {
                downloadTimeSpinner.setSelection(1);
            } else if (15 == scheduleDownload) {
                downloadTimeSpinner.setSelection(2);
            } else if (20 == scheduleDownload) {
                downloadTimeSpinner.setSelection(3);
            } else if (30 == scheduleDownload) {
                downloadTimeSpinner.setSelection(4);
            }
        }

        // setup time spinner
        {
            // Shares the download spinner's adapter, so both spinners offer the same entries and
            // the index mapping below matches the one above.
            uploadTimeSpinner.setAdapter(downloadTimeSpinner.getAdapter());

            int scheduleUpload;
            if (5 == (scheduleUpload = PreferenceHelper.getUploadDuration(getActivity()))) {
                uploadTimeSpinner.setSelection(0);
            } else if (10 == scheduleUpload) {
                uploadTimeSpinner.setSelection(1);
            } else if (15 == scheduleUpload) {
                uploadTimeSpinner.setSelection(2);
            } else if (20 == scheduleUpload) {
                uploadTimeSpinner.setSelection(3);
            } else if (30 == scheduleUpload) {
                uploadTimeSpinner.setSelection(4);
            }
        }

        // interval and duration listeners
        intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Parses the current entries of both scheduler spinners by stripping every non-digit,
            // then saves the interval and the duration times 60. A Spinner also reports its
            // initial selection after layout, so this runs once during setup and writes back the
            // loaded values. Unlike the duration, the interval parse has no fallback.
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // fallback when the duration entry holds no number
                int duration = 21474;
                try {
                    // Stripping non-digits turns an entry such as "3 h" into "3"; an entry with no
                    // digits leaves nothing to parse, so parseInt throws and the fallback above is
                    // kept.
                    duration = Integer.parseInt(durationSpinner.getSelectedItem().toString().replaceAll("\\D*", ""));
                } catch (NumberFormatException e) {
                }
                int interval = Integer.parseInt(parentView.getItemAtPosition(position).toString().replaceAll("\\D*", ""));

                Log.v(getClass().getName(), "interval: " + interval + " duration: " + duration + "(" + (duration * 60) + ")");

                PreferenceHelper.setSchedulerInterval(getActivity(), interval);
                // Saved multiplied by 60: a duration entry of 3 is stored as 180, which the load
                // chain above maps back to index 2, while the fallback 21474 becomes 1288440.
                PreferenceHelper.setSchedulerDuration(getActivity(), duration * 60);

                // Dispatched only after both values are saved.
                EventHandler.getInstance().dispatch(null, EventConstants.measurementStatusInfo);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });


        // Mirror of the interval listener with the roles of the two spinners swapped, so changing
        // either spinner stores the full interval and duration pair.
        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // fallback when the duration entry holds no number
                int duration = 21474;
                try {
                    duration = Integer.parseInt(parentView.getItemAtPosition(position).toString().replaceAll("\\D*", ""));
                } catch (NumberFormatException e) {
                }
                int interval = Integer.parseInt(intervalSpinner.getSelectedItem().toString().replaceAll("\\D*", ""));


                Log.v(getClass().getName(), "interval: " + interval + " duration: " + duration + "(" + (duration * 60) + ")");

                PreferenceHelper.setSchedulerInterval(getActivity(), interval);
                PreferenceHelper.setSchedulerDuration(getActivity(), duration * 60);

                EventHandler.getInstance().dispatch(null, EventConstants.measurementStatusInfo);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Saves the chosen download duration. Outside advanced mode it also copies the value to
        // the upload preference and moves the hidden upload spinner to the matching index, keeping
        // both equal, then dispatches updateMeasurement.
        downloadTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                int duration = Integer.parseInt(downloadTimeSpinner.getSelectedItem().toString().replaceAll("\\D*", ""));


                PreferenceHelper.setDownloadDuration(getActivity(), duration);

                // Advanced mode is read from preferences on each selection, not taken from the
                // value read when the views were built.
                if (!PreferenceHelper.getAdvancedMode(getActivity())) {
                    // override upload duration with download duration
                    PreferenceHelper.setUploadDuration(getActivity(), duration);
                    // Same index chain as the load mapping above; a duration outside it leaves the
                    // upload spinner where it was, although the upload preference has already
                    // changed.
                    if (5 == duration) {
                        uploadTimeSpinner.setSelection(0);
                    } else if (10 == duration) {
                        uploadTimeSpinner.setSelection(1);
                    } else if (15 == duration) {
                        uploadTimeSpinner.setSelection(2);
                    } else if (20 == duration) {
                        uploadTimeSpinner.setSelection(3);
                    } else if (30 == duration) {
                        uploadTimeSpinner.setSelection(4);
                    }
                }

                EventHandler.getInstance().dispatch(null, EventConstants.updateMeasurement);
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Same steps as the download listener with the directions swapped: outside advanced mode
        // the download preference and spinner follow the upload choice, and updateMeasurement is
        // dispatched.
        uploadTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                int duration = Integer.parseInt(uploadTimeSpinner.getSelectedItem().toString().replaceAll("\\D*", ""));


                PreferenceHelper.setUploadDuration(getActivity(), duration);

                if (!PreferenceHelper.getAdvancedMode(getActivity())) {
                    // override download duration with upload duration
                    PreferenceHelper.setDownloadDuration(getActivity(), duration);
                    if (5 == duration) {
                        downloadTimeSpinner.setSelection(0);
                    } else if (10 == duration) {
                        downloadTimeSpinner.setSelection(1);
                    } else if (15 == duration) {
                        downloadTimeSpinner.setSelection(2);
                    } else if (20 == duration) {
                        downloadTimeSpinner.setSelection(3);
                    } else if (30 == duration) {
                        downloadTimeSpinner.setSelection(4);
                    }
                }

                EventHandler.getInstance().dispatch(null, EventConstants.updateMeasurement);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });


        downloadStreamsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The adapter holds Integer values, so the item is cast and unboxed directly
                // instead of parsed from text.
                int streams = (Integer) downloadStreamsSpinner.getItemAtPosition(position);

                PreferenceHelper.setStreamCountDown(getActivity(), streams);
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Stores the upload stream count; neither stream listener dispatches an event.
        uploadStreamsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                int streams = (Integer) uploadStreamsSpinner.getItemAtPosition(position);

                PreferenceHelper.setStreamCountUp(getActivity(), streams);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

    }


    /**
     * Dialog showing only the download and upload duration spinners. It saves nothing itself; a
     * caller reads the selection through getDurations while the view exists. Ok and Cancel both
     * dismiss unless the caller replaces their listeners before the view is created, since the
     * buttons receive them only in onCreateView.
     */
    public static final class AsDialogFragment extends DialogFragment {

        /**
         * Kept as fields so getDurations can read the selections after onCreateView.
         */
        private Spinner downloadSpinner;
        private Spinner uploadSpinner;

        /**
         * Default Ok action; replaced by setOnOkClickListener.
         */
        private View.OnClickListener onOkClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        };

        private View.OnClickListener onCancelClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        };

        /**
         * When false and the layout has a footer, the footer is hidden and no button listeners are
         * attached.
         */
        private boolean showFooter = true;

        public AsDialogFragment() {
            // The normal style, combined with the app's dialog theme.
            setStyle(STYLE_NORMAL, R.style.dorlavoDialog_Fragment);
        }

        /**
         * Takes effect only if called before onCreateView, where the listener is attached to the
         * button.
         */
        public void setOnOkClickListener(View.OnClickListener onOkClickListener) {
            this.onOkClickListener = onOkClickListener;
        }

        public void setOnCancelClickListener(View.OnClickListener onCancelClickListener) {
            this.onCancelClickListener = onCancelClickListener;
        }

        /**
         * Read only in onCreateView, so it must be set before the view is created.
         */
        public void setShowFooter(boolean showFooter) {
            this.showFooter = showFooter;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // When shown as a dialog, DialogFragment has already built the Dialog before this
            // method runs, so getDialog returns it here; when embedded as a plain fragment, no
            // title is set.
            if (getShowsDialog()) {
                getDialog().setTitle(R.string.measurementFragment_duration);
                setCancelable(true);
            }

            View content = inflater.inflate(R.layout.fragment_settings_tests_duration, container, false);

            boolean advancedMode = PreferenceHelper.getAdvancedMode(getActivity());


            downloadSpinner = (Spinner) content.findViewById(R.id.spinnerDownloadTime);
            uploadSpinner = (Spinner) content.findViewById(R.id.spinnerUploadTime);

            // Outside advanced mode the upload row is hidden and the download label covers both
            // directions; getDurations then returns the download value for both.
            if (!advancedMode) {
                content.findViewById(R.id.tableRow_setupUpload).setVisibility(View.GONE);
                ((TextView) content.findViewById(R.id.textView_setupDownload)).setText(R.string.upAndDownload);
            } else {
                ((TextView) content.findViewById(R.id.textView_setupDownload)).setText(R.string.download);
            }

            // setup time spinner
            {
                final ArrayAdapter<CharSequence> timeArrayAdapter =
                        ArrayAdapter.createFromResource(
                                getActivity(), R.array.scheduleTestDuration, android.R.layout.simple_spinner_item
                        );
                timeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                downloadSpinner.setAdapter(timeArrayAdapter);

                int scheduleDownload;
                if (5 == (scheduleDownload = PreferenceHelper.getDownloadDuration(getActivity()))) {
                    downloadSpinner.setSelection(0);
                } else if (10 == scheduleDownload) {
                    downloadSpinner.setSelection(1);
                } else if (15 == scheduleDownload) {
                    downloadSpinner.setSelection(2);
                } else if (20 == scheduleDownload) {
                    downloadSpinner.setSelection(3);
                } else if (30 == scheduleDownload) {
                    downloadSpinner.setSelection(4);
                }
            }

            // setup time spinner
            {
                // Shares the adapter, so the same position means the same entry in both spinners.
                uploadSpinner.setAdapter(downloadSpinner.getAdapter());

                int scheduleUpload;
                if (5 == (scheduleUpload = PreferenceHelper.getUploadDuration(getActivity()))) {
                    uploadSpinner.setSelection(0);
                } else if (10 == scheduleUpload) {
                    uploadSpinner.setSelection(1);
                } else if (15 == scheduleUpload) {
                    uploadSpinner.setSelection(2);
                } else if (20 == scheduleUpload) {
                    uploadSpinner.setSelection(3);
                } else if (30 == scheduleUpload) {
                    uploadSpinner.setSelection(4);
                }
            }

            final RelativeLayout footer = (RelativeLayout) content.findViewById(R.id.fragment_footer);
            // A layout without a footer still takes the else branch and looks up both buttons, so
            // such a layout must still contain them.
            if (null != footer && !showFooter) {
                footer.setVisibility(View.GONE);
            } else {
                final Button buttonOk = (Button) content.findViewById(R.id.buttonOk);
                buttonOk.setOnClickListener(onOkClickListener);
                final Button buttonCancel = (Button) content.findViewById(R.id.buttonCancel);
                buttonCancel.setOnClickListener(onCancelClickListener);
            }


            return content;
        }


        /**
         * Returns {download, upload} parsed from the visible rows by stripping non-digits, with -1
         * for a hidden row. When only one row is visible its value is copied to the other: a
         * download entry of 10 with the upload row hidden yields {10, 10}. With both rows hidden,
         * {-1, -1} is returned. Needs the view, so call it only between onCreateView and
         * onDestroyView.
         */
        public int[] getDurations() {
            int[] durations = {-1, -1};
            if (getView().findViewById(R.id.tableRow_setupDownload).getVisibility() == View.VISIBLE)
                durations[0] = Integer.parseInt(downloadSpinner.getSelectedItem().toString().replaceAll("\\D*", ""));

            if (getView().findViewById(R.id.tableRow_setupUpload).getVisibility() == View.VISIBLE)
                durations[1] = Integer.parseInt(uploadSpinner.getSelectedItem().toString().replaceAll("\\D*", ""));

            if (-1 != durations[0] || -1 != durations[1]) {
                // only download
                if (-1 != durations[0] && -1 == durations[1])
                    durations[1] = durations[0];
                    // only upload
                else if (-1 == durations[0] && -1 != durations[1])
                    durations[0] = durations[1];
            }

            return durations;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog is built by the superclass and only restyled here.
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            UIUtils.styleDialogDividers(dialog);
            return dialog;
        }
    }

}
