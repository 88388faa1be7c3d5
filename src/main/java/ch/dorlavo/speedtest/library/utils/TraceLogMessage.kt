/*
 * Wraps any value, null included, in a function returning it unchanged.
 */
package ch.dorlavo.speedtest.library.utils

class TraceLogMessage(private val message: Any?) : () -> Any? {
    override operator fun invoke(): Any? = message
}
