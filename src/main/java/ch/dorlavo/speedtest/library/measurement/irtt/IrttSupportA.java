/*
 * Empty abstract class with no members, fields or methods of its own.
 */
package ch.dorlavo.speedtest.library.measurement.irtt;

public abstract class IrttSupportA {
}
