/*
 * Works out the host operating system from JVM system properties and builds a SystemInfo record
 * for Windows, macOS or Unix-like systems, returning null for any other OS name. collect chooses
 * the branch by matching substrings of os.name. Each per-OS collector returns a basic record when
 * detailed is false; otherwise it runs platform tools through execForLines or execForString and
 * merges the parsed values into that record with copy. A command that fails to run yields null
 * output, so a missing tool leaves fields null, while other exceptions reach collect and are
 * rethrown as SystemInfoException.
 */
package ch.dorlavo.speedtest.library.utils.os

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger
import ch.dorlavo.speedtest.library.utils.toDate
import ch.dorlavo.speedtest.library.utils.toLocalDateTime

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit

object GetSystemInfo {
    /**
     * Created on first use, so the logger exists only once a warning or error is actually logged.
     */
    val logger: SpeedtestLogger by lazy { createSpeedtestLogger(GetSystemInfo) }

    /**
     * @param detailed false to only return the OS, version and arch name, true to try and
     * collect additional information.
     */
    @JvmStatic
    @JvmOverloads
    fun collect(detailed: Boolean = false): SystemInfo? {
        // The !! checks run before any try block, so a missing property throws a plain
        // NullPointerException that is not wrapped in SystemInfoException.
        val name = System.getProperty("os.name")!!
        val version = System.getProperty("os.version")!!
        val arch = System.getProperty("os.arch")!!

        var info: SystemInfo? = null
        // The checks run in order, so a name that contains "win" is handled as Windows even if it
        // also matches a later test.
        if (name.lowercase().contains("win")) {
            try {
                info = collectWindows(detailed, name, version, arch)
            } catch (e: Exception) {
                // The record attached to the exception always has detailed set to false, which
                // gives callers the basic OS data even when collection fails.
                throw SystemInfoException(e.message, e, SystemInfoWindows(name, version, arch, false))
            }
        } else if (name.lowercase().contains("mac")) {
            try {
                info = collectMac(detailed, name, version, arch)
            } catch (e: Exception) {
                throw SystemInfoException(e.message, e, SystemInfoMac(name, version, arch, false))
            }
        } else if (name.lowercase().contains("nix") || name.lowercase().contains("nux") || name.lowercase().contains("aix")) {
            try {
                info = collectLinux(detailed, name, version, arch)
            } catch (e: Exception) {
                throw SystemInfoException(e.message, e, SystemInfoLinux(name, version, arch, false))
            }
        }

        return info
    }

    private fun collectLinux(detailed: Boolean, name: String, version: String, arch: String): SystemInfoLinux {
        val nfo = SystemInfoLinux(name, version, arch, detailed)
        if (!detailed) {
            return nfo
        }

        // `uptime -s` prints the boot time as "yyyy-MM-dd HH:mm:ss". Empty output or another
        // format leaves the boot time null.
        val uptimeSeconds = OsCommandTask.findUnixCommand("uptime").orElse(null)?.run {
            // Here this is the path that findUnixCommand resolved. The result is a LocalDateTime
            // despite the variable's name, and it is null when uptime is absent or its output does
            // not parse.
            execForLines(this, "-s")
                ?.firstOrNull()?.trim()
                ?.let { parseDateTime(it, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) }
        }

        // When hostnamectl gives non-empty JSON, only its fields are used and the lsb_release,
        // uname and cat queries below are skipped.
        val hostnamectl = OsCommandTask.findUnixCommand("hostnamectl").orElse(null)
        if (hostnamectl != null) {
            val output = execForString(hostnamectl, "--json=short")
            if (!output.isNullOrEmpty()) {
                // A Jackson parse error is not caught here and surfaces from collect as
                // SystemInfoException. Missing keys or values that are not strings become null
                // through as? String.
                val obj: Map<String, Any> = jacksonObjectMapper().readValue(output, object : TypeReference<Map<String, Any>>() {})

                return nfo.copy(
                    osUpSince = uptimeSeconds,
                    osDetailedName = obj["OperatingSystemPrettyName"] as? String,
                    kernelRelease = obj["KernelRelease"] as? String,
                    kernelVersion = obj["KernelVersion"] as? String,
                    deviceVendor = obj["HardwareVendor"] as? String,
                    deviceModel = obj["HardwareModel"] as? String,
                )
            }
        }

        // This fallback runs only when hostnamectl is absent or prints nothing. lsb_release -d -s
        // prints the distribution description, which is kept untrimmed.
        val osName = OsCommandTask.findUnixCommand("lsb_release").orElse(null)?.run {
            execForString(this, "-d", "-s")
        }
        // uname -r gives the kernel release and -v the version, each taken from the first output
        // line and trimmed. Without uname both values are null.
        val kernel = OsCommandTask.findUnixCommand("uname").orElse(null)?.run {
            val kernelRelease = execForLines(this, "-r")
                ?.firstOrNull()?.trim()

            val kernelVersion = execForLines(this, "-v")
                ?.firstOrNull()?.trim()

            kernelRelease to kernelVersion
        } ?: (null to null)
        // cat is run by name, without findUnixCommand. If it fails to run, execForLines logs the
        // error and the field stays null.
        val hwVendor = execForString("cat", "/sys/devices/virtual/dmi/id/sys_vendor")?.trim()
        val hwModel = execForString("cat", "/sys/devices/virtual/dmi/id/product_name")?.trim()

        return nfo.copy(
            osUpSince = uptimeSeconds,
            osDetailedName = osName,
            kernelRelease = kernel.first,
            kernelVersion = kernel.second,
            deviceVendor = hwVendor,
            deviceModel = hwModel,
        )
    }

    private fun collectMac(detailed: Boolean, name: String, version: String, arch: String): SystemInfoMac {
        val nfo = SystemInfoMac(name, version, arch, detailed)
        if (!detailed) {
            return nfo
        }

        // Truncated to whole seconds. If system_profiler reports no uptime string, the boot time
        // stays equal to the current time.
        var uptime = LocalDateTime.now().withNano(0)
        // Empty output maps to null rather than being handed to Jackson, which would fail on it.
        val data: Map<String, Any>? = OsCommandTask.findUnixCommand("system_profiler").orElse(null)?.run {
            execForString(
                this,
                "-json", "-detailLevel", "full", "SPHardwareDataType", "SPSoftwareDataType",
            )?.let {
                if (it.isNotEmpty()) {
                    jacksonObjectMapper().readValue(it, object : TypeReference<Map<String, Any>>() {})
                } else {
                    null
                }
            }
        }
        val swVerCommand = OsCommandTask.findUnixCommand("sw_vers").orElse(null)

        // Missing sw_vers gives a pair of nulls, so both version fields come out null.
        val os = swVerCommand?.run {
            execForString(this, "-ProductVersion") to execForString(this, "-BuildVersion")
        } ?: (null to null)

        // Each data type is a JSON list, and only its first entry is used. If that entry is not a
        // map, the unchecked cast throws ClassCastException, which collect wraps.
        val hwData = data?.get("SPHardwareDataType")
            ?.run { this as? List<*> }?.firstOrNull()
            ?.run { @Suppress("UNCHECKED_CAST") this as Map<String, Any> }
        val swData = data?.get("SPSoftwareDataType")
            ?.run { this as? List<*> }?.firstOrNull()
            ?.run { @Suppress("UNCHECKED_CAST") this as Map<String, Any> }

        // The uptime segments are subtracted from now, starting with the seconds at the end
        (swData?.get("uptime") as? String)?.also {
            // Example: "up 3:04:05:06" becomes [06, 05, 04, 3] after reversal, so the loop
            // subtracts 6 seconds, 5 minutes, 4 hours and 3 days. A segment that does not parse
            // counts as 0 and logs a warning.
            val durationSegments = it.removePrefix("up ").split(":").reversed()
                .map { segment -> segment.toLongOrNull() ?: 0L.also { _ -> logger.warn("Couldn't parse a segment in the uptime: $segment") } }
            durationSegments.forEachIndexed { i, value ->
                val unit = when (i) {
                    0 -> ChronoUnit.SECONDS
                    1 -> ChronoUnit.MINUTES
                    2 -> ChronoUnit.HOURS
                    3 -> ChronoUnit.DAYS
                    4 -> ChronoUnit.WEEKS
                    5 -> ChronoUnit.MONTHS
                    6 -> ChronoUnit.YEARS
                    else -> null
                }

                if (unit != null) {
                    uptime = uptime.minus(value, unit)
                } else {
                    // Segments past index 6 are logged and skipped without affecting the result.
                    logger.warn("Can't decide ChronoUnit for segment $i with value $value")
                }
            }
        }

        return nfo.copy(
            osProductVersion = os.first,
            osBuildVersion = os.second,
            kernelVersion = swData?.get("kernel_version") as? String,
            osUpSince = uptime,
            deviceModel = hwData?.get("machine_model") as? String,
            deviceName = hwData?.get("machine_name") as? String,
        )
    }

    private fun collectWindows(detailed: Boolean, name: String, version: String, arch: String): SystemInfoWindows {
        val nfo = SystemInfoWindows(name, version, arch, detailed)
        if (!detailed) {
            return nfo
        }

        // The $ is escaped so that PowerShell, not Kotlin, sees $psversiontable. A line such as
        // "PSVersion   5.1.19041" splits into the non-empty tokens ["PSVersion", "5.1.19041"].
        val pwrShVersion = execForLines("cmd.exe", "/c", "powershell", "\$psversiontable")
            ?.firstOrNull { it.contains("PSVersion") }
            ?.split(" ")
            ?.filter { it.isNotEmpty() }
            ?.map { it.trim() }

        if (pwrShVersion == null || pwrShVersion.size < 2) {
            logger.warn("Can't detect PowerShell version, so we can't know what tools to query.")
            // Without a version this returns a non-detailed record instead of guessing which tool
            // to run.
            return SystemInfoWindows(name, version, arch, false)
        }

        // "5.1.19041" becomes 5. A token that is not numeric makes toInt throw, and collect wraps
        // the exception.
        val majorVersion = pwrShVersion[1].split(".")[0].toInt()
        if (majorVersion >= 5) {
            val compInfo = execForString("cmd.exe", "/c", "powershell", "Get-ComputerInfo | ConvertTo-Json")
                ?.run {
                    if (isNotEmpty()) {
                        jacksonObjectMapper().readValue(this, object : TypeReference<Map<String, Any>>() {})
                    } else {
                        null
                    }
                }

            // The same regex serves both date fields, and a string it cannot match yields a null
            // date.
            if (compInfo != null) {
                // The dates are serialized as "/Date(<epoch millis>)/"
                val bootUpRegex = ".*\\((\\d+)\\).*".toRegex()
                val bootUp = (compInfo["OsLastBootUpTime"] as? String)?.let {
                    val out = bootUpRegex.find(it)?.groupValues?.get(1)?.toLongOrNull()
                    out?.toDate()?.toLocalDateTime()
                }
                val installDate = (compInfo["OsInstallDate"] as? String)?.let {
                    val out = bootUpRegex.find(it)?.groupValues?.get(1)?.toLongOrNull()
                    out?.toDate()?.toLocalDateTime()
                }

                return nfo.copy(
                    osDetailedName = compInfo["OsName"] as? String,
                    osDetailedVersion = compInfo["OsVersion"] as? String,
                    osDisplayVersion = compInfo["OSDisplayVersion"] as? String,
                    osProcessorAddressWidth = collectWindowsProcessorAddressWidth("cmd.exe", "powershell"),
                    osInstallDate = installDate,
                    osUpSince = bootUp,
                    deviceVendor = compInfo["CsManufacturer"] as? String,
                    deviceModel = compInfo["CsModel"] as? String,
                )
            }

            // This path is taken when Get-ComputerInfo prints nothing, and for PowerShell versions
            // below 5 via the return after this block.
            return collectWindowsSystemInfo("cmd.exe", "powershell", name, version, arch)
        }

        return collectWindowsSystemInfo("cmd.exe", "powershell", name, version, arch)
    }

    private fun collectWindowsProcessorAddressWidth(cmd: String, ps: String): Int? {
        // Blank output is turned into null so that the wmic fallbacks are tried. Non-empty output
        // that is not numeric returns null immediately, without trying wmic.
        val wmiArch = execForString(cmd, "/c", ps, "(Get-WmiObject Win32_Processor).AddressWidth")
            ?.run {
                if (isNotEmpty()) {
                    this
                } else {
                    null
                }
            }
        if (wmiArch != null) {
            return wmiArch.toIntOrNull()
        }

        val arch = execForString(cmd, "/c", ps, "(wmic cpu get AddressWidth)[2]")
            ?.run {
                if (isNotEmpty()) {
                    this
                } else {
                    null
                }
            } ?: execForLines(cmd, "/c", "wmic", "cpu", "get", "AddressWidth")
            ?.run {
                if (size > 1) {
                    get(1)
                } else {
                    null
                }
            }

        // Trimming lets padded output such as "64  " parse as 64. Anything else gives null.
        return arch?.trim()?.toIntOrNull()
    }

    private fun collectWindowsSystemInfo(cmd: String, ps: String, name: String, version: String, arch: String): SystemInfoWindows {
        // A single CSV row without header
        val info = execForString(cmd, "/c", "systeminfo", "/FO", "CSV", "/NH")
            ?.split("\",\"")
        // Splitting on "," between quotes leaves a stray quote on the first and last fields. The
        // indices used here, 1, 2 and 9 to 12, are all interior fields, and at least 13 fields are
        // needed to reach index 12.
        if (info != null && info.size >= 13) {
            // The pattern expects day.month.year, a comma, then a 24-hour time. Any other layout
            // makes parseDateTime return null.
            val dateTimeFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm:ss")
            val parsedInstalledOn = parseDateTime(info[9], dateTimeFormat)
            val parsedLastBoot = parseDateTime(info[10], dateTimeFormat)
            val addressWidth = collectWindowsProcessorAddressWidth(cmd, ps)
            // The arguments are positional, so their order must match the SystemInfoWindows
            // constructor after the four basic fields.
            return SystemInfoWindows(
                name, version, arch, true,
                info[1],
                info[2],
                null,
                addressWidth,
                parsedLastBoot,
                parsedInstalledOn,
                info[11],
                info[12],
            )
        }
        // Reached when systeminfo fails to run or yields fewer than 13 fields.
        return SystemInfoWindows(name, version, arch, false)
    }

    /**
     * Only DateTimeParseException is handled: it is logged and null is returned. Other exceptions
     * propagate.
     */
    private fun parseDateTime(input: String, dateTimeFormat: DateTimeFormatter): LocalDateTime? {
        return try {
            LocalDateTime.parse(input, dateTimeFormat)
        } catch (ex: DateTimeParseException) {
            logger.warn("Encountered unknown date & time format: $input")
            null
        }
    }

    private fun execForLines(cmd: String, vararg params: String): List<String>? {
        val result = try {
            OsCommandTask(cmd, *params).also {
                // The variable is set on the task before execute so that it is already in place
                // when the command starts.
                it.environment["LANG"] = "EN"
                it.execute()
            }
        } catch (e: Exception) {
            // Any failure is logged with the full command line and turned into null, so callers
            // treat a failed command like one with no output.
            logger.error("Failed to execute command '$cmd${if (params.isEmpty()) "" else " " + params.joinToString(" ")}': ${e.message}", e)
            return null
        }

        // Only standard output is returned to callers.
        return result.stdoutLines
    }

    private fun execForString(cmd: String, vararg params: String): String? {
        // Lines are joined with "\n", and a null from execForLines stays null.
        return execForLines(cmd, *params)?.joinToString("\n")
    }
}
