/*
 * Calls a reflected method on the stored target, spreading the stored arguments as its parameters.
 */
package ch.dorlavo.speedtest.connection

import java.lang.reflect.Method

class LteMethodInvoker(private val target: Any?, private val arguments: Array<Any?>) : Function1<Method, Any?> {
    override fun invoke(method: Method): Any? {
        return method(target, *arguments)
    }
}
