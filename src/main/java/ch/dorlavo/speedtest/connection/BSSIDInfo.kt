/*
 * Holds one scanned access point's radio readings and can flatten them into a string-keyed map for
 * passing on as plain values. A companion helper converts a scan timestamp counted from boot into
 * wall-clock milliseconds.
 */
package ch.dorlavo.speedtest.connection

import android.os.SystemClock

data class BSSIDInfo(
    val bssid: String,
    val level: Int,
    val centerFreq0: Int?,
    val centerFreq1: Int?,
    val channelWidth: WifiChannelWidth,
    val frequency: Int,
    val channelCenterFreq0: Int?,
    val channelCenterFreq1: Int?,
    val timestamp: Long,
    val scanRealTimestamp: Long,
    val wifiStandard: WifiStandard,
    val wifiStandardRaw: Int?,
    val signalLevel: Int?,
    val wifiBand: String?,
    val wifiChannel: Int,
    val wifiChannelCalculated: Int,
    val rawString: String? = null,
) {
    /**
     * Keys repeat the property names; channelWidth and wifiStandard are emitted through their
     * `string` property rather than as the objects themselves.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "bssid" to this.bssid,
            "level" to this.level,
            "centerFreq0" to this.centerFreq0,
            "centerFreq1" to this.centerFreq1,
            "channelWidth" to this.channelWidth.string,
            "frequency" to this.frequency,
            "channelCenterFreq0" to this.channelCenterFreq0,
            "channelCenterFreq1" to this.channelCenterFreq1,
            "timestamp" to this.timestamp,
            "scanRealTimestamp" to this.scanRealTimestamp,
            "wifiStandard" to this.wifiStandard.string,
            "wifiStandardRaw" to this.wifiStandardRaw,
            "signalLevel" to this.signalLevel,
            "wifiBand" to this.wifiBand,
            "wifiChannel" to this.wifiChannel,
            "wifiChannelCalculated" to this.wifiChannelCalculated,
            "rawString" to this.rawString
        )
    }

    companion object {
        /**
         * Calculates the real wall-clock time of a Wi-Fi scan, based on the reported timestamp.
         *
         * The `scanTimestamp` is reported as the time since boot in microseconds.
         */
        fun computeScanRealTimestamp(scanTimestamp: Long): Long {
            // Microseconds become milliseconds; integer division drops the sub-millisecond
            // remainder.
            val scanTimestampMillis = scanTimestamp / 1000

            val systemTime  = System.currentTimeMillis()
            val elapsedTime = SystemClock.elapsedRealtime()

            // systemTime minus elapsedTime is the boot moment on the wall clock, and adding the
            // scan offset dates the scan. Example: 1,000,000 - 60,000 + 50,000 (from 50,000,000
            // µs) = 990,000, ten seconds before now.
            return systemTime - elapsedTime + scanTimestampMillis
        }
    }
}
