/*
 * Logging contract with six levels. Each level has a message-only form and a form that also takes
 * a Throwable.
 */
package ch.dorlavo.speedtest.library.utils;

public interface SpeedtestLogger {
  void debug(String msg);
  void debug(String msg, Throwable tr);

  void error(String msg);
  void error(String msg, Throwable tr);

  void fatal(String msg);
  void fatal(String msg, Throwable tr);

  void info(String msg);
  void info(String msg, Throwable tr);

  void trace(String msg);
  void trace(String msg, Throwable tr);

  void warn(String msg);
  void warn(String msg, Throwable tr);
}
