/*
 * Builds XML fragments as plain strings: start and end tags, each followed by a newline, and
 * one-line elements whose text content is escaped. Tag names are inserted as given, so callers
 * must pass valid names. The numeric variants format their value with String.valueOf before
 * escaping.
 */
package ch.dorlavo.speedtest.library.utils;

public class XmlTagGenerator {

  private XmlTagGenerator() {
    // private constructor
  }

  /**
   * "&" is replaced first so the entities added afterwards are not escaped again: "<" becomes
   * "&lt;", not "&amp;lt;". A null value becomes empty content, for example "<a></a>\n".
   */
  private static String encodeXML(final String s) {
    if (s == null) {
      return "";
    }
    return s
      .replaceAll("&", "&amp;")
      .replaceAll("<", "&lt;")
      .replaceAll(">", "&gt;")
      .replaceAll("'", "&apos;")
      .replaceAll("\"", "&quot;");
  }

  /**
   * The trailing newline puts each nested element, and the next sibling, on its own line.
   */
  public static String generateXMLEndTag(final String tag) {
    return "</" + tag + ">\n";
  }

  public static String generateXMLStartTag(final String tag) {
    return "<" + tag + ">\n";
  }

  /**
   * String.valueOf decides the format: 1.5 gives "<x>1.5</x>\n", 0.0001 gives "1.0E-4", and NaN
   * gives "NaN".
   */
  public static String generateXMLTagFromDouble(
    final String tag,
    final double value
  ) {
    return (
      "<" +
      tag +
      ">" +
      encodeXML(String.valueOf(value)) +
      "</" +
      tag +
      ">\n"
    );
  }

  public static String generateXMLTagFromInt(
    final String tag,
    final int value
  ) {
    return (
      "<" +
      tag +
      ">" +
      encodeXML(String.valueOf(value)) +
      "</" +
      tag +
      ">\n"
    );
  }

  public static String generateXMLTagFromLong(
    final String tag,
    final long value
  ) {
    return (
      "<" +
      tag +
      ">" +
      encodeXML(String.valueOf(value)) +
      "</" +
      tag +
      ">\n"
    );
  }

  public static String generateXMLTagFromString(
    final String tag,
    final String value
  ) {
    // Only the value is escaped; the tag name is used unchanged.
    return "<" + tag + ">" + encodeXML(value) + "</" + tag + ">\n";
  }

  // Shorter names that the XML result builders call.
  public static String openTag(final String tag) { return generateXMLStartTag(tag); }
  /**
   * createTag and element produce identical output; neither has a double overload, so doubles must
   * go through generateXMLTagFromDouble.
   */
  public static String closeTag(final String tag) { return generateXMLEndTag(tag); }
  public static String createTag(final String tag, final String value) { return generateXMLTagFromString(tag, value); }
  public static String createTag(final String tag, final int value) { return generateXMLTagFromInt(tag, value); }
  public static String createTag(final String tag, final long value) { return generateXMLTagFromLong(tag, value); }
  public static String element(final String tag, final String value) { return generateXMLTagFromString(tag, value); }
  public static String element(final String tag, final int value) { return generateXMLTagFromInt(tag, value); }
  public static String element(final String tag, final long value) { return generateXMLTagFromLong(tag, value); }
}
