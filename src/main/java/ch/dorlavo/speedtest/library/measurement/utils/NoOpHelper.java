package ch.dorlavo.speedtest.library.measurement.utils;

/**
 * purpose of the class: a wrapper of a noop
 */
public abstract class NoOpHelper {
	/**
	 * Empty body; calling it has no side effect at all.
	 */
	public static void doNothing() {}
}
