/*
 * Shows stored speed test results in a list fed by a CursorLoader on the result table, and a
 * summary of counts, average speeds and data totals computed by a background StatsTask. The filter
 * and sort fields are the shared state: onCreateLoader and StatsTask both read them, and
 * applyFilterAndSort replaces them, then restarts the loader and the stats. The sort and filter
 * dialogs hand their choices back through IAdditionalHandler callbacks and rebroadcast them on
 * EventHandler. onCreateView must run first, because it binds the summary views and starts the
 * first stats run. onActivityCreated then creates the adapter and the loader.
 */
package ch.dorlavo.speedtest2.ui;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.android.commons.events.TypedEventDispatcher;
import ch.dorlavo.android.commons.format.SpeedFormatter;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;
import ch.dorlavo.speedtest2.db.SpeedTestDBContract;
import ch.dorlavo.speedtest2.db.adapter.ResultCursorAdapter;
import ch.dorlavo.speedtest2.ui.handler.FragmentHandler;
import ch.dorlavo.speedtest2.ui.utils.EventConstants;
import ch.dorlavo.speedtest2.ui.utils.EventHandler;
import ch.dorlavo.speedtest2.utils.FilterEnum;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SortEnum;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The <code>ResultFragment</code> shows latest speedtest results.
 */
public class ResultFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The FragmentHandler is registered under these keys in onCreateView and onResume, and
     * unregistered in onDestroyView and onDestroy.
     */
    private static final String[] EVENT_KEYS = new String[]{
            EventConstants.switchAdvMode,
            EventConstants.measurementData,
            EventConstants.updateSort,
            EventConstants.updateFilter,
            EventConstants.stopLoader,
            EventConstants.revealItem
    };
    /**
     * Created anew in every onCreateView, so each view instance registers its own handler object.
     */
    private FragmentHandler handler = null;
    /**
     * Created once in onActivityCreated and kept across view re-creation; onLoadFinished and
     * onLoaderReset assume it is already set.
     */
    private ResultCursorAdapter listAdapter;

    /**
     * Together with the filter fields below, this is read by onCreateLoader and StatsTask each
     * time they run. Changes only take effect after restartLoader and reloadStats, which
     * applyFilterAndSort performs.
     */
    private SortEnum currentSorting = SortEnum.DEFAULT;
    private SortEnum sortOrder = SortEnum.SORT_ORDER_DESC;
    /**
     * The dialog OK handlers and applyFilterAndSort replace these sets with the objects they
     * receive, so the fragment and the caller then share one set instance.
     */
    private Set<FilterEnum> filterEnums = new TreeSet<FilterEnum>();
    private Set<Long> filterSeries = new TreeSet<Long>();
    private Set<String> filterServer = new TreeSet<String>();
    private FilterEnum errorFilter = FilterEnum.ERROR_SHOW_ALL_RESULTS;
    private TextView headerText;
    private TextView countText;
    private TextView avgText;
    private TextView dataText;
    private TextView footerText;
    /**
     * Shown by StatsTask.onPreExecute. It is hidden by onPostExecute of a task that was not
     * cancelled, or by cancelStatsTask.
     */
    private ProgressBar progressBar;
    /**
     * At most one task is tracked here; reloadStats cancels the previous one before storing a new
     * one.
     */
    private StatsTask statsTask = null;
    private View separatorView;

    public SortEnum getCurrentSorting() {
        return currentSorting;
    }

    public SortEnum getSortOrder() {
        return sortOrder;
    }

    public FilterEnum getErrorFilter() {
        return errorFilter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_history, container, false);
        // Forwards each touch to the hosting activity's onTouchEvent. Returning false leaves the
        // event unconsumed, so the view's normal handling still runs.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                getActivity().onTouchEvent(event);
                return false;
            }
        });

        // The handler wraps this fragment so that events arriving under EVENT_KEYS can reach it.
        handler = new FragmentHandler(ResultFragment.this);
        EventHandler.getInstance().addListener(handler, EVENT_KEYS);
        String appUIType = PreferenceHelper.getAppUI(getActivity());
        separatorView = view.findViewById(R.id.sep);

        headerText = (TextView) view.findViewById(R.id.fragment_header);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar_stats);
        countText = (TextView) view.findViewById(R.id.historyCount);
        avgText = (TextView) view.findViewById(R.id.historyAvg);
        dataText = (TextView) view.findViewById(R.id.historyData);
        footerText = (TextView) view.findViewById(R.id.fragment_footer_info);
        // -1 means keep the sizes from the layout. Only the two tablet UI types change it, to
        // 12sp.
        int textSize = -1;

        // The phone UI keeps the layout defaults. The branch is empty so that only tablet types
        // fall into the resizing and orientation logic.
        if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(appUIType)) {
        } else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(appUIType) || SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(appUIType)) {
            textSize = 12;

            // In tablet landscape the header title replaces the separator; in portrait the
            // separator replaces the header. Any other orientation value leaves both as inflated.
            if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
                separatorView.setVisibility(View.GONE);
                headerText.setVisibility(View.VISIBLE);
            } else if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
                separatorView.setVisibility(View.VISIBLE);
                headerText.setVisibility(View.GONE);
            }
        }

        if (-1 != textSize) {
            countText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            avgText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            dataText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }

        ImageButton sortButton = (ImageButton) view.findViewById(R.id.history_sort);
        ImageButton filterButton = (ImageButton) view.findViewById(R.id.history_filter);

        // These buttons may be absent from the inflated layout, so each listener is attached only
        // when its view exists.
        if (null != sortButton) {
            sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResultFragment.this.showSortDialog();
                }
            });
        }
        if (null != filterButton) {
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResultFragment.this.showFilterDialog();
                }
            });
        }

        // Must come after the summary views are looked up. In the tablet UI, reloadStats writes
        // headerText without a null check.
        reloadStats();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventHandler.getInstance().addListener(handler, EVENT_KEYS);
    }

    @Override
    public void onDestroyView() {
        EventHandler.getInstance().removeListener(handler, EVENT_KEYS);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        EventHandler.getInstance().removeListener(handler, EVENT_KEYS);
        super.onDestroy();
    }

    /**
     * Opens the sort dialog preset with the current sorting and order. On OK, argument 0 becomes
     * the sorting and argument 1 the order. The filters stay unchanged and everything is reloaded.
     */
    private void showSortDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        SortDialogFragment dialog = new SortDialogFragment();
        dialog.setCurrentSorting(currentSorting);
        dialog.setSortOrder(sortOrder);
        dialog.setOnOkClickHandler(new IAdditionalHandler() {
            @Override
            public void handle(Object... arguments) {
                // The casts rely on the dialog passing a SortEnum in each of the first two
                // positions; any other type throws ClassCastException here.
                ResultFragment.this.currentSorting = (SortEnum) arguments[0];
                ResultFragment.this.sortOrder = (SortEnum) arguments[1];

                // Reloads the list and stats with the new sorting before other listeners are
                // notified.
                applyFilterAndSort(filterEnums, filterSeries, errorFilter, filterServer, currentSorting, sortOrder);
                // Listeners under EventConstants.updateFilterRepeat receive the six values in this fixed order:
                // enum filters, series, error filter, servers, sorting, order.
                EventHandler.getInstance().dispatch(
                        new Object[]{filterEnums, filterSeries, errorFilter, filterServer, currentSorting, sortOrder},
                        EventConstants.updateFilterRepeat);
            }
        });
        // A null tag means the dialog fragment cannot later be looked up by tag.
        dialog.show(fragmentManager, null);
    }

    /**
     * Queries the database for the selectable series ids and server names on the calling thread,
     * which is the UI thread when a button click triggers it. It then opens the filter dialog
     * preset with the current filter state.
     */
    private void showFilterDialog() {
        SpeedTestDBAccess dbAccess = SpeedTestDBAccess.getInstance(getActivity());
        Set<Long> availableSeries = dbAccess.getDistinctSeriesIds();
        Set<String> availableServer = dbAccess.getServerNames(null, null);
        FragmentManager fragmentManager = getFragmentManager();

        FilterDialogFragment dialog = new FilterDialogFragment();
        dialog.setAvailableSeries(availableSeries);
        dialog.setAvailableServer(availableServer);
        dialog.setFilterEnums(filterEnums);
        dialog.setFilterSeries(filterSeries);
        dialog.setFilterServer(filterServer);
        dialog.setErrorFilter(errorFilter);
        dialog.setOnOkClickHandler(new IAdditionalHandler() {
            @Override
            public void handle(Object... arguments) {
                // Positions 0 to 3 must hold, in order: enum filters, series ids, error filter and
                // server names. Mismatched types fail at the cast or later, when the sets are
                // used.
                ResultFragment.this.filterEnums = (Set<FilterEnum>) arguments[0];
                ResultFragment.this.filterSeries = (Set<Long>) arguments[1];
                ResultFragment.this.errorFilter = (FilterEnum) arguments[2];
                ResultFragment.this.filterServer = (Set<String>) arguments[3];

                // The sorting is passed through unchanged, so only the filter part of the query
                // changes.
                applyFilterAndSort(filterEnums, filterSeries, errorFilter, filterServer, currentSorting, sortOrder);
                EventHandler.getInstance().dispatch(
                        new Object[]{filterEnums, filterSeries, errorFilter, filterServer, currentSorting, sortOrder},
                        EventConstants.updateFilterRepeat);
            }
        });
        dialog.show(fragmentManager, null);
    }

    /**
     * Resets the summary texts to zero placeholders and then starts a fresh StatsTask. The old
     * numbers never stay visible under a new filter while the new ones are computed. For example,
     * the count line is first formatted with 0 and 0.
     */
    public void reloadStats() {
        String appUIType = PreferenceHelper.getAppUI(getActivity());

        // Only the tablet UIs show the header title. The phone UI instead writes an advanced-mode
        // note into the footer, or an empty string when advanced mode is off.
        if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(appUIType) || SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(appUIType)) {
            headerText.setText(getString(R.string.title_history));
        } else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(appUIType)) {

            if (null != footerText) {
                boolean isAdvanced = PreferenceHelper.getAdvancedMode(getActivity());
                String footerTextString = "";

                if (isAdvanced) {
                    footerTextString = getString(R.string.switchAdvanced_title_on);
                }
                footerText.setText(footerTextString);
            }
        }

        if (null != countText) {
            // The format resources are filled here through getString; StatsTask later fills the
            // same resources with String.format using Locale.ENGLISH.
            countText.setText(getString(R.string.historyCount, 0, 0));
        }
        if (null != avgText) {
            avgText.setText(getString(R.string.historyAvg, SpeedFormatter.format(getActivity(), 0L), SpeedFormatter.format(getActivity(), 0L)));
        }
        if (null != dataText) {
            dataText.setText(getString(R.string.historyData, 0.0, 0.0));
        }

        // cancel(true) allows the worker thread to be interrupted. A cancelled AsyncTask gets
        // onCancelled instead of onPostExecute, so its late results never overwrite the new task's
        // texts.
        if (null != statsTask && !statsTask.isCancelled()) {
            statsTask.cancel(true);
        }

        // A new instance is required each time, because an AsyncTask can be executed only once.
        statsTask = new StatsTask();
        statsTask.execute();
    }

    /**
     * Cancels the running {@link StatsTask} and also resets the {@link #progressBar} visibility property
     * to {@link View#GONE}.
     */
    public void cancelStatsTask() {
        // A cancelled task never reaches onPostExecute, where the bar would normally be hidden, so
        // it is hidden here explicitly.
        if (null != statsTask && !statsTask.isCancelled()) {
            statsTask.cancel(true);
        }

        if (null != progressBar) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the old {@link Set}s containing filter information by the given arguments and triggers the loader to
     * retrieve the new data set.
     */
    public void updateFilters(Set<FilterEnum> filterEnums, Set<Long> filterSeries, FilterEnum errorFilter,
                              Set<String> filterServer) {
        // The current sorting is kept. Unlike the dialog handlers, this does not dispatch
        // EventConstants.updateFilterRepeat.
        applyFilterAndSort(filterEnums, filterSeries, errorFilter, filterServer, currentSorting, sortOrder);
    }

    /**
     * Replaces the old {@link Set}s and other filter/sorting values filter information by the given arguments, triggers
     * the loader to retrieve the new data set and also invokes a {@linkplain StatsTask new stats task} to update the
     * statistics.
     */
    public void applyFilterAndSort(Set<FilterEnum> filterEnums, Set<Long> filterSeries, FilterEnum errorFilter,
                                   Set<String> filterServer, SortEnum currentSorting, SortEnum sortOrder) {
        // The references are stored as given. onCreateLoader and the next StatsTask read these
        // fields, so they must be assigned before restartLoader and reloadStats below.
        this.filterEnums = filterEnums;
        this.filterSeries = filterSeries;
        this.filterServer = filterServer;
        this.errorFilter = errorFilter;
        this.currentSorting = currentSorting;
        this.sortOrder = sortOrder;

        // Restarting makes the loader manager call onCreateLoader again, which builds the query
        // from the fields just set.
        restartLoader();
        reloadStats();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Columns fetched for each list row. It includes success and error_message, which the
        // adapter's from array does not bind.
        String[] projection = {
                "_id",
                "timestamp",
                "series_id",
                "test_id",
                "speed_down",
                "speed_up",
                "speed_up_client",
                "rtt",
                "server_name",
                "location",
                "connection",
                "success",
                "error_message"
        };

        // Yields null when no filter applies; otherwise a two-element array of the selection
        // string and a List<String> of its arguments.
        Object[] filterClauseObjects = SpeedTestDBAccess.buildFilterClause(filterEnums, filterSeries, errorFilter,
                filterServer);
        String orderClause = SpeedTestDBAccess.buildOrderClause(currentSorting, sortOrder);
        // With a null filter both selection and arguments are null, so every row of the table is
        // loaded, in the order given by orderClause.
        CursorLoader loader = new CursorLoader(getActivity(),
                SpeedTestDBContract.ResultTable.contentUri, projection,
                filterClauseObjects == null ? null : (String) filterClauseObjects[0],
                filterClauseObjects == null ? null : ((List<String>) filterClauseObjects[1]).toArray(new String[0]),
                orderClause);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands over the new cursor without closing the old one; the CursorLoader
        // remains responsible for closing the cursors it delivered.
        listAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor it had delivered.
        listAdapter.swapCursor(null);
    }

    /**
     * Restarts the result loader, or with <code>force</code> set calls <code>destroyLoader(1)</code> on the loader manager
     * instead.
     */
    public void refreshLoader(boolean force) {
        // With force, the loader is only destroyed, which triggers onLoaderReset and empties the
        // list. Nothing in this method starts it again.
        if (force) {
            getLoaderManager().destroyLoader(1);
        } else {
            getLoaderManager().restartLoader(1, null, this);
        }
    }

    /**
     * Loader id 1 must match the id used in onActivityCreated() and refreshLoader().
     */
    private void restartLoader() {
        // Unlike initLoader, restartLoader always discards the current loader and builds a new
        // one, so changed filters or sorting are applied.
        getLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView. It binds the adapter, starts or reconnects loader 1, and sets
        // up the phone-only long-click and the touch forwarding on the list.
        super.onActivityCreated(savedInstanceState);

        // For the cursor adapter, specify the columns we want to display in the UI.
        String[] from = {
                "timestamp",
                "series_id",
                "test_id",
                "speed_down",
                "speed_up",
                "speed_up_client",
                "rtt",
                "server_name",
                "location",
                "connection"
        };

        // The fields to bind the data to
        int[] to = {
                R.id.HC_Date,
                R.id.HC_Time,
                R.id.HC_Ids,
                R.id.HC_Icon,
                R.id.HC_Download,
                R.id.HC_Upload,
                R.id.HC_RTT,
                R.id.HC_Server,
                R.id.HC_Location,
                R.id.HC_Connection
        };

        // Detaches any adapter from a previous view before the kept adapter is set again.
        setListAdapter(null);

        // The adapter starts without a cursor; onLoadFinished supplies it.
        if (listAdapter == null) {
            listAdapter = new ResultCursorAdapter(
                    getActivity(),
                    null,
                    from,
                    to,
                    0);
        }

        setListAdapter(listAdapter);
        // If loader 1 already exists, for example after view re-creation, initLoader reuses it and
        // redelivers its last cursor instead of calling onCreateLoader.
        getLoaderManager().initLoader(1, null, this);

        String appUIType = PreferenceHelper.getAppUI(getActivity());
        // The long-click reveal exists only in the phone UI; in the tablet UI an ordinary click
        // dispatches revealMarker.
        if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(appUIType)) {
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                               long id) {
                    // No rows are loaded yet, so nothing is revealed. Returning false leaves the
                    // long-press unconsumed.
                    if (null == listAdapter || null == listAdapter.getCursor()) {
                        return false;
                    }

                    // The id is sent on both dispatchers under EventConstants.revealMarker: boxed as a Long
                    // on one, as a long on the other.
                    EventHandler.getInstance().dispatch(Long.valueOf(id), EventConstants.revealMarker);
                    TypedEventDispatcher.getInstance().dispatch(EventConstants.revealMarker, id);

                    // Returning true consumes the long-press, so no item click follows it.
                    return true;
                }
            });

        }

        // Same forwarding as on the root view, because the list would otherwise take the touches
        // before the activity sees them.
        getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getActivity().onTouchEvent(event);
                return false;
            }
        });
    }

    /**
     * The view last marked selected by onListItemClick, so that its highlight can be cleared on
     * the next click or by a failed selectById.
     */
    private View selectedView = null;

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Clicks before a cursor is loaded are ignored entirely, including the selection
        // highlight.
        if (null == listAdapter || null == listAdapter.getCursor()) {
            return;
        }

        super.onListItemClick(listView, view, position, id);
        if (null != selectedView) {
            selectedView.setSelected(false);
        }
        selectedView = view;
        selectedView.setSelected(true);
        // selectById passes -1 as the id. Such a programmatic click only moves the highlight: it
        // opens no details and dispatches no revealMarker.
        if (-1 == id) {
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();

        final DetailsDialogFragment dialog = new DetailsDialogFragment();

        Bundle b = new Bundle();
        // The details fragment receives the row id under the _id key.
        b.putLong("_id", id);
        dialog.setArguments(b);

        String appUIType = PreferenceHelper.getAppUI(getActivity());
        // In the tablet UI, the details-type preference decides the display: a dialog, a fragment
        // embedded in the details container, nothing for the map type, or a dialog for any
        // unrecognized value.
        if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(appUIType) || SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(appUIType)) {
            String tabletDetailsType = PreferenceHelper.getTabletDetailsType(getActivity());

            if (SpeedTestConstants.AppUITabletDetailsType.PREF_DEFAULT_UI_TABLET_DETAILS_DIALOG.getValue().equals(tabletDetailsType)) {
                dialog.show(fragmentManager, null);
            } else if (SpeedTestConstants.AppUITabletDetailsType.PREF_DEFAULT_UI_TABLET_DETAILS_INTEGRATED.getValue().equals(tabletDetailsType)) {
                // The container belongs to the activity layout and may be hidden, so it is made
                // visible before the details are placed into it.
                View containerDetailsView = getActivity().findViewById(R.id.container_result_details);

                if (null != containerDetailsView && containerDetailsView.getVisibility() != View.VISIBLE) {
                    containerDetailsView.setVisibility(View.VISIBLE);
                }

                // Makes the DialogFragment add its view as an ordinary fragment rather than in a
                // dialog window, so it can be placed in the container.
                dialog.setShowsDialog(false);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // replace removes whatever details fragment the container held, so only the latest
                // clicked result is shown.
                ft.replace(R.id.container_result_details, dialog);
                ft.commit();
            } else if (SpeedTestConstants.AppUITabletDetailsType.PREF_DEFAULT_UI_TABLET_DETAILS_DIALOG_MAP.getValue().equals(tabletDetailsType)) {
                // the map details type shows no details
            } else {
                dialog.show(fragmentManager, null);
            }

            // In the tablet UI a click is also dispatched as EventConstants.revealMarker. In the phone UI a
            // click only opens the dialog.
            if (null == listAdapter || null == listAdapter.getCursor()) {
                return;
            }

            // As with the phone long-click, the id goes out on both dispatchers.
            EventHandler.getInstance().dispatch(Long.valueOf(id), EventConstants.revealMarker);
            TypedEventDispatcher.getInstance().dispatch(EventConstants.revealMarker, id);

        } else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(appUIType)) {
            // The phone UI always opens a dialog; the long-click handles marker reveal instead.
            dialog.show(fragmentManager, null);
        }
    }

    /**
     * Needs onActivityCreated to have run, since listAdapter is used without a null check. An id
     * not in the loaded list only clears the previous highlight. A match is routed through
     * onListItemClick with id -1 and then scrolled into view with setSelection.
     */
    public void selectById(long id) {
        int position = findPosition(listAdapter, id, 0, listAdapter.getCount());

        if (-1 == position) {
            if (null != selectedView) {
                selectedView.setSelected(false);
            }
        } else {
            getListView().requestFocus();
            getListView().performItemClick(getListView(), position, -1);
            getListView().setSelection(position);
        }
    }

    /**
     * Scans positions from 0 up to, but excluding, maxPosition, and returns the first whose
     * adapter item id equals id, or -1. This is a linear search costing one getItemId call per
     * row.
     */
    private int findPosition(ResultCursorAdapter listAdapter, long id, int minPostion, int maxPosition) {
        for (int i = 0; i < maxPosition; i++) {
            if (listAdapter.getItemId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This task updates all stats and shows a {@link ProgressBar} during its activity.
     */
    private class StatsTask extends AsyncTask<Void, Integer, Void> {

        /**
         * The counters below are written by doInBackground on the worker thread and read by
         * onProgressUpdate and onPostExecute on the UI thread.
         */
        private SpeedTestDBAccess dbAccess;
        private long totalTestCount = 0L;
        private long filteredTestCount = 0L;
        private long speedDownSum = 0L;
        private long speedUpSum = 0L;
        private double totalBytesAsc = 0.0d;
        private double totalBytesDesc = 0.0d;
        private Set<String> updatedKeys = new HashSet<String>();
        /**
         * The format strings are resolved once in onPreExecute, while the fragment is known to be
         * attached, so later steps only call String.format.
         */
        private String countFormat;
        private String avgFormat;
        private String dataFormat;
        /**
         * Set by onCancelled. onPostExecute checks it before hiding the progress bar.
         */
        private boolean wasCancelled = false;

        @Override
        protected void onPreExecute() {
            // These early returns skip setting dbAccess, the formats and the progress bar, so all
            // later steps depend on this check passing.
            if (null == getActivity() || isDetached()) {
                return;
            }

            if (isCancelled()) {
                return;
            }

            super.onPreExecute();

            if (isCancelled()) {
                return;
            }

            updatedKeys.add("downloadedBytes");
            updatedKeys.add("uploadedBytes");
            updatedKeys.add("totalBytes");

            dbAccess = SpeedTestDBAccess.getInstance(getActivity());
            progressBar.setVisibility(View.VISIBLE);
            countFormat = getString(R.string.historyCount);
            avgFormat = getString(R.string.historyAvg);
            dataFormat = getString(R.string.historyData);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Checked again on the worker thread, because the fragment can detach between
            // onPreExecute and this call.
            if (null == getActivity() || isDetached()) {
                return null;
            }

            try {
                // The clause is built once and reused for the filtered count, sums and traffic
                // totals, so all filtered figures describe the same rows.
                Object[] filterClauseObjects = SpeedTestDBAccess.buildFilterClause(filterEnums, filterSeries,
                        errorFilter, filterServer);
                if (isCancelled()) {
                    return null;
                }
                // Only the first value of the first row is used as the filtered row count.
                List<Map<String, Object>> countFilteredResultRows = dbAccess.query(SpeedTestDBAccess.getCountColumn(),
                        "test_result",
                        filterClauseObjects == null ? null : (String) filterClauseObjects[0], null,
                        filterClauseObjects == null ? null : (List<String>) filterClauseObjects[1]);

                if (null != countFilteredResultRows && countFilteredResultRows.size() > 0) {
                    Map<String, Object> row = countFilteredResultRows.get(0);
                    Collection<Object> columns = row.values();
                    filteredTestCount = (Long) columns.iterator().next();
                }

                // Step 1 shows the filtered count while totalTestCount is still 0. Step 3 rewrites
                // the line once the total is known; for example, it first reads 12 and 0, then 12
                // and 40.
                publishProgress(1);
                if (isCancelled()) {
                    return null;
                }

                List<Map<String, Object>> filteredRows = dbAccess.query(SpeedTestDBAccess.getSumColumns(),
                        "test_result",
                        filterClauseObjects == null ? null : (String) filterClauseObjects[0], null,
                        filterClauseObjects == null ? null : (List<String>) filterClauseObjects[1]);
                if (isCancelled()) {
                    return null;
                }

                // Cancellation is checked per row, so a long result set stops soon after cancel.
                for (Map<String, Object> filteredRow : filteredRows) {
                    if (isCancelled()) {
                        return null;
                    }

                    Double speedDownValue = (Double) filteredRow.get("speed_down");
                    // A compound assignment of a double to a long truncates after each addition,
                    // so fractional speeds are dropped row by row.
                    speedDownSum += null != speedDownValue ? speedDownValue : 0d;

                    Double speedUpValue = (Double) filteredRow.get("speed_up");
                    Double speedUpClientValue = (Double) filteredRow.get("speed_up_client");
                    // Upload uses speed_up when it is positive, otherwise speed_up_client when
                    // that is positive, otherwise 0. For example, speed_up 0 and speed_up_client
                    // 5000.0 adds 5000.
                    speedUpSum += null != speedUpValue && speedUpValue > 0 ? speedUpValue : null != speedUpClientValue && speedUpClientValue > 0 ? speedUpClientValue : 0;
                }
                filteredRows.clear();

                // Turns the sums into averages over the filtered count from the separate count
                // query, with integer division. Rows that added 0 still count in the divisor:
                // uploads of 3000, 0 and 3000 over 3 tests average 2000. The guard avoids division
                // by zero when nothing matches.
                if (filteredTestCount > 0) {
                    speedDownSum = speedDownSum / filteredTestCount;
                }

                if (filteredTestCount > 0) {
                    speedUpSum = speedUpSum / filteredTestCount;
                }

                publishProgress(2);
                if (isCancelled()) {
                    return null;
                }

                // The unfiltered total across all results, shown beside the filtered count.
                List<Map<String, Object>> countResultRows = dbAccess.query(SpeedTestDBAccess.getCountColumn(),
                        "test_result", null, null, null, null);

                if (null != countResultRows && countResultRows.size() > 0) {
                    Map<String, Object> row = countResultRows.get(0);
                    Collection<Object> columns = row.values();
                    totalTestCount = (Long) columns.iterator().next();
                }

                publishProgress(3);
                if (isCancelled()) {
                    return null;
                }

                // These two traffic sums differ only in the final boolean. They fill the first and
                // second placeholders of the data line respectively.
                totalBytesDesc = dbAccess.sumTrafficMegabytes(
                        filterClauseObjects == null ? null : (String) filterClauseObjects[0],
                        filterClauseObjects == null ? null : (List<String>) filterClauseObjects[1], null, null,
                        "totalBytes", false);
                publishProgress(4);
                if (isCancelled()) {
                    return null;
                }

                totalBytesAsc = dbAccess.sumTrafficMegabytes(
                        filterClauseObjects == null ? null : (String) filterClauseObjects[0],
                        filterClauseObjects == null ? null : (List<String>) filterClauseObjects[1], null, null,
                        "totalBytes", true);
                publishProgress(5);

            } catch (IllegalStateException e) {
                Log.e(getClass().getName(), e.getMessage(), e);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread. Each step rewrites a whole summary line from whatever fields
            // are set so far, so steps 1 and 3, and steps 4 and 5, produce the same kind of text.
            if (isDetached()) {
                return;
            }

            super.onProgressUpdate(values);

            try {
                if (isDetached()) {
                    return;
                }

                if (null == values || values.length < 1) {
                    return;
                }

                FragmentActivity activity = ResultFragment.this.getActivity();
                if (null == activity) {
                    return;
                }

                switch (values[0]) {
                    case (1):
                        // number of filtered tests
                        if (null != countText && !isDetached()) {
                            // Locale.ENGLISH fixes how numbers are formatted, independent of the
                            // device locale.
                            countText.setText(String.format(Locale.ENGLISH, countFormat, filteredTestCount, totalTestCount));
                        }
                        break;
                    case (2):
                        // average speed
                        if (null != avgText && !isDetached()) {
                            avgText.setText(String.format(Locale.ENGLISH, avgFormat, SpeedFormatter.format(activity, speedDownSum), SpeedFormatter.format(activity, speedUpSum)));
                        }
                        break;
                    case (3):
                        // number of tests
                        if (null != countText && !isDetached()) {
                            countText.setText(String.format(Locale.ENGLISH, countFormat, filteredTestCount, totalTestCount));
                        }
                        break;
                    case (4):
                        // data usage desc
                        if (null != dataText && !isDetached()) {
                            dataText.setText(String.format(Locale.ENGLISH, dataFormat, totalBytesDesc,
                                    totalBytesAsc));
                        }
                        break;
                    case (5):
                        // data usage asc
                        if (null != dataText && !isDetached()) {
                            dataText.setText(String.format(Locale.ENGLISH, dataFormat, totalBytesDesc,
                                    totalBytesAsc));
                        }

                        break;
                }
            } catch (IllegalStateException e) {
                Log.e(getClass().getName(), e.getMessage(), e);
            }
        }

        @Override
        protected void onCancelled(Void result) {
            // When a task is cancelled, AsyncTask calls this instead of onPostExecute.
            super.onCancelled(result);
            wasCancelled = true;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs only for a task that finished without cancellation. The isCancelled and
            // isDetached checks are repeated before each view update, so no view is written once
            // either becomes true.
            super.onPostExecute(result);

            if (null == getActivity() || isDetached()) {
                return;
            }

            if (!wasCancelled && !isDetached()) {
                // Hidden only when this task itself was not cancelled; cancelStatsTask covers the
                // cancelled case.
                progressBar.setVisibility(View.GONE);
            }

            if (isCancelled()) {
                return;
            }

            // cancel done before changing the UI
            if (isDetached()) {
                return;
            }

            // The final values are written again in case a progress update was dropped. The cancel
            // and isDetached() checks are repeated before each view is written.
            if (null != countText && !isDetached()) {
                countText.setText(String.format(Locale.ENGLISH, countFormat, filteredTestCount, totalTestCount));
            }

            if (isCancelled()) {
                return;
            }

            // cancel done before changing the UI
            if (isDetached()) {
                return;
            }

            if (null != avgText && !isDetached()) {
                avgText.setText(String.format(Locale.ENGLISH, avgFormat, SpeedFormatter.format(getActivity(), speedDownSum), SpeedFormatter.format(getActivity(), speedUpSum)));
            }

            if (isCancelled()) {
                return;
            }

            // cancel done before changing the UI
            if (isDetached()) {
                return;
            }

            if (null != dataText && !isDetached()) {
                dataText.setText(String.format(Locale.ENGLISH, dataFormat, totalBytesDesc, totalBytesAsc));
            }
        }
    }
}
