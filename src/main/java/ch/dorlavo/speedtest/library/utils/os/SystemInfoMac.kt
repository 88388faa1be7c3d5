/*
 * Extends SystemInfo with optional Mac build, kernel, uptime and device fields, each null unless
 * the caller supplies it. Value semantics are written out by hand: equals and hashCode cover the
 * four base constructor values plus all six extras in one fixed order, so instances with the same
 * fields compare and hash alike, and toString appends the extras after the base class's text.
 */
package ch.dorlavo.speedtest.library.utils.os

import java.time.LocalDateTime

/*
 * ch.dorlavo.speedtest.library.utils.os.SystemInfoMac.kt
 *
 * Mac-specific details about the host OS and its runtime environment
 *
 */
data class SystemInfoMac(
    override val osName: String,
    override val osVersion: String,
    override val osArchitecture: String,

    override val detailed: Boolean = true,

    val osProductVersion: String? = null,
    val osBuildVersion: String? = null,
    val kernelVersion: String? = null,
    val osUpSince: LocalDateTime? = null,

    val deviceModel: String? = null,
    val deviceName: String? = null
) : SystemInfo(osName, osVersion, osArchitecture, detailed) {


    /**
     * Only another SystemInfoMac can be equal, so a SystemInfoWindows with the same base fields
     * fails the type check; nullable fields compare with ==, so two nulls match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is SystemInfoMac) {
            return false
        }
        if (this.osName != other.osName) {
            return false
        }
        if (this.osVersion != other.osVersion) {
            return false
        }
        if (this.osArchitecture != other.osArchitecture) {
            return false
        }
        if (this.detailed != other.detailed) {
            return false
        }
        if (this.osProductVersion != other.osProductVersion) {
            return false
        }
        if (this.osBuildVersion != other.osBuildVersion) {
            return false
        }
        if (this.kernelVersion != other.kernelVersion) {
            return false
        }
        // LocalDateTime equality is exact to the nanosecond, so boot times that differ by any
        // fraction make the objects unequal.
        if (this.osUpSince != other.osUpSince) {
            return false
        }
        if (this.deviceModel != other.deviceModel) {
            return false
        }
        if (this.deviceName != other.deviceName) {
            return false
        }
        return true
    }


    /**
     * Folds each field into a running value with multiplier 31, in the same order equals checks
     * them, and Int arithmetic wraps silently on overflow; a null adds 0 and detailed adds 1 or 0,
     * e.g. with h after the first three fields, detailed = true gives 31 * h + 1.
     */
    override fun hashCode(): Int {
        var hash = 31 * this.osName.hashCode() + this.osVersion.hashCode()
        hash = 31 * hash + this.osArchitecture.hashCode()
        hash = 31 * hash + (if (this.detailed) 1 else 0)

        hash = 31 * hash + (this.osProductVersion?.hashCode() ?: 0)
        hash = 31 * hash + (this.osBuildVersion?.hashCode() ?: 0)
        hash = 31 * hash + (this.kernelVersion?.hashCode() ?: 0)
        hash = 31 * hash + (this.osUpSince?.hashCode() ?: 0)

        hash = 31 * hash + (this.deviceModel?.hashCode() ?: 0)
        hash = 31 * hash + (this.deviceName?.hashCode() ?: 0)

        return hash
    }


    /**
     * StringBuilder writes a null field as the text null, so an unset kernelVersion shows as
     * kernelVersion = 'null'.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(super.toString()).append(" ")

        sb.append("osProductVersion = '").append(this.osProductVersion).append("' ")
        sb.append("osBuildVersion = '").append(this.osBuildVersion).append("' ")
        sb.append("kernelVersion = '").append(this.kernelVersion).append("' ")
        sb.append("osUpSince = '").append(this.osUpSince).append("' ")

        sb.append("deviceModel = '").append(this.deviceModel).append("' ")
        // The last entry has no trailing space.
        sb.append("deviceName = '").append(this.deviceName).append("'")

        return sb.toString()
    }
}
