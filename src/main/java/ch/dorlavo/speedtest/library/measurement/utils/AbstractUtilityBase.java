/*
 * Empty abstract base type that declares no members for its subclasses.
 */
package ch.dorlavo.speedtest.library.measurement.utils;

public abstract class AbstractUtilityBase {
}
