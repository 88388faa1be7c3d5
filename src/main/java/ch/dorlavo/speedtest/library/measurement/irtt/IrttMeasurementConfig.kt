package ch.dorlavo.speedtest.library.measurement.irtt

import ch.dorlavo.speedtest.library.exception.PerformanceException
import java.net.InetAddress
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration

/**
 * Configuration for the [IrttMeasurement].
 */
data class IrttMeasurementConfig(
    val irttCommandDirectory: Path,
    val targetHostname: String,
    val interval: Duration,
    val duration: Duration,
    val targetIp: InetAddress? = null,
    val forceIPv4: Boolean = false,
    val forceIPv6: Boolean = false,
    val port: Int? = null,
) {
    /**
     * Validates the configuration.
     *
     * @return this configuration including required adjustments.
     * @throws PerformanceException If this configuration is invalid.
     */
    @Throws(PerformanceException::class)
    fun validate(): IrttMeasurementConfig {
        // Only the empty string is rejected; a blank name passes.
        if (targetHostname.isEmpty()) {
            throw PerformanceException("Illegal configuration: The target Hostname must not be null or empty!")
        }
        if (forceIPv4 && forceIPv6) {
            throw PerformanceException(
                "Illegal configuration: Can't force both the usage of IPv4 and IPv6!",
            )
        }

        // Adjustments are made on copies, so this instance is never changed.
        var updatedConfig = this

        // Set minimum Interval, if the value is too low
        if (updatedConfig.interval.toMillis() < 100) {
            updatedConfig = updatedConfig.copy(interval = defaultIrttMeasurementConfig.interval)
        }

        // Set minimum Duration, if the value is too low
        if (updatedConfig.duration.toMillis() < 1_000) {
            updatedConfig = updatedConfig.copy(duration = defaultIrttMeasurementConfig.duration)
        }

        return updatedConfig
    }
}

/**
 * Built once when this file's class loads. The directory sits under the user.home property, so an
 * unset property makes initialization fail.
 */
val defaultIrttMeasurementConfig: IrttMeasurementConfig =
    IrttMeasurementConfig(
        Paths.get(System.getProperty("user.home"), ".dorlavo", "performance"),
        "measurement.server.example",
        Duration.ofMillis(100),
        Duration.ofSeconds(1),
        null,
        false,
        false,
        null,
    )
