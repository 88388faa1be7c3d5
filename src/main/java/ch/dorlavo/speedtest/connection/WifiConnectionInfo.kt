package ch.dorlavo.speedtest.connection

import android.net.wifi.WifiInfo

/**
 * Written by ConnectionHelper's network receiver. An rssi of -200 marks no reading, as in the
 * commons copy; level runs from 0 to 4.
 */
class WifiConnectionInfo {
    var timestamp: Long = -1
    var enabled: Boolean = false
    val isEnabled: Boolean
        get() = enabled
    var wifiInfo: WifiInfo? = null
    var ssid: String? = null
    var bssid: String? = null
    var rssi: Int = -200
    var level: Int = 0

    override fun toString(): String =
        "WifiConnectionInfo: [enabled=$enabled, ssid=$ssid, bssid=$bssid, rssi=$rssi, level=$level]"
}
