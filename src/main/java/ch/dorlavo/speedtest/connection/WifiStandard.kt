/*
 * Maps ScanResult Wi-Fi standard constants to 802.11 names; fromValue turns an integer back into
 * an entry.
 */
package ch.dorlavo.speedtest.connection

import android.net.wifi.ScanResult

/** ScanResult's Wi-Fi standards, with the string sent to the Dart side. */
enum class WifiStandard(val value: Int, val string: String) {
    /**
     * UNKNOWN takes ScanResult's own unknown constant, so fromValue returns it for that number.
     */
    UNKNOWN(ScanResult.WIFI_STANDARD_UNKNOWN, "unknown"),
    LEGACY(ScanResult.WIFI_STANDARD_LEGACY, "802.11a/b/g"),
    IEEE80211N(ScanResult.WIFI_STANDARD_11N, "802.11n"),
    IEEE80211AC(ScanResult.WIFI_STANDARD_11AC, "802.11ac"),
    IEEE80211AX(ScanResult.WIFI_STANDARD_11AX, "802.11ax"),
    IEEE80211AD(ScanResult.WIFI_STANDARD_11AD, "802.11ad"),
    IEEE80211BE(ScanResult.WIFI_STANDARD_11BE, "802.11be");

    companion object {
        /**
         * Numbers matching no entry give null.
         */
        fun fromValue(value: Int): WifiStandard? = values().firstOrNull { it.value == value }
    }
}
