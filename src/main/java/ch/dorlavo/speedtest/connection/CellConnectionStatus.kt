/*
 * Wraps the four CellInfo connection constants in an enum so an integer status can be mapped back
 * to an entry and its string.
 */
package ch.dorlavo.speedtest.connection

import android.telephony.CellInfo

/** CellInfo's connection status, with the string sent to the Dart side. */
enum class CellConnectionStatus(val status: Int, val value: String) {
    NONE(CellInfo.CONNECTION_NONE, "none"),
    PRIMARY_SERVING(CellInfo.CONNECTION_PRIMARY_SERVING, "primaryServing"),
    SECONDARY_SERVING(CellInfo.CONNECTION_SECONDARY_SERVING, "secondaryServing"),
    UNKNOWN(CellInfo.CONNECTION_UNKNOWN, "unknown");

    companion object {
        /**
         * Linear search; an unknown number gives null, not UNKNOWN.
         */
        fun fromCellConnectionStatus(status: Int): CellConnectionStatus? =
            values().firstOrNull { it.status == status }
    }
}
