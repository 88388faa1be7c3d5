/*
 * Builds the advanced settings page from stored preferences: two switches, the average/max label,
 * and the visibility of the advanced section. It also wires buttons to confirmation or choice
 * dialogs. Confirmed choices either change a preference and announce it through EventHandler (and
 * TypedEventDispatcher for the UI-options flag), or start an AsyncTask. These tasks delete
 * failed-upload files, clear the map tile cache, export or import the database, or delete all
 * results. The FragmentHandler is registered under the eventNames array, and the last
 * export/import task is kept so its progress dialog can be closed on resume.
 */
package ch.dorlavo.speedtest2.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.android.commons.events.TypedEventDispatcher;
import ch.dorlavo.android.commons.ui.map.OSMCachedTileProvider;
import ch.dorlavo.android.commons.utils.Utils;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;
import ch.dorlavo.speedtest2.db.task.DBExportImportTask;
import ch.dorlavo.speedtest2.ui.handler.FragmentHandler;
import ch.dorlavo.speedtest2.ui.utils.EventConstants;
import ch.dorlavo.speedtest2.ui.utils.EventHandler;
import ch.dorlavo.speedtest2.ui.utils.UIUtils;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ConstantConditions is suppressed for the whole class, so possible-null warnings are hidden on
 * calls such as getActivity(), getView() and getWindow().
 */
@SuppressWarnings("ConstantConditions")
public class AdvancedSettingsFragment extends Fragment {

	/**
	 * Every add and remove of the listener uses this same array, so each registration is matched
	 * by a removal of the same names.
	 */
	private static final String[] eventNames = { EventConstants.switchAdvMode };

	/**
	 * Null until onCreateView runs, and passed as it stands to EventHandler in onResume,
	 * onDestroyView and onDestroy.
	 */
	private FragmentHandler fragmentHandler = null;

	private Switch advancedModeSwitch;

	/**
	 * True only while the cancel path of toggleAdvancedMode resets the switch, so that the
	 * programmatic setChecked does not reopen the confirmation dialog.
	 */
	private boolean suppressToggle = false;

	/**
	 * Shows whether results are displayed as average or maximum, and is rewritten after every
	 * display-mode change so it matches PreferenceHelper.getAverageMode.
	 */
	private TextView resultAvgText;
    private Button resultAvgButton;
    private Button clearServerUploadButton;
    private Button clearTileCacheButton;
    private ImageButton newSeriesButton;
    private ImageButton exportDbButton;
    private ImageButton importDbButton;
    private ImageButton clearDbButton;
    private ImageButton removeSpecificButton;
    
    /**
     * The stored show-options flag, not this switch's checked state, is the value that gets saved
     * and broadcast.
     */
    private Switch showUiOptionsSwitch;
    
    /**
     * This is the last export or import task started from this page. It is kept so that onResume() can
     * close its progress dialog once it is no longer running.
     */
    private DBExportImportTask exportImportTask = null;
    
     @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment machinery adds the returned view
        // to the container itself.
        final View v = inflater.inflate(R.layout.fragment_settings_advanced, container, false);
        
        // Read once here, and used for the switch's start state and for the separator and
        // advanced-section visibility further down.
        final boolean adv = PreferenceHelper.getAdvancedMode(getActivity());
        advancedModeSwitch = (Switch) v.findViewById(R.id.testSettings_buttonSwitchAdvancedMode);
        // Each view lookup is null-checked, so a layout that lacks a view simply skips its wiring.
        if (advancedModeSwitch != null) {
            // The checked state is set before the listener is attached, so the initial value does
            // not trigger toggleAdvancedMode.
            advancedModeSwitch.setChecked(adv);
            advancedModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (suppressToggle) return;
                    // isChecked is ignored. The switch has already moved, and toggleAdvancedMode
                    // reads the stored mode and asks for confirmation before anything is saved.
                    toggleAdvancedMode();
                }
            });
        }
        // True selects the average title for the label, false the maximum title.
        boolean mode = PreferenceHelper.getAverageMode(getActivity());
        resultAvgButton = (Button) v.findViewById(R.id.button_resultAvg);
        if (resultAvgButton != null) {
            resultAvgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDisplayModeDialog();
                }
            });
        }
        resultAvgText = (TextView) v.findViewById(R.id.text_resultAvg);
        if (resultAvgText != null) {
            resultAvgText.setText(mode ? R.string.advancedPage_avgSwitch_dialog_title_avg : R.string.advancedPage_avgSwitch_dialog_title_max);
        }
        clearServerUploadButton = (Button) v.findViewById(R.id.button_clearServerUpload);
        if (clearServerUploadButton != null) {
            clearServerUploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showClearServerUploadDialog();
                }
            });
        }

        clearTileCacheButton = (Button) v.findViewById(R.id.button_tileProvider_clearCache_osm);
        if (clearTileCacheButton != null) {
            clearTileCacheButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showClearTileCacheDialog();
                }
            });
        }
        
	        final boolean showOptions = PreferenceHelper.getShowOptions(getActivity());
	        showUiOptionsSwitch = (Switch) v.findViewById(R.id.switch_showUIOptions);
	        if (showUiOptionsSwitch != null) {
	        	showUiOptionsSwitch.setChecked(showOptions);
	        	showUiOptionsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	
	                @Override
	                public void onCheckedChanged(CompoundButton buttonView,
	                		boolean isChecked) {
	                	
	                    // The new value is the negation of the stored preference, so every change
	                    // event flips the flag. For example, stored true saves false and
	                    // broadcasts false.
	                    final boolean showOptions = !(PreferenceHelper.getShowOptions(getActivity()));
	                    PreferenceHelper.setShowOptions(getActivity(), showOptions);
	                    // The same value goes to both dispatchers: boxed implicitly for
	                    // EventHandler and as a Boolean for TypedEventDispatcher.
	                    EventHandler.getInstance().dispatch(showOptions, EventConstants.switchShowUiOptions);
	                    TypedEventDispatcher.getInstance().dispatch(EventConstants.switchShowUiOptions, 
	                    		Boolean.valueOf(showOptions)); 
	                }
	            });
	        }
                
        newSeriesButton = (ImageButton)v.findViewById(R.id.settings_newseries);
        exportDbButton = (ImageButton)v.findViewById(R.id.settings_exportdb);
        importDbButton = (ImageButton)v.findViewById(R.id.settings_importdb);
        clearDbButton = (ImageButton)v.findViewById(R.id.settings_cleardb);
        removeSpecificButton = (ImageButton)v.findViewById(R.id.settings_removeSpecific);
        
        if(newSeriesButton  != null) {
            newSeriesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNewSeriesDialog();
                }
            });
        }

        if(exportDbButton != null) {
        	// Export is enabled only if the result table held rows when the view was created.
        	exportDbButton.setEnabled(hasTestResults());
        	exportDbButton.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			// The dialog's OK handler receives the dialog's parameters and hands them
        			// unchanged to the task's execute().
        			final ExportDialogFragment dialog = new ExportDialogFragment();
        			dialog.setOnOkClickHandler(new IAdditionalHandler() {
						
						@Override
						public void handle(Object... params) {
							// The boolean is true for this export task and false in the import
							// handler below.
							exportImportTask = new DBExportImportTask(getActivity(), true) {
								
								@Override
								protected void onPostExecute(Boolean result) {
									// Completion is routed through showResult so the override
									// below also runs after the base result handling.
									this.showResult(result);
								}
								
								@Override
								protected void showResult(Boolean result) {
									super.showResult(result);
                                    // Re-reads the export directory, so the import button becomes
                                    // enabled once an export has produced a file.
                                    importDbButton.setEnabled(hasExportedFiles());
								}							
							};
							exportImportTask.execute(params);
						}
					});
        			dialog.show(getFragmentManager(), null);
        		}
    		});
        }
        
        if(importDbButton != null) {
        	// Enabled only when the export directory lists at least one file.
        	importDbButton.setEnabled(hasExportedFiles());
        	importDbButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final ImportDialogFragment dialog = new ImportDialogFragment();
        			dialog.setOnOkClickHandler(new IAdditionalHandler() {
						
						@Override
						public void handle(Object... params) {
							// The import task keeps the base class's completion handling, so
							// neither button is refreshed afterwards.
							exportImportTask = new DBExportImportTask(getActivity(), false);
							exportImportTask.execute(params);
						}
					});
        			dialog.show(getFragmentManager(), null);
				}
			});
        }
        
        if(clearDbButton != null) {
        	clearDbButton.setOnClickListener(new View.OnClickListener() {
        		@Override
				public void onClick(View v) {
        			showClearDbDialog();
				}
        	});
        }
        
        if(removeSpecificButton != null) {
        	removeSpecificButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Phone UI opens ResultRemoveActivity. Tablet or tablet-portrait UI opens
					// TabletResultRemoveActivity in landscape and ResultRemoveActivity in
					// portrait. Any other orientation or UI value leaves intent null.
					Intent intent;
					String appUI = PreferenceHelper.getAppUI(getActivity());
					if(SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(appUI)) {
						intent = new Intent(getActivity(), ResultRemoveActivity.class);
					} else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(appUI)
							|| SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(appUI)) {
						
						if(Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
							intent = new Intent(getActivity(), TabletResultRemoveActivity.class);
						} else if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
							intent = new Intent(getActivity(), ResultRemoveActivity.class);
						} else {
							intent = null;
						}
					} else {
						intent = null;
					}
					
					// Request code 40 is the one onActivityResult tests for.
					startActivityForResult(intent, 40);
				}
        	});        	
        }
        
        final View adv_data_sep = v.findViewById(R.id.viewSettingsDataSep);
        if (adv_data_sep != null) {
        	// INVISIBLE keeps the separator's space in the layout, while the advanced section
        	// below uses GONE and gives up its space.
        	adv_data_sep.setVisibility(adv ? View.VISIBLE : View.INVISIBLE);
        }
        
        final View adv_settings = v.findViewById(R.id.settings_advanced);
        if (adv_settings != null) {
        	adv_settings.setVisibility(adv ? View.VISIBLE : View.GONE);
        }
                
        // This is the first registration. onResume() adds it again, and onDestroyView() and onDestroy() remove it with the
        // same event names.
        fragmentHandler = new FragmentHandler(this);
        EventHandler.getInstance().addListener(fragmentHandler, eventNames);

        return v;
    }
     
    /**
     * Returns true only when the count query gives a row whose first value is above 0. A null or
     * empty result gives false.
     */
    private boolean hasTestResults() {
    	final SpeedTestDBAccess db = SpeedTestDBAccess.getInstance(getActivity());
    	// Counts rows of the test_result table with no selection, so every row is counted.
    	final List<Map<String,Object>> res = db.query (
                SpeedTestDBAccess.getCountColumn(),
                "test_result",
                null);
    	
    	boolean hasResults = false;
    	if (null != res && !res.isEmpty()) {
			// The first value of the first row is cast to Long. For example, a row holding 3 gives
			// 3 > 0, which is true.
			final Long count = (Long)res.get(0).values().toArray()[0];
			hasResults = count > 0;
		}
    	
    	return hasResults;
    }
    
    private boolean hasExportedFiles() {
    	final SpeedTestDBAccess db = SpeedTestDBAccess.getInstance(getActivity());
    	// True only when listExportFiles returns a non-null, non-empty set for the export
    	// directory.
    	final Set<File> exportedFiles = db.listExportFiles(db.getExportDir());
    	return exportedFiles != null && !exportedFiles.isEmpty();
    }
    
    @Override
    public void onResume() {
        // The listener is added before super.onResume(), under the same names used for removal.
        EventHandler.getInstance().addListener(fragmentHandler, eventNames);
        super.onResume();
        
        // A task that is PENDING or FINISHED has its progress dialog dismissed. A RUNNING task
        // keeps its dialog.
        if(null != exportImportTask && AsyncTask.Status.RUNNING != exportImportTask.getStatus()) {
        	final ProgressDialog dialog = exportImportTask.getProgressDialog();
        	if(null != dialog) dialog.dismiss();
        }
        
    }

    @Override
    public void onDestroyView() {
        // Removed here and again in onDestroy, with the same handler and names.
        EventHandler.getInstance().removeListener(fragmentHandler, eventNames);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventHandler.getInstance().removeListener(fragmentHandler, eventNames);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call is skipped only when resultCode is 99 and requestCode is 40. For example,
        // (40, 99) is dropped, while (40, -1) and (12, 99) reach super.
        if(resultCode != 99) {
            super.onActivityResult(requestCode, resultCode, data);
         } else if(requestCode != 40) {
             super.onActivityResult(requestCode, resultCode, data);
         }
    }

    private void toggleAdvancedMode() {
        // The stored mode, not the switch state, chooses the strings. If the stored value is true,
        // the dialog offers the _off texts for turning advanced mode off.
        final boolean isAdvanced = PreferenceHelper.getAdvancedMode(getActivity());
        final String title = getString(isAdvanced ? R.string.switchAdvanced_title_off : R.string.switchAdvanced_title_on);
        final String message = getString(isAdvanced ? R.string.switchAdvanced_message_off : R.string.switchAdvanced_message_on);
        final String cancel = getString(isAdvanced ? R.string.switchAdvanced_cancel_off : R.string.switchAdvanced_cancel_on);
        final String ok = getString(isAdvanced ? R.string.switchAdvanced_ok_off : R.string.switchAdvanced_ok_on);
        // The first listener goes with the cancel label, the second with the OK label.
        final AlertDialog dlg = BaseMainActivity.buildConfirmDialog(getActivity(), title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // The flag brackets setChecked so the switch listener returns early while the
                // switch is put back to the stored mode.
                suppressToggle = true;
                advancedModeSwitch.setChecked(PreferenceHelper.getAdvancedMode(getActivity()));
                suppressToggle = false;
            }
            }, cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The OK path flips the stored flag, then broadcasts the new advanced mode on
                    // switchAdvMode, which this fragment's own handler also listens for. It then
                    // re-sends the current show-options value on both dispatchers.
                    PreferenceHelper.setAdvancedMode(getActivity(), !PreferenceHelper.getAdvancedMode(getActivity()));
                    EventHandler.getInstance().dispatch(PreferenceHelper.getAdvancedMode(getActivity()), EventConstants.switchAdvMode);
                    EventHandler.getInstance().dispatch(PreferenceHelper.getShowOptions(getActivity()), EventConstants.switchShowUiOptions);
                	TypedEventDispatcher.getInstance().dispatch(EventConstants.switchShowUiOptions, 
                		PreferenceHelper.getShowOptions(getActivity())); 
                }
            }, ok).create();
        dlg.show();
        // Divider styling is applied after show(), once the dialog has been displayed.
        UIUtils.styleDialogDividers(dlg);
        // dlg.show() returns at once, so the label names the mode the user is asked to switch to.
        if (!PreferenceHelper.getAdvancedMode(getActivity())) {
            ((DorlavoSpeedTestApp) getActivity().getApplication()).getTracker(DorlavoSpeedTestApp.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
                    .setCategory("SettingsAdvanced")
                    .setAction("enabled")
                    .build());
        } else {
            ((DorlavoSpeedTestApp) getActivity().getApplication()).getTracker(DorlavoSpeedTestApp.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
                    .setCategory("SettingsAdvanced")
                    .setAction("disabled")
                    .build());
        }
    }

    private void showDisplayModeDialog() {
        final FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        final DisplayModeDialogFragment dialog = new DisplayModeDialogFragment();
        // With the footer turned off, the branch below is always taken, so a change of selection
        // takes effect at once.
        dialog.setShowFooter(false);
        dialog.setOnUpdateHandler(null);
        if (!dialog.getShowFooter()) {
            // On each change of selection the choice is saved, the new average mode and a
            // clearLastMeasurement event are broadcast, and the label is refreshed.
            dialog.setCheckedChangeHandler(new IAdditionalHandler() {
                @Override
                public void handle(Object... params) {
                    dialog.applySelection();
                    EventHandler.getInstance().dispatch(PreferenceHelper.getAverageMode(getActivity()), EventConstants.switchAvgMaxMode);
                    EventHandler.getInstance().dispatch(null, EventConstants.clearLastMeasurement);
                    if (resultAvgText != null) {
                        resultAvgText.setText(PreferenceHelper.getAverageMode(getActivity())
                                ? R.string.advancedPage_avgSwitch_dialog_title_avg : R.string.advancedPage_avgSwitch_dialog_title_max);
                    }
                }
            });
            // A radio button click calls dialog.dismiss() on the dialog.
            dialog.setRadioButtonClickHandler(new IAdditionalHandler() {
                @Override
                public void handle(Object... params) {
                    dialog.dismiss();
                }
            });
        }
        // The style is set before show(), while the dialog has not yet been created.
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.dorlavoDialog_Fragment);
        // show(transaction, null) commits the transaction, adding the dialog without a tag.
        dialog.show(transaction, null);
        // the dialog view is only available once the transaction has run
        fragmentManager.executePendingTransactions();
        final Button cancelButton = (Button) dialog.getView().findViewById(R.id.buttonCancel);
        final Button okButton = (Button) dialog.getView().findViewById(R.id.buttonOk);
        final View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog. No selection is saved and nothing is broadcast.
                if (v.getId() == R.id.buttonCancel) {
                    dialog.dismiss();
                } else if (v.getId() == R.id.buttonOk) {
                    // OK does the same save, announcements and label update as a change of
                    // selection, after calling dialog.dismiss().
                    dialog.dismiss();
                    dialog.applySelection();
                    EventHandler.getInstance().dispatch(PreferenceHelper.getAverageMode(getActivity()), EventConstants.switchAvgMaxMode);
                    EventHandler.getInstance().dispatch(null, EventConstants.clearLastMeasurement);
                    if (resultAvgText != null) {
                        resultAvgText.setText(PreferenceHelper.getAverageMode(getActivity())
                                ? R.string.advancedPage_avgSwitch_dialog_title_avg : R.string.advancedPage_avgSwitch_dialog_title_max);
                    }
                }
            }
        };
        // A button that is missing or GONE gets no listener.
        if (cancelButton != null && cancelButton.getVisibility() != View.GONE) {
            cancelButton.setOnClickListener(buttonListener);
        }
        if (okButton != null && okButton.getVisibility() != View.GONE) {
            okButton.setOnClickListener(buttonListener);
        }
    }

    private void showClearServerUploadDialog() {
        final String title = getString(R.string.advancedPage_clearServerUpload_title);
        final String message = getString(R.string.advancedPage_clearServerUpload_message);
        final String ok = getString(R.string.advancedPage_clearServerUpload_ok);
        final String cancel = getString(R.string.advancedPage_clearServerUpload_cancel);

        final AlertDialog dialog = BaseMainActivity.buildConfirmDialog(getActivity(), title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }, cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A fresh task is created for each confirmation, since an AsyncTask instance can
                // be executed only once.
                createServerUploadClearTask().execute();
            }
        }, ok).create();

        dialog.show();
        UIUtils.styleDialogDividers(dialog);
    }

    private AsyncTask<Void, Void, Boolean> createServerUploadClearTask() {
        return new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(final Void... params) {
                // Runs on the background thread, and its Boolean decides which toast onPostExecute
                // shows.
                return deleteUploadFiles();
            }

            protected Boolean deleteUploadFiles() {
                // Only files in the storage directory whose names start with this resource prefix
                // are deleted.
                final String prefix = getString(R.string.serverUpload_failed_filenamePrefix);
                final File dir = Utils.getStorageDir(getActivity());
                // If there is no storage directory, the result is FALSE and the failure message is
                // shown.
                if (dir == null) {
                    return Boolean.FALSE;
                } else {
                    final File[] files = dir.listFiles(new FilenameFilter() {
                        public boolean accept(final File dir, final String filename) {
                            return filename.startsWith(prefix);
                        }
                    });

                    // listFiles may return null. In that case nothing is deleted, but the result
                    // is still TRUE.
                    if (files != null) {
                        for (final File f : files) {
                            f.delete();
                        }
                    }

                    // TRUE whenever the directory exists, whatever each individual delete
                    // returned.
                    return Boolean.TRUE;
                }
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                showResult(result);
            }

            protected void showResult(final Boolean result) {
                super.onPostExecute(result);
                // Runs on the UI thread after the background work, choosing the success or failure
                // text from the result.
                final String message = getString(result ? R.string.advancedPage_clearServerUpload_success : R.string.advancedPage_clearServerUpload_fail);
                final View toastView = createToastView(message);
                if (toastView == null) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                } else {
                    Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                    // The toast uses the inflated custom layout as its view instead of the default
                    // one.
                    toast.setView(toastView);
                    toast.show();
                }
            }

            private View createToastView(final String text) {
                final LayoutInflater inflater = LayoutInflater.from(getActivity());
                final LinearLayout container = new LinearLayout(getActivity());
                // With attachToRoot true, inflate returns the LinearLayout container, so the text
                // view is found inside it.
                final View v = inflater.inflate(R.layout.toast_message, container, true);
                final TextView message = (TextView) v.findViewById(R.id.textView_toast_message);
                message.setText(text);
                return v;
            }
        };
    }

    private void showClearTileCacheDialog() {
        final String title = getString(R.string.advancedPage_tileProvider_clearCache);
        final String message = getString(R.string.advancedPage_tileProvider_clearCache_message);
        final String ok = getString(R.string.advancedPage_tileProvider_clearCache_ok);
        final String cancel = getString(R.string.advancedPage_tileProvider_clearCache_cancel);

        final AlertDialog dialog = BaseMainActivity.buildConfirmDialog(getActivity(), title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
            }, cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // OK clears the OSM tile cache on a background thread, and no result or
                    // message is shown afterwards.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(final Void... params) {
                            return clearTileCache();
                        }

                        protected Void clearTileCache() {
                            OSMCachedTileProvider.clearCache(getActivity());
                            return null;
                        }
                    }.execute();
                }
            }, ok).create();

        dialog.show();
        UIUtils.styleDialogDividers(dialog);
    }

    private void showNewSeriesDialog() {
        final long seriesId = PreferenceHelper.getSeriesId(getActivity());
        // The title shows the number of the series about to start. For example, a stored id of 4
        // formats the title with 5.
        final String title = getString(R.string.newSeries_title, seriesId + 1);
        final String message = getString(R.string.newSeries_message);
        final String ok = getString(R.string.newSeries_ok);
        final String cancel = getString(R.string.newSeries_cancel);

        final AlertDialog dialog = BaseMainActivity.buildConfirmDialog(getActivity(), title, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }, cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    startNewSeries();
                }
            }, ok).create();
        dialog.show();
        UIUtils.styleDialogDividers(dialog);
    }

    private void startNewSeries() {
        Log.i(getClass().getName(), "New Test Series started.");
        // The series is advanced first, then a clearLastMeasurement event is sent.
        PreferenceHelper.advanceSeries(getActivity());
        EventHandler.getInstance().dispatch(null, EventConstants.clearLastMeasurement);
    }

    private void showClearDbDialog() {
        final String title = getString(R.string.clearDB_title);
        final String message = getString(R.string.clearDB_message);
        final String ok = getString(R.string.clearDB_ok);
        final String cancel = getString(R.string.clearDB_cancel);

        final AlertDialog dialog = BaseMainActivity.buildConfirmDialog(getActivity(), title, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }, cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    clearAllResults();
                }
            }, ok).create();
        dialog.show();
        UIUtils.styleDialogDividers(dialog);
    }

    private void clearAllResults() {
    	// The fragment is passed in so the task can reach the activity, text and resources without
    	// being an inner class.
    	new ClearResultsTask(this).execute();
    }
    
    /**
     * Deletes every stored result behind a progress dialog that cannot be cancelled, then
     * dismisses the dialog and, when the delete succeeded, sends clearLastMeasurement and
     * measurementData.
     */
    private static final class ClearResultsTask extends AsyncTask<Void, Void, Boolean> {
    	
    	/**
    	 * Used for the activity, text and colours, and read on both the UI thread and the
    	 * background thread.
    	 */
    	private final Fragment fragment;
    	private final ProgressDialog progressDialog;
    	
    	public ClearResultsTask(Fragment fragment) {
			this.fragment = fragment;
			// Built in the constructor from the fragment's activity, so the task must be created
			// while the fragment has one.
			this.progressDialog = new ProgressDialog(fragment.getActivity(), R.style.dorlavoDialog);
			// Not cancellable, so only onResultsCleared closes this dialog.
			this.progressDialog.setCancelable(false);
		}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
        	// Framework view ids are looked up by name. getIdentifier gives 0 when a name is
        	// unknown, and the null checks below skip styling when no view matches.
        	final int alertTitleId = Resources.getSystem().getIdentifier("body", "id", "android");
            final int messageViewId = Resources.getSystem().getIdentifier("message", "id", "android");
            
            progressDialog.setMessage(fragment.getText(R.string.removeSelectedResults_running));
            // The views are looked up after show(), once the dialog's content has been created.
            progressDialog.show();
            
            final View alertTitle = progressDialog.getWindow().findViewById(alertTitleId);
            if (alertTitle != null)
            {
                alertTitle.setBackgroundResource(R.drawable.toast_bg_shape);
            }
            
            final View messageView = progressDialog.getWindow().findViewById(messageViewId);
            if (messageView != null) {
                final TextView text = (TextView)messageView;
                text.setTextColor(fragment.getResources().getColor(R.color.dorlavoDarkBlue));
            }
    	}

		@Override
		protected Boolean doInBackground(Void... params) {
			return clearResults();
		}
		
		protected Boolean clearResults() {
			boolean result = true;
			
			try {
				// Runs on the background thread. Any exception from deleteAll is logged and turned
				// into a false result.
				SpeedTestDBAccess.getInstance(fragment.getActivity()).deleteAll();
			} catch(final Exception e) {
				Log.e(getClass().getName(), "#doInBackground " + e.getMessage(), e);
				result = false;
			}
			
			return result;
		}
		
		protected void onPostExecute(Boolean result) {
			onResultsCleared(result);
		}
		
		protected void onResultsCleared(Boolean result) {
			// The dialog is closed whatever the result was. The success log is written and both
			// events are sent only when the results were cleared.
			super.onPostExecute(result);
			if(progressDialog.isShowing()) progressDialog.dismiss();
			// Boolean.TRUE.equals treats a null result the same as false.
			if(!Boolean.TRUE.equals(result)) return;
			Log.i(getClass().getName(), "All test results cleared.");
			EventHandler.getInstance().dispatch(null, EventConstants.clearLastMeasurement);
            // measurementData is sent with no payload after clearLastMeasurement.
            EventHandler.getInstance().dispatch(null, EventConstants.measurementData);
		}
    }

}
