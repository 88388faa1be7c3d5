/*
 * Extends SystemInfo with optional Windows naming, version, processor width, install and uptime
 * timestamps and device vendor and model, each null unless supplied. equals, hashCode and toString
 * are written out over the four base values plus all eight extras in one fixed order, with
 * toString building on the base class's output. detectedAddressWidth is overridden so a width
 * reported by the OS takes precedence over the one SystemInfo computes.
 */
package ch.dorlavo.speedtest.library.utils.os

import java.time.LocalDateTime

/*
 * ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows.kt
 *
 * Windows-specific details about the host OS and its runtime environment
 *
 */
data class SystemInfoWindows(
    override val osName: String,
    override val osVersion: String,
    override val osArchitecture: String,

    override val detailed: Boolean = true,

    val osDetailedName: String? = null,
    val osDetailedVersion: String? = null,
    val osDisplayVersion: String? = null,

    val osProcessorAddressWidth: Int? = null,

    val osUpSince: LocalDateTime? = null,
    val osInstallDate: LocalDateTime? = null,

    val deviceVendor: String? = null,
    val deviceModel: String? = null
) : SystemInfo(osName, osVersion, osArchitecture, detailed) {


    /**
     * Only another SystemInfoWindows can be equal, so a SystemInfoMac with identical base fields
     * returns false.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is SystemInfoWindows) {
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
        if (this.osDetailedName != other.osDetailedName) {
            return false
        }
        if (this.osDetailedVersion != other.osDetailedVersion) {
            return false
        }
        if (this.osDisplayVersion != other.osDisplayVersion) {
            return false
        }
        // On Int? the == operator compares values, not boxes, so two separately boxed 64s are
        // equal.
        if (this.osProcessorAddressWidth != other.osProcessorAddressWidth) {
            return false
        }
        if (this.osUpSince != other.osUpSince) {
            return false
        }
        if (this.osInstallDate != other.osInstallDate) {
            return false
        }
        if (this.deviceVendor != other.deviceVendor) {
            return false
        }
        if (this.deviceModel != other.deviceModel) {
            return false
        }
        return true
    }


    override fun hashCode(): Int {
        var hash = 31 * this.osName.hashCode() + this.osVersion.hashCode()
        hash = 31 * hash + this.osArchitecture.hashCode()
        hash = 31 * hash + (if (this.detailed) 1 else 0)

        hash = 31 * hash + (this.osDetailedName?.hashCode() ?: 0)
        hash = 31 * hash + (this.osDetailedVersion?.hashCode() ?: 0)
        hash = 31 * hash + (this.osDisplayVersion?.hashCode() ?: 0)

        // Int.hashCode is the value itself, so a width of 64 adds 64 and null adds 0.
        hash = 31 * hash + (this.osProcessorAddressWidth?.hashCode() ?: 0)

        hash = 31 * hash + (this.osUpSince?.hashCode() ?: 0)
        hash = 31 * hash + (this.osInstallDate?.hashCode() ?: 0)

        hash = 31 * hash + (this.deviceVendor?.hashCode() ?: 0)
        hash = 31 * hash + (this.deviceModel?.hashCode() ?: 0)

        return hash
    }


    /**
     * Returns osProcessorAddressWidth whenever it is set, otherwise super's value: detected 32
     * with OS width 64 gives 64; with OS width null, osAddressWidth becomes 32 and 32 is returned.
     */
    override val detectedAddressWidth: Int get() {
        val detectedWidth = super.detectedAddressWidth
        val osAddressWidth = this.osProcessorAddressWidth ?: detectedWidth

        // The else branch runs only when both widths are equal, so the result is always the OS
        // value when one is set.
        return if (detectedWidth != osAddressWidth) osAddressWidth
        else detectedWidth
    }


    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(super.toString()).append(" ")

        sb.append("osDetailedName = '").append(this.osDetailedName).append("' ")
        sb.append("osDetailedVersion = '").append(this.osDetailedVersion).append("' ")
        sb.append("osDisplayVersion = '").append(this.osDisplayVersion).append("' ")

        // The width sits inside quotes like the strings, so it prints as '64' or 'null'.
        sb.append("osProcessorAddressWidth = '").append(this.osProcessorAddressWidth).append("' ")

        sb.append("osUpSince = '").append(this.osUpSince).append("' ")
        sb.append("osInstallDate = '").append(this.osInstallDate).append("' ")

        sb.append("deviceVendor = '").append(this.deviceVendor).append("' ")
        sb.append("deviceModel = '").append(this.deviceModel).append("'")

        return sb.toString()
    }
}
