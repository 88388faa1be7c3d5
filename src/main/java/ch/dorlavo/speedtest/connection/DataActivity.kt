/*
 * Wraps the TelephonyManager data-activity constants in an enum so raw values from the platform
 * can be turned back into a constant. The reverse lookup memoizes each successful match in a
 * SparseArray keyed by the raw value.
 */
package ch.dorlavo.speedtest.connection

import android.telephony.TelephonyManager.DATA_ACTIVITY_DORMANT
import android.telephony.TelephonyManager.DATA_ACTIVITY_IN
import android.telephony.TelephonyManager.DATA_ACTIVITY_INOUT
import android.telephony.TelephonyManager.DATA_ACTIVITY_NONE
import android.telephony.TelephonyManager.DATA_ACTIVITY_OUT
import android.util.SparseArray

 enum class DataActivity(val state: Int) {
    NONE        (DATA_ACTIVITY_NONE),
    DORMANT     (DATA_ACTIVITY_DORMANT),
    IN          (DATA_ACTIVITY_IN),
    IN_OUT      (DATA_ACTIVITY_INOUT),
    OUT         (DATA_ACTIVITY_OUT),

    ;

    companion object {

        private val mapping = SparseArray<DataActivity>()

        fun byDataActivityState(state: Int): DataActivity? {
            var dataActivity = mapping.get(state, null)
            // Only matches are stored; a value that fits no constant returns null and repeats the
            // linear search on every call.
            if (dataActivity == null) {
                dataActivity = values().firstOrNull { it.state == state }
                if (dataActivity != null) mapping.put(state, dataActivity)
            }
            return dataActivity
        }
    }


}
