/*
 * Decides whether a given WLAN radio standard is the best one among a device's supported
 * standards, ranking them by their order in ALL_RADIO_TYPES.
 */
package ch.dorlavo.speedtest.library.utils.network;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class WirelessRadioTypeUtils {
    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(WirelessRadioTypeUtils.class.getName());
    /**
     * Ordered best first: the first entry that also appears in a supported list counts as that
     * list's best type. Matching is exact and case-sensitive, so "802.11AC" counts as unknown.
     */
    public static List<String> ALL_RADIO_TYPES = Arrays.asList("802.11ax", "802.11ac", "802.11n", "802.11g", "802.11b", "802.11a");

    /**
     * Returns empty when any supported type or the given type is unknown, or when the given type
     * is not supported, so an empty supported list also gives empty. Example: supported 802.11n
     * and 802.11ac with given 802.11n makes 802.11ac the best, so the result is false.
     */
    public static Optional<Boolean> isBestSupportedWirelessRadioType(List<String> supportedRadioTypes, String givenRadioType) {
        for (String nonValidatedSupportRadioType : supportedRadioTypes) {
            if (ALL_RADIO_TYPES.contains(nonValidatedSupportRadioType) == false) {
                LOGGER.info("encountered unknown radio type in supportedRatioType list: " + nonValidatedSupportRadioType);
                return Optional.empty();
            }
        }

        if (ALL_RADIO_TYPES.contains(givenRadioType) == false) {
            return Optional.empty();
        }

        if (supportedRadioTypes.contains(givenRadioType) == false) {
            return Optional.empty();
        }

        Optional<String> bestSupportedRadioType = ALL_RADIO_TYPES.stream().filter(r -> supportedRadioTypes.contains(r)).findFirst();
        if (bestSupportedRadioType.isPresent()) {
            return Optional.of(bestSupportedRadioType.get().equalsIgnoreCase(givenRadioType));
        } else {
            // this can only be the case if bestSupportedRadioType is empty, which we already excluded in the two first
            // steps of this function run
            LOGGER.debug("this should never happen since we precheck it in the first step of " +
                    "this method");
            return Optional.empty();
        }
    }

}
