/*
 * Lists stored test results through a CursorLoader with id 1 and lets the user collect row ids
 * into the selection set used by the ResultCursorAdapter, then deletes them in a background task.
 * The sort and filter dialogs return their choices through applyFilters, which stores them in
 * fields and restarts the loader. onCreateLoader reads those fields to build the selection, its
 * arguments and the order. The select-all checkbox, row taps and the delete confirmation all work
 * on adapter.getSelection(), which onActivityCreated wires to selectedIds. After a deletion the
 * task reloads with the current filters if the fragment is still visible, and dispatches events so
 * listeners clear and refresh measurement data.
 */
package ch.dorlavo.speedtest2.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;
import ch.dorlavo.speedtest2.db.SpeedTestDBContract;
import ch.dorlavo.speedtest2.db.adapter.ResultCursorAdapter;
import ch.dorlavo.speedtest2.service.TestService;
import ch.dorlavo.speedtest2.ui.utils.EventConstants;
import ch.dorlavo.speedtest2.ui.utils.EventHandler;
import ch.dorlavo.speedtest2.ui.utils.UIUtils;
import ch.dorlavo.speedtest2.utils.FilterEnum;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SortEnum;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A fragment listing the stored results, from which a selection can be removed.
 */
public class ResultRemoveFragment extends ListFragment implements        
    LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Sort column and direction passed to buildOrderClause each time the loader is created.
     * Results start in descending order.
     */
    private SortEnum currentSorting = SortEnum.DEFAULT;
    private SortEnum sortOrder = SortEnum.SORT_ORDER_DESC;
    /**
     * Filter state read by onCreateLoader. The dialog handlers replace these references with
     * whatever sets the dialog returns, so the initial TreeSets may not survive.
     */
    private Set<FilterEnum> filterEnums = new TreeSet<FilterEnum>();
    private Set<Long> filterSeries = new TreeSet<Long>();
    private Set<String> filterServers = new TreeSet<String>();
    private FilterEnum errorFilter = FilterEnum.ERROR_SHOW_ALL_RESULTS;
    /**
     * Handed to the adapter as its selection in onActivityCreated. Later edits go through
     * adapter.getSelection() rather than this field.
     */
    private final Set<Long> selectedIds = new HashSet<Long>();
    
    private TextView footerInfo;
    private ResultCursorAdapter adapter;
    /**
     * Row view tapped last, kept so its highlight can be cleared when another row is tapped.
     */
    private View selectedRow = null;
    
    /**
     * Returns the current sorting enum.
     * 
     * @return the current sorting enum
     */
    public SortEnum getCurrentSorting() {
        return this.currentSorting;
    }
    
    /**
     * Returns the current sort order.
     * 
     * @return the current sort order
     */
    public SortEnum getSortOrder() {
        return this.sortOrder;
    }

    /**
     * Returns the current filter enum.
     * 
     * @return the current filter enum
     */
    public FilterEnum getErrorFilter() {
        return this.errorFilter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history_delete, container, false);
        
        footerInfo = (TextView) rootView.findViewById(R.id.fragment_footer_info);
        
        /*
         * Selection clearance (checkbox click), deletion start (discard), sort and filter option buttons.
         */
        CheckBox selectAllCheckbox = (CheckBox) rootView.findViewById(R.id.checkBoxSelectAll);
        ImageButton imageButtonDiscard = (ImageButton) rootView.findViewById(R.id.imageButtonDiscard);
        ImageButton imageButtonSort = (ImageButton) rootView.findViewById(R.id.history_sort);
        ImageButton imageButtonFilter = (ImageButton) rootView.findViewById(R.id.history_filter);

        // Each listener is attached only when the inflated layout contains that view.
        if (selectAllCheckbox != null) {
            /**
             * Add/remove ids to the selection, depending on the checkbox state.
             */
            selectAllCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Cursor cursor;
                    
                    // Checking walks the current cursor from its first row and adds each _id, so
                    // only rows matching the active filters are selected. Unchecking clears the
                    // whole selection, including ids that the filters currently hide.
                    if (isChecked) {
                        // adding
                        cursor = adapter.getCursor();
                        
                        // The cursor is null before the first load finishes, and moveToFirst
                        // returns false on an empty result, so in both cases nothing is added.
                        if (cursor != null && cursor.moveToFirst()) {                            
                            do {
                                adapter.getSelection().add(cursor.getLong(cursor.getColumnIndex("_id")));
                            } while (cursor.moveToNext());
                        }
                    } else {
                        // removing
                        adapter.getSelection().clear();
                    }
                    
                    // Reloading rebinds every visible row, so the check state shown matches the
                    // changed selection.
                    loadResults();
                }
            });
        }
        
        if (imageButtonDiscard != null) {
            /**
             * Opens the resultset delete confirmation dialog.
             */
            imageButtonDiscard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmRemove();
                }
            });
        }

        /*
         * Setup the sort button.
         */
        if (imageButtonSort != null) {
            imageButtonSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSortDialog();
                }
            });
        }

        /*
         * Setup the filter button.
         */
        if (imageButtonFilter != null) {
            imageButtonFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFilterDialog();
                }
            });
        }
        
        // footerInfo has just been assigned, so the footer text is set before the view is
        // returned.
        this.updateFooter();
    
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * The dialog starts from the current sort. On OK, params[0] is the sort column and params[1]
     * the direction. Both are passed to applyFilters along with the unchanged filter fields.
     */
    private void openSortDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        SortDialogFragment sortDialog = new SortDialogFragment();
        
        sortDialog.setCurrentSorting(this.currentSorting);
        sortDialog.setSortOrder(this.sortOrder);
        sortDialog.setOnOkClickHandler(new IAdditionalHandler() {
			@Override
			public void handle(Object... params) {
                currentSorting = (SortEnum) params[0];
                sortOrder = (SortEnum) params[1];
                
                applyFilters(filterEnums, filterSeries, errorFilter, filterServers, 
                        currentSorting, sortOrder);
			}
		});
        
        sortDialog.show(fragmentManager, null);
    }
    
    private void openFilterDialog() {
        // The series ids and server names stored in the database become the choices the filter
        // dialog offers.
        SpeedTestDBAccess dbAccess = SpeedTestDBAccess.getInstance(this.getActivity());
        Set<Long> availableSeries = dbAccess.getDistinctSeriesIds();
        Set<String> availableServers = dbAccess.getServerNames(null, null);
        FragmentManager fragmentManager = getFragmentManager();
        FilterDialogFragment filterDialog = new FilterDialogFragment();
        
        filterDialog.setAvailableSeries(availableSeries);
        filterDialog.setAvailableServer(availableServers);
        // The current sets are handed over by reference, not copied.
        filterDialog.setFilterEnums(this.filterEnums);
        filterDialog.setFilterSeries(this.filterSeries);
        filterDialog.setFilterServer(this.filterServers);
        filterDialog.setErrorFilter(this.errorFilter);
        // The handler's parameter order is types, series, error filter, servers. This differs from
        // the order of the setters above.
        filterDialog.setOnOkClickHandler(new IAdditionalHandler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handle(Object... params) {
				filterEnums = (Set<FilterEnum>) params[0];
				filterSeries = (Set<Long>) params[1];
				errorFilter = (FilterEnum) params[2];
				filterServers = (Set<String>) params[3];

                applyFilters(filterEnums, filterSeries, errorFilter, filterServers, 
                        currentSorting, sortOrder);
			}
		});
        
        filterDialog.show(fragmentManager, null);
    }

    private void confirmRemove() {
        // The count decides the dialog. With 0 an information dialog with a single OK button
        // appears. With, for example, 3, the confirmation message is formatted with 3.
        int selectionCarinality = this.adapter.getSelection().size();
        
        if (selectionCarinality == 0) {
            // Passing null for the negative listener and label leaves only the OK button.
            final AlertDialog mobileRequestDialog = BaseMainActivity.buildConfirmDialog( 
                    this.getActivity(), 
                    this.getString(R.string.removeSelectedResults_title),                  
                    this.getString(R.string.removeSelectedResults_confirmmation_impossible),                 
                    null, 
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, 
                    this.getString(R.string.removeSelectedResults_confirmmation_impossible_ok)).create();
            
            mobileRequestDialog.show();
            UIUtils.styleDialogDividers(mobileRequestDialog);
             
        } else {
            final AlertDialog confirmDialog = BaseMainActivity.buildConfirmDialog( 
                    this.getActivity(), 
                    this.getString(R.string.removeSelectedResults_title),                  
                    this.getString(R.string.removeSelectedResults_confirmmation, selectionCarinality),                 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }, 
                    this.getString(R.string.removeSelectedResults_confirmmation_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // A copy of the adapter's selection set is passed to the delete
                            // task, and the selection is then cleared.
                            new DeleteResultsTask(ResultRemoveFragment.this).execute(new HashSet<Long>(adapter.getSelection()));
                            adapter.getSelection().clear();
                        }
                    }, 
                    this.getString(R.string.removeSelectedResults_confirmmation_ok)).create();
            
            confirmDialog.show();
            UIUtils.styleDialogDividers(confirmDialog);
        }
    }
    
    /**
     * Static, so it holds the fragment only through its own field rather than an implicit outer
     * reference.
     */
    private static final class DeleteResultsTask extends AsyncTask<Set<Long>, Void, Boolean> {
        private final Fragment fragment;
        private final ProgressDialog progressDialog;
        
        public DeleteResultsTask(Fragment fragment) {
            this.fragment = fragment;
            // The dialog cannot be cancelled by the user, so it stays up until onPostExecute
            // dismisses it.
            this.progressDialog = new ProgressDialog(fragment.getActivity(), R.style.dorlavoDialog);
            this.progressDialog.setCancelable(false);
            
            // Destroying loader 1 before the deletion runs means the list no longer holds a cursor
            // over rows being removed. The loader is recreated only by the applyFilters call in
            // onPostExecute.
            if (fragment instanceof ResultRemoveFragment) {
                ((ResultRemoveFragment) fragment).refreshLoader(true);
            }
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // Platform view ids are looked up by name. Either lookup may find no view, so each
            // view is null-checked before it is styled.
            int bodyid = Resources.getSystem().getIdentifier("body", "id", "android");
            int messageId = Resources.getSystem().getIdentifier("message", "id", "android");
            
            progressDialog.setMessage(this.fragment.getText(R.string.removeSelectedResults_running));
            // The dialog builds its content views when it is first shown, so show must come before
            // the findViewById calls.
            progressDialog.show();
            View v = this.progressDialog.getWindow().findViewById(bodyid);
            
            if (v != null) {
                v.setBackgroundResource(R.drawable.toast_bg_shape);
            }
            
            v = this.progressDialog.getWindow().findViewById(messageId);
            
            if (v != null) {
                ((TextView)v).setTextColor(fragment.getResources().getColor(
                        R.color.dorlavoDarkBlue));
            }
        }
        
        @Override
        protected Boolean doInBackground(Set<Long>... params) {
            // An empty or missing set counts as success, so onPostExecute still dismisses the
            // dialog, reloads and dispatches its events.
            if (params.length == 0 || params[0].size() == 0) {
                //this should not happen, just in case
                return Boolean.TRUE;
            }
            
            // Any exception from the deletion is logged and turned into FALSE. onPostExecute does
            // not read the result and behaves the same either way.
            try {
                SpeedTestDBAccess dbAccess = SpeedTestDBAccess.getInstance(this.fragment.getActivity());
                
                dbAccess.deleteResults(params[0]);
            } catch (Exception e) {
                Log.e(this.getClass().getName(), "#doInBackground " + e.getMessage(), e);
                return Boolean.FALSE;
            }
            
            return Boolean.TRUE;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            
            if (this.fragment instanceof ResultRemoveFragment) {
                // The reload runs only while the fragment is attached, shown, not being removed
                // and visible. It passes the fragment's own fields, so nothing changes except that
                // the loader is restarted.
                if (!this.fragment.isDetached() && !this.fragment.isHidden() && !this.fragment.isRemoving() && this.fragment.isVisible()) {
                    ((ResultRemoveFragment) this.fragment).applyFilters(
                            ((ResultRemoveFragment) this.fragment).filterEnums, 
                            ((ResultRemoveFragment) this.fragment).filterSeries, 
                            ((ResultRemoveFragment) this.fragment).errorFilter, 
                            ((ResultRemoveFragment) this.fragment).filterServers, 
                            ((ResultRemoveFragment) this.fragment).currentSorting, 
                            ((ResultRemoveFragment) this.fragment).sortOrder);
                }
            }
            
            // Both events are dispatched with a null payload whatever the result and whether or
            // not the list was reloaded.
            EventHandler.getInstance().dispatch(null, EventConstants.clearLastMeasurement);
            EventHandler.getInstance().dispatch(null, EventConstants.measurementData);
        }
    }
    
    /**
     * Updates the result information shown in the footer.
     */
    public void updateFooter() {
        // footerInfo is null until onCreateView has run, so calls made earlier do nothing. In
        // advanced mode the footer shows the advanced-mode title; otherwise it is emptied.
        if (this.footerInfo != null) {
            boolean advancedMode = PreferenceHelper.getAdvancedMode(this.getActivity());
            
            this.footerInfo.setText(advancedMode ? this.getString(R.string.switchAdvanced_title_on) : "");
        }
    }
    
    /**
     * Applies the selected filters and sort options to the resultset.
     * 
     * @param filterEnums result types
     * @param filterSeries series
     * @param errorFilter error filter option
     * @param filterServers servers
     * @param sorting sort order
     * @param sortOrder sort direction
     */
    public void applyFilters(Set<FilterEnum> filterEnums, Set<Long> filterSeries, FilterEnum errorFilter, 
            Set<String> filterServers, SortEnum sorting, SortEnum sortOrder) {
        // The sets are stored by reference. onCreateLoader reads these fields when loadResults
        // restarts the loader, so they must be assigned before the reload.
        this.filterEnums = filterEnums;
        this.filterSeries = filterSeries;    
        this.filterServers = filterServers;  
        this.errorFilter = errorFilter;
        this.currentSorting = sorting;
        this.sortOrder = sortOrder;
    
        loadResults();
        this.updateFooter();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {        
        // The projection includes "_id", which the CursorAdapter needs. Its value becomes the row
        // id used by taps, long presses and select-all.
        String [] projection = {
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
                "error_message"}; 
        // filterClause holds the selection string at index 0 and a List of argument strings at
        // index 1. When it is null, the query gets neither a selection nor arguments.
        Object [] filterClause = SpeedTestDBAccess.buildFilterClause(
                filterEnums, filterSeries, errorFilter, filterServers);
        String orderBy = SpeedTestDBAccess.buildOrderClause(this.currentSorting, this.sortOrder);
        
        // The loader queries the result table's content URI with the current filter and order.
        return new CursorLoader(getActivity(), 
                SpeedTestDBContract.ResultTable.contentUri, 
                projection, 
                filterClause == null ? null : (String) filterClause[0], 
                filterClause == null ? null : ((List<String>) filterClause[1]).toArray(new String[0]), 
                orderBy);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor, since the loader owns the cursors it delivers.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
    
    /**
     * true destroys loader 1 so the list drops its cursor. false restarts it, the same as
     * loadResults.
     */
    public void refreshLoader(boolean destroy) {
        if (destroy) {
            getLoaderManager().destroyLoader(1);
        } else {
            getLoaderManager().restartLoader(1, null, this);
        }
    }
    
    /**
     * Reloads the results.
     */
    private void loadResults() {
        // restartLoader discards any earlier load and calls onCreateLoader again, so the new query
        // uses the current field values. initLoader would reuse the existing loader.
        getLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Paired by index with the ten view ids below. How each column is bound to its view is up
        // to ResultCursorAdapter.
        final String [] from = new String [] {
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
        final int[] to = new int[] {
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
               
        this.setListAdapter(null);
        
        // The adapter is created once per fragment instance with no cursor. It gets data when
        // onLoadFinished swaps in the loader's cursor.
        if (this.adapter == null) {
            this.adapter = new ResultCursorAdapter(getActivity(), 
                null, 
                from, 
                to, 
                0,
                true);   
        }
        
        this.adapter.setSelection(this.selectedIds);
        this.setListAdapter(this.adapter);        
        // initLoader reuses a loader that already exists with id 1. Otherwise it calls
        // onCreateLoader.
        getLoaderManager().initLoader(1, null, this);
        
        this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // A long press opens the details dialog for the row id under the key "_id".
                // Without a cursor it returns false, so the event is not consumed.
                if (adapter != null && adapter.getCursor() != null) {
                    FragmentManager fragmentManager = getFragmentManager();
                    DetailsDialogFragment detailsFragment = new DetailsDialogFragment();                        
                    Bundle args = new Bundle();
                    
                    args.putLong("_id", id);
                    detailsFragment.setArguments(args);
                    
                    detailsFragment.show(fragmentManager, null);
                    return true;
                }
                return false;
            }
        });             
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Taps are ignored when no data is loaded, while a measurement runs, or outside advanced
        // mode.
        if (this.adapter == null || this.adapter.getCursor() == null) {
            return;
        } else if (TestService.isRunning()) {
            //current measurement is running, no selection available
            return;
        } else if (!PreferenceHelper.getAdvancedMode(this.getActivity())) {
            //select mode not applicable
            return;
        }
        
        super.onListItemClick(l, v, position, id);

        // Only one row carries the highlight, while the selection set can hold many ids.
        if (this.selectedRow != null) {
            this.selectedRow.setSelected(false);
        }
        
        this.selectedRow = v.findViewById(R.id.result_row);
        
        if (this.selectedRow != null) {
            this.selectedRow.setSelected(true);
        }
        
        // Toggles membership. Tapping the row with id 7 twice adds 7 and then removes it.
        if (this.adapter.getSelection().contains(id)) {
            this.adapter.getSelection().remove(id);
        } else {
            this.adapter.getSelection().add(id);
        }
        
        // getItem returns the cursor moved to this position, so only this row is rebound to show
        // its new check state, without reloading the list.
        this.adapter.bindView(v, v.getContext(), (Cursor) this.adapter.getItem(position));
    }
}
