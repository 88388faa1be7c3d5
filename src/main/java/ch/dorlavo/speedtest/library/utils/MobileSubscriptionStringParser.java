/*
 * Non-instantiable class that holds only a logger named after the class itself.
 */
package ch.dorlavo.speedtest.library.utils;

public class MobileSubscriptionStringParser {
    private static final SpeedtestLogger logger = SpeedtestLoggerFactory.getLogger(MobileSubscriptionStringParser.class.getName());

    /**
     * Private, so no code outside this class can create instances.
     */
    private MobileSubscriptionStringParser() {
    }
}
