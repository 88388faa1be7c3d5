/*
 * Holds one Logger, built once by createLogger(this) on first access.
 */
package ch.dorlavo.speedtest.library.utils

import org.apache.logging.log4j.Logger

object WithLogger {
    val logger : Logger by lazy { createLogger(this) }
}
