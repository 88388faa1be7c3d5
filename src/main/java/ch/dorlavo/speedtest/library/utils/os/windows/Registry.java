package ch.dorlavo.speedtest.library.utils.os.windows;

import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Windows registry through "reg query". Each method returns null when the key can't be
 * read.
 */
public class Registry {

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(Registry.class);
    /** A value row: indented name, type and data (which may be empty), separated by four spaces. */
    private static final Pattern VALUE_PATTERN = Pattern.compile("^\\s+(.+?)\\s{4}(REG_\\w+)(?:\\s{4}(.*))?$");

    private Registry() {
        // static helpers only
    }

    /** The full paths of the key's direct subkeys. */
    public static List<String> listSubKeys(String key) {
        List<String> lines = query(key);
        if (lines == null) {
            return null;
        }
        List<String> subKeys = new ArrayList<>();
        for (String line : lines) {
            // reg query prints the key itself first, then its values, then one line per subkey.
            if (line.startsWith("HKEY_") && !line.trim().equalsIgnoreCase(key)) {
                subKeys.add(line.trim());
            }
        }
        return subKeys;
    }

    /** The data of the named value of the key, as text; null if the key has no such value. */
    public static Object getValue(String key, String name) {
        List<RegistryKeyValue> values = listKeyValues(key);
        if (values != null) {
            for (RegistryKeyValue value : values) {
                if (value.getName().equalsIgnoreCase(name)) {
                    return value.getValue();
                }
            }
        }
        return null;
    }

    /** The values of the key. */
    public static List<RegistryKeyValue> listKeyValues(String key) {
        List<String> lines = query(key);
        if (lines == null) {
            return null;
        }
        List<RegistryKeyValue> values = new ArrayList<>();
        for (String line : lines) {
            Matcher matcher = VALUE_PATTERN.matcher(line);
            if (matcher.matches()) {
                values.add(new RegistryKeyValue(matcher.group(1), matcher.group(3) == null ? "" : matcher.group(3).trim()));
            }
        }
        return values;
    }

    private static List<String> query(String key) {
        OsCommandTask task = new OsCommandTask("cmd.exe", "/c", "reg", "query", key);
        try {
            task.execute();
            return task.getReturnValue() == 0 ? task.getStdoutLines() : null;
        } catch (RuntimeException | PerformanceException e) {
            LOGGER.error("Could not read registry key " + key, e);
            return null;
        }
    }
}
