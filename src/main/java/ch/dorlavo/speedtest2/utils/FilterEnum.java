/*
 * Defines the history-filter choices and the widgets that let a user pick them. Each enum constant
 * pairs a menu item id with a string resource, using -1 where it has none, and static helpers
 * return fixed groupings of constants, some built from others: the connection set is all mobile
 * values, then Wi-Fi, then the mixed values. buildTree arranges the constants into a FilterTree
 * hierarchy, which ExpandableFilterAdapter shows as groups and children. That adapter keeps the
 * user's choices in shared sets of filters, series ids and server names, and reports each checkbox
 * or radio change through an IAdditionalHandler. Two ArrayAdapter subclasses render flat dropdown
 * lists instead: one for filter constants, including separator, error and pagination rows, and one
 * for series ids.
 */
package ch.dorlavo.speedtest2.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.android.commons.utils.UIUtils;
import ch.dorlavo.speedtest.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The ordinals shown in the numbered comments are used by ExpandableFilterAdapter as group, child
 * and radio-button ids, and they decide the TreeSet order of selected filters. Inserting or
 * reordering constants therefore changes those ids.
 */
public enum FilterEnum {
	//0
	SEPARATOR(-1, -1),
	//1
	ERROR(-1, R.string.menu_filter_error),
	//2
	ERROR_FILTER(-1, R.string.menu_filter_error_filter),
	//3
	ERROR_SHOW_ALL_RESULTS(-1, R.string.menu_filter_error_all_results),
	//4
	ERROR_SHOW_ONLY_ERRORS(-1, R.string.menu_filter_error_only_errors),
	//5
	ERROR_SHOW_NO_ERRORS(-1, R.string.menu_filter_error_no_errors),
	//6
	PAGINATION(-1, -1),
	//7
	ROOT(-1, -1),
	//8
	ALL(-1, R.string.menu_filter_all),
	//9
	CONNECTION(R.id.menu_history_filter_all, R.string.filter_connection_name),
	//10
	WIFI(R.id.menu_history_filter_wifi, R.string.menu_filter_wifi),
	//11
	MOBILE(R.id.menu_history_filter_mobile, R.string.menu_filter_mobile),
	//12
	MOBILE_ALL(R.id.menu_history_filter_mobile, R.string.menu_filter_all),
	//13
	_4G(-1, R.string.filter_4g_name),
	//14
	LTE(R.id.menu_history_filter_lte, R.string.filter_lte_name),
	//15
	_3G(-1, R.string.filter_3g_name),
	//16
	HSPA(R.id.menu_history_filter_hspa, R.string.filter_hspa_name),
	//17
	HSDPA(R.id.menu_history_filter_hsdpa, R.string.filter_hsdpa_name),
	//18
	UMTS(R.id.menu_history_filter_umts, R.string.filter_umts_name),
	//19
	_2G(-1, R.string.filter_2g_name),
	//20
	EDGE(R.id.menu_history_filter_edge, R.string.filter_edge_name),
	//21
	GPRS(R.id.menu_history_filter_gprs, R.string.filter_gprs_name),
	//22
	MIXED(-1, R.string.filter_mixed_name),
	//23
	MIXED_MOBILE(-1, R.string.filter_mixed_mobile_name),
	//24
	MIXED_WIFI(-1, R.string.filter_mixed_wifi_name),
	//25
	SERIES(R.id.menu_history_filter_series, R.string.menu_filter_series),
	//26
	SERVER(-1, R.string.filter_server_name),
	//27
	INVERT(-1, R.string.filter_invert_name)
	;
	
	/**
	 * Menu item id tied to the constant, or -1 where there is none. Several constants share one
	 * id, for example MOBILE and MOBILE_ALL.
	 */
	private final int filterMenuId;
	/**
	 * String resource of the display name, or -1 for structural entries such as SEPARATOR,
	 * PAGINATION and ROOT, which carry no text.
	 */
	private final int filterNameRes;
	
	private FilterEnum(int menuId, int nameRes) {
		this.filterMenuId = menuId;
		this.filterNameRes = nameRes;
	}
	
	public int getFilterMenuId() {
		return filterMenuId;
	}
	
	/**
	 * Returns the resource id, not the text. Callers resolve it through Context.getString or a
	 * setText(int) overload.
	 */
	public int getFilterName() {
		return filterNameRes;
	}
	
	/**
	 * Rows of the main filter dropdown in display order. FilterArrayAdapter draws SEPARATOR
	 * entries as divider rows. Each call builds a new array, so a caller may change it without
	 * affecting other callers.
	 */
	public static FilterEnum[] getMainValues() {
		return new FilterEnum[] {
			ALL
			, WIFI
			, MOBILE
			, SERIES
			, SEPARATOR
			, ERROR_FILTER
		};		
	}
	
	/**
	 * Holds the same rows as getMainValues, followed by a second separator and a PAGINATION row,
	 * which FilterArrayAdapter draws as previous and next page buttons.
	 */
	public static FilterEnum[] getMainValuesMap() {
		return new FilterEnum[] {
			ALL
			, WIFI
			, MOBILE
			, SERIES
			, SEPARATOR
			, ERROR_FILTER
			, SEPARATOR
			, PAGINATION
		};		
	}
	
	/**
	 * MOBILE_ALL comes first. In collapsed mode, createSelectionView checks it whenever no
	 * specific mobile type is selected.
	 */
	public static FilterEnum[] getMobileValues() {
		return new FilterEnum[] {
			MOBILE_ALL
			, LTE
			, HSPA
			, HSDPA
			, UMTS
			, EDGE
			, GPRS
		};
	}
	
	/**
	 * The three mutually exclusive error options. createErrorChildView builds one radio button per
	 * entry, in this order.
	 */
	public static FilterEnum[] getErrorValues() {
		return new FilterEnum[] {
			ERROR_SHOW_ALL_RESULTS
			, ERROR_SHOW_ONLY_ERRORS
			, ERROR_SHOW_NO_ERRORS
		};
	}

	/**
	 * Builds 13 entries: the 9 from getAllMobileValues, then WIFI, then the 3 from
	 * getAllMixedValues. Checking CONNECTION adds all 13, and a child click makes CONNECTION
	 * checked only once all 13 are in the selection.
	 */
	public static FilterEnum[] getConnectionValues() {
		List<FilterEnum> retList = new ArrayList<FilterEnum>();
		Collections.addAll(retList, getAllMobileValues());
		retList.add(WIFI);
		Collections.addAll(retList, getAllMixedValues());
		return retList.toArray(new FilterEnum[0]);
	}
	
	/**
	 * Each generation marker comes before its types: _4G, LTE, _3G, HSPA, HSDPA, UMTS, _2G, EDGE,
	 * GPRS, for 9 entries. The markers are included, so a selection that holds every value also
	 * holds the generation rows.
	 */
	public static FilterEnum[] getAllMobileValues() {
		List<FilterEnum> retList = new ArrayList<FilterEnum>();
		retList.add(_4G);
		Collections.addAll(retList, getMobile4GValues());
		retList.add(_3G);
		Collections.addAll(retList, getMobile3GValues());
		retList.add(_2G);
		Collections.addAll(retList, getMobile2GValues());
		return retList.toArray(new FilterEnum[0]);
	}
	
	/**
	 * Sub-filters drawn inside the _4G row. The array has one element, so checking LTE alone
	 * completes the _4G group.
	 */
	public static FilterEnum[] getMobile4GValues() {
		return new FilterEnum[] {
			LTE
		};
	}
	
	/**
	 * The three 3G types. All three must be selected before a child click marks the _3G row as
	 * checked.
	 */
	public static FilterEnum[] getMobile3GValues() {
		return new FilterEnum[] {
			HSPA
			, HSDPA
			, UMTS
		};
	}
	
	/**
	 * The two 2G types. After a child click, _2G is checked only when both are selected.
	 */
	public static FilterEnum[] getMobile2GValues() {
		return new FilterEnum[] {
			EDGE
			, GPRS
		};
	}
	
	/**
	 * MIXED followed by its two children. getConnectionValues uses this as its tail.
	 */
	public static FilterEnum[] getAllMixedValues() {
		List<FilterEnum> retList = new ArrayList<FilterEnum>();
		retList.add(MIXED);
		Collections.addAll(retList, getMixedValues());
		return retList.toArray(new FilterEnum[0]);
	}
	
	/**
	 * Only the children of MIXED, without MIXED itself. Used to cascade a MIXED check and to test
	 * whether MIXED is partly selected.
	 */
	public static FilterEnum[] getMixedValues() {
		return new FilterEnum[] {
			MIXED_MOBILE
			, MIXED_WIFI
		};
	}
	
	/**
	 * Returns the members of filterValues that are also in selectedFilter, which is their
	 * intersection. Callers only compare its size with 0, to decide on the partial-selection
	 * border. Example: {HSPA, HSDPA, UMTS} against a selection of {WIFI, UMTS} gives {UMTS}, size
	 * 1.
	 */
	protected static Set<FilterEnum> filterContained(FilterEnum[] filterValues, Set<FilterEnum> selectedFilter) {
		Set<FilterEnum> retSet = new HashSet<FilterEnum>();
		
		for (FilterEnum filterEntry : filterValues) {
			if (selectedFilter.contains(filterEntry)) {
				retSet.add(filterEntry);
			}
		}
		
		return retSet;
	}
	
	/**
	 * Builds a fresh tree on each call: ROOT with the groups ALL, CONNECTION, SERIES, SERVER and
	 * ERROR_FILTER, plus INVERT when advancedMode is true. Each node gets its parent set and is
	 * also added to its parent's children list. Both links are needed: the checkbox listeners
	 * climb the tree via getParent, while the adapter walks down via getChildren. SERIES and
	 * SERVER start without children.
	 */
	public static FilterTree buildTree(boolean advancedMode)  {
		FilterTree root = new FilterTree(FilterEnum.ROOT);
		
		FilterTree all = new FilterTree(FilterEnum.ALL);
		all.setParent(root);
		
		FilterTree connection = new FilterTree(FilterEnum.CONNECTION);
		connection.setParent(root);
		
		// _4G, _3G and _2G are children of CONNECTION and hold their types as grandchildren.
		// ExpandableFilterAdapter draws those grandchildren inline inside the generation row, not
		// as list rows of their own.
		FilterTree _4g = new FilterTree(FilterEnum._4G);
		_4g.setParent(connection);
		FilterTree lte = new FilterTree(FilterEnum.LTE);
		lte.setParent(_4g);
		
		_4g.getChildren().add(lte);
		
		FilterTree _3g = new FilterTree(FilterEnum._3G);
		_3g.setParent(connection);
		FilterTree hspa = new FilterTree(FilterEnum.HSPA);
		hspa.setParent(_3g);
		FilterTree hsdpa = new FilterTree(FilterEnum.HSDPA);
		hsdpa.setParent(_3g);
		FilterTree umts = new FilterTree(FilterEnum.UMTS);
		umts.setParent(_3g);
		
		_3g.getChildren().add(hspa);
		_3g.getChildren().add(hsdpa);
		_3g.getChildren().add(umts);
		
		FilterTree _2g = new FilterTree(FilterEnum._2G);
		_2g.setParent(connection);
		FilterTree edge = new FilterTree(FilterEnum.EDGE);
		edge.setParent(_2g);
		FilterTree gprs = new FilterTree(FilterEnum.GPRS);
		gprs.setParent(_2g);
		
		_2g.getChildren().add(edge);
		_2g.getChildren().add(gprs);
		
		// Wi-Fi is a leaf under CONNECTION, with no sub-filters.
		FilterTree wifi = new FilterTree(FilterEnum.WIFI);
		wifi.setParent(connection);
		
		FilterTree mixed = new FilterTree(FilterEnum.MIXED);
		mixed.setParent(connection);
		FilterTree mixedMobile = new FilterTree(FilterEnum.MIXED_MOBILE);
		mixedMobile.setParent(mixed);
		FilterTree mixedWifi = new FilterTree(FilterEnum.MIXED_WIFI);
		mixedWifi.setParent(mixed);
		
		mixed.getChildren().add(mixedMobile);
		mixed.getChildren().add(mixedWifi);
		
		// The insertion order here is the display order of the child rows under the connection
		// group.
		connection.getChildren().add(_4g);
		connection.getChildren().add(_3g);
		connection.getChildren().add(_2g);
		connection.getChildren().add(wifi);
		connection.getChildren().add(mixed);
		
		FilterTree series = new FilterTree(FilterEnum.SERIES);
		series.setParent(root);
		
		FilterTree server = new FilterTree(FilterEnum.SERVER);
		server.setParent(root);
		
		FilterTree errorFilter = new FilterTree(FilterEnum.ERROR_FILTER);
		errorFilter.setParent(root);
		// ERROR is the only child of the error group. The adapter draws it as the radio group of
		// error options.
		FilterTree error = new FilterTree(FilterEnum.ERROR);
		error.setParent(errorFilter);
		errorFilter.getChildren().add(error);
		
		FilterTree invert = new FilterTree(FilterEnum.INVERT);
		invert.setParent(root);
		
		// The order of these additions is the group order of the expandable list and fixes each
		// group's groupPosition.
		root.getChildren().add(all);
		root.getChildren().add(connection);
		root.getChildren().add(series);
		root.getChildren().add(server);
		root.getChildren().add(errorFilter);
		// INVERT exists only in advanced mode, so the group count differs by one between the two
		// modes.
		if (advancedMode) {
			root.getChildren().add(invert);
		}
		
		return root;
	}
	
	/**
	 * Node of the filter hierarchy. Plain filter nodes use the one-argument constructor. Series
	 * and server entries reuse the SERIES or SERVER constant and carry a series id or a server
	 * name, so those fields, not the constant, tell such nodes apart.
	 */
	public static class FilterTree {
		private FilterTree parent;
		/**
		 * The mutable list is handed out directly by getChildren. Callers add and remove entries
		 * in place.
		 */
		private List<FilterTree> children = new ArrayList<FilterTree>();
		private final FilterEnum filter;
		/**
		 * -1 when the node is not a series entry.
		 */
		private final Long seriesId;
		/**
		 * null unless the node is a server entry. ExpandableFilterAdapter reads this field
		 * directly, since there is no getter for it.
		 */
		private final String serverName;
		
		public FilterTree(FilterEnum enumeration) {
			this.filter = enumeration;
			this.seriesId = -1L;
			this.serverName = null;
		}
		
		public FilterTree(FilterEnum enumeration, Long seriesId) {
			this.filter = enumeration;
			this.seriesId = seriesId;
			this.serverName = null;
		}

		public FilterTree(FilterEnum enumeration, String serverName) {
			this.filter = enumeration;
			this.seriesId = -1L;
			this.serverName = serverName;
		}

		public FilterEnum getFilter() {
			return filter;
		}

		public Long getSeriesId() {
			return seriesId;
		}

		/**
		 * Sets only the upward link. The caller must add this node to the parent's children
		 * separately.
		 */
		public void setParent(FilterTree parent) {
			this.parent = parent;
		}

		public FilterTree getParent() {
			return parent;
		}

		public List<FilterTree> getChildren() {
			return children;
		}

		public void setChildren(List<FilterTree> children) {
			this.children = children;
		}
	}
	
	/**
	 * Dropdown adapter over FilterEnum rows. Each row kind gets its own inflated layout. A click
	 * first updates the matching field (selection, errorSelected, errorFilter or page), then
	 * forwards the new value to the matching handler if one is set.
	 */
	public static final class FilterArrayAdapter extends ArrayAdapter<FilterEnum> {
		/**
		 * When true, a MOBILE row is checked for a selection found in selectedMobileValues,
		 * instead of the collapsed MOBILE_ALL rule.
		 */
		private boolean mobileExpanded;
		private List<FilterEnum> selectedMobileValues;
		private IAdditionalHandler additionalHandler;
		/**
		 * The filter last clicked. null counts like ALL when deciding whether the MOBILE_ALL row
		 * is checked.
		 */
		private FilterEnum selection;
		
		//Series
		private long selectedSeries;
		
		//Error
		private boolean errorSelected;
		private IAdditionalHandler errorCheckHandler;
		
		//Error filter
		private FilterEnum errorFilter;
		private IAdditionalHandler errorFilterHandler;

		//Pagination
		private long page;
		/**
		 * Bound used to disable the right pagination button; the left button is disabled at page 1
		 * or below.
		 */
		private long pageCount;
		private IAdditionalHandler paginationHandler;
		
		public void setAdditionalHandler(IAdditionalHandler additionalHandler) {
			this.additionalHandler = additionalHandler;
		}
		
		public void setSelection(FilterEnum selection) {
			this.selection = selection;
		}
		
		public FilterEnum getSelection() {
			return selection;
		}
		
		public void setSelectedSeries(long selectedSeries) {
			this.selectedSeries = selectedSeries;
		}
		
		public long getSelectedSeries() {
			return selectedSeries;
		}
		
		public void setErrorSelected(boolean errorSelected) {
			this.errorSelected = errorSelected;
		}
		
		public void setErrorCheckHandler(IAdditionalHandler errorCheckHandler) {
			this.errorCheckHandler = errorCheckHandler;
		}
		
		public void setErrorFilter(FilterEnum errorFilter) {
			this.errorFilter = errorFilter;
		}
		
		public FilterEnum getErrorFilter() {
			return errorFilter;
		}
		
		public void setErrorFilterHandler(IAdditionalHandler errorFilterHandler) {
			this.errorFilterHandler = errorFilterHandler;
		}
		
		public long getPage() {
			return page;
		}
		
		public void setPage(long page) {
			this.page = page;
		}
		
		public long getPageCount() {
			return pageCount;
		}
		
		public void setPageCount(long pageCount) {
			this.pageCount = pageCount;
		}
		
		public void setPaginationHandler(IAdditionalHandler paginationHandler) {
			this.paginationHandler = paginationHandler;
		}
		
		/**
		 * Chooses a builder by the row's constant, and every constant not named in the switch
		 * becomes a radio-button row. A new view is inflated on each call and convertView is not
		 * reused, so every listener closes over the current item.
		 */
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			final FilterEnum filter = getItem(position);

			switch (filter) {
			case SEPARATOR:
				convertView = createSeparatorView(inflater, parent, filter);
				break;
			case ERROR:
				convertView = createErrorView(inflater, parent, filter);
				break;
			case ERROR_FILTER:
				convertView = createErrorFilterView(inflater, parent, filter);
				break;
			case PAGINATION:
				convertView = createPaginationView(inflater, parent, filter);
				break;
			default:
				convertView = createSelectionView(inflater, parent, filter);
				break;
			}
			
			return convertView;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			final FilterEnum filter = getItem(position);
			
			switch (filter) {
			case SEPARATOR:
				convertView = createSeparatorView(inflater, parent, filter);
				break;
			case ERROR:
				convertView = createErrorView(inflater, parent, filter);
				break;
			case ERROR_FILTER:
				convertView = createErrorFilterView(inflater, parent, filter);
				break;
			case PAGINATION:
				convertView = createPaginationView(inflater, parent, filter);
				break;
			default:
				convertView = createSelectionView(inflater, parent, filter);
				break;
			}
			
			return convertView;
		}	
		
		private View createSeparatorView(LayoutInflater inflater, ViewGroup parent, FilterEnum filter) {
			return inflater.inflate(R.layout.simple_separator_item, parent, false);
		}
		
		/**
		 * Checkbox row that mirrors errorSelected. The listener writes the field before calling
		 * the handler, so a handler that reads the adapter sees the new value.
		 */
		private View createErrorView(LayoutInflater inflater, ViewGroup parent, FilterEnum filter) {
			View convertView = inflater.inflate(R.layout.simple_check_item, parent, false);
			
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.check);
			if (checkBox != null) {
				checkBox.setText(filter.getFilterName());

				// Set before the listener is attached, so restoring the stored state does not fire
				// errorCheckHandler.
				checkBox.setChecked(errorSelected);
				
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						errorSelected = isChecked;
						if (errorCheckHandler != null) {
							errorCheckHandler.handle(errorSelected);
						}
					}
				});
			}
	
			return convertView;
		}
		
		/**
		 * Radio row for the three error modes. Any errorFilter value other than those three shows
		 * the show-all button as checked.
		 */
		private View createErrorFilterView(LayoutInflater inflater, ViewGroup parent, FilterEnum filter) {
			View convertView = inflater.inflate(R.layout.simple_error_filter_item, parent, false);
			
			RadioGroup rgGroup = (RadioGroup) convertView.findViewById(R.id.radioGroup);
			if (rgGroup != null) {
				
				// errorFilter must be set before this row is drawn, because switching on a null
				// enum throws NullPointerException.
				switch (errorFilter) {
				case ERROR_SHOW_ALL_RESULTS:
					rgGroup.check(R.id.all);
					break;
				case ERROR_SHOW_ONLY_ERRORS:
					rgGroup.check(R.id.error);
					break;
				case ERROR_SHOW_NO_ERRORS:
					rgGroup.check(R.id.no);
					break;
				default:
					rgGroup.check(R.id.all);
					break;
				}
				
				rgGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
				    public void onCheckedChanged(RadioGroup group, int checkedId) {
				       // Maps the checked button id back to a constant. An unknown id leaves
				       // errorFilter as it was, and the handler is still called with that value.
				       if (checkedId == R.id.all) {
				    	   errorFilter = ERROR_SHOW_ALL_RESULTS;
				       } else if (checkedId == R.id.error) {
				    	   errorFilter = ERROR_SHOW_ONLY_ERRORS;
				       } else if (checkedId == R.id.no) {
				    	   errorFilter = ERROR_SHOW_NO_ERRORS;
				       }
				       
				       if (errorFilterHandler != null) {
				    	   errorFilterHandler.handle(errorFilter);
				       }
				    }
				});
			}
	
			return convertView;
		}
		
		/**
		 * Shows page and pageCount between a previous button and a next button. Example: at page 1
		 * of 3 the left button is disabled, and pressing right sets page to 2 and passes 2 to
		 * paginationHandler. This view is not redrawn here, so the numbers and enabled states
		 * change only when the adapter draws it again.
		 */
		private View createPaginationView(LayoutInflater inflater, ViewGroup parent, FilterEnum filter) {
			View convertView = inflater.inflate(R.layout.simple_pagination_item, parent, false);
			
			Button toLeft = (Button) convertView.findViewById(R.id.toLeft);
			if (toLeft != null) {
				if (page <= 1) {
					toLeft.setEnabled(false);
				}
				
				toLeft.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						page--;
						if (paginationHandler != null) {
							paginationHandler.handle(page);
						}
					}
				});
			}
			
			Button toRight = (Button) convertView.findViewById(R.id.toRight);
			if (toRight != null) {
				// With pageCount 0 and page 1 this also disables the next button, since 1 >= 0.
				if (page >= pageCount) {
					toRight.setEnabled(false);
				}
				
				toRight.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						page++;
						if (paginationHandler != null) {
							paginationHandler.handle(page);
						}
					}
				});
			}
			
			TextView from = (TextView) convertView.findViewById(R.id.from);
			if (from != null) {
				from.setText(Long.toString(page));
			}
			
			TextView to = (TextView) convertView.findViewById(R.id.to);
			if (to != null) {
				to.setText(Long.toString(pageCount));
			}
	
			return convertView;
		}
		
		/**
		 * Radio row for an ordinary filter constant. A click stores the filter in selection and
		 * passes it to additionalHandler.
		 */
		private View createSelectionView(LayoutInflater inflater, ViewGroup parent, final FilterEnum filter) {
			View convertView = inflater.inflate(R.layout.simple_selection_item, parent, false);
			
			RadioButton radio = (RadioButton) convertView.findViewById(R.id.radio);
			if (radio != null) {
				radio.setText(filter.getFilterName());
				
				// Collapsed mobile mode: the MOBILE_ALL row is checked when nothing, ALL, MOBILE
				// or MOBILE_ALL is selected. Example: with selection ALL, this row is checked, and
				// the final branch checks the ALL row as well.
				if (!mobileExpanded && (selection == null || FilterEnum.ALL == selection || FilterEnum.MOBILE_ALL == selection || FilterEnum.MOBILE == selection) && FilterEnum.MOBILE_ALL == filter) {
					radio.setChecked(true);
				} else if (mobileExpanded && selectedMobileValues.contains(selection) && FilterEnum.MOBILE == filter) {
					radio.setChecked(true);
				} else {
					// In every other case, a row is checked only when it is the stored selection.
					radio.setChecked(filter == selection ? true : false);
				}
				
				// An OnClickListener is used rather than a checked-change listener, so clicking a
				// row that is already checked still reports it.
				radio.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						selection = filter;
						if (additionalHandler != null) {
							additionalHandler.handle(selection);
						}
					}
				});
			}
	
			return convertView;
		}

		protected FilterArrayAdapter() {
			super(null, 0);
		}
	}
	
	/**
	 * Dropdown adapter listing series ids. The adapter's items are the series ids shown.
	 */
	public static final class FilterSeriesArrayAdapter extends ArrayAdapter<Long> {
		private Long[] seriesIds;
		private IAdditionalHandler additionalHandler;
		/**
		 * The series id last clicked. Each row compares its own id with it by numeric value.
		 */
		private long selectedSeries;
		
		public void setAdditionalHandler(IAdditionalHandler additionalHandler) {
			this.additionalHandler = additionalHandler;
		}
		
		public void setSelection(long selectedSeries) {
			this.selectedSeries = selectedSeries;
		}
		
		public long getSelection() {
			return selectedSeries;
		}
		
		/**
		 * Each row reads as the series label followed by the id. A list with at most one row shows
		 * that row checked whatever selectedSeries holds. A click stores the row's id and then
		 * calls additionalHandler with no arguments, so the handler must read the choice through
		 * getSelection.
		 */
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			
			final Long seriesId = getItem(position);
			
			convertView = inflater.inflate(R.layout.simple_selection_item, parent, false);
			
			RadioButton radio = (RadioButton) convertView.findViewById(R.id.radio);
			if (radio != null) {
				radio.setText(getContext().getString(R.string.menu_filter_series) + " " + seriesId.toString());
				
				if (getCount() <= 1) {
					radio.setChecked(true);
				} else {
					// The boxed seriesId is unboxed against the long field, so this compares
					// values, not references.
					radio.setChecked(seriesId == selectedSeries ? true : false);
				}
				
				radio.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						selectedSeries = seriesId;
						if (additionalHandler != null) {
							additionalHandler.handle();
						}
					}
				});
			}
	
			return convertView;
			
		}
		
		/**
		 * Mirrors getDropDownView, so the item view and the dropdown rows look and behave alike.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			
			final Long seriesId = getItem(position);
			
			convertView = inflater.inflate(R.layout.simple_selection_item, parent, false);
			
			RadioButton radio = (RadioButton) convertView.findViewById(R.id.radio);
			if (radio != null) {
				radio.setText(getContext().getString(R.string.menu_filter_series) + " " + seriesId.toString());
				
				if (getCount() <= 1) {
					radio.setChecked(true);
				} else {
					radio.setChecked(seriesId == selectedSeries ? true : false);
				}
				
				radio.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						selectedSeries = seriesId;
						if (additionalHandler != null) {
							additionalHandler.handle();
						}
					}
				});
			}
	
			return convertView;
		}

		protected FilterSeriesArrayAdapter() {
			super(null, 0);
		}
	}
	
	
	/**
	 * Expandable list adapter over the tree from buildTree. The root's children are the groups and
	 * their children are the child rows; deeper nodes are drawn inline inside their parent row.
	 * Selection lives in three sets plus selectedErrorType. Each checkbox listener edits these,
	 * cascades to sub-filters or parents, passes all four to updateParentHandler, and calls
	 * notifyDataSetChanged so that borders and enabled states are redrawn.
	 */
	public static final class ExpandableFilterAdapter extends BaseExpandableListAdapter {

		private final LayoutInflater inflater;
		
		private final Context context;
		
		private final FilterTree tree;
		
		/**
		 * The TreeSet keeps filters in ordinal order. getSelectedFilter and the handler receive
		 * this same live set.
		 */
		private Set<FilterEnum> selectedFilters = new TreeSet<FilterEnum>();
		private Set<Long> selectedSeries = new TreeSet<Long>();
		private Set<String> selectedServers = new TreeSet<String>();
		
		//Error filter
		private FilterEnum selectedErrorType = null;
		
		/**
		 * Every series id ever passed to setSeriesChildren. This set is only added to, and it is
		 * the full set against which "all series selected" is tested.
		 */
		private Set<Long> allSeries = new TreeSet<Long>();

		/**
		 * Every server name ever passed to setServerChildren. It plays the same role for servers
		 * that allSeries plays for series.
		 */
		private Set<String> allServers = new TreeSet<String>();
		
		private IAdditionalHandler updateParentHandler = null;
		
		/**
		 * The tree is built once, using the advanced-mode preference as it stands at construction.
		 * A later change to that preference does not alter this adapter's groups.
		 */
		public ExpandableFilterAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			
			tree = FilterEnum.buildTree(PreferenceHelper.getAdvancedMode(this.context));
		}
		
		public Context getContext() {
			return context;
		}

		public FilterTree getTree() {
			return tree;
		}
		
		/**
		 * Returns the live set, so changes a caller makes to it affect how rows are drawn.
		 */
		public Set<FilterEnum> getSelectedFilter() {
			return selectedFilters;
		}
		
		/**
		 * Merges into the current selection without clearing it. Call it before the list is drawn
		 * so that rows start checked.
		 */
		public void addSelectedFilters(Set<FilterEnum> selectedFilters) {
			this.selectedFilters.addAll(selectedFilters);
		}
		
		public Set<Long> getSelectedSeries() {
			return selectedSeries;
		}
		
		public void addSelectedSeries(Set<Long> selectedSeries) {
			this.selectedSeries.addAll(selectedSeries);
		}
		
		/**
		 * Intersection of the known and the selected series. A selected id that is not in
		 * allSeries does not count, so on its own it does not bring up the SERIES border.
		 */
		private Set<Long> getMatchingSeries() {
			Set<Long> retSet = new HashSet<Long>();
			
			for (Long seriesId : allSeries) {
				if (selectedSeries.contains(seriesId)) {
					retSet.add(seriesId);
				}
			}
			
			return retSet;
		}
		
		public Set<String> getSelectedServer() {
			return selectedServers;
		}
		
		public void addSelectedServers(Set<String> selectedServers) {
			this.selectedServers.addAll(selectedServers);
		}
		
		private Set<String> getMatchingServers() {
			Set<String> retSet = new HashSet<String>();
			
			for (String serverName : allServers) {
				if (selectedServers.contains(serverName)) {
					retSet.add(serverName);
				}
			}
			
			return retSet;
		}
		
		public FilterEnum getSelectedErrorType() {
			return selectedErrorType;
		}
		
		public void setSelectedErrorType(FilterEnum selectedErrorType) {
			this.selectedErrorType = selectedErrorType;
		}
		
		/**
		 * Fills the SERIES group with one child per id. With fewer than two ids the group is
		 * removed from the root, which moves each later group up one position. Because the removal
		 * edits the tree itself, a later call no longer finds SERIES and does nothing. Example:
		 * {4, 7} gives two children and adds 4 and 7 to allSeries, while {4} removes the group.
		 */
		public void setSeriesChildren(Set<Long> seriesIds) {
			FilterTree seriesRoot = null;
			
			for (FilterTree childs : tree.getChildren()) {
				if (FilterEnum.SERIES == childs.getFilter()) {
					seriesRoot = childs;
					break;
				}
			}
			
			if (seriesRoot != null) {
				if (seriesIds == null || seriesIds.isEmpty() || seriesIds.size() == 1) {
					// The parent here is the root, so this removes a whole group row.
					seriesRoot.getParent().getChildren().remove(seriesRoot);
				} else {
					// Existing children are replaced, but allSeries keeps the ids from earlier
					// calls.
					seriesRoot.getChildren().clear();
					
					for (Long seriesId : seriesIds) {
						FilterTree tree = new FilterTree(FilterEnum.SERIES, seriesId);
						tree.setParent(seriesRoot);
						
						seriesRoot.getChildren().add(tree);
						allSeries.add(seriesId);
					}
				}
			}
		}
		
		/**
		 * Follows the same rules as setSeriesChildren, applied to the SERVER group with server
		 * names and allServers.
		 */
		public void setServerChildren(Set<String> serverNames) {
			FilterTree serverRoot = null;
			
			for (FilterTree childs : tree.getChildren()) {
				if (FilterEnum.SERVER == childs.getFilter()) {
					serverRoot = childs;
					break;
				}
			}
			
			if (serverRoot != null) {
				if (serverNames == null || serverNames.isEmpty() || serverNames.size() == 1) {
					serverRoot.getParent().getChildren().remove(serverRoot);
				} else {
					serverRoot.getChildren().clear();
					
					for (String serverName : serverNames) {
						FilterTree tree = new FilterTree(FilterEnum.SERVER, serverName);
						tree.setParent(serverRoot);
						
						serverRoot.getChildren().add(tree);
						allServers.add(serverName);
					}
				}
			}
		}
		
		public void setUpdateParentHandler(IAdditionalHandler handler) {
			this.updateParentHandler = handler;
		}

		/**
		 * Group positions index the root's children directly, so they follow buildTree order after
		 * any removal of SERIES or SERVER.
		 */
		@Override
		public Object getGroup(int groupPosition) {
			return tree.getChildren().get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return tree.getChildren().size();
		}

		/**
		 * Returns the ordinal of the group's constant. Each group constant appears once among the
		 * root's children, so the ids stay distinct.
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return tree.getChildren().get(groupPosition).getFilter().ordinal();
		}

		/**
		 * Every group except SEPARATOR uses the checkbox group row. ERROR_FILTER then hides its
		 * checkbox, because its choice is made through the radio child instead.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			final FilterTree node = tree.getChildren().get(groupPosition);
			
			switch (node.getFilter()) {
			case SEPARATOR:
				convertView = createSeparatorView(node, isExpanded, convertView, parent);
				break;
			case ERROR_FILTER:
				convertView = createGroupView(node, groupPosition, isExpanded, convertView, parent);
				// This must follow createGroupView, which inflates the view holding R.id.check.
				// INVISIBLE keeps the box's space, so the text lines up with the other groups.
				convertView.findViewById(R.id.check).setVisibility(View.INVISIBLE);
				break;
			case INVERT:
				convertView = createGroupView(node, groupPosition, isExpanded, convertView, parent);
				break;
			default:
				convertView = createGroupView(node, groupPosition, isExpanded, convertView, parent);
				break;
			}
			
			return convertView;
		}
		
		/**
		 * Builds a group row: an expand arrow only when the group has children, the name text, a
		 * checkbox mirroring selectedFilters, and a highlighted border when the group is unchecked
		 * but some of its sub-filters are selected.
		 */
		private View createGroupView(final FilterTree node, int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			convertView = inflater.inflate(R.layout.simple_check_item_group, parent, false);
			
			ImageView expandIndicator = (ImageView) convertView.findViewById(R.id.indicator); 
			if (getChildrenCount(groupPosition) == 0) {
				expandIndicator.setVisibility(View.INVISIBLE);
			} else {
				expandIndicator.setVisibility(View.VISIBLE);		
				expandIndicator.setImageResource(isExpanded? R.drawable.ic_action_navigation_collapse_dark : R.drawable.ic_action_navigation_expand_dark);
			}
			
			TextView tv = (TextView) convertView.findViewById(R.id.text);
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.check);
			
			// getString throws Resources.NotFoundException for an id with no string. The catch
			// logs it and the row keeps empty text.
			String entryName = "";
			try {
				entryName = context.getString(node.getFilter().getFilterName());
			} catch (Resources.NotFoundException nfe) {
				Log.d(getClass().getSimpleName(), nfe.getMessage(), nfe);
			}
			

			tv.setText(entryName);
			
			// While ALL is selected, every other row is greyed out and its checkbox disabled. The
			// ALL row stays usable so that ALL can be cleared.
			if (FilterEnum.ALL != node.getFilter()) {
				tv.setEnabled(!selectedFilters.contains(FilterEnum.ALL));
				cb.setEnabled(!selectedFilters.contains(FilterEnum.ALL));
			}
			
			cb.setClickable(true);
			// Set before the listener below is attached, so drawing the stored state does not
			// trigger a change callback.
			cb.setChecked(selectedFilters.contains(node.getFilter()));
			
			// Width and height are changed on the existing params object. setLayoutParams applies
			// them further down, after the border is chosen.
			ViewGroup.LayoutParams params = cb.getLayoutParams();
			params.width = UIUtils.dpToPx(context, 32f);
			params.height = UIUtils.dpToPx(context, 32f);

			// Unchecked groups with some selected sub-filters get a highlighted border
			if (!cb.isChecked()) {
				if (FilterEnum.CONNECTION == node.getFilter()) {
					// Example: with only UMTS selected, CONNECTION is unchecked and the
					// intersection with its 13 values has size 1, so the border is drawn.
					if (FilterEnum.filterContained(FilterEnum.getConnectionValues(), selectedFilters).size() > 0) {
						cb.setBackgroundResource(R.drawable.bordershape_bg_3);
					} else {
						cb.setBackgroundResource(android.R.color.transparent);
					}
				}
				
				if (FilterEnum.MOBILE == node.getFilter()) {
					if (FilterEnum.filterContained(FilterEnum.getAllMobileValues(), selectedFilters).size() > 0) {
						cb.setBackgroundResource(R.drawable.bordershape_bg_3);
					} else {
						cb.setBackgroundResource(android.R.color.transparent);
					}
				}
				
				if (FilterEnum.MIXED == node.getFilter()) {
					if (FilterEnum.filterContained(FilterEnum.getMixedValues(), selectedFilters).size() > 0) {
						cb.setBackgroundResource(R.drawable.bordershape_bg_3);
					} else {
						cb.setBackgroundResource(android.R.color.transparent);
					}
				}
				
				if (FilterEnum.SERIES == node.getFilter()) {
					if (getMatchingSeries().size() > 0) {
						cb.setBackgroundResource(R.drawable.bordershape_bg_3);
					} else {
						cb.setBackgroundResource(android.R.color.transparent);
					}
				}
				
				if (FilterEnum.SERVER == node.getFilter()) {
					if (getMatchingServers().size() > 0) {
						cb.setBackgroundResource(R.drawable.bordershape_bg_3);
					} else {
						cb.setBackgroundResource(android.R.color.transparent);
					}
				}
			}
			
			cb.setLayoutParams(params);
			
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The node's own constant is added or removed first. The blocks below then
					// cascade the change to its sub-filters.
					if (isChecked) {
						selectedFilters.add(node.getFilter());
					} else {
						selectedFilters.remove(node.getFilter());
					}
					
					if (FilterEnum.CONNECTION == node.getFilter()) {
						if (isChecked) {
							// Checking CONNECTION selects all 13 connection values, and unchecking
							// removes all 13. Selections in other groups are left alone.
							Collections.addAll(selectedFilters, FilterEnum.getConnectionValues());
						} else {
							HashSet<FilterEnum> tempSet = new HashSet<FilterEnum>();
							Collections.addAll(tempSet, FilterEnum.getConnectionValues());
							selectedFilters.removeAll(tempSet);
						}
					}
					
					if (FilterEnum.MOBILE == node.getFilter()) {
						if (isChecked) {
							Collections.addAll(selectedFilters, FilterEnum.getAllMobileValues());
						} else {
							HashSet<FilterEnum> tempSet = new HashSet<FilterEnum>();
							Collections.addAll(tempSet, FilterEnum.getAllMobileValues());
							selectedFilters.removeAll(tempSet);
						}
					}
					
					if (FilterEnum.MIXED == node.getFilter()) {
						if (isChecked) {
							Collections.addAll(selectedFilters, FilterEnum.getMixedValues());
						} else {
							HashSet<FilterEnum> tempSet = new HashSet<FilterEnum>();
							Collections.addAll(tempSet, FilterEnum.getMixedValues());
							selectedFilters.removeAll(tempSet);
						}
					}
					
					// SERIES and SERVER cascade into their own sets of ids and names, not into
					// selectedFilters.
					if (FilterEnum.SERIES == node.getFilter()) {
						if (isChecked) {
							selectedSeries.addAll(allSeries);
						} else {
							selectedSeries.clear();
						}
					}
					
					if (FilterEnum.SERVER == node.getFilter()) {
						if (isChecked) {
							selectedServers.addAll(allServers);
						} else {
							selectedServers.clear();
						}
					}

					// The handler receives the adapter's live sets, not copies.
					if (updateParentHandler != null) {
						updateParentHandler.handle(selectedFilters, selectedSeries, selectedErrorType, selectedServers);
					}
					
					// Redraws every row, so parent checks, borders and disabled states reflect the
					// cascade.
					notifyDataSetChanged();
				}
			});
			
			return convertView;
		}
		
		private View createSeparatorView(FilterTree node, boolean isExpanded, View convertView, ViewGroup parent) {
			convertView = inflater.inflate(R.layout.simple_separator_item, parent, false);
			
			return convertView;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return tree.getChildren().get(groupPosition).getChildren().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return tree.getChildren().get(groupPosition).getChildren().get(childPosition).getFilter().ordinal();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return tree.getChildren().get(groupPosition).getChildren().size();
		}

		/**
		 * ERROR, SERIES and SERVER children have dedicated views. Every other child uses
		 * createChildView; in the tree from buildTree these are the five connection entries.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			final FilterTree node = tree.getChildren().get(groupPosition).getChildren().get(childPosition);
			
			switch (node.getFilter()) {
			case ERROR:
				convertView = createErrorChildView(node, groupPosition, convertView, parent);
				break;
			case SERIES:
				convertView = createSeriesChildView(node, groupPosition, childPosition, convertView, parent);
				break;
			case SERVER:
				convertView = createServerChildView(node, groupPosition, childPosition, convertView, parent);
				break;
			default:
				convertView = createChildView(node, groupPosition, convertView, parent);
				break;
			}
			
			return convertView;
		}	
		
		/**
		 * Builds a connection child row. Generation rows and the Wi-Fi row show an icon instead of
		 * text. Generation rows and the MIXED row get their own sub-filters appended inline as
		 * extra checkboxes.
		 */
		private View createChildView(final FilterTree node, int groupPosition, View convertView, ViewGroup parent) {
			convertView = inflater.inflate(R.layout.simple_check_item_child, parent, false);
			
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			TextView tv = (TextView) convertView.findViewById(R.id.text);
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.check);
			
			String entryName = "";
			try {
				entryName = context.getString(node.getFilter().getFilterName());
			} catch (Resources.NotFoundException nfe) {
				Log.d(getClass().getSimpleName(), nfe.getMessage(), nfe);
			}
			tv.setText(entryName);
			
			if (FilterEnum.ALL != node.getFilter()) {
				tv.setEnabled(!selectedFilters.contains(FilterEnum.ALL));
				cb.setEnabled(!selectedFilters.contains(FilterEnum.ALL));
			}
			
			cb.setClickable(true);
			cb.setChecked(selectedFilters.contains(node.getFilter()));
			
			ViewGroup.LayoutParams params = cb.getLayoutParams();
			params.width = UIUtils.dpToPx(context, 32f);
			params.height = UIUtils.dpToPx(context, 32f);
			
			// Uses the same border rule as createGroupView, but tests the node's own sub-filters.
			// Wi-Fi leaves childEnumeration null, so an unchecked Wi-Fi row is always transparent.
			if (!cb.isChecked()) {
				FilterEnum childEnumeration[] = null;
				if (FilterEnum._4G == node.getFilter()) {
					childEnumeration = FilterEnum.getMobile4GValues();
				} else if (FilterEnum._3G == node.getFilter()) {
					childEnumeration = FilterEnum.getMobile3GValues();
				} else if (FilterEnum._2G == node.getFilter()) {
					childEnumeration = FilterEnum.getMobile2GValues();
				} else if (FilterEnum.WIFI == node.getFilter()) {
					// Wi-Fi has no sub-filters
				} else if (FilterEnum.MIXED == node.getFilter()) {
					childEnumeration = FilterEnum.getMixedValues();
				}
				
				if (childEnumeration != null && FilterEnum.filterContained(childEnumeration, selectedFilters).size() > 0) {
					cb.setBackgroundResource(R.drawable.bordershape_bg_3);
				} else {
					cb.setBackgroundResource(android.R.color.transparent);
				}
			}
			
			cb.setLayoutParams(params);
			
			switch (node.getFilter()) {
			case _4G:
				icon.setImageResource(R.drawable.air_signal_4g_dark);
				icon.setVisibility(View.VISIBLE);
				// The icon replaces the text label that was set above.
				tv.setText("");
				
				addChildViews(node, convertView);
				break;
			case _3G:
				icon.setImageResource(R.drawable.air_signal_3g_dark);
				icon.setVisibility(View.VISIBLE);
				tv.setText("");
				
				addChildViews(node, convertView);
				break;
			case _2G:
				icon.setImageResource(R.drawable.air_signal_2g_dark);
				icon.setVisibility(View.VISIBLE);
				tv.setText("");
				
				addChildViews(node, convertView);
				break;
			case WIFI:
				icon.setImageResource(R.drawable.wifi_dark);
				icon.setVisibility(View.VISIBLE);
				tv.setText("");				
				break;
			case MIXED:
				addChildViews(node, convertView);
				break;
			default:
				break;
			}
			
			// The cascade runs both ways: the node's own sub-filters follow its state, and the
			// parent group becomes checked only when its full value set is selected.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						selectedFilters.add(node.getFilter());
					} else {
						selectedFilters.remove(node.getFilter());
					}
					
					if (FilterEnum._4G == node.getFilter()) {
						if (isChecked) {
							Collections.addAll(selectedFilters, FilterEnum.getMobile4GValues());
						} else {
							HashSet<FilterEnum> tempSet = new HashSet<FilterEnum>();
							Collections.addAll(tempSet, FilterEnum.getMobile4GValues());
							selectedFilters.removeAll(tempSet);
						}
					} else if (FilterEnum._3G == node.getFilter()) {
						if (isChecked) {
							Collections.addAll(selectedFilters, FilterEnum.getMobile3GValues());
						} else {
							HashSet<FilterEnum> tempSet = new HashSet<FilterEnum>();
							Collections.addAll(tempSet, FilterEnum.getMobile3GValues());
							selectedFilters.removeAll(tempSet);
						}
					} else if (FilterEnum._2G == node.getFilter()) {
						if (isChecked) {
							Collections.addAll(selectedFilters, FilterEnum.getMobile2GValues());
						} else {
							HashSet<FilterEnum> tempSet = new HashSet<FilterEnum>();
							Collections.addAll(tempSet, FilterEnum.getMobile2GValues());
							selectedFilters.removeAll(tempSet);
						}
					} else if (FilterEnum.WIFI == node.getFilter()) {
						// Wi-Fi has no sub-filters
					} else if (FilterEnum.MIXED == node.getFilter()) {
						if (isChecked) {
							Collections.addAll(selectedFilters, FilterEnum.getMixedValues());
						} else {
							HashSet<FilterEnum> tempSet = new HashSet<FilterEnum>();
							Collections.addAll(tempSet, FilterEnum.getMixedValues());
							selectedFilters.removeAll(tempSet);
						}
					}
					
					// Example: checking _3G adds _3G, HSPA, HSDPA and UMTS, and CONNECTION is
					// added only if all 13 connection values are now selected. Unchecking any
					// child always removes CONNECTION.
					if (FilterEnum.CONNECTION == node.getParent().getFilter()) {
						if (isChecked) {
							Set<FilterEnum> tempConnection = new HashSet<FilterEnum>();
							Collections.addAll(tempConnection, FilterEnum.getConnectionValues());
							if (selectedFilters.containsAll(tempConnection)) {
								selectedFilters.add(node.getParent().getFilter());
							}
						} else {
							selectedFilters.remove(node.getParent().getFilter());
						}
					}
					
					if (FilterEnum.MOBILE == node.getParent().getFilter()) {
						if (isChecked) {
							Set<FilterEnum> tempMobile = new HashSet<FilterEnum>();
							Collections.addAll(tempMobile, FilterEnum.getAllMobileValues());
							if (selectedFilters.containsAll(tempMobile)) {
								selectedFilters.add(node.getParent().getFilter());
							}
						} else {
							selectedFilters.remove(node.getParent().getFilter());
						}
					}
					
					if (FilterEnum.MIXED == node.getParent().getFilter()) {
						if (isChecked) {
							Set<FilterEnum> tempMixed = new HashSet<FilterEnum>();
							Collections.addAll(tempMixed, FilterEnum.getMixedValues());
							if (selectedFilters.containsAll(tempMixed)) {
								selectedFilters.add(node.getParent().getFilter());
							}
						} else {
							selectedFilters.remove(node.getParent().getFilter());
						}
					}
					 
					if (updateParentHandler != null) {
						updateParentHandler.handle(selectedFilters, selectedSeries, selectedErrorType, selectedServers);
					}
					
					notifyDataSetChanged();
				}
			});
			
			return convertView;
		}
		
		/**
		 * Adds one checkbox row per grandchild into the child_container of the given row. Only
		 * _4G, _3G, _2G and MIXED nodes produce rows; for any other node the loop skips every
		 * child.
		 */
		private void addChildViews(FilterTree node, View parentView) {
			LinearLayout layout = (LinearLayout) parentView.findViewById(R.id.child_container);
			// A row layout without a child_container gets no inline sub-filter rows.
			if (layout == null) {
				return;
			}
			
			for (final FilterTree child : node.getChildren()) {
				View childView = null;
				
				switch (node.getFilter()) {
				case _4G:
					childView = inflater.inflate(R.layout.simple_check_item_child, layout, false);
					break;
				case _3G:
					childView = inflater.inflate(R.layout.simple_check_item_child, layout, false);
					break;
				case _2G:
					childView = inflater.inflate(R.layout.simple_check_item_child, layout, false);
					break;
				case MIXED:
					childView = inflater.inflate(R.layout.simple_check_item_child, layout, false);
					break;
				default:
					break;
				}
				
				if (childView == null) {
					continue;
				}

				TextView tv = (TextView) childView.findViewById(R.id.text);
				CheckBox cb = (CheckBox) childView.findViewById(R.id.check);
				
				String entryName = "";
				try {
					entryName = context.getString(child.getFilter().getFilterName());
				} catch (Resources.NotFoundException nfe) {
					Log.d(getClass().getSimpleName(), nfe.getMessage(), nfe);
				}
				tv.setText(entryName);
				
				if (FilterEnum.ALL != child.getFilter()) {
					tv.setEnabled(!selectedFilters.contains(FilterEnum.ALL));
					cb.setEnabled(!selectedFilters.contains(FilterEnum.ALL));
				}
				
				cb.setClickable(true);
				cb.setChecked(selectedFilters.contains(child.getFilter()));
				
				ViewGroup.LayoutParams params = cb.getLayoutParams();
				params.width = UIUtils.dpToPx(context, 32f);
				params.height = UIUtils.dpToPx(context, 32f);
				
				cb.setLayoutParams(params);
				
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							selectedFilters.add(child.getFilter());
						} else {
							selectedFilters.remove(child.getFilter());
						}
						
						// Walks up two levels. The parent generation is checked once all of its
						// types are selected, and CONNECTION once all 13 connection values are.
						// Example: checking LTE adds LTE, and since {LTE} is complete _4G is added
						// too. Unchecking LTE removes LTE, _4G and CONNECTION.
						if (FilterEnum._4G == child.getParent().getFilter()) {
							if (isChecked) {
								Set<FilterEnum> temp4G = new HashSet<FilterEnum>();
								Collections.addAll(temp4G, FilterEnum.getMobile4GValues());
								if (selectedFilters.containsAll(temp4G)) {
									selectedFilters.add(child.getParent().getFilter());
								}
							} else {
								selectedFilters.remove(child.getParent().getFilter());
							}
						} else if (FilterEnum._3G == child.getParent().getFilter()) {
							if (isChecked) {
								Set<FilterEnum> temp3G = new HashSet<FilterEnum>();
								Collections.addAll(temp3G, FilterEnum.getMobile3GValues());
								if (selectedFilters.containsAll(temp3G)) {
									selectedFilters.add(child.getParent().getFilter());
								}
							} else {
								selectedFilters.remove(child.getParent().getFilter());
							}
						} else if (FilterEnum._2G == child.getParent().getFilter()) {
							if (isChecked) {
								Set<FilterEnum> temp2G = new HashSet<FilterEnum>();
								Collections.addAll(temp2G, FilterEnum.getMobile2GValues());
								if (selectedFilters.containsAll(temp2G)) {
									selectedFilters.add(child.getParent().getFilter());
								}
							} else {
								selectedFilters.remove(child.getParent().getFilter());
							}
						} else if (FilterEnum.WIFI == child.getParent().getFilter()) {
							// Wi-Fi has no sub-filters
						} else if (FilterEnum.MIXED == child.getParent().getFilter()) {
							if (isChecked) {
								Set<FilterEnum> tempMixed = new HashSet<FilterEnum>();
								Collections.addAll(tempMixed, FilterEnum.getMixedValues());
								if (selectedFilters.containsAll(tempMixed)) {
									selectedFilters.add(child.getParent().getFilter());
								}
							} else {
								selectedFilters.remove(child.getParent().getFilter());
							}
						}
						
						if (FilterEnum.CONNECTION == child.getParent().getParent().getFilter()) {
							if (isChecked) {
								Set<FilterEnum> tempConnection = new HashSet<FilterEnum>();
								Collections.addAll(tempConnection, FilterEnum.getConnectionValues());
								if (selectedFilters.containsAll(tempConnection)) {
									selectedFilters.add(child.getParent().getParent().getFilter());
								}
							} else {
								selectedFilters.remove(child.getParent().getParent().getFilter());
							}
						}
						
						if (FilterEnum.MOBILE == child.getParent().getParent().getFilter()) {
							if (isChecked) {
								Set<FilterEnum> tempMobile = new HashSet<FilterEnum>();
								Collections.addAll(tempMobile, FilterEnum.getAllMobileValues());
								if (selectedFilters.containsAll(tempMobile)) {
									selectedFilters.add(child.getParent().getParent().getFilter());
								}
							} else {
								selectedFilters.remove(child.getParent().getParent().getFilter());
							}
						}
						 
						if (updateParentHandler != null) {
							updateParentHandler.handle(selectedFilters, selectedSeries, selectedErrorType, selectedServers);
						}
						
						notifyDataSetChanged();
					}
				});
				
				// Rows are appended in the order of node.getChildren, which follows buildTree.
				layout.addView(childView);
			}
			
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
		
		/**
		 * Series child row: the text is the series label followed by the id. The checkbox mirrors
		 * selectedSeries rather than selectedFilters.
		 */
		private View createSeriesChildView(final FilterTree node, int groupPosition, int childPosition, View convertView, ViewGroup parent) {
			convertView = inflater.inflate(R.layout.simple_check_item_child, parent, false);
			
			TextView tv = (TextView) convertView.findViewById(R.id.text);
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.check);
			
			String entryName = "";
			try {
				entryName = context.getString(R.string.menu_filter_series) + " " + node.getSeriesId().toString();
			} catch (Resources.NotFoundException nfe) {
				Log.d(getClass().getSimpleName(), nfe.getMessage(), nfe);
			}
			

			tv.setText(entryName);
			
			if (FilterEnum.ALL != node.getFilter()) {
				tv.setEnabled(!selectedFilters.contains(FilterEnum.ALL));
				cb.setEnabled(!selectedFilters.contains(FilterEnum.ALL));
			}
			
			cb.setClickable(true);
			cb.setChecked(selectedSeries.contains(node.getSeriesId()));
			
			ViewGroup.LayoutParams params = cb.getLayoutParams();
			params.width = UIUtils.dpToPx(context, 32f);
			params.height = UIUtils.dpToPx(context, 32f);
			
			cb.setLayoutParams(params);
			
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						selectedSeries.add(node.getSeriesId());
					} else {
						selectedSeries.remove(node.getSeriesId());
					}
					
					// The SERIES constant is added to selectedFilters once every known series is
					// selected, and unchecking any series removes it. Example: with allSeries {4,
					// 7} and {4} selected, checking 7 gives {4, 7}, so SERIES is added.
					if (FilterEnum.SERIES == node.getParent().getFilter()) {
						if (isChecked) {
							if (selectedSeries.containsAll(allSeries)) {
								selectedFilters.add(node.getParent().getFilter());
							}
						} else {
							selectedFilters.remove(node.getParent().getFilter());
						}
					}
					
					if (FilterEnum.SERVER == node.getParent().getFilter()) {
						if (isChecked) {
							if (selectedServers.containsAll(allServers)) {
								selectedFilters.add(node.getParent().getFilter());
							}
						} else {
							selectedFilters.remove(node.getParent().getFilter());
						}
					}
					
					if (updateParentHandler != null) {
						updateParentHandler.handle(selectedFilters, selectedSeries, selectedErrorType, selectedServers);
					}
					
					notifyDataSetChanged();
				}
			});
			
			return convertView;
		}

		/**
		 * Server child row: the text is the server name itself, and the checkbox mirrors and
		 * updates selectedServers.
		 */
		private View createServerChildView(final FilterTree node, int groupPosition, int childPosition, View convertView, ViewGroup parent) {
			convertView = inflater.inflate(R.layout.simple_check_item_child, parent, false);
			
			TextView tv = (TextView) convertView.findViewById(R.id.text);
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.check);
			
			String entryName = "";
			try {
				entryName = node.serverName;
			} catch (Resources.NotFoundException nfe) {
				Log.d(getClass().getSimpleName(), nfe.getMessage(), nfe);
			}

			tv.setText(entryName);
			
			if (FilterEnum.ALL != node.getFilter()) {
				tv.setEnabled(!selectedFilters.contains(FilterEnum.ALL));
				cb.setEnabled(!selectedFilters.contains(FilterEnum.ALL));
			}
			
			cb.setClickable(true);
			cb.setChecked(selectedServers.contains(node.serverName));
			
			ViewGroup.LayoutParams params = cb.getLayoutParams();
			params.width = UIUtils.dpToPx(context, 32f);
			params.height = UIUtils.dpToPx(context, 32f);
			
			cb.setLayoutParams(params);
			
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						selectedServers.add(node.serverName);
					} else {
						selectedServers.remove(node.serverName);
					}
					
					// Same completeness rule as for series: SERVER is added once selectedServers
					// covers every entry of allServers.
					if (FilterEnum.SERVER == node.getParent().getFilter()) {
						if (isChecked) {
							if (selectedServers.containsAll(allServers)) {
								selectedFilters.add(node.getParent().getFilter());
							}
						} else {
							selectedFilters.remove(node.getParent().getFilter());
						}
					}
					
					if (updateParentHandler != null) {
						updateParentHandler.handle(selectedFilters, selectedSeries, selectedErrorType, selectedServers);
					}
					
					notifyDataSetChanged();
				}
			});
			
			return convertView;
		}
		
		/**
		 * Builds the error radio group with one button per getErrorValues entry. It checks
		 * selectedErrorType, or the show-all option when that is null.
		 */
		private View createErrorChildView(FilterTree node, int groupPosition, View convertView, ViewGroup parent) {
			convertView = inflater.inflate(R.layout.simple_radiogroup_item_child, parent, false);
			
			RadioGroup rgGroup = (RadioGroup) convertView.findViewById(R.id.radioGroup);
			
			// Radio button ids are the ordinals of the error filter values
			for (FilterEnum errorEnum : FilterEnum.getErrorValues()) {
				// Inflated against rgGroup with attachToRoot false, so RadioGroup layout params
				// apply, then added explicitly further down.
				final RadioButton rbError = (RadioButton) inflater.inflate(R.layout.simple_radio_item_child, rgGroup, false);
				
				rbError.setId(errorEnum.ordinal());
				
				String entryName = "";
				try {
					entryName = context.getString(errorEnum.getFilterName());
				} catch (Resources.NotFoundException nfe) {
					Log.d(getClass().getSimpleName(), nfe.getMessage(), nfe);
				}
				rbError.setText(entryName);
				
				rgGroup.addView(rbError);
			}
			
			if (FilterEnum.ALL != node.getFilter() && FilterEnum.ERROR != node.getFilter()) {
				rgGroup.setEnabled(!selectedFilters.contains(FilterEnum.ALL));
			}
			
			// Checked before the listener is attached, so restoring the choice does not report a
			// change.
			if (selectedErrorType != null) {
				rgGroup.check(selectedErrorType.ordinal());
			} else {
				rgGroup.check(FilterEnum.ERROR_SHOW_ALL_RESULTS.ordinal());
			}
			
			rgGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
		    {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) 
				{
					// Maps the button id back to a constant by ordinal. An id that matches none of
					// the three leaves selectedErrorType as it was. Unlike the checkbox listeners,
					// this one does not call notifyDataSetChanged.
					for (FilterEnum errorEnum : FilterEnum.getErrorValues()) {
						if (errorEnum.ordinal() == checkedId) {
							selectedErrorType = errorEnum;
							break;
						}
					}
					
					if (updateParentHandler != null) {
						updateParentHandler.handle(selectedFilters, selectedSeries, selectedErrorType, selectedServers);
					}
				}
		    });

			return convertView;
			
		}
	}

}
