/*
 * Maps ScanResult channel-width constants to labels, with fromValue turning an integer width back
 * into an entry.
 */
package ch.dorlavo.speedtest.connection

import android.net.wifi.ScanResult

/** ScanResult's channel widths, with the string sent to the Dart side. */
enum class WifiChannelWidth(val value: Int, val string: String) {
    /**
     * UNKNOWN carries -1, a number of its own rather than a ScanResult constant.
     */
    UNKNOWN(-1, "unknown"),
    WIDTH_20MHZ(ScanResult.CHANNEL_WIDTH_20MHZ, "20 MHz"),
    WIDTH_40MHZ(ScanResult.CHANNEL_WIDTH_40MHZ, "40 MHz"),
    WIDTH_80MHZ(ScanResult.CHANNEL_WIDTH_80MHZ, "80 MHz"),
    WIDTH_160MHZ(ScanResult.CHANNEL_WIDTH_160MHZ, "160 MHz"),
    WIDTH_80MHZ_PLUS_MHZ(ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ, "80+80 MHz"),
    WIDTH_320MHZ(ScanResult.CHANNEL_WIDTH_320MHZ, "320 MHz");

    companion object {
        /**
         * Unmatched numbers give null.
         */
        fun fromValue(value: Int): WifiChannelWidth? = values().firstOrNull { it.value == value }
    }
}
