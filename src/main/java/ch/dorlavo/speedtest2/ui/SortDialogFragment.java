/*
 * Shows a dialog for choosing a sort key and a sort order from SortEnum values. Callers set the
 * starting values with the setters before the view is built, and the list adapter is seeded with
 * them. The adapter's two callbacks write each change back into currentSorting and sortOrder. OK
 * dismisses the dialog and hands both values to an optional handler, while Cancel only dismisses.
 * With no changes, the handler gets DEFAULT and SORT_ORDER_DESC.
 */
package ch.dorlavo.speedtest2.ui;

import android.app.ActionBar;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.android.commons.utils.UIUtils;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.utils.SortEnum;

public class SortDialogFragment extends DialogFragment {
	
	private ListView sortList;
	private Button okButton;
	private Button cancelButton;
    protected WebView webView = null;

	/**
	 * Starting values. The adapter shows them, and its callbacks overwrite them as the user
	 * changes the list.
	 */
	private SortEnum currentSorting = SortEnum.DEFAULT;
	private SortEnum sortOrder = SortEnum.SORT_ORDER_DESC;
	
	public SortEnum getCurrentSorting() {
		return currentSorting;
	}

	public void setCurrentSorting(SortEnum currentSorting) {
		this.currentSorting = currentSorting;
	}

	public SortEnum getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(SortEnum sortOrder) {
		this.sortOrder = sortOrder;
	}

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	private View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
			if(okClickHandler != null) {
				// Passes the sort key first, then the sort order.
				okClickHandler.handle(currentSorting, sortOrder);
			}
		}
	};

	private IAdditionalHandler okClickHandler = null;

	public SortDialogFragment() {
		setStyle(STYLE_NORMAL, R.style.dorlavoDialog_Fragment);
	}
	
	/**
	 * Like the OK setter, this only takes effect before onCreateView wires the buttons.
	 */
	public void setOnCancelClickListener(View.OnClickListener onClickListener) {
		this.cancelClickListener = onClickListener;
	}

	public void setOnOkClickListener(View.OnClickListener onClickListener) {
		this.okClickListener = onClickListener;
	}

	public void setOnOkClickHandler(IAdditionalHandler onShowHandler) {
		this.okClickHandler = onShowHandler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set title.
		String dialogTitle = getString(R.string.menu_sort);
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
		final View view = inflater.inflate(R.layout.fragment_sort_dialog, container, false);

		sortList = (ListView)view.findViewById(android.R.id.list);

		final SortEnum.SortArrayAdapter adapter = new SortEnum.SortArrayAdapter(getActivity());
		// The adapter is seeded only here, so setters called after the view exists do not change
		// what the list shows.
		adapter.setSelection(this.currentSorting);
		adapter.setSortOrder(this.sortOrder);
		adapter.setAdditionalHandler(new IAdditionalHandler() {
			@Override
			public void handle(Object... args) {
				// Reads the key back from the adapter rather than from the callback arguments.
				currentSorting = adapter.getSelection();
			}
		});
		adapter.setSortOrderHandler(new IAdditionalHandler() {
			@Override
			public void handle(Object... args) {
				// Expects the new order as the first argument; any other type fails the cast.
				sortOrder = (SortEnum) args[0];
			}
		});
		sortList.setAdapter(adapter);
		// Removes the divider line but keeps a 3 dp gap between rows.
		sortList.setDivider(null);
		sortList.setDividerHeight(UIUtils.dpToPx(getActivity(), 3.0f));

		okButton = (Button)view.findViewById(R.id.buttonOk);
		okButton.setOnClickListener(okClickListener);
		cancelButton = (Button)view.findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(cancelClickListener);

		// dirty hack to adapt the size
		view.post(new Runnable() {
		    @Override
			public void run( ) {
		        // Posted so it runs once the view has layout params, then fixes the height at 275
		        // dp converted to pixels.
		        ViewGroup.LayoutParams params = view.getLayoutParams();
	            params.height = UIUtils.dpToPx(getActivity(), 275.0f);
		        view.setLayoutParams(params);
		        view.invalidate( );
		    }
		});
		
		return view;
	}

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
    	Dialog dialog = super.onCreateDialog(savedInstanceState);
		    	
		// Applies the shared divider styling before returning the superclass's dialog.
		ch.dorlavo.speedtest2.ui.utils.UIUtils.styleDialogDividers(dialog);
		
        return dialog;
    }

}
