/*
 * Shows a dialog with details of the current network connection: the base connection type, an
 * overall signal bar, and a Wi-Fi section and a mobile section. The fragment registers itself as a
 * change handler on the host activity's ConnectionHelper when its view is created and again on
 * resume, and replays the current base connection on resume. It removes itself on pause, dismiss,
 * view destruction and destroy. A base-connection change pulls the latest Wi-Fi and mobile info
 * from the helper and routes it into the Wi-Fi and mobile info callbacks, which fill key/value
 * rows and hide rows or sections that have no data.
 */
package ch.dorlavo.speedtest2.ui;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.android.commons.network.ConnectionHelper;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.ui.utils.UIUtils;

/**
 * Of the ChangeHandler callbacks, only the base connection, mobile network type, mobile info and
 * Wi-Fi info callbacks update the view; the data connection, data activity and connection state
 * callbacks are empty.
 */
public class ConnectionInfoDialogFragment extends DialogFragment implements ConnectionHelper.ChangeHandler {

    /**
     * Optional callback run by the OK button before the dialog is dismissed.
     */
    private IAdditionalHandler okHandler;

    private Button okButton;

    /**
     * Each layout is a section or a key/value row found in onCreateView. Rows reuse the child ids
     * textKey, textValue and progressValue, so a lookup inside one row's layout returns that row's
     * own views.
     */
    private LinearLayout baseLayout;
    private LinearLayout sigStrLayout;
    private LinearLayout wifiLayout;
    private LinearLayout wifiSsidLayout;
    private LinearLayout wifiBssidLayout;
    private LinearLayout wifiSigStrLayout;
    private LinearLayout mobileLayout;
    private LinearLayout mobileTypeLayout;
    private LinearLayout mobileMccMncLayout;
    private LinearLayout mobileCellLayout;
    private LinearLayout mobileSigStrLayout;
    private LinearLayout mobileLacLayout;
    private LinearLayout mobileGsmSigBarLayout;
    private LinearLayout mobileUmtsPscLayout;
    private LinearLayout mobileLtePciLayout;
    private LinearLayout mobileLteTacLayout;
    private LinearLayout mobileLteCqiLayout;
    private LinearLayout mobileLteRsrpLayout;
    private LinearLayout mobileLteRsrqLayout;
    private LinearLayout mobileLteRssnrLayout;
    private LinearLayout mobileCdmaEcioLayout;
    private LinearLayout mobileEvdoEcioLayout;
    private LinearLayout mobileEvdoSnrLayout;

    /**
     * Taken from the host activity in onCreateView. When it is null, no callbacks are registered
     * and onResume fills nothing.
     */
    private ConnectionHelper connectionHelper = null;

    public ConnectionInfoDialogFragment() {
        super();
        // setStyle is called in the constructor so the style is in place before onCreateDialog
        // builds the dialog.
        setStyle(STYLE_NORMAL, R.style.dorlavoDialog_Fragment);
    }

    public void setOkHandler(IAdditionalHandler okHandler) {
        this.okHandler = okHandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.getShowsDialog()) {
            getDialog().setCancelable(true);
        }
        getDialog().setTitle(R.string.connectionInfo_dialog_title);

        // attachToRoot is false because the view is returned to the framework, which attaches it.
        View dialog = inflater.inflate(R.layout.fragment_network_connection, container, false);

        baseLayout = (LinearLayout) dialog.findViewById(R.id.linear_base);
        sigStrLayout = (LinearLayout) dialog.findViewById(R.id.linear_sigstr);
        wifiLayout = (LinearLayout) dialog.findViewById(R.id.linear_wifi);
        wifiSsidLayout = (LinearLayout) dialog.findViewById(R.id.linear_wifi_ssid);
        wifiBssidLayout = (LinearLayout) dialog.findViewById(R.id.linear_wifi_bssid);
        wifiSigStrLayout = (LinearLayout) dialog.findViewById(R.id.linear_wifi_sigstr);
        mobileLayout = (LinearLayout) dialog.findViewById(R.id.linear_mobile);
        mobileTypeLayout = (LinearLayout) dialog.findViewById(R.id.linear_mobile_type);
        mobileMccMncLayout = (LinearLayout) dialog.findViewById(R.id.linear_mobile_mcc_mnc);
        mobileCellLayout = (LinearLayout) dialog.findViewById(R.id.linear_mobile_cell);
        mobileSigStrLayout = (LinearLayout) dialog.findViewById(R.id.linear_mobile_sigstr);
        mobileLacLayout = (LinearLayout) dialog.findViewById(R.id.linear_mobile_lac);
        mobileGsmSigBarLayout = (LinearLayout) dialog.findViewById(R.id.linear_mobile_gsm_sigbar);
        mobileUmtsPscLayout = (LinearLayout) dialog.findViewById(R.id.linear_mobile_umts_psc);
        mobileLtePciLayout = (LinearLayout) dialog.findViewById(R.id.linear_mobile_lte_pci);
        mobileLteTacLayout = (LinearLayout) dialog.findViewById(R.id.linear_mobile_lte_tac);
        mobileLteCqiLayout = (LinearLayout) dialog.findViewById(R.id.linear_mobile_lte_cqi);
        mobileLteRsrpLayout = (LinearLayout) dialog.findViewById(R.id.linear_mobile_lte_rsrp);
        mobileLteRsrqLayout = (LinearLayout) dialog.findViewById(R.id.linear_mobile_lte_rsrq);
        mobileLteRssnrLayout = (LinearLayout) dialog.findViewById(R.id.linear_mobile_lte_rssnr);
        mobileCdmaEcioLayout = (LinearLayout) dialog.findViewById(R.id.linear_mobile_cdma_ecio);
        mobileEvdoEcioLayout = (LinearLayout) dialog.findViewById(R.id.linear_mobile_evdo_ecio);
        mobileEvdoSnrLayout = (LinearLayout) dialog.findViewById(R.id.linear_mobile_evdo_snr);

        // Key labels are set in code because every row layout reuses the same textKey child.
        TextView itemTypeKey = (TextView) baseLayout.findViewById(R.id.textKey);
        itemTypeKey.setText(R.string.connectionInfo_dialog_main_type);
        TextView itemSigStrKey = (TextView) sigStrLayout.findViewById(R.id.textKey);
        itemSigStrKey.setText(R.string.connectionInfo_dialog_main_sigstr);
        TextView itemWifiSsidKey = (TextView) wifiSsidLayout.findViewById(R.id.textKey);
        itemWifiSsidKey.setText(R.string.connectionInfo_dialog_wifi_ssid);
        TextView itemWifiBssidKey = (TextView) wifiBssidLayout.findViewById(R.id.textKey);
        itemWifiBssidKey.setText(R.string.connectionInfo_dialog_wifi_bssid);
        TextView itemWifiSigStrKey = (TextView) wifiSigStrLayout.findViewById(R.id.textKey);
        itemWifiSigStrKey.setText(R.string.connectionInfo_dialog_wifi_sigstr);
        TextView itemMobileTypeKey = (TextView) mobileTypeLayout.findViewById(R.id.textKey);
        itemMobileTypeKey.setText(R.string.connectionInfo_dialog_mobile_type);
        TextView itemMobileMccMncKey = (TextView) mobileMccMncLayout.findViewById(R.id.textKey);
        itemMobileMccMncKey.setText(R.string.connectionInfo_dialog_mobile_mccmnc);
        TextView itemMobileCellKey = (TextView) mobileCellLayout.findViewById(R.id.textKey);
        // The cell row starts with the simple label; onMobileConnectionInfoChanged swaps it for
        // the 3G or 4G label when those apply.
        itemMobileCellKey.setText(R.string.connectionInfo_dialog_mobile_cell_simple);
        TextView itemMobileSigStrKey = (TextView) mobileSigStrLayout.findViewById(R.id.textKey);
        itemMobileSigStrKey.setText(R.string.connectionInfo_dialog_mobile_sigstr);
        TextView itemMobileLacKey = (TextView) mobileLacLayout.findViewById(R.id.textKey);
        itemMobileLacKey.setText(R.string.connectionInfo_dialog_mobile_lac);
        TextView itemMobileGsmSigBarKey = (TextView) mobileGsmSigBarLayout.findViewById(R.id.textKey);
        itemMobileGsmSigBarKey.setText(R.string.connectionInfo_dialog_mobile_gsmSigBar);
        TextView itemMobileUmtsPscKey = (TextView) mobileUmtsPscLayout.findViewById(R.id.textKey);
        itemMobileUmtsPscKey.setText(R.string.connectionInfo_dialog_mobile_wcdmaPsc);
        TextView itemMobileLtePciKey = (TextView) mobileLtePciLayout.findViewById(R.id.textKey);
        itemMobileLtePciKey.setText(R.string.connectionInfo_dialog_mobile_ltePci);
        TextView itemMobileLteTacKey = (TextView) mobileLteTacLayout.findViewById(R.id.textKey);
        itemMobileLteTacKey.setText(R.string.connectionInfo_dialog_mobile_lteTac);
        TextView itemMobileLteCqiKey = (TextView) mobileLteCqiLayout.findViewById(R.id.textKey);
        itemMobileLteCqiKey.setText(R.string.connectionInfo_dialog_mobile_lteCqi);
        TextView itemMobileLteRsrpKey = (TextView) mobileLteRsrpLayout.findViewById(R.id.textKey);
        itemMobileLteRsrpKey.setText(R.string.connectionInfo_dialog_mobile_lteRsrp);
        TextView itemMobileLteRsrqKey = (TextView) mobileLteRsrqLayout.findViewById(R.id.textKey);
        itemMobileLteRsrqKey.setText(R.string.connectionInfo_dialog_mobile_lteRsrq);
        TextView itemMobileLteRssnrKey = (TextView) mobileLteRssnrLayout.findViewById(R.id.textKey);
        itemMobileLteRssnrKey.setText(R.string.connectionInfo_dialog_mobile_lteRssnr);
        TextView itemMobileCdmaEcioKey = (TextView) mobileCdmaEcioLayout.findViewById(R.id.textKey);
        itemMobileCdmaEcioKey.setText(R.string.connectionInfo_dialog_mobile_cdmaEcio);
        TextView itemMobileEvdoEcioKey = (TextView) mobileEvdoEcioLayout.findViewById(R.id.textKey);
        itemMobileEvdoEcioKey.setText(R.string.connectionInfo_dialog_mobile_evdoEcio);
        TextView itemMobileEvdoSnrKey = (TextView) mobileEvdoSnrLayout.findViewById(R.id.textKey);
        itemMobileEvdoSnrKey.setText(R.string.connectionInfo_dialog_mobile_evdoSnr);

        okButton = (Button) dialog.findViewById(R.id.buttonOk);
        okButton.setOnClickListener(okClickListener);

        // The host activity is cast to BaseMainActivity. The handler is added here and again in
        // onResume.
        connectionHelper = ((BaseMainActivity)getActivity()).getConnectionHelper();
        if (null != connectionHelper) {
            connectionHelper.addChangeHandler(this);
        }

        return dialog;
    }

    @Override
    public void onBaseNetworkConnectionChanged(final ConnectionHelper.BaseNetworkConnection connection) {
        // A null connection is ignored and the rows keep their previous contents.
        if (null == connection) {
            return;
        }

        // For WIFI both sections may be shown. The mobile section stays visible only when the
        // helper reports a known mobile network type and has mobile info; otherwise it is hidden.
        if (ConnectionHelper.BaseNetworkConnection.WIFI == connection) {
            final TextView itemType = (TextView) baseLayout.findViewById(R.id.textValue);
            itemType.setText(R.string.connectionInfo_dialog_main_type_wifi);

            ConnectionHelper.MobileNetworkConnection mobileNetworkConnection = null;
            if (null != connectionHelper) {
                mobileNetworkConnection = connectionHelper.getMobileNetworkConnection();
            }
            if (null != connectionHelper && null != connectionHelper.getWifiConnectionInfo()) {
                onWifiConnectionInfoChanged(connectionHelper.getWifiConnectionInfo());
            }
            if (null != mobileNetworkConnection
                    && ConnectionHelper.MobileNetworkConnection.UNKNOWN != mobileNetworkConnection
                    && null != connectionHelper.getMobileConnectionInfo()) {
                onMobileConnectionInfoChanged(connectionHelper.getMobileConnectionInfo());
            } else {
                this.mobileLayout.setVisibility(View.GONE);
            }

        } else if (ConnectionHelper.BaseNetworkConnection.MOBILE == connection) {
            // For MOBILE the Wi-Fi section is hidden and the rows are filled from the helper's
            // mobile info, if it has any.
            final TextView itemType = (TextView) baseLayout.findViewById(R.id.textValue);
            itemType.setText(R.string.connectionInfo_dialog_main_type_mobile);
            if (null != connectionHelper.getMobileConnectionInfo()) {
                onMobileConnectionInfoChanged(connectionHelper.getMobileConnectionInfo());
            }
            this.wifiLayout.setVisibility(View.GONE);
        } else {
            // For any other base connection the enum's own value text is shown and both sections
            // are hidden.
            final TextView itemType = (TextView) baseLayout.findViewById(R.id.textValue);
            itemType.setText(connection.getValue());
            this.wifiLayout.setVisibility(View.GONE);
            this.mobileLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Left empty; the dialog does not show the data connection state.
     */
    @Override
    public void onDataConnectionChanged(final ConnectionHelper.DataConnection connection) {

    }

    /**
     * Left empty; the dialog does not show data activity.
     */
    @Override
    public void onDataActivityChanged(final ConnectionHelper.DataActivity activity) {

    }

    @Override
    public void onMobileNetworkConnectionChanged(ConnectionHelper.MobileNetworkConnection connection) {
        // A null type clears the mobile type value instead of keeping stale text.
        if(null == connection) {
            final TextView itemValue = (TextView) mobileTypeLayout.findViewById(R.id.textValue);
            itemValue.setText("");
        } else {
            final TextView itemValue = (TextView) mobileTypeLayout.findViewById(R.id.textValue);
            // The format receives the simple generation name derived from the connection, followed
            // by the detailed type name.
            itemValue.setText(getString(R.string.connectionInfo_dialog_mobile_type_format,
                    ConnectionHelper.SimpleMobileNetworkConnection.fromMobileNetworkConnection(connection).getValue(),
                    connection.getValue()));
        }
    }

    @Override
    public void onMobileConnectionInfoChanged(ConnectionHelper.MobileConnectionInfo mobileConnectionInfo) {
        // Null info is ignored and the section's visibility is left unchanged.
        if (null == mobileConnectionInfo) {
            return;
        }

        // Showing the section here brings it back after a base-connection change hid it.
        mobileLayout.setVisibility(View.VISIBLE);

        // The simple generation decides which cell label is used and how the CID is split for
        // display.
        final ConnectionHelper.SimpleMobileNetworkConnection connection = ConnectionHelper.SimpleMobileNetworkConnection.fromMobileNetworkConnection(mobileConnectionInfo.getMobileNetworkConnection());

        // The type row is refreshed from the same info object, so it matches the other mobile
        // rows.
        onMobileNetworkConnectionChanged(mobileConnectionInfo.getMobileNetworkConnection());

        // MCC and MNC are shown only as a pair. If either one is missing, the row is cleared.
        if (null != mobileConnectionInfo.getMcc() && null != mobileConnectionInfo.getMnc()) {
            final TextView itemValue = (TextView) mobileMccMncLayout.findViewById(R.id.textValue);
            itemValue.setText(getString(R.string.connectionInfo_dialog_mobile_mccmnc_format,
                    mobileConnectionInfo.getMcc(),
                    mobileConnectionInfo.getMnc()
            ));
        } else {
            final TextView itemValue = (TextView) mobileMccMncLayout.findViewById(R.id.textValue);
            itemValue.setText("");
        }

        // For 4G with a CID, the 4G format gets the full CID plus the results of
        // ConnectionHelper.getLowByte and dropLowByte on it.
        if (ConnectionHelper.SimpleMobileNetworkConnection._4G == connection && null != mobileConnectionInfo.getCid()) {
            final TextView itemKey = (TextView) mobileCellLayout.findViewById(R.id.textKey);
            itemKey.setText(R.string.connectionInfo_dialog_mobile_cell_4g);
            final TextView itemValue = (TextView) mobileCellLayout.findViewById(R.id.textValue);
            itemValue.setText(getString(R.string.connectionInfo_dialog_mobile_cell_4g_format,
                    mobileConnectionInfo.getCid(),
                    ConnectionHelper.getLowByte(mobileConnectionInfo.getCid()),
                    ConnectionHelper.dropLowByte(mobileConnectionInfo.getCid())
            ));
        } else if (ConnectionHelper.SimpleMobileNetworkConnection._3G == connection && null != mobileConnectionInfo.getCid()) {
            // For 3G with a CID, the 3G format gets the full CID plus its getLowerWord and
            // getUpperWord parts.
            final TextView itemKey = (TextView) mobileCellLayout.findViewById(R.id.textKey);
            itemKey.setText(R.string.connectionInfo_dialog_mobile_cell_3g);
            final TextView itemValue = (TextView) mobileCellLayout.findViewById(R.id.textValue);
            itemValue.setText(getString(R.string.connectionInfo_dialog_mobile_cell_3g_format,
                    mobileConnectionInfo.getCid(),
                    ConnectionHelper.getLowerWord(mobileConnectionInfo.getCid()),
                    ConnectionHelper.getUpperWord(mobileConnectionInfo.getCid())
            ));
        } else {
            // The key is reset to the simple label because an earlier 3G or 4G update may have
            // changed it. When there is no CID, a dash is shown.
            final TextView itemKey = (TextView) mobileCellLayout.findViewById(R.id.textKey);
            itemKey.setText(R.string.connectionInfo_dialog_mobile_cell_simple);
            final TextView itemValue = (TextView) mobileCellLayout.findViewById(R.id.textValue);
            if (null == mobileConnectionInfo.getCid()) {
                itemValue.setText(getString(R.string.dash));
            } else {
                itemValue.setText(getString(R.string.connectionInfo_dialog_simpleContent_format,
                        mobileConnectionInfo.getCid()
                ));
            }

        }

        // Signal strength needs both ASU and dBm. If either is missing, the row is cleared.
        if (null != mobileConnectionInfo.getAsu() && null != mobileConnectionInfo.getDbm()) {
            final TextView itemValue = (TextView) mobileSigStrLayout.findViewById(R.id.textValue);
            itemValue.setText(getString(R.string.connectionInfo_dialog_mobile_sigstr_format,
                    mobileConnectionInfo.getAsu(),
                    mobileConnectionInfo.getDbm()
            ));
        } else {
            final TextView itemValue = (TextView) mobileSigStrLayout.findViewById(R.id.textValue);
            itemValue.setText("");
        }

        // A null level counts as 0, which selects the default drawable and animates the bar to 0.
        updateProgressBar(mobileSigStrLayout, 4, (null != mobileConnectionInfo.getLevel() ? mobileConnectionInfo.getLevel() : 0));

        // Because show is true, a row whose value is null is hidden. Only the fields that this
        // info object carries stay visible.
        updateValueRow(mobileLacLayout, mobileConnectionInfo.getLac(), true);

        updateValueRow(mobileGsmSigBarLayout, mobileConnectionInfo.getGsmSignalBar(), true);

        updateValueRow(mobileUmtsPscLayout, mobileConnectionInfo.getWcdmaPsc(), true);
        updateValueRow(mobileLtePciLayout, mobileConnectionInfo.getLtePci(), true);
        updateValueRow(mobileLteTacLayout, mobileConnectionInfo.getLteTac(), true);
        updateValueRow(mobileLteCqiLayout, mobileConnectionInfo.getLteCqi(), true);
        updateValueRow(mobileLteRsrpLayout, mobileConnectionInfo.getLteRsrp(), true);
        updateValueRow(mobileLteRsrqLayout, mobileConnectionInfo.getLteRsrq(), true);
        updateValueRow(mobileLteRssnrLayout, mobileConnectionInfo.getLteRssnr(), true);
        updateValueRow(mobileCdmaEcioLayout, mobileConnectionInfo.getCdmaEcio(), true);
        updateValueRow(mobileEvdoEcioLayout, mobileConnectionInfo.getEvdoEcio(), true);
        updateValueRow(mobileEvdoSnrLayout, mobileConnectionInfo.getEvdoSnr(), true);

        // The top signal bar follows the mobile level only when the base connection is MOBILE. For
        // Wi-Fi the bar is driven by onWifiConnectionInfoChanged.
        if (null != connectionHelper && ConnectionHelper.BaseNetworkConnection.MOBILE == connectionHelper.getBaseNetworkConnection()) {
            updateProgressBar(sigStrLayout, 4, (null != mobileConnectionInfo.getLevel() ? mobileConnectionInfo.getLevel() : 0));
        }
    }

    /**
     * Null hides the row when show is true. Integer.MAX_VALUE is shown as a dash, and any other
     * value goes through the simple content format. For example, 5 is formatted, MAX_VALUE becomes
     * a dash, and in both cases the row is made visible.
     */
    private void updateValueRow(LinearLayout layout, Integer value, boolean show) {
        if(null != value) {
            String val = getString(R.string.dash);
            // Comparing against MAX_VALUE unboxes value; null never reaches this line because of
            // the check above.
            if(Integer.MAX_VALUE != value) {
                val = getString(R.string.connectionInfo_dialog_simpleContent_format,
                        value
                );
            }

            final TextView itemValue = ((TextView)layout.findViewById(R.id.textValue));
            itemValue.setText(val);

            // With show false, visibility is left alone in both branches and only the text
            // changes.
            if(show) {
                layout.setVisibility(View.VISIBLE);
            }
        } else {
            if(show) {
                layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Left empty; the dialog does not react to connection state changes.
     */
    @Override
    public void onConnectionStateChanged(final boolean state) {

    }

    @Override
    public void onWifiConnectionInfoChanged(final ConnectionHelper.WifiConnectionInfo wifiConnectionInfo) {
        // Null info is ignored and the section's visibility is left unchanged.
        if (null == wifiConnectionInfo) {
            return;
        }

        // Showing the section undoes a GONE set by an earlier MOBILE or other base-connection
        // change.
        wifiLayout.setVisibility(View.VISIBLE);

        final TextView itemSsid = (TextView) wifiSsidLayout.findViewById(R.id.textValue);
        // A null SSID or BSSID is shown as empty text.
        itemSsid.setText(null != wifiConnectionInfo.getSsid() ? wifiConnectionInfo.getSsid() : "");
        final TextView itemBssid = (TextView) wifiBssidLayout.findViewById(R.id.textValue);
        itemBssid.setText(null != wifiConnectionInfo.getBssid() ? wifiConnectionInfo.getBssid() : "");

        final TextView itemSigStr = (TextView) wifiSigStrLayout.findViewById(R.id.textValue);
        itemSigStr.setText(getString(R.string.connectionInfo_dialog_simpleContent_format,
                wifiConnectionInfo.getRssi()
        ));
        // The Wi-Fi row's own bar uses the level on a 0 to 4 scale, like the mobile bars.
        updateProgressBar(wifiSigStrLayout, 4, wifiConnectionInfo.getLevel());

        // The top bar follows the Wi-Fi level only while Wi-Fi reports itself enabled; otherwise
        // the bar keeps its last value.
        if (wifiConnectionInfo.isEnabled()) {
            updateProgressBar(sigStrLayout, 4, wifiConnectionInfo.getLevel());
        }
    }

    /**
     * Assigned when the fragment is constructed, so it already exists when onCreateView attaches
     * it to the button.
     */
    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The OK handler is optional. dismiss() runs whether or not one is set.
            if(null != okHandler) {
                okHandler.handle();
            }
            dismiss();
        }
    };

    /**
     * Holds the last animator started for each row, keyed by the row layout's id, so a new update
     * can cancel a running one.
     */
    private SparseArray<ObjectAnimator> progressAnimators = new SparseArray<>();

    // Colours the row's progress bar by the ratio cur / max and animates it to the new value.
    private void updateProgressBar(LinearLayout layout, float max, float cur) {
        // Returns early when the fragment is detached, because the drawables are loaded through
        // the activity's resources.
        final FragmentActivity activity = getActivity();
        if(null == activity) {
            return;
        }

        // Rows that are not visible are skipped. Their bars stay unchanged until a later call
        // finds the row visible.
        if(layout.getVisibility() == View.VISIBLE) {
            final ProgressBar progressBar = ((ProgressBar) layout.findViewById(R.id.progressValue));

            if (null != progressBar) {
                // With max 100, progress is a percentage. perc times 100 is truncated to an int,
                // so level 2 of 4 gives perc 0.5 and progress 50.
                progressBar.setMax(100);
                float perc = cur / max;

                int drawableId = R.drawable.progress_horizontal;
                // The thresholds are strict. On a max of 4, level 4 (1.0) is green, level 3 (0.75)
                // is yellow, level 2 (0.5) is orange and level 1 (0.25) is red. Level 0 or below
                // keeps the default drawable.
                if (perc > 0.75) {
                    drawableId = R.drawable.progress_horizontal_green;
                } else if (perc > 0.5) {
                    drawableId = R.drawable.progress_horizontal_yellow;
                } else if (perc > 0.25) {
                    drawableId = R.drawable.progress_horizontal_orange;
                } else if (perc > 0) {
                    drawableId = R.drawable.progress_horizontal_red;
                }

                progressBar.setProgressDrawable(activity.getResources().getDrawable(drawableId));

                // The row's previous animator is fetched before the new one starts, so it can be
                // cancelled and stops writing progress over the new animation.
                ObjectAnimator oldAnimator = progressAnimators.get(layout.getId());

                // ObjectAnimator drives the "progress" property through the bar's setProgress. The
                // start value is the bar's current progress, so an interrupted animation continues
                // from where the bar stands instead of jumping.
                ObjectAnimator animator = ObjectAnimator.ofObject(progressBar, "progress", new TypeEvaluator<Integer>() {
                    @Override
                    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                        // Linear integer interpolation: from 25 to 75 at fraction 0.5 gives 25 +
                        // 0.5 × 50 = 50.
                        return (int) (startValue + (fraction * (endValue - startValue)));
                    }
                }, progressBar.getProgress(), (int) (perc * 100));


                // Both branches use the same 250 ms animation; they differ only in cancelling the
                // previous one.
                if (null != oldAnimator) {
                    oldAnimator.cancel();
                    animator.setDuration(250);
                    animator.start();
                } else {
                    animator.setDuration(250);
                    animator.start();
                }

                // Animators are keyed by the row layout's id: every row's bar has the same id
                // progressValue, so each row keeps its own slot.
                progressAnimators.put(layout.getId(), animator);
            }
        }
    }

    @Override
    public void onResume() {
        // Because onPause removes the handler, resuming adds it back and replays the current base
        // connection, which refills every section from the helper.
        super.onResume();
        if(null != connectionHelper) {
            connectionHelper.addChangeHandler(this);
            
            if(null != connectionHelper.getBaseNetworkConnection()) {
                onBaseNetworkConnectionChanged(connectionHelper.getBaseNetworkConnection());
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The handler is removed before the view goes away, so callbacks do not write into
        // detached rows.
        if(null != connectionHelper) {
            connectionHelper.removeChangeHandler(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The handler is removed before delegating to super, as in onDestroyView().
        if(null != connectionHelper) {
            connectionHelper.removeChangeHandler(this);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The handler is removed before delegating to super, as in onDestroyView().
        if(null != connectionHelper) {
            connectionHelper.removeChangeHandler(this);
        }
        super.onPause();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissing also unregisters the handler, so a dismissed dialog stops receiving updates.
        if(null != connectionHelper) {
            connectionHelper.removeChangeHandler(this);
        }
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog built by super is styled by UIUtils.styleDialogDividers before it is
        // returned; the theme from the constructor is already applied.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        UIUtils.styleDialogDividers(dialog);
        return dialog;
    }
}
