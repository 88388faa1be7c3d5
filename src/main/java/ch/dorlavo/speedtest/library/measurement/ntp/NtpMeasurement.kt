/*
 * Measures NTP round trips against one configured server, collecting everything in one NtpResult
 * that both getters return. prepareMeasurement must run first: it sets the client timeout, marks
 * the result invalid and resolves the server address. runMeasurement then opens the UDP client,
 * sends numChecks requests through internalMeasurement and closes the client again. Each answered
 * request adds a round-trip time, the server transmit time and the computed delay, and the result
 * is marked valid only when no request timed out.
 */
package ch.dorlavo.speedtest.library.measurement.ntp

import ch.dorlavo.speedtest.library.measurement.Measurement
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger
import java.net.InetAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.apache.commons.net.ntp.NTPUDPClient
import org.apache.commons.net.ntp.TimeInfo

class NtpMeasurement(private val config: NtpMeasurementConfig) : Measurement<NtpResult> {

    private val logger: SpeedtestLogger by lazy { createSpeedtestLogger(this) }

    private val result: NtpResult = NtpResult()

    override fun getResult(): NtpResult = result

    override fun getCurrentResult(): NtpResult = result

    private val ntpClient: NTPUDPClient = NTPUDPClient()

    private var ntpServerAddress: InetAddress? = null

    /**
     * Returns false only on a timeout; each success appends to responseTimesMs and to metaData, so
     * the two lists grow in step, while other exceptions reach runMeasurement.
     */
    private fun internalMeasurement(): Boolean {
        val timeInfo: TimeInfo
        try {
            val beforeResponse = System.nanoTime()
            timeInfo = ntpClient.getTime(ntpServerAddress)
            val afterResponse = System.nanoTime()

            // Converts nanoseconds to milliseconds, e.g. 12_500_000 ns gives 12.5 ms.
            result.responseTimesMs.add((afterResponse - beforeResponse) / 1e6)

        } catch (ste: SocketTimeoutException) {
            logger.debug("timeout while waiting for ntp response", ste)
            return false // as we failed, we return false
        }

        // Fills in the delay that is read just below.
        timeInfo.computeDetails()

        result.metaData.add(
            NtpMetaData(
                timeInfo.message.transmitTimeStamp.time,
                timeInfo.delay
            )
        )

        return true
    }

    override fun prepareMeasurement() {
        // Converts seconds to milliseconds, e.g. the default of 10 gives 10000.
        ntpClient.setDefaultTimeout(config.timeoutSec * 1000)
        // Reset here so that a failed lookup or an aborted run leaves the result invalid.
        result.isValid = false

        try {
            // If the lookup fails, the address is not reassigned, and runMeasurement returns early
            // when it is still null.
            ntpServerAddress = InetAddress.getByName(config.ntpServer)
        } catch (uhe: UnknownHostException) {
            logger.error("unable to lookup ntp server: ${config.ntpServer}")
        }
    }

    override fun runMeasurement() {
        if (ntpServerAddress==null) {
            logger.warn("cannot run measurement with unknown ntp server")
            return
        }

        try {
            ntpClient.open()

            // A single timeout marks the whole run invalid, but the remaining checks still run; a
            // numChecks of zero leaves the result valid with empty lists.
            var measurementWasValid = true
            repeat(config.numChecks) {
                if (!internalMeasurement()) {
                    measurementWasValid = false
                }
            }
            result.isValid = measurementWasValid

        } catch (se: SocketException) {
            // A socket error during open or a request leaves isValid false from
            // prepareMeasurement, and finally still closes the client.
            logger.error("exception during ntp measurement", se)
        } finally {
            ntpClient.close()
        }
    }

    override fun notifyListener() {
    }
}
