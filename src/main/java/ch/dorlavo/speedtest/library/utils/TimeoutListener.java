/*
 * Holds a soft-timeout flag, read and changed under the object lock, and leaves the hard-timeout
 * reaction to subclasses.
 */
package ch.dorlavo.speedtest.library.utils;

public abstract class TimeoutListener {
  private boolean timeout;
  public abstract void setHardTimeout();

  public synchronized boolean isTimeout() {
    return timeout;
  }

  public synchronized void resetTimeout() {
    timeout = false;
  }

  public synchronized void setTimeout() {
    timeout = true;
  }
}
