/*
 * Wraps the TelephonyManager data-connection states in an enum and maps a raw state back to its
 * constant. Successful lookups are kept in a SparseArray, so later calls for the same state skip
 * the search.
 */
package ch.dorlavo.speedtest.connection

import android.telephony.TelephonyManager.DATA_CONNECTED
import android.telephony.TelephonyManager.DATA_CONNECTING
import android.telephony.TelephonyManager.DATA_DISCONNECTED
import android.telephony.TelephonyManager.DATA_SUSPENDED
import android.util.SparseArray

 enum class DataConnection(val state: Int) {
    DISCONNECTED(DATA_DISCONNECTED),
    CONNECTING(DATA_CONNECTING),
    CONNECTED(DATA_CONNECTED),
    SUSPENDED(DATA_SUSPENDED),

    ;

    companion object {

        private val mapping = SparseArray<DataConnection>()

        fun byDataConnectionState(state: Int): DataConnection? {
            var dataConnection = mapping.get(state, null)
            // A miss returns null without being cached, so unknown states are searched each time.
            if (dataConnection == null) {
                dataConnection = values().firstOrNull { it.state == state }
                if (dataConnection != null) mapping.put(state, dataConnection)
            }
            return dataConnection
        }
    }

}
