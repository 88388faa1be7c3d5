/*
 * Lets the user choose result filters (categories, series, servers and an error filter) in an
 * expandable list, and shows how many stored test results match. Callers seed the chosen and
 * available values through the setters before the view is created, and onCreateView hands them to
 * the adapter. The adapter's update handler writes each change back into the four filter fields
 * and restarts a background count. HistoryCountTask counts the filtered and total rows of the
 * test_result table and writes both numbers into the count label. OK dismisses the dialog and
 * passes the four filter values to the registered handler.
 */
package ch.dorlavo.speedtest2.ui;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.android.commons.utils.UIUtils;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;
import ch.dorlavo.speedtest2.utils.FilterEnum;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FilterDialogFragment extends DialogFragment {

	private ExpandableListView expandableList;
	private FilterEnum.ExpandableFilterAdapter filterAdapter;
	private Button cancelButton;
	private Button okButton;
	private TextView historyCountView;
	protected WebView webView = null;
	
	/**
	 * These TreeSets keep their entries in natural sort order and drop duplicates.
	 */
	private Set<FilterEnum> filterEnums = new TreeSet<FilterEnum>();
	private Set<Long> filterSeries = new TreeSet<Long>();
	private Set<String> filterServers = new TreeSet<String>();
	/**
	 * Default when no error filter is given. setErrorFilter may replace it with null, which is
	 * then passed on unchanged.
	 */
	private FilterEnum errorFilter = FilterEnum.ERROR_SHOW_ALL_RESULTS;
	private Set<Long> availableSeries = new TreeSet<Long>();
	private Set<String> availableServers = new TreeSet<String>();
	
	public FilterDialogFragment() {
		setStyle(STYLE_NORMAL, R.style.dorlavoDialog_Fragment);
	}
	
	/**
	 * The setters add to the existing sets rather than replacing them, so two calls merge their
	 * contents, and null is ignored. They must run before onCreateView, which is where the values
	 * reach the adapter.
	 */
	public void setFilterEnums(Set<FilterEnum> filterEnums) {
		if (filterEnums != null) {
			this.filterEnums.addAll(filterEnums);
		}
	}
	public void setFilterSeries(Set<Long> filterSeries) {
		if (filterSeries != null) {
			this.filterSeries.addAll(filterSeries);
		}
	}
	
	public void setFilterServer(Set<String> filterServers) {
		if (filterServers != null) {
			this.filterServers.addAll(filterServers);
		}
	}
	
	public void setErrorFilter(FilterEnum errorFilter) {
		this.errorFilter = errorFilter;
	}
	
	public void setAvailableSeries(Set<Long> availableSeries) {
		if (availableSeries != null) {
			this.availableSeries.addAll(availableSeries);
		}
	}
	
	public void setAvailableServer(Set<String> availableServers) {
		if (availableServers != null) {
			this.availableServers.addAll(availableServers);
		}
	}
	
	// CANCEL CLICK HANDLING
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	public void setOnCancelClickListener(View.OnClickListener cancelClickListener) {
		this.cancelClickListener = cancelClickListener;
	}
	
	// OK CLICK HANDLING
	private View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
			if (okClickHandler != null) {
				// The handler receives four arguments in this order: categories, series ids, error
				// filter, servers. This is the same order the update handler and HistoryCountTask
				// read.
				okClickHandler.handle(filterEnums, filterSeries, errorFilter, filterServers);
			}
		}
	};
	
	public void setOnOkClickListener(View.OnClickListener okClickListener) {
		this.okClickListener = okClickListener;
	}

	// event handler for ok click
	private IAdditionalHandler okClickHandler = null;
	private HistoryCountTask historyCountTask = null;
	public void setOnOkClickHandler(IAdditionalHandler okClickHandler) {
		this.okClickHandler = okClickHandler;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	String title = getString(R.string.menu_filter);
    	if (getShowsDialog()) {
    		getDialog().setTitle(title);	
    		getDialog().setCancelable(true);	
    	} else {
    		// Set the title
    		ActionBar actionBar = getActivity().getActionBar();
    		if (actionBar != null) {
    			actionBar.setTitle(title);
    			if (getActivity() instanceof BaseMainActivity) {
    				actionBar.setSubtitle(((BaseMainActivity)getActivity()).getVersion());
    			}
    		}
    	}    
    	
         // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_filter_dialog, container, false); 
        expandableList = (ExpandableListView)v.findViewById(android.R.id.list);
        filterAdapter = new FilterEnum.ExpandableFilterAdapter(getActivity());
        // Empty sets are skipped, so the adapter keeps whatever it already holds for that group.
        if (filterEnums != null && !filterEnums.isEmpty()) {
        	filterAdapter.addSelectedFilters(filterEnums);
        }
        if (filterSeries != null && !filterSeries.isEmpty()) {
        	filterAdapter.addSelectedSeries(filterSeries);
        }
        if (filterServers != null && !filterServers.isEmpty()) {
        	filterAdapter.addSelectedServers(filterServers);
        }
        if (availableSeries != null && !availableSeries.isEmpty()) {
        	filterAdapter.setSeriesChildren(availableSeries);
        }
        if (availableServers != null && !availableServers.isEmpty()) {
        	filterAdapter.setServerChildren(availableServers);
        }
        filterAdapter.setSelectedErrorType(errorFilter);
        
		// update parent when child's states change
		filterAdapter.setUpdateParentHandler(new IAdditionalHandler() {
			@Override
			public void handle(Object... parameters) {
				// The fields now refer to the adapter's own objects rather than copies, in the
				// same order the OK handler passes them on.
				filterEnums = (Set<FilterEnum>)parameters[0];
				filterSeries = (Set<Long>)parameters[1];
				errorFilter = (FilterEnum)parameters[2];
				filterServers = (Set<String>)parameters[3];
				if (historyCountView != null) {
					// A count still running for the previous selection is cancelled, so its result
					// is not shown after the newer one. A task that has already finished is left
					// alone.
					if (historyCountTask != null 
							&& historyCountTask.getStatus() == AsyncTask.Status.RUNNING) {
						historyCountTask.cancel(true);
					}
					historyCountTask = new HistoryCountTask(getActivity());
					historyCountTask.execute(filterEnums, filterSeries, errorFilter, filterServers);
				}
			}
		});
		
        expandableList.setAdapter(filterAdapter);
        expandableList.setGroupIndicator(null);
        expandableList.setDivider(null);
        expandableList.setDividerHeight(UIUtils.dpToPx(getActivity(), 3));
        expandableList.setSelector(R.drawable.filter_list_selector);
 
        historyCountView = (TextView)v.findViewById(R.id.historyCount);
        // Counting runs only when the layout has a historyCount view. Without it no task starts,
        // either here or in the update handler.
        if (historyCountView != null) {
        	historyCountTask = new HistoryCountTask(getActivity());
        	historyCountTask.execute(filterEnums, filterSeries, errorFilter, filterServers);
        }
        
         okButton = (Button)v.findViewById(R.id.buttonOk);
         okButton.setOnClickListener(okClickListener);

         cancelButton = (Button)v.findViewById(R.id.buttonCancel);
         cancelButton.setOnClickListener(cancelClickListener);

 		// Deferred with post so it runs after onCreateView has returned. It then fixes the root at
 		// 375 dp, converted to pixels for the screen density.
 		v.post(new Runnable() {
			@Override
			public void run() {
	 			ViewGroup.LayoutParams params = v.getLayoutParams();
	 			params.height = UIUtils.dpToPx(getActivity(), 375f);	 			
				v.setLayoutParams(params);
	 			v.invalidate();						
			}
		});
         return v;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);
	    ch.dorlavo.speedtest2.ui.utils.UIUtils.styleDialogDividers(dialog);
		return dialog;
	}
	
	/**
	 * Async task to query the result counters
	 */
	private class HistoryCountTask extends AsyncTask<Object, Void, Long[]> {

		/**
		 * Both counts start at 0 and stay 0 when a query returns no rows.
		 */
		private Long filteredCount = 0L;
		private Long totalCount = 0L;
		private Context context;

		@Override
		protected Long[] doInBackground(Object... params) {
			return queryCounts(params);
		}

		@Override
		protected void onPostExecute(Long[] result) {
			showCounts(result);
		}

		public HistoryCountTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Returns {filtered, total}. It returns null early when isDetached() is true, and showCounts then
		 * leaves the text unchanged.
		 */
		protected Long[] queryCounts(Object... filterCriteria) {
			if (isDetached()) {
				return null;
			}
			Set<FilterEnum> filterEnums = (Set<FilterEnum>)filterCriteria[0];
			Set<Long> filterSeries = (Set<Long>)filterCriteria[1];
			FilterEnum errorFilter = (FilterEnum)filterCriteria[2];
			Set<String> filterServers = (Set<String>)filterCriteria[3];

			SpeedTestDBAccess dbAccess = SpeedTestDBAccess.getInstance(context);
			// Element 0 is the WHERE clause text and element 1 its argument list. A null result
			// means there is no clause, so the first query then counts every row.
			Object[] filterData = SpeedTestDBAccess.buildFilterClause(filterEnums, filterSeries, errorFilter, filterServers);
			List<Map<String, Object>> count = dbAccess.query(SpeedTestDBAccess.getCountColumn(), 
					"test_result", 
					(filterData == null ? null : (String)filterData[0]), 
					null, 
					(filterData != null ? (List<String>) filterData[1] : null));
			if (count != null && count.size() > 0) {
				// Reads the single value of the first row, whatever the count column is named.
				filteredCount = (Long)count.get(0).values().iterator().next();
			}
			// This query has no clause and gives the total. Example: if 12 of 40 rows match, the
			// result is {12, 40}.
			List<Map<String, Object>> totalCount = dbAccess.query(SpeedTestDBAccess.getCountColumn(), 
					"test_result", 
					null,
					null, 
					null, 
					null); 
			if (totalCount != null && totalCount.size() > 0) {
				this.totalCount = (Long)totalCount.get(0).values().iterator().next();
			}
			return new Long[] {filteredCount, this.totalCount};
		}
		
		protected void showCounts(Long[] counts) {
			super.onPostExecute(counts);
			// A dialog closed while the count ran is no longer added, and has no resources.
			if (!isAdded()) {
				return;
			}
			if (counts == null) {
				return;
			}
			// The label is formatted from the historyCount string, with the filtered count first
			// and the total second.
			historyCountView.setText(getString(R.string.historyCount, counts[0], counts[1]));
		}

	}

}
