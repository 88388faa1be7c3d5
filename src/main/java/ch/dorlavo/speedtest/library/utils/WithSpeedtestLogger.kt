/*
 * Holds one SpeedtestLogger, built once by createSpeedtestLogger on first access.
 */
package ch.dorlavo.speedtest.library.utils

object WithSpeedtestLogger {
    val logger : SpeedtestLogger by lazy { createSpeedtestLogger(WithSpeedtestLogger) }
}
