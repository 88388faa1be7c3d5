/*
 * Linux-specific SystemInfo as a data class, so equality covers every constructor property. It
 * overrides the base properties, defaults detailed to true, and adds optional fields that stay
 * null unless passed in.
 */
package ch.dorlavo.speedtest.library.utils.os

import java.time.LocalDateTime

data class SystemInfoLinux(
    override val osName: String,
    override val osVersion: String,
    override val osArchitecture: String,
    override val detailed: Boolean = true,
    val osDetailedName: String? = null,
    val osUpSince: LocalDateTime? = null,
    val kernelRelease: String? = null,
    val kernelVersion: String? = null,
    val deviceVendor: String? = null,
    val deviceModel: String? = null
) : SystemInfo(osName, osVersion, osArchitecture, detailed) {
    /**
     * The extra fields are appended after the base description, and null values print as 'null'.
     */
    override fun toString(): String =
        super.toString() + " osDetailedName = '$osDetailedName' osUpSince = '$osUpSince' " +
                "kernelRelease = '$kernelRelease' kernelVersion = '$kernelVersion' " +
                "deviceVendor = '$deviceVendor' deviceModel = '$deviceModel'"
}
