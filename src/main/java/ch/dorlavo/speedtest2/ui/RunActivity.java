/*
 * Shows a RunDialogFragment embedded in the container while a test runs, passing it the intent
 * extras. It keeps a ConnectionHelper started while the activity is in the foreground: onCreate
 * and onResume start it, and onPause, onStop and onDestroy stop it. The fragment's stop button
 * asks for confirmation only while TestService reports a running test. Confirming disables the
 * button and dispatches a stop request and a status message through EventHandler.
 */
package ch.dorlavo.speedtest2.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.android.commons.network.ConnectionHelper;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.service.TestService;
import ch.dorlavo.speedtest2.ui.utils.EventConstants;
import ch.dorlavo.speedtest2.ui.utils.EventHandler;
import ch.dorlavo.speedtest2.ui.utils.UIUtils;

/**
 * Activity hosting the {@link RunDialogFragment} displayed during test runtime.
 */
public class RunActivity extends FragmentActivity {
	/**
	 * Created lazily on the first enable and reused afterwards. getConnectionHelper returns null
	 * until onCreate has enabled listening.
	 */
	private ConnectionHelper connectionHelper = null;

	/**
	 * Enabling creates the helper if needed and calls start each time. Disabling calls stop only
	 * when a helper exists.
	 */
	private void setConnectionListening(boolean enable) {
		if (enable) {
			if (this.connectionHelper == null) {
				this.connectionHelper = new ConnectionHelper(this);
			}

			this.connectionHelper.start();
		} else {
			if (this.connectionHelper != null) {
				this.connectionHelper.stop();
			}
		}
	}

	public ConnectionHelper getConnectionHelper() {
		return this.connectionHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setConnectionListening(true);

		this.setContentView(R.layout.activity_run);

		FragmentManager fragmentManager = this.getSupportFragmentManager();

		if (fragmentManager.findFragmentById(R.id.container) == null) {
		        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		        final RunDialogFragment runFragment = new RunDialogFragment();

		        // With showsDialog false the DialogFragment puts its view into the container like
		        // an ordinary fragment instead of opening a separate dialog window.
		        runFragment.setShowsDialog(false);

				runFragment.setOnStopClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							// When no test is running the tap does nothing.
							if (TestService.isRunning()) {
				final AlertDialog stopDialog = BaseMainActivity.buildConfirmDialog( 
										RunActivity.this, 
										RunActivity.this.getString(R.string.stopSpeedTestDialog_title),                  
										RunActivity.this.getString(R.string.stopSpeedTestDialog_message),                  
										new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.cancel();
												}
										}, 
										RunActivity.this.getString(R.string.stopSpeedTestDialog_cancel), 
										new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
	
													// The button is disabled so the stop cannot be
													// requested again. The first event carries true as
													// its payload, and the second carries the status
													// text to display.
													runFragment.getStopButton().setEnabled(false);
													EventHandler.getInstance().dispatch(true, EventConstants.stopRequested);
							                        EventHandler.getInstance().dispatch(RunActivity.this.getString(R.string.stopSpeedTest_statusMessage), EventConstants.measurementStatusInfo);
												}
										},
										RunActivity.this.getString(R.string.stopSpeedTestDialog_ok)).create();

								stopDialog.show();
								UIUtils.styleDialogDividers(stopDialog);
							}
					}
				});            

				// The finish handler is set but does nothing.
				runFragment.setOnFinishHandler(new IAdditionalHandler() {
					@Override
					public void handle(Object... params) {
					}
				});

				runFragment.setArguments(getIntent().getExtras());
				fragmentTransaction.replace(R.id.container, runFragment, null);
				
		        fragmentTransaction.commit();
		        // Runs the pending transaction at once, so the fragment is in place before
		        // onCreate returns.
		        fragmentManager.executePendingTransactions();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.setConnectionListening(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		this.setConnectionListening(false);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Listening stops whenever the activity leaves the foreground, and onResume starts it
		// again.
		this.setConnectionListening(false);
	}

	@Override
	protected void onStop() {
		super.onStop();

		this.setConnectionListening(false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
