/*
 * Declares an empty abstract class, with no fields, methods or constructors.
 */
package ch.dorlavo.speedtest.connection;

public abstract class ConnectionBaseT1 {
}
