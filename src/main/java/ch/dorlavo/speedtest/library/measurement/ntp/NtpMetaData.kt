package ch.dorlavo.speedtest.library.measurement.ntp

/**
 * One entry per successful check, in the same order as responseTimesMs.
 */
data class NtpMetaData(
    /**
     * Server time reported in the NTP response
     */
    val serverTime: Long,
    /**
     * Network lag passed between sending and receiving a package
     */
    val networkLag: Long
)
