/*
 * Holds an empty nested permission class with no permission constants.
 */
package ch.dorlavo.speedtest;

public final class Manifest {
  public static final class permission {
  }
}
