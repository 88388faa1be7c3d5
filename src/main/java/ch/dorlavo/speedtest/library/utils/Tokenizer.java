/*
 * Splits a string into tokens at a single separator character and returns them as an array. The
 * variants differ in whether tokens are trimmed, whether empty tokens are dropped, and whether
 * separators inside a begin/end marker pair stay inside the token.
 */
package ch.dorlavo.speedtest.library.utils;

public class Tokenizer {
  private Tokenizer() {
    // private constructor
  }

  /**
   * Neither trims nor drops empty tokens, so "a,,b" gives ["a", "", "b"].
   */
  public static String[] parse(String string, final char separator) {
    return parse(string, separator, false);
  }

  public static String[] parse(
    String string,
    final char separator,
    final boolean trim
  ) {
    return parse(string, separator, trim, false);
  }

  /**
   * The marker text stays in the token: "a,'b,c',d" with ',' and "'" as both markers gives ["a",
   * "'b,c'", "d"]. When an opening marker lies before the next separator, the search moves past
   * the closing marker while the token start, held in indx, stays put.
   */
  public static String[] parse(
    String string,
    final char separator,
    final boolean trim,
    final String sbeg,
    final String send
  ) {

    // Check for <code>null</code> string
    if (string == null) {
      // A null input gives an empty array, not an exception.
      return new String[0];
    }

    int idxb = -1;
    int idxe;
    int indx = -1;
    String lel;
    StringArray tokens = new StringArray();

    while (true) {
      idxb++;
      idxe = string.indexOf(separator, idxb);

      if (idxe < 0) {
        lel = string.substring(indx + 1);
        if (trim) {
          lel = lel.trim();
        }

        tokens.add(lel);
        return tokens.toArray();
      }

      if (idxe == indx + 1) {
        lel = "";
      } else {
        int sbegIdx = string.indexOf(sbeg, idxb);
        if (sbegIdx >= 0 && sbegIdx < idxe) {
          // Separators between sbeg and send belong to the token
          idxb = string.indexOf(send, sbegIdx + 1);
          if (idxb > 0) {
            continue;
          }
        }
        lel = string.substring(indx + 1, idxe);

        if (trim) {
          lel = lel.trim();
        }
      }

      tokens.add(lel);
      idxb = idxe;
      indx = idxb;
    }
  }

  /**
   * Empty tokens are dropped after trimming when ignoreEmpty is set, so "a, ,b" with trim and
   * ignoreEmpty gives ["a", "b"]. An empty string gives [""] unless ignoreEmpty is set, and a
   * trailing separator adds a final empty token.
   */
  public static String[] parse(
    String string,
    final char separator,
    final boolean trim,
    final boolean ignoreEmpty
  ) {

    // Check for <code>null</code> string
    if (string == null) {
      return new String[0];
    }

    int idxb = -1;
    int idxe;
    String lel;
    StringArray tokens = new StringArray();

    while (true) {
      idxb++;
      idxe = string.indexOf(separator, idxb);

      if (idxe < 0) {
        lel = string.substring(idxb);
        if (trim) {
          lel = lel.trim();
        }

        if (!ignoreEmpty || lel.length() != 0) {
          tokens.add(lel);
        }
        return tokens.toArray();
      }

      if (idxe == idxb) {
        if (!ignoreEmpty) {
          tokens.add("");
        }
      } else {
        lel = string.substring(idxb, idxe);
        if (trim) {
          lel = lel.trim();
        }

        if (!ignoreEmpty || lel.length() != 0) {
          tokens.add(lel);
        }
      }

      // The loop's increment then puts idxb just past this separator, where the next token starts.
      idxb = idxe;
    }
  }
}
