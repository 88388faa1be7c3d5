/*
 * Turns an SSID and its BSSIDs into a nested map, each BSSID through its own toMap.
 */
package ch.dorlavo.speedtest.connection

data class SSIDInfo(val ssid: String, val bssids: List<BSSIDInfo>) {
    fun toMap(): Map<String, Any> {
        return mapOf(
            "ssid" to ssid,
            "bssids" to bssids.map { it.toMap() }
        )
    }
}
