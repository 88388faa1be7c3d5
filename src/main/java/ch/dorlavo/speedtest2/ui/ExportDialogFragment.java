/*
 * Collects an export format and a file name, either in a dialog or as an embedded fragment, and
 * reports them when OK is tapped. The radio group listener maps the checked button to exportType
 * and the text watcher copies the field into name. Both listeners then re-evaluate the OK button,
 * so OK is enabled only while a format is chosen and the name is non-empty. The OK listener
 * dismisses first and then passes exportType and name to the handler set with setOnOkClickHandler.
 */
package ch.dorlavo.speedtest2.ui;

import android.app.ActionBar;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.speedtest.R;

public class ExportDialogFragment extends DialogFragment {

	/**
	 * 0 means no format chosen, 1 is the XML radio button and 2 the SQLite one, as set by the
	 * radio group listener below.
	 */
	private int exportType = 0;
	private String name = "";
	private EditText nameField;
	private Button cancelButton;
	private Button okButton;
	private RadioGroup radioGroup;
	
	public ExportDialogFragment() {
		setStyle(STYLE_NORMAL, R.style.dorlavoDialog_Fragment);
	}
	
	public int getExportType() {
		return exportType;
	}

	public String getName() {
		return name;
	}

	public Button getCancelButton() {
		return cancelButton;
	}

	public Button getOkButton() {
		return okButton;
	}

	// CANCEL CLICK HANDLING
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	/**
	 * Takes effect only if called before onCreateView, because that is where the current listener
	 * is attached to the button.
	 */
	public void setOnCancelClickListener(View.OnClickListener cancelClickListener) {
		this.cancelClickListener = cancelClickListener;
	}
	
	// OK CLICK HANDLING
	private View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
			if (okClickHandler != null) {
				// The handler receives two arguments in this order: the int format code, then the
				// name string.
				okClickHandler.handle(exportType, name);
			}
		}
	};
	
	public void setOnOkClickListener(View.OnClickListener okClickListener) {
		this.okClickListener = okClickListener;
	}


	// event handler for ok click
	private IAdditionalHandler okClickHandler = null;
	public void setOnOkClickHandler(IAdditionalHandler okClickHandler) {
		this.okClickHandler = okClickHandler;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	String title = getString(R.string.exportImport_export);
    	// In dialog mode the title goes on the dialog window. Embedded, it goes on the activity's
    	// action bar, with the version as subtitle when the host is a BaseMainActivity.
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
         View v = inflater.inflate(R.layout.fragment_export_dialog, container, false);   
         
         radioGroup = (RadioGroup)v.findViewById(R.id.radioGroup);
         radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    public void onCheckedChanged(RadioGroup group, int checkedId) {
		        switch (checkedId) {
		        // Any other checked id, including -1 when the selection is cleared, resets the
		        // type to 0 and so disables OK.
		        default:
		        	exportType = 0;
		        	break;
		        case R.id.radio_xml:
		        	exportType = 1;
		        	break;
		        case R.id.radio_sqlite:
		        	exportType = 2;
		        	break;
		        }
		        // Example: with XML checked (1) and name "net", OK is enabled; clearing the text
		        // sets name to "" and disables it again.
		        okButton.setEnabled(exportType != 0 && !"".equals(name));

		    }
		});
         
         nameField = (EditText)v.findViewById(R.id.editText);
         nameField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				name = s.toString();
		        okButton.setEnabled(exportType != 0 && !"".equals(name));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
        	 
         });
         
         okButton = (Button)v.findViewById(R.id.buttonOk);
         okButton.setOnClickListener(okClickListener);

         cancelButton = (Button)v.findViewById(R.id.buttonCancel);
         cancelButton.setOnClickListener(cancelClickListener);
         
         return v;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);
	    ch.dorlavo.speedtest2.ui.utils.UIUtils.styleDialogDividers(dialog);
		return dialog;
	}
	
}
