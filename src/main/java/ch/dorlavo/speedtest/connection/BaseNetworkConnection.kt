/*
 * Groups integer network-type codes into broad connection categories, with each constant listing
 * the codes it covers. Lookups search the constants and remember each hit in a SparseArray.
 */
package ch.dorlavo.speedtest.connection

import android.util.SparseArray

enum class BaseNetworkConnection(val value: String, vararg states: Int) {
    UNKNOWN("--"),
    WIFI("WiFi", 1),
    WIMAX("WiMAX", 6),
    ETHERNET("Ethernet", 9),
    BLUETOOTH("Bluetooth", 7),
    MOBILE("Mobile", 0, 4, 5, 2, 3)
    ;

    var mappedStates: List<Int> = if(states.isEmpty()) listOf()
        else states.toList()

    companion object {
        private val mapping = SparseArray<BaseNetworkConnection>()

        fun byBaseNetworkConnectionState(state: Int): BaseNetworkConnection? {

            var networkState = mapping.get(state, null)

            if(networkState != null)
                return networkState;

            // Unlisted codes return null and are never cached, so they are searched again on every
            // call; UNKNOWN lists no code and is never returned here.
            for (e in BaseNetworkConnection.values()) if (e.mappedStates.any { it == state }) {
                networkState = e
                mapping.put(state, networkState)
                return networkState
            }

            return null
        }
    }
}
