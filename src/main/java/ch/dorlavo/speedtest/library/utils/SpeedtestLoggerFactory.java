/*
 * Hands out one logger per name and caches it in a static map. The implementation class is read
 * once from a system property, with StdoutLogger as the default, and is created by reflection with
 * the name as its single argument. Any reflection failure falls back to a StdoutLogger, which then
 * logs why it was used.
 */
package ch.dorlavo.speedtest.library.utils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class SpeedtestLoggerFactory {
  /**
   * The property value must be a fully qualified class name whose class has a public constructor
   * taking one Object.
   */
  public final static String SPEEDTEST_LOGGER_PROPERTY = "ch.dorlavo.speedtest.library.utils.SpeedtestLoggerInterface";

  private SpeedtestLoggerFactory() {
    // private constructor
  }

  /**
   * Read lazily on the first getLogger call and never re-read, so changing the property afterwards
   * has no effect.
   */
  private static String clazzName;
  private static Map<String, SpeedtestLogger> loggers = new HashMap<>();

  public static SpeedtestLogger getLogger(Class<?> clazz) {
    return getLogger(clazz.getName());
  }

  /**
   * Synchronized because both the lazy property read and the HashMap are shared by all callers.
   */
  public static synchronized SpeedtestLogger getLogger(String name) {
    if (clazzName == null) {
      clazzName = System.getProperty(
        SPEEDTEST_LOGGER_PROPERTY,
        StdoutLogger.class.getName()
      );
    }

    SpeedtestLogger ret = loggers.get(name);
    if (ret != null) {
      // Each time a cached StdoutLogger is looked up again, a fallback warning is printed.
      if (ret.getClass().getName().equals(StdoutLogger.class.getName())) {
        ret.warn(
          "[FALLBACK] Using default logger for name '" + name + "'"
        );
      }

      return ret;
    }

    try {
      // The constructor's parameter type must be exactly Object. A constructor taking only String
      // is not found and ends in the NoSuchMethodException fallback.
      ret = (SpeedtestLogger) Class.forName(clazzName).getConstructor(Object.class).newInstance(name);
    } catch (final ClassNotFoundException e) {
      ret = new StdoutLogger(name);
      ret.error("[FALLBACK] Could not find class '" + clazzName + "'", e);
    } catch (final IllegalArgumentException e) {
      ret = new StdoutLogger(name);
      ret.error("[FALLBACK] Illegal argument to initialize logger", e);
    } catch (final SecurityException e) {
      ret = new StdoutLogger(name);
      ret.error("[FALLBACK] Security exception", e);
    } catch (final InstantiationException e) {
      ret = new StdoutLogger(name);
      ret.error("[FALLBACK] Could not instantiate class '" + clazzName + "'", e);
    } catch (final IllegalAccessException e) {
      ret = new StdoutLogger(name);
      ret.error("[FALLBACK] Illegal access", e);
    } catch (final InvocationTargetException e) {
      ret = new StdoutLogger(name);
      ret.error("[FALLBACK] Bad invocation target: '" + clazzName + "'", e);
    } catch (final NoSuchMethodException e) {
      ret = new StdoutLogger(name);
      ret.error("[FALLBACK] No such method (constructor) for class '" + clazzName + "'", e);
    }

    // Fallback loggers are cached as well, so the failure is reported once per name.
    loggers.put(name, ret);
    return ret;
  }
}
