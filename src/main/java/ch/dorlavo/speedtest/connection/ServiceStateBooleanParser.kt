/*
 * Turns a text value into Boolean? by dispatching on a type, and the name serves only to label the
 * warning.
 */
package ch.dorlavo.speedtest.connection

import ch.dorlavo.speedtest.speedtest_mobile.logW

// Converts a value taken from the service state text to the requested type
class ServiceStateBooleanParser(private val name: String) : Function1<String, Any?> {
    override fun invoke(string: String): Any? {
        // The subject is always Boolean::class, so only the toBoolean branch runs: "True" gives
        // true, while "0" or an empty string give false.
        val value = when (Boolean::class) {
            Short::class   -> string.toShortOrNull()
            Int::class     -> string.toIntOrNull()
            Long::class    -> string.toLongOrNull()
            Float::class   -> string.toFloatOrNull()
            Double::class  -> string.toDoubleOrNull()
            Boolean::class -> string.toBoolean()
            String::class  -> string
            else           -> {
                string.logW("Unsupported type for '$name': ${Boolean::class}")
                null
            }
        }
        // The cast succeeds because the selected branch always yields a Boolean.
        return value as Boolean?
    }
}
