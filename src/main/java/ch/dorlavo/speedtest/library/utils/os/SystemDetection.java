package ch.dorlavo.speedtest.library.utils.os;

public class SystemDetection {

    /**
     * Minimum release of windows supported.
     */
    public static final String MIN_WIN_VERSION = "6.1";

    /**
     * Minimum release of macOS supported.
     */
    public static final String MIN_MAC_VERSION = "10.8";

    /**
     * Compares a version with the system version.
     *
     * @param version the version to compare
     * @return a negative integer, zero, or a positive integer as this version is
     * less than, equal to, or greater than the system version
     */
    public static int compareSystemVersion(String version) {
        return compareSystemVersion(version, getSystemVersion());
    }

    /**
     * Compares two versions.
     *
     * @param version the first version
     * @param base    the second version
     * @return a negative integer, zero, or a positive integer as this version is
     * less than, equal to, or greater than the second version
     */
    public static int compareSystemVersion(String version, String base) {
        // Parts are compared numerically at the first part that differs as text. If one version is
        // a prefix of the other, the longer one is greater: "10.10" against "10.8" gives 1, and
        // "6.1" against "6.1.7601" gives -1. A non-numeric differing part throws
        // NumberFormatException.
        String[] ref = base.split("\\.");
        String[] test = version.split("\\.");

        int i = 0;
        while (i < test.length && i < ref.length) {
            if (test[i].equals(ref[i])) {
                i++;
            } else {
                break;
            }
        }
        if (i < test.length && i < ref.length) {
            return Integer.signum(Integer.valueOf(test[i]).compareTo(Integer.valueOf(ref[i])));
        } else {
            return Integer.signum(test.length - ref.length);
        }
    }

    private SystemDetection() {
        super();
    }

    public static String getSystemArchitecture() {
        return System.getProperty("os.arch");
    }

    public static String getSystemName() {
        return System.getProperty("os.name");
    }

    public static String getSystemVersion() {
        return System.getProperty("os.version");
    }

    public static boolean isMac() {
        // Case-insensitive substring match on os.name, e.g. "Mac OS X".
        return getSystemName().toLowerCase().indexOf("mac") >= 0;
    }

    public static boolean isUnix() {
        // Matches names containing nix, nux or aix, e.g. "Linux" or "AIX".
        return getSystemName().toLowerCase().indexOf("nix") >= 0
                || getSystemName().toLowerCase().indexOf("nux") >= 0
                || getSystemName().toLowerCase().indexOf("aix") >= 0;
    }

    /**
     * Detect if system architecture is 32 bit.
     *
     * @return true if architecture is x86
     */
    public static boolean isWin32bit() {
        // Alle 32 bit ARCH sind "x86"
        return getSystemArchitecture().toLowerCase().indexOf("x86") >= 0;
    }

    /**
     * Detect if system architecture is 64 bit.
     *
     * @return true if architecture is amd64
     */
    public static boolean isWin64bit() {
        // x86 64 Bit ARCH ist "amd64"
        return getSystemArchitecture().toLowerCase().indexOf("amd64") >= 0;
    }

    /**
     * Detect if we are running on windows.
     *
     * @return true if we are running on windows
     */
    public static boolean isWindows() {
        // Case-insensitive substring match on os.name, e.g. "Windows 10". CheckOsAccess tests this
        // before isMac and isUnix.
        return getSystemName().toLowerCase().indexOf("win") >= 0;
    }

    /**
     * Detect if we are running on windows 11.
     *
     * @return true if the system name contains "11"
     */
    public static boolean isWindows11() {
        // Matches any os.name containing "11", e.g. "Windows 11". It does not check for Windows
        // itself.
        return getSystemName().toLowerCase().indexOf("11") >= 0;
    }

}
