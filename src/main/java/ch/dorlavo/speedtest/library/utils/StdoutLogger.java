/*
 * Prints every message to System.out as the level, the logger name in brackets and the message.
 * The Throwable forms print the exception's toString on the next line, not a stack trace.
 */
package ch.dorlavo.speedtest.library.utils;

import java.security.InvalidParameterException;

public class StdoutLogger implements SpeedtestLogger {
  private static final String TRACE = "TRACE";
  private static final String DEBUG = "DEBUG";
  private static final String ERROR = "ERROR";
  private static final String FATAL = "FATAL";
  /**
   * INFO and WARN are padded with a leading space to five characters, so that the bracketed names
   * of all levels line up.
   */
  private static final String INFO = " INFO";
  private static final String WARN = " WARN";

  private String className;

  @Override
  public void debug(String msg) {
    System.out.println(DEBUG + " [" + className + "] " + msg);
  }

  @Override
  public void debug(String msg, Throwable tr) {
    System.out.println(DEBUG + " [" + className + "] " + msg);
    // println(Object) prints the exception's toString, usually its type and message, with no stack
    // frames.
    System.out.println(tr);
  }

  @Override
  public void error(String msg) {
    System.out.println(ERROR + " [" + className + "] " + msg);
  }

  @Override
  public void error(String msg, Throwable tr) {
    System.out.println(ERROR + " [" + className + "] " + msg);
    System.out.println(tr);
  }

  @Override
  public void fatal(String msg) {
    System.out.println(FATAL + " [" + className + "] " + msg);
  }

  @Override
  public void fatal(String msg, Throwable tr) {
    System.out.println(FATAL + " [" + className + "] " + msg);
    System.out.println(tr);
  }

  @Override
  public void info(String msg) {
    System.out.println(INFO + " [" + className + "] " + msg);
  }

  @Override
  public void info(String msg, Throwable tr) {
    System.out.println(INFO + " [" + className + "] " + msg);
    System.out.println(tr);
  }

  @Override
  public void trace(String msg) {
    System.out.println(TRACE + " [" + className + "] " + msg);
  }

  @Override
  public void trace(String msg, Throwable tr) {
    System.out.println(TRACE + " [" + className + "] " + msg);
    System.out.println(tr);
  }

  @Override
  public void warn(String msg) {
    System.out.println(WARN + " [" + className + "] " + msg);
  }

  @Override
  public void warn(String msg, Throwable tr) {
    System.out.println(WARN + " [" + className + "] " + msg);
    System.out.println(tr);
  }

  /**
   * Takes Object to match SpeedtestLoggerFactory's reflective lookup of a one-Object constructor.
   * A String is used as the name, a Class gives its getName(), and anything else, null included,
   * throws InvalidParameterException.
   */
  public StdoutLogger(Object o) {
    if (o instanceof String) {
      className = (String) o;
    } else if (o instanceof Class<?>) {
      className = ((Class<?>) o).getName();
    } else {
      throw new InvalidParameterException();
    }
  }
}
