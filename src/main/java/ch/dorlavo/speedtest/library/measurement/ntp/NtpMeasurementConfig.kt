package ch.dorlavo.speedtest.library.measurement.ntp

/**
 * Immutable element, used to provide all required config elements
 * to perform the NTP measurement
 */
data class NtpMeasurementConfig(
    /**
     * NTP hostname or IP address
     */
    val ntpServer: String,

    /**
     * Number of requests to send to the server
     */
    val numChecks: Int = 1,

    /**
     * Timeout in seconds
     */
    val timeoutSec: Int = 10,
)
