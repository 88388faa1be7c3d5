package ch.dorlavo.speedtest.library.measurement.irtt

import java.nio.file.Paths
import java.time.Duration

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
