/*
 * Checks three text helpers with fixed inputs. Tokenizer and StringArray split and edit lists of
 * strings, RemoteValueStringParser reads Key:value; pairs, and EncodingDetection chooses the
 * console charset from the OS name.
 */
package ch.dorlavo.speedtest.library.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ch.dorlavo.speedtest.library.utils.os.EncodingDetection;

import java.lang.reflect.Field;
import java.nio.charset.Charset;

import org.junit.Test;

public class TextParsersTest {

    @Test
    public void tokenizerSplitsTrimsAndKeepsQuotedSeparators() {
        // By default every separator splits, empty tokens stay, and surrounding spaces are kept.
        assertArrayEquals(new String[] {"a", "", " b "}, Tokenizer.parse("a,, b ", ','));
        // With both flags true, the middle token that is blank after trimming and the empty
        // trailing token are dropped, leaving only the trimmed values.
        assertArrayEquals(new String[] {"a", "b"}, Tokenizer.parse("a, ,b,", ',', true, true));
        // Separators between the quote marks do not split, and the quotes stay in the token, also
        // when the quoted part opens the input.
        assertArrayEquals(new String[] {"x", "'a,b'", "c"}, Tokenizer.parse("x,'a,b',c", ',', false, "'", "'"));
        assertArrayEquals(new String[] {"'a,b'", "c"}, Tokenizer.parse("'a,b',c", ',', false, "'", "'"));
        // Null input yields an empty array rather than null.
        assertArrayEquals(new String[0], Tokenizer.parse(null, ','));

        StringArray strings = new StringArray(2);
        // Four items go into a StringArray created with 2, so adding grows it past that size.
        strings.add(new String[] {"a", "b", "c", "d"});
        assertEquals("b", strings.remove(1));
        assertEquals("d", strings.remove("d"));
        assertNull(strings.remove("zz"));
        assertArrayEquals(new String[] {"a", "c"}, strings.toArray());
        // After the two removals only two items remain, so index 2 is out of range.
        assertThrows(IndexOutOfBoundsException.class, () -> strings.remove(2));
    }

    @Test
    public void remoteValuesAreReadByKey() {
        String values = "MSS:1448;MaxRwinRcvd:65536;SACK:x;Client-Hostname:host.example;";
        assertEquals(1448, RemoteValueStringParser.getParameterAsIntWithDefault(values, "MSS", 1460));
        assertEquals(1460, RemoteValueStringParser.getParameterAsIntWithDefault(values, "WinScaleSent", 1460));
        // SACK holds x, which is not a number, so the default 7 comes back, just as it does for
        // the missing key above.
        assertEquals(7, RemoteValueStringParser.getParameterAsIntWithDefault(values, "SACK", 7));
        assertEquals("host.example", RemoteValueStringParser.getParameterAsStringWithDefault(values, "Client-Hostname", "-"));
        assertEquals("-", RemoteValueStringParser.getParameterAsStringWithDefault(values, "Remote-IP", "-"));
        assertFalse(RemoteValueStringParser.getWeb100ErrorStatus(values));
        // Only the text holding the Web100 error message reports an error.
        assertTrue(RemoteValueStringParser.getWeb100ErrorStatus("Web100: no connection"));
    }

    @Test
    public void consoleEncodingComesFromChcpOnWindows() throws Exception {
        String osName = System.getProperty("os.name");
        Field encoding = EncodingDetection.class.getDeclaredField("CONSOLE_ENCODING");
        encoding.setAccessible(true);
        // The finally block restores os.name and clears the cached encoding even when the
        // assertion fails, so no later test sees the faked Windows name.
        try {
            // Process start-up reads os.name once; it must see the real one.
            new ProcessBuilder("true").start().waitFor();
            System.setProperty("os.name", "Windows 10");
            EncodingDetection.initCharsetDetection();
            assertEquals(Charset.forName("CP850"), EncodingDetection.consoleEncoding());
        } finally {
            System.setProperty("os.name", osName);
            encoding.set(null, null);
        }
        // With the real OS name restored, detection is expected to give the JVM default charset.
        // Clearing the field again lets the next detection run afresh.
        EncodingDetection.initCharsetDetection();
        assertEquals(Charset.defaultCharset(), EncodingDetection.consoleEncoding());
        encoding.set(null, null);
    }
}
