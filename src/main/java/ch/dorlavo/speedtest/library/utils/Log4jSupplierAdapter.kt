/*
 * Exposes a Kotlin function as a Log4j Supplier, calling it on each get.
 */
package ch.dorlavo.speedtest.library.utils

import org.apache.logging.log4j.util.Supplier

class Log4jSupplierAdapter(private val function: () -> Any?) : Supplier<Any?> {
    override fun get(): Any? = function()
}
