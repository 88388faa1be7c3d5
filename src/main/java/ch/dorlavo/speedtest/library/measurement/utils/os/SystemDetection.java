/*
 * Answers operating system questions from the os.name, os.version and os.arch system properties,
 * matching names by lowercase substring and ordering versions as padded strings.
 */
package ch.dorlavo.speedtest.library.measurement.utils.os;

import java.util.regex.Pattern;

public class SystemDetection {
	private SystemDetection() {
	}

	public static int compareVersion(String checkVersion) {
		String current = getSystemVersion();
		// Each dot-separated part is right-aligned to four characters, so "6.1" becomes "   6   1"
		// and "10.0" becomes "  10   0"; the space sorts before "1", giving a negative result,
		// meaning 6.1 is below 10.0. A positive result means the given version is above the
		// system's.
		return normalizeVersion(checkVersion).compareTo(normalizeVersion(current));
	}

	private static String normalizeVersion(String version) {
		String[] split = Pattern.compile(".", Pattern.LITERAL).split(version);
		StringBuilder sb = new StringBuilder();
		for (String s : split) {
			sb.append(String.format("%4s", s));
		}
		return sb.toString();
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

	/**
	 * True for any name containing nix, nux or aix.
	 */
	public static boolean isLinux() {
		if (getSystemName().toLowerCase().indexOf("nix") >= 0
				|| getSystemName().toLowerCase().indexOf("nux") >= 0
				|| getSystemName().toLowerCase().indexOf("aix") >= 0)
			return true;
		else
			return false;
	}

	public static boolean isMac() {
		if (getSystemName().toLowerCase().indexOf("mac") >= 0)
			return true;
		else
			return false;
	}

	public static boolean isWindows() {
		if (getSystemName().toLowerCase().indexOf("win") >= 0)
			return true;
		else
			return false;
	}
}
