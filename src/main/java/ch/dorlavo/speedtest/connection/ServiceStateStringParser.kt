/*
 * Turns a text value into String? by dispatching on a type, and the name serves only to label the
 * warning.
 */
package ch.dorlavo.speedtest.connection

import ch.dorlavo.speedtest.speedtest_mobile.logW

// Converts a value taken from the service state text to the requested type
class ServiceStateStringParser(private val name: String) : Function1<String, Any?> {
    override fun invoke(string: String): Any? {
        // The subject is always String::class, so the input passes through unchanged: "-71" stays
        // the text "-71" and is not converted to a number.
        val value = when (String::class) {
            Short::class   -> string.toShortOrNull()
            Int::class     -> string.toIntOrNull()
            Long::class    -> string.toLongOrNull()
            Float::class   -> string.toFloatOrNull()
            Double::class  -> string.toDoubleOrNull()
            Boolean::class -> string.toBoolean()
            String::class  -> string
            else           -> {
                string.logW("Unsupported type for '$name': ${String::class}")
                null
            }
        }
        // The cast succeeds because the selected branch returns the original non-null string.
        return value as String?
    }
}
