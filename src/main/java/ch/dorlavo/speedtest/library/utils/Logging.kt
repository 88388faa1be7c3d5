package ch.dorlavo.speedtest.library.utils

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * The SpeedtestLogger for the given object (or class), named after its class and chosen by
 * SpeedtestLoggerFactory.
 */
fun Any.createSpeedtestLogger(target: Any = this): SpeedtestLogger =
    SpeedtestLoggerFactory.getLogger(if (target is Class<*>) target else target.javaClass)

/**
 * The Log4j logger named after the given object's class.
 */
fun Any.createLogger(target: Any = this): Logger =
    LogManager.getLogger(if (target is Class<*>) target else target.javaClass)
