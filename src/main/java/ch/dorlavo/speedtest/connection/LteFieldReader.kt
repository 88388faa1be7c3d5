/*
 * Reads a reflected field from the stored target and casts the value to Boolean?, so other value
 * types throw.
 */
package ch.dorlavo.speedtest.connection

import java.lang.reflect.Field

class LteFieldReader(private val target: Any?) : Function1<Field, Any?> {
    override fun invoke(field: Field): Any? {
        return field[target] as Boolean?
    }
}
