/*
 * Reads a Windows network adapter's selectable link speeds from the registry. It finds the
 * adapter's driver key under the class key by comparing each subkey's NetCfgInstanceId with the
 * given name. It then picks a speed parameter under Ndi\params and finally parses the values
 * stored in that parameter's enum subkey. Null is returned at any step that finds nothing, and
 * values the parser rejects are dropped rather than kept as null.
 */
package ch.dorlavo.speedtest.library.utils.network.speeds;

import ch.dorlavo.speedtest.library.utils.Pair;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.os.windows.Registry;
import ch.dorlavo.speedtest.library.utils.os.windows.RegistryKeyValue;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class NetworkCardSpeedsWindows extends NetworkCardSpeeds {

    private final static String BASE_KEY = "HKEY_LOCAL_MACHINE\\SYSTEM\\ControlSet001\\Control\\Class\\{4d36e972-e325-11ce-bfc1-08002be10318}";
    private final static SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(NetworkCardSpeedsWindows.class);
    /**
     * Parameter names that win over the name-based fallback search below.
     */
    private final static List<String> SPEEDKEYS_KNOWNGOOD = Stream.of("*SpeedDuplex", "LinkSpeed").collect(Collectors.toList());

    @Override
    public List<Integer> getSupportedSpeedsInMbpsForName(String deviceName) {
        /* Strategy to use:
         * (1) find the correct registry path
         * (2) find a speed setting within this path
         * (3) find the allowed values within the enum subkey
         */

        if (deviceName == null) {
            return null;
        }

        // (1) find registry path
        List<String> allKeys = Registry.listSubKeys(BASE_KEY);
        if (allKeys == null) {
            return null;
        }
        // Subkeys are used as full paths, since child paths are built by appending to them.
        String myKey = null;
        for (String k : allKeys) {
            String netCfgInstanceId = (String)Registry.getValue(k, "NetCfgInstanceId");
            // Matching ignores case, and equalsIgnoreCase returns false for a null value, so keys
            // without a NetCfgInstanceId are skipped.
            if (deviceName.equalsIgnoreCase(netCfgInstanceId)) {
                myKey = k;
                break;
            }
        }

        if (myKey == null) {
            return null;
        }

        // (2) find a speed setting within this path
        List<String> settingKeys = Registry.listSubKeys(myKey + "\\Ndi\\params");
        if (settingKeys == null) {
            LOGGER.error("We found a sub key but couldn't list all sub keys for the driver");
            return null;
        }

        // Each subkey is paired with its last path segment; the first subkey in listing order
        // whose segment is exactly one of the known names wins, e.g. a path ending in
        // "\*SpeedDuplex".
        String settingKey = settingKeys.stream()
                // split to Name/Key
                .map(key -> {
                    int idx = key.lastIndexOf('\\');
                    if (idx >= 0) {
                        return Pair.of(key, key.substring(idx + 1));
                    } else {
                        return Pair.of(key, key);
                    }
                    // find the key in the list of known good names
                }).filter(e -> SPEEDKEYS_KNOWNGOOD.contains(e.getValue())).findFirst()
                // select the full path
                .map(Pair::getKey).orElse(null);


        if (settingKey == null) {
            // Fallback: any segment that contains "speed" but neither "wol" nor "battery",
            // compared in lower case, qualifies; with no break, the last such key in the list is
            // used.
            for (String settingCandidateKey : settingKeys) {
                int idx = settingCandidateKey.lastIndexOf('\\');
                if (idx >= 0) {
                    String name = settingCandidateKey.substring(idx + 1).toLowerCase();
                    if (name.contains("speed") && !name.contains("wol") && !name.contains("battery")) {
                        settingKey = settingCandidateKey;
                    }
                } else {
                    LOGGER.info("Failed to separate name - is this really a registry path? " + settingCandidateKey);
                }
            }
        }

        // (3) find the allowed values within the enum subkey
        if (settingKey != null) {
            List<RegistryKeyValue> settings = Registry.listKeyValues(settingKey + "\\enum");
            if (settings == null) {
                return null;
            }
            // Each enum value is cast to String and parsed; null results are filtered out, so the
            // list holds only parsed speeds.
            return settings.stream().map(k -> (String)k.getValue())
                    .map(NetworkCardSpeeds::guessSpeedMbpsFromString).filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } else {
            return null;
        }

    }
}
