/*
 * Declares an empty abstract class that has no members of its own.
 */
package ch.dorlavo.speedtest.connection;

public abstract class ConnectionMarker004 {}
