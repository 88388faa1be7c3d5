/*
 * Base for telephony change callbacks: all five hooks are open with empty bodies, so a subclass
 * overrides only the events it cares about. Each hook receives a TelephonyHelper together with the
 * changed value.
 */
package ch.dorlavo.speedtest.connection

import android.telephony.CellLocation
import android.telephony.SignalStrength

abstract class TelephonyChangeHandler {
    /** callback methods */

    open fun onSignalStrengthsChanged(helper: TelephonyHelper, signalStrength: SignalStrength) {
    }

    open fun onCellLocationChanged(helper: TelephonyHelper, cellLocation: CellLocation) {
    }

    open fun onConnectionInfoChanged(
            helper: TelephonyHelper,
            connectionInfo: MobileConnectionInfo,
    ) {
    }

    open fun onIsPresentChanged(
            helper: TelephonyHelper,
            present: Boolean,
    ) {
    }

    open fun onIsActiveChanged(helper: TelephonyHelper, active: Boolean) {
    }
}
