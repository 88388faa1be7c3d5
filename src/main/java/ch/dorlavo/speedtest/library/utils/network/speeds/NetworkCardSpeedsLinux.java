/*
 * Reads the link modes that a Linux interface advertises by running ethtool on it and parsing the
 * "Supported link modes" block of its English output. The block's first line and the colon-free
 * lines after it are split into single modes. Each mode's duplex suffix is cut, and the rest goes
 * to the shared parser. Null means ethtool was not found, exited nonzero, its output could not be
 * read, or the first block line was malformed.
 */
package ch.dorlavo.speedtest.library.utils.network.speeds;

import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class NetworkCardSpeedsLinux extends NetworkCardSpeeds {

    final private static SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(NetworkCardSpeedsLinux.class);

    @Override
    public List<Integer> getSupportedSpeedsInMbpsForName(String deviceName) {
        /* retrieve the command to get the interface information, e. g. /sbin/ethtool */
        LOGGER.info("getSupportedSpeedsInMBpsForName(" + deviceName + ")");
        Optional<String> commandOptional = OsCommandTask.findUnixCommand("ethtool");
        if (!commandOptional.isPresent()) {
            return null;
        }

        OsCommandTask osCommand = new OsCommandTask(commandOptional.get(), deviceName);
        // Forcing an English locale keeps the label text matched below stable.
        osCommand.getEnvironment().put("LANG", "EN");
        osCommand.execute();
        List<String> stdout;
        if (osCommand.getReturnValue() == 0) {
            try {
                stdout = osCommand.getStdoutLines();
            } catch (PerformanceException e) {
                LOGGER.error("Could not execute ethtool ..." + e.getMessage());
                return null;
            }
        } else {
            return null;
        }

        // If no line carries the label, the index stays 0 and parsing starts at the first output
        // line.
        int firstLine = 0;
        for (int i=0; i<stdout.size(); i++) {
            if (stdout.get(i).trim().startsWith("Supported link modes:")) {
                firstLine = i;
                break;
            }
        }
        List<String> speeds = new ArrayList<>();
        // Splitting on ":" must give exactly two parts, the label and its modes, e.g. "Supported
        // link modes:   10baseT/Half 10baseT/Full".
        String[] data = stdout.get(firstLine).split(":");
        if (data.length == 2) {
            speeds.add(data[1].trim());
        } else {
            LOGGER.warn("first entry of ethtool was malformed - aborting");
            return null;
        }
        for (int i=firstLine+1; i<stdout.size(); i++) {
            String line = stdout.get(i);
            // The next line that contains a colon starts another field and ends the block.
            if (line.contains(":")) {
                break;
            }
            speeds.add(line.trim());
        }

        // Each line lists several modes; each keeps only the part before "/", e.g.
        // "1000baseT/Full" -> "1000baseT" -> 1000. Entries that cannot be parsed stay in the list
        // as null.
        return speeds.stream().flatMap(line -> Stream.of(line.split("\\s+"))).map(speed -> {
            int idx = speed.indexOf("/");
            if (idx >= 0) {
                return speed.substring(0, idx);
            }
            return speed;
        }).map(NetworkCardSpeeds::guessSpeedMbpsFromString).collect(Collectors.toList());
    }
}
