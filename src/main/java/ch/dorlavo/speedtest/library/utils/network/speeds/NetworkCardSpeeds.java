/*
 * Turns an interface name into the link speeds, in Mbps, that its network card supports. A single
 * shared instance is chosen once by operating system. Each subclass gathers raw speed labels from
 * its platform's tools and hands each label to the common parser here, which maps text such as
 * "1g" or "100baseTX" to a number, or to 0 for automatic selection.
 */
package ch.dorlavo.speedtest.library.utils.network.speeds;

import ch.dorlavo.speedtest.library.utils.os.SystemDetection;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class NetworkCardSpeeds {
	
	private final static Logger LOGGER = LogManager.getLogger(NetworkCardSpeeds.class);
    /**
     * Created lazily by getInstance; it stays null while the OS is unrecognised, so detection is
     * tried again on the next call.
     */
    private static NetworkCardSpeeds instance = null;
    /**
     * Captures a number made of digits or dots and a unit; find() lets it match inside longer
     * text, so "link 2.5 gbps" gives "2.5" and "gbps".
     */
    final private static Pattern SPEED_PATTERN = Pattern.compile("([0-9\\\\.]+)\\s*(mbps|gbps|m|g)");

    /**
     * Checks Windows, then macOS, then Unix, in that order, and returns null after a warning when
     * none applies.
     */
    public static NetworkCardSpeeds getInstance() {
        if (instance == null) {
            if (SystemDetection.isWindows()) {
                instance = new NetworkCardSpeedsWindows();
            } else if (SystemDetection.isMac()) {
                instance = new NetworkCardSpeedsMacOS();
            } else if (SystemDetection.isUnix()) {
                instance = new NetworkCardSpeedsLinux();
            } else {
                LOGGER.warn("Failed to detect OS.");
            }
        }

        return instance;
    }

    /**
     * In the subclasses shown, null means the speeds could not be read at all.
     */
    public abstract List<Integer> getSupportedSpeedsInMbpsForName(String name);

    /**
     * guess what speed was meant for a given string
     * @param speed speed description (like 10MBps, 10 mbps, 10m, 1g or "10BASET")
     * @return speed in mbps, 0 for "auto" or "none" (or null)
     */
    static public Integer guessSpeedMbpsFromString(String speed) {
        speed = speed.toLowerCase();

        // A trailing "/utp" is cut first, so "100basetx/utp" still reaches the baseTX branch.
        if (speed.endsWith("/utp")) {
            speed = speed.substring(0, speed.length()-4);
        }

        if (speed.contains("auto")) {
            return 0;
        }
        if (speed.startsWith("none")) {
            return 0;
        }

        Integer result;
        // This check cannot catch "basetx" labels, since those end in "x"; "10baset" leaves "10"
        // for parseInt.
        if (speed.endsWith("baset")) {
            speed = speed.substring(0, speed.length()-5);
            result = Integer.parseInt(speed);
        } else {
            if (speed.endsWith("basetx")) {
                speed = speed.substring(0, speed.length()-6);
                result = Integer.parseInt(speed);
            } else {
                Matcher m = SPEED_PATTERN.matcher(speed);
                if (m.find()) {
                    String valueNum = m.group(1);
                    String valueUnit = m.group(2);
                    BigDecimal value;

                    value = new BigDecimal(valueNum);
                    // Gigabit values are scaled before truncating, so "2.5g" becomes 2500, while
                    // "1.5m" drops the fraction and gives 1.
                    if (valueUnit.equals("gbps") || valueUnit.equals("g")) {
                        value = value.multiply(BigDecimal.valueOf(1000));
                        result = value.toBigInteger().intValue();
                    } else if (valueUnit.equals("mbps") || valueUnit.equals("m")) {
                        result = value.toBigInteger().intValue();
                    } else {
                        LOGGER.warn("Invalid Unit for guessSpeedMbpsFromString: " + speed);
                        return null;
                    }
                } else {
                    LOGGER.warn("Invalid Unit for guessSpeedMbpsFromString: " + speed);
                    return null;
                }
            }
        }

        return result;
    }
}
