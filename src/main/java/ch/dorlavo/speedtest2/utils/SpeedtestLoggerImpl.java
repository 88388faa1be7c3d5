/*
 * Adapts the library's SpeedtestLogger interface to android.util.Log, sending each level, with or
 * without a throwable, to the matching Log call under one tag fixed at construction.
 */
package ch.dorlavo.speedtest2.utils;

import android.util.Log;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;

import java.security.InvalidParameterException;

public class SpeedtestLoggerImpl implements SpeedtestLogger {
  private final String tag;

  /**
   * The tag is either the string itself or the class's full name, so passing Utils.class gives
   * "ch.dorlavo.speedtest2.utils.Utils". Any other argument throws InvalidParameterException, and
   * so does null, because it fails both instanceof checks.
   */
  public SpeedtestLoggerImpl(Object o) {
    if (o instanceof String) {
      tag = (String)o;
    } else if (o instanceof Class) {
      tag = ((Class) o).getName();
    } else {
      throw new InvalidParameterException();
    }
  }

  @Override
  public void fatal(String msg) {
    Log.wtf(tag,msg);
  }

  @Override
  public void fatal(String msg, Throwable throwable) {
    Log.wtf(tag, msg, throwable);
  }

  @Override
  public void error(String msg) {
    Log.e(tag,msg);
  }

  @Override
  public void error(String msg, Throwable throwable) {
    Log.e(tag, msg, throwable);
  }

  @Override
  public void warn(String msg) {
    Log.w(tag,msg);
  }

  @Override
  public void warn(String msg, Throwable throwable) {
    Log.w(tag, msg, throwable);
  }

  @Override
  public void debug(String msg) {
    Log.d(tag,msg);
  }

  @Override
  public void debug(String msg, Throwable throwable) {
    Log.d(tag, msg, throwable);
  }

  /**
   * fatal goes to Log.wtf and trace to Log.v.
   */
  @Override
  public void info(String msg) {
    Log.i(tag,msg);
  }

  @Override
  public void info(String msg, Throwable throwable) {
    Log.i(tag, msg, throwable);
  }

  @Override
  public void trace(String msg) {
    Log.v(tag,msg);
  }

  @Override
  public void trace(String msg, Throwable throwable) {
    Log.v(tag, msg, throwable);
  }
}
