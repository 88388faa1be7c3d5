/*
 * Turns raw operating system name and architecture strings into fixed identifiers, and works out
 * an address width from the architecture. Subclasses supply the three strings by overriding the
 * open constructor properties, and the base class reads them only through computed getters.
 * detectedAddressWidth uses the output of classifiedOsArchitecture, while classifiedOsName tests
 * substrings of the lowercased name. Nothing is cached, so every access recomputes from the
 * current values.
 */
package ch.dorlavo.speedtest.library.utils.os

import java.util.Locale

abstract class SystemInfo(
    open val osName: String,
    open val osVersion: String,
    open val osArchitecture: String,
    open val detailed: Boolean = false
) {
    /**
     * Matching is exact and case-sensitive: "amd64" becomes "x86_64", but "AMD64", or "x86_64"
     * itself, falls through to else and is returned unchanged.
     */
    val classifiedOsArchitecture: String
        get() = osArchitecture.let { osArchStr ->
            when (osArchStr) {
                "arm", "arm32" -> "arm_32"
                "aarch64" -> "aarch_64"
                "itanium64" -> "itanium_64"
                "sparc", "sparc32" -> "sparc_32"
                "sparcv9", "sparc64" -> "sparc_64"
                "amd64", "x64", "x8664", "em64t", "ia32e" -> "x86_64"
                "x86", "i386", "i486", "i586", "i686", "ia32", "x32", "x8632" -> "x86_32"
                "mips", "mips32" -> "mips_32"
                "mipsel", "mips32el" -> "mipsel_32"
                "mips64" -> "mips_64"
                "mips64el" -> "mipsel_64"
                "ppc", "ppc32" -> "ppc_32"
                "ppcle", "ppc32le" -> "ppcle_32"
                "ppc64" -> "ppc_64"
                "ppc64le" -> "ppcle_64"
                "s390" -> "s390_32"
                "s390x" -> "s390_64"
                "ia64n" -> "itanium_32"
                "ia64" -> "itanium_64"
                "ia64w" -> "itanium_64"
                "riscv", "riscv32" -> "riscv"
                "riscv64" -> "riscv64"
                "riscv128" -> "riscv128"
                "e2k" -> "e2k"
                "loongarch64" -> "loongarch_64"
                else -> osArchStr
            }
        }

    val classifiedOsName: String
        get() {
            // Each flag is a substring test on the name lowercased with Locale.ROOT, so "Windows
            // 10" and "WINDOWS" both set isWindows.
            val isAix: Boolean = osName.lowercase(Locale.ROOT).contains("aix")
            val isHpUx: Boolean = osName.lowercase(Locale.ROOT).contains("hpux")
            // "os400" followed by a digit is not treated as OS/400
            val isOs400: Boolean = if (osName.lowercase(Locale.ROOT).contains("os400")) {
                // Only the character at index 5 of osName is tested, so "os4001" is rejected and
                // "OS400", with length 5, is accepted.
                if (osName.length > 5) {
                    val chars: CharArray = osName.toCharArray()
                    !Character.isDigit(chars[5])
                } else {
                    true
                }
            } else {
                false
            }
            val isLinux: Boolean = osName.lowercase(Locale.ROOT).contains("linux")
            val isMacOsx: Boolean =
                osName.lowercase(Locale.ROOT).contains("osx") || osName.lowercase(Locale.ROOT).contains("mac")
            val isFreeBsd: Boolean = osName.lowercase(Locale.ROOT).contains("freebsd")
            val isOpenBsd: Boolean = osName.lowercase(Locale.ROOT).contains("openbsd")
            val isNetBsd: Boolean = osName.lowercase(Locale.ROOT).contains("netbsd")
            val isSunOs: Boolean = osName.lowercase(Locale.ROOT).contains("solaris") ||
                    osName.lowercase(Locale.ROOT).contains("sunos")
            val isWindows: Boolean = osName.lowercase(Locale.ROOT).contains("windows")
            val isZos: Boolean = osName.lowercase(Locale.ROOT).contains("zos")
            // The checks run in this order and the first true flag wins, so a name containing
            // several of these substrings resolves to the earliest one.
            if (isAix) {
                return "aix"
            }
            if (isHpUx) {
                return "hpux"
            }
            if (isOs400) {
                return "os400"
            }
            if (isLinux) {
                return "linux"
            }
            if (isMacOsx) {
                return "osx"
            }
            if (isFreeBsd) {
                return "freebsd"
            }
            if (isOpenBsd) {
                return "openbsd"
            }
            if (isNetBsd) {
                return "netbsd"
            }
            if (isSunOs) {
                return "sunos"
            }
            if (isWindows) {
                return "windows"
            }
            if (isZos) {
                return "zos"
            }
            // Unrecognised names, such as "Darwin", are returned with their original case.
            return osName
        }
    /**
     * Open so subclasses may replace it; the base version reads the classified architecture, not
     * the raw string.
     */
    open val detectedAddressWidth: Int
        get() {
            val arch = classifiedOsArchitecture
            return when {
                // Suffix tests cover most classified names, as in "amd64" → "x86_64" → 64; the
                // exact matches handle names without a width suffix, and anything else gives -1.
                arch.endsWith("_32") -> 32
                arch.endsWith("_64") -> 64
                arch == "riscv" -> 32
                arch == "riscv64" -> 64
                arch == "riscv128" -> 128
                arch == "e2k" -> 64
                arch == "loongarch64" -> 64
                else -> -1
            }
        }

    /**
     * Every call reruns all three getters, and this::class.simpleName names the concrete subclass
     * rather than SystemInfo.
     */
    override fun toString(): String =
        "[${this::class.simpleName}] osName = '$osName' osVersion = '$osVersion' " +
                "osArchitecture = '$osArchitecture' classifiedOsName = '$classifiedOsName' " +
                "classifiedOsArchitecture = '$classifiedOsArchitecture' " +
                "detectedAddressWidth = '$detectedAddressWidth'"
}
