/*
 * Exception that carries a SystemInfo instance alongside its message and cause.
 */
package ch.dorlavo.speedtest.library.utils.os

class SystemInfoException(
    message: String?,
    cause: Throwable?,
    val baseSystemInfo: SystemInfo
): Exception(message, cause)
