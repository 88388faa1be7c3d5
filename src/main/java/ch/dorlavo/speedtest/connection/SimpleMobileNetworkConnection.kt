/*
 * Groups detailed mobile network technologies into coarse generations (2G to 5G, or "--" for
 * unknown) through the vararg list each constant declares. Lookups go from a detailed connection,
 * or from its integer state, to the first constant whose list contains it. Hits are cached in a
 * shared SparseArray keyed by state.
 */
package ch.dorlavo.speedtest.connection

import android.util.SparseArray
import ch.dorlavo.speedtest.connection.MobileNetworkConnection.*

enum class SimpleMobileNetworkConnection(
        val value: String,
        vararg mapped: MobileNetworkConnection) {

    UNKNOWN("--", MobileNetworkConnection.UNKNOWN),
    TYPE_2G("2G", GPRS, EDGE),
    TYPE_3G(
            "3G",
            EHRPD,
            MobileNetworkConnection._1xRTT,
            CDMA,
            EVDO_0,
            EVDO_A,
            EVDO_B,
            HSDPA,
            HSPA,
            HSPAP,
            HSUPA,
            IDEN,
            UMTS),
    TYPE_4G("4G", LTE, NR_LITE, LTE_AP_O, LTE_CA_O),
    TYPE_5G("5G", NR, NR_LTE, NR_A_O, NR_NSA_O);

    val mappedTo: List<MobileNetworkConnection> =
            if (mapped.isNullOrEmpty()) listOf() else mapped.asList()

    companion object {

        private val mapping = SparseArray<SimpleMobileNetworkConnection>()

        fun byMobilNetworkConnection(
                nwc: MobileNetworkConnection?
        ): SimpleMobileNetworkConnection? {
            if (nwc == null) return null

            // A cache hit returns at once. A miss falls through to a linear scan of all constants,
            // and the first match is stored so later lookups skip the scan.
            var connection = mapping[nwc.state]
            if (connection != null) return connection

            for (simpleConnection in values()) {
                if (simpleConnection.mappedTo.contains(nwc)) {
                    mapping.put(nwc.state, simpleConnection)
                    return simpleConnection
                }
            }

            // Reached when no constant lists the technology; such misses are not cached.
            return null
        }

        fun byMobilNetworkConnectionState(nwcState: Int): SimpleMobileNetworkConnection? {
            val connection = MobileNetworkConnection.byMobileNetworkConnectionState(nwcState)
            return if (connection != null) byMobilNetworkConnection(connection) else null
        }
    }
}
