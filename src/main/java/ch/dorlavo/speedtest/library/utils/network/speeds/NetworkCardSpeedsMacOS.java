/*
 * Lists the media types that a macOS interface supports by running ifconfig -m on it under an
 * English locale and picking out each indented "media" line. Each media name is turned into Mbps
 * by the shared parser, so "autoselect" gives 0 and "1000baseT" gives 1000. Null is returned when
 * ifconfig is missing, exits nonzero or throws.
 */
package ch.dorlavo.speedtest.library.utils.network.speeds;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class NetworkCardSpeedsMacOS extends NetworkCardSpeeds {

    final private static SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(NetworkCardSpeedsMacOS.class);
    /**
     * Group 1 is the media name up to the first space and group 2 takes any options after it, so
     * "\tmedia 1000baseT <full-duplex>" yields "1000baseT".
     */
    final private static Pattern MEDIA_PATTERN = Pattern.compile("\\s+media ([0-9a-zA-Z\\/]+)( .+|)");

    @Override
    public List<Integer> getSupportedSpeedsInMbpsForName(String interfaceName) {
        Optional<String> osCommand = OsCommandTask.findUnixCommand("ifconfig");
        if (!osCommand.isPresent()) {
            return null;
        }

        /* Execute the ifconfig command */
        OsCommandTask cmd = new OsCommandTask(osCommand.get(), "-m", interfaceName);
        try {
            List<String> stdout;
            cmd.getEnvironment().put("LANG", "EN");
            cmd.execute();
            if (cmd.getReturnValue() == 0) {
                stdout = cmd.getStdoutLines();
            } else {
                LOGGER.error("failed to get supported speeds, ifconfig call returned error code");
                return null;
            }

            List<String> media = new ArrayList<>();
            for (String line : stdout) {
                Matcher matcher = MEDIA_PATTERN.matcher(line);
                // matches() needs the whole line to fit, and a line of the form "media: ..." is
                // skipped, since the pattern needs a space directly after "media".
                if (matcher.matches() && matcher.groupCount() == 2) {
                    media.add(matcher.group(1));
                }
            }

            List<Integer> media_int = media.stream().map(NetworkCardSpeeds::guessSpeedMbpsFromString).collect(Collectors.toList());
            // Unparsed names stay in the returned list as null; this loop only logs one error
            // about them.
            for (Integer m : media_int) {
                if (m == null) {
                    LOGGER.error("one or more speeds could not be guessed");
                    break;
                }
            }
            return media_int;
        } catch (Exception e) {
            LOGGER.error("Could not execute ifconfig ..." + e.getMessage());
            return null;
        }

    }
}
