/*
 * Watches two deadlines by polling every 250 ms. When the soft deadline passes it sets the
 * listener's flag, and when the hard deadline passes it calls setHardTimeout. softInterrupt ends
 * the watch without any further callback, and resetTimeouts moves both deadlines forward from the
 * current time.
 */
package ch.dorlavo.speedtest.library.utils;

public class TimeoutThread extends Thread {
  private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(TimeoutThread.class.getName());

  private static final long SLEEPTIME = 250L;

  private long endTimeSoft;
  private long endTimeHard;

  private final long timeoutSoft;
  private final long timeoutHard;

  private final TimeoutListener listener;
  private boolean running;

  public TimeoutThread(
    final long timeoutSoft,
    final long timeoutHard,
    final TimeoutListener listener
  ) {
    setName("TimeoutThread");

    this.timeoutSoft = timeoutSoft;
    this.timeoutHard = timeoutHard;
    this.listener = listener;

    running = true;
    // The listener's flag is cleared and both deadlines start counting here at construction, not
    // when start() is called.
    listener.resetTimeout();

    resetTimeouts();
  }

  public synchronized boolean isRunning() {
    return running;
  }

  public synchronized void resetTimeouts() {
    // Deadlines are relative to the time of this call: soft 5000 and hard 10000 at time t give
    // t+5000 and t+10000.
    endTimeSoft = timeoutSoft + System.currentTimeMillis();
    endTimeHard = timeoutHard + System.currentTimeMillis();
  }

  @Override
  public void run() {
    LOGGER.debug("Start TimeoutThread");

    try {

      while (isRunning() && (endTimeSoft > System.currentTimeMillis())) {
        // Because of the 250 ms sleep, the soft callback can fire up to about 250 ms late.
        Thread.sleep(SLEEPTIME);
      }

      // Checked again after the loop, so a softInterrupt during the last sleep suppresses the
      // callback.
      if (isRunning()) {
        listener.setTimeout();
      }

      while (isRunning() && (endTimeHard > System.currentTimeMillis())) {
        Thread.sleep(SLEEPTIME);
      }

      if (isRunning()) {
        listener.setHardTimeout();
      }
    } catch (final InterruptedException e) {
      LOGGER.debug("TimeoutThread Interrupted", e);
      // Restores the interrupt flag that was cleared when InterruptedException was thrown.
      Thread.currentThread().interrupt();
    }
  }

  public synchronized void softInterrupt() {
    running = false;
  }
}
