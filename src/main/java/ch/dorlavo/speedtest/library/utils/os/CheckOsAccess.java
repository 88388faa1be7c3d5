/*
 * Probes once, at construction, whether this JVM can start an operating system process. The
 * constructor picks one probe by the detected system and runs a listing command through
 * OsCommandTask. It records the outcome in a flag that haveOsAccess reports later.
 */
package ch.dorlavo.speedtest.library.utils.os;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

public class CheckOsAccess {

    private final static String NO_ACCESS = "No access to os.";
    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(CheckOsAccess.class.getName());
    /**
     * Starts false and is set true only after a probe command runs without throwing; it stays
     * false when the system name matches none of the three checks.
     */
    private Boolean osAccess;

    public CheckOsAccess() {
        osAccess = false;
        analyse();
    }

    private void analyse() {
        LOGGER.debug("Detect System OS ...");
        if (SystemDetection.isWindows()) {
            analyseWindows();
        } else if (SystemDetection.isMac()) {
            analyseMac();
        } else if (SystemDetection.isUnix()) {
            analyseLinux();
        }
    }

    private void analyseLinux() {
        LOGGER.debug("Analyse Linux ...");
        OsCommandTask task = new OsCommandTask("ls");
        try {
            task.execute();
        } catch (Exception e) {
            LOGGER.debug(NO_ACCESS);
            return;
        }
        // A non-zero exit code from the listing still counts as access; only a failure to start or
        // finish the process leaves the flag false.
        osAccess = true;
    }

    private void analyseMac() {
        LOGGER.debug("Analyse MacOs ...");
        OsCommandTask task = new OsCommandTask("ls");
        try {
            task.execute();
        } catch (Exception e) {
            LOGGER.debug(NO_ACCESS);
            return;
        }
        osAccess = true;
    }

    private void analyseWindows() {
        LOGGER.debug("Analyse Windows ...");
        OsCommandTask task = new OsCommandTask("cmd.exe", "/c", "dir");
        try {
            task.execute();
        } catch (Exception e) {
            LOGGER.debug(NO_ACCESS);
            return;
        }
        osAccess = true;
    }

    public Boolean haveOsAccess() {
        return osAccess;
    }
}
