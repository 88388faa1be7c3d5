/*
 * Reads values out of a remote reply made of "key:value" entries separated by ";". A key is found
 * by a text search for "key:", not by splitting the reply into entries.
 */
package ch.dorlavo.speedtest.library.utils;

public class RemoteValueStringParser {
  private static final SpeedtestLogger LOGGER =
    SpeedtestLoggerFactory.getLogger(RemoteValueStringParser.class.getName());

  private RemoteValueStringParser() {
    // private constructor
  }

  /**
   * Takes the first "start:" found anywhere, even at the end of a longer key, and reads up to the
   * next ";" or the end of the string; "MSS:1460;SACK:1" with "MSS" gives 1460. A missing key
   * returns defaultValue; text that is not a plain integer, including text with spaces around it,
   * logs a warning and also returns defaultValue.
   */
  public static int getParameterAsIntWithDefault(
    final String valueString,
    final String start,
    final int defaultValue
  ) {
    int ret;
    String value;

    ret = defaultValue;

    if (valueString.indexOf(start + ":") >= 0) {
      value =
        valueString.substring(
          valueString.indexOf(start + ":") + start.length() + 1
        );

      if (value.indexOf(";") >= 0) {
        value = value.substring(0, value.indexOf(";"));
      }

      try {
        ret = Integer.valueOf(value).intValue();
      } catch (final NumberFormatException e) {
        LOGGER.warn("Could not parse Integer " + start + " from input: " + valueString, e);
      }
    }

    return ret;
  }

  public static String getParameterAsString(
    final String valueString,
    final String start
  ) {
    return getParameterAsStringWithDefault(valueString, start, null);
  }

  /**
   * Same search as the int variant, but the text is returned untrimmed; a missing key yields
   * defaultValue.
   */
  public static String getParameterAsStringWithDefault(
    final String valueString,
    final String start,
    final String defaultValue
  ) {
    String value;

    value = defaultValue;
    if (valueString.indexOf(start + ":") >= 0) {
      value =
        valueString.substring(
          valueString.indexOf(start + ":") + start.length() + 1
        );

      if (value.indexOf(";") >= 0) {
        value = value.substring(0, value.indexOf(";"));
      }
    }

    return value;
  }

  public static int getParametersAsInt(
    final String valueString,
    final String start
  ) {
    throw new NullPointerException();
  }

  /**
   * True as soon as "Web100:" appears anywhere in the reply.
   */
  public static boolean getWeb100ErrorStatus(final String remoteValues) {
    boolean ret;

    ret = false;

    if (remoteValues.indexOf("Web100:") >= 0) {
      ret = true;
    }

    return ret;
  }
}
