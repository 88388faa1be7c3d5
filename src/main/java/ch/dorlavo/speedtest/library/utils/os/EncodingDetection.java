/*
 * Holds one process-wide console charset. initCharsetDetection fills it once: on Windows from the
 * active code page that chcp.com reports, elsewhere from the JVM default. consoleEncoding returns
 * it and falls back to the default until detection has run. OsCommandTask reads it to decode
 * process output.
 */
package ch.dorlavo.speedtest.library.utils.os;

import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EncodingDetection {

    private static final SpeedtestLogger LOG = SpeedtestLoggerFactory.getLogger(EncodingDetection.class.getName());

    /**
     * Null until initCharsetDetection runs; it is never reset after that, so later calls return
     * early and keep the first result.
     */
    private static Charset CONSOLE_ENCODING = null;

    /**
     * Gets the console encoding detected in the local environment.
     *
     * @return the detected charset.
     */
    public static Charset consoleEncoding() {
        return CONSOLE_ENCODING == null ? Charset.defaultCharset() : CONSOLE_ENCODING;
    }

    public static void initCharsetDetection() {
        if (CONSOLE_ENCODING != null) {
            return;
        }

        Charset charset = null;
        try {
            if (SystemDetection.isWindows()) {
                OsCommandTask task = new OsCommandTask("chcp.com");
                task.execute();
                List<String> lines = task.getStdoutLines();
                if (!lines.isEmpty()) {
                    // Captures digits that follow a colon and whitespace in the first output line;
                    // for example, a line "Active code page: 850" yields the charset name "CP850".
                    Pattern pattern = Pattern.compile(".*:\\s+(\\d+).*");
                    Matcher matcher = pattern.matcher(lines.get(0));
                    if (matcher.matches()) {
                        charset = Charset.forName("CP" + matcher.group(1));
                    }
                }
            }
        } catch (PerformanceException | IllegalArgumentException pex) {
            // Charset.forName throws IllegalArgumentException subclasses for an illegal or
            // unsupported name, so an unknown code page is logged and replaced by the default
            // charset below.
            LOG.warn("Could not determine console charset.", pex);
        }
        if (charset == null) {
            charset = Charset.defaultCharset();
        }
        LOG.info("Detected console encoding is " + charset.displayName());
        CONSOLE_ENCODING = charset;
    }

}
