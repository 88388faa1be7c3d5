/*
 * Lists the export files found in the export directory and lets the user pick one to import.
 * onCreateView loads a map from each file to its ExportManifest and fills FileListAdapter with the
 * map's files. The adapter looks up each file's manifest to show its date or file name, its size
 * info and its format icon. Tapping a row stores that file as source along with its manifest type,
 * and OK is enabled only for a non-zero type. OK dismisses the dialog and passes type and source
 * to the registered handler.
 */
package ch.dorlavo.speedtest2.ui;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.android.commons.utils.UIUtils;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;
import ch.dorlavo.speedtest2.db.model.ExportManifest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ImportDialogFragment extends DialogFragment {

	/**
	 * Filled in onCreateView and read by both the adapter and the item click listener. Both places
	 * treat a missing manifest as type 0.
	 */
	private Map<File,ExportManifest> manifests;
	private String name = "";
	/**
	 * Format code of the selected file: 0 for none, 1 for XML and 2 for SQLite, matching the icons
	 * the adapter shows.
	 */
	private int type = 0;
	private File source = null;
	private ListView fileList;
	private Button cancelButton;
	private Button okButton;
	
	public ImportDialogFragment() {
		setStyle(STYLE_NORMAL, R.style.dorlavoDialog_Fragment);
	}
	
	public String getName() {
		return name;
	}

	public File getSource() {
		return source;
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
				// The handler receives the int format code first, then the selected File.
				okClickHandler.handle(type, source);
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
	

    /**
     * Builds each row from a fresh inflation rather than reusing convertView. It reads the
     * fragment's manifests map, so it must only be used after onCreateView has loaded that map.
     */
    private class FileListAdapter extends ArrayAdapter<File> {

        private final Context context;
        private final LayoutInflater inflater;

        public FileListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View v = inflater.inflate(R.layout.simple_text_item, parent, false);
            ImageView itemImage = (ImageView)v.findViewById(R.id.indicator);
            itemImage.setVisibility(View.GONE);

            TextView itemText = (TextView)v.findViewById(R.id.text);
            TextView itemText2 = (TextView)v.findViewById(R.id.text2);
            
            Date date = null;
            // Stays 0 when there is no manifest, which selects the type 0 branch below.
            int type = 0;
            
            File f = getItem(pos);
            ExportManifest manifest = manifests.get(f);
            
            if (manifest != null) {
	            String name = manifest.getName();
	            date = manifest.getDate();
	            type = manifest.getType();
	            itemText2.setText(context.getString(R.string.exportImport_dialog_importSource_info, name, manifest.getResultsSize()));
            } else {
            	// The text is set again further down from the file name, because date is still
            	// null here.
            	itemText.setText("");
            }
            
            // Types other than 0, 1 and 2 match no case and leave the icon hidden.
            switch (type) {
            // Type 0 colours both text lines blue and shows the icon without assigning it a
            // background.
            case 0:
                itemText.setTextColor(context.getResources().getColor(R.color.dorlavoBlue));
                itemText2.setTextColor(context.getResources().getColor(R.color.dorlavoBlue));
            	itemImage.setVisibility(View.VISIBLE);
            	break;
            case 1:
            	itemImage.setBackgroundResource(R.drawable.xml_dark);
            	itemImage.setVisibility(View.VISIBLE);
            	break;
            case 2:
            	itemImage.setBackgroundResource(R.drawable.database_dark);
            	itemImage.setVisibility(View.VISIBLE);
            	break;                                        	
            }
            
            // Without a manifest date the row shows the file name. Otherwise it shows the date,
            // formatted with the exportImport_file_date_format_3 pattern in the English locale.
            if (date == null) {
                itemText.setText(f.getName());            	
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.exportImport_file_date_format_3), Locale.ENGLISH);
                itemText.setText(sdf.format(date));
            }

            return v;
        }

    }
    
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	String title = getString(R.string.exportImport_import);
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
        final View v = inflater.inflate(R.layout.fragment_import_dialog, container, false); 
        fileList = (ListView)v.findViewById(android.R.id.list);
        final FileListAdapter adapter = new FileListAdapter(getActivity(), 0);
        SpeedTestDBAccess dbAccess = SpeedTestDBAccess.getInstance(getActivity());
        // The manifests are read again each time the view is created, so the list reflects the
        // export directory at that moment.
        manifests = dbAccess.getExportManifests(dbAccess.getExportDir());
        adapter.addAll(manifests.keySet());
        fileList.setAdapter(adapter);
        
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The type is reset to 0 before the lookup, so picking a file without a manifest
				// disables OK even if the previous pick was valid.
				source = adapter.getItem(position);
				type = 0;
				ExportManifest manifest = manifests.get(source);
				if (manifest != null) {
					type = manifest.getType();
				}
		        okButton.setEnabled(type != 0);
			}
        	
        });
        
        okButton = (Button)v.findViewById(R.id.buttonOk);
        okButton.setOnClickListener(okClickListener);

        cancelButton = (Button)v.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(cancelClickListener);

		// Same deferred sizing as the filter dialog, here fixing the root at 400 dp.
		v.post(new Runnable() {
			@Override
			public void run() {
	 			ViewGroup.LayoutParams params = v.getLayoutParams();
	 			params.height = UIUtils.dpToPx(getActivity(), 400f);	 			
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
	
}
