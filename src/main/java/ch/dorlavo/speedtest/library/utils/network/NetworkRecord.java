/*
 * Declares an empty abstract base type with no fields or methods.
 */
package ch.dorlavo.speedtest.library.utils.network;

public abstract class NetworkRecord {
}
