/*
 * Finds the default route's interface on macOS and fills one InterfaceInformation with its
 * addresses, speed, gateway MAC, Wi-Fi details, nearby networks and DNS server. collect() runs
 * route, ifconfig, arp, system_profiler, airport and nslookup one after another and parses their
 * text output. Order matters: the interface name comes from route and feeds ifconfig, the IPv4
 * address feeds the MAC lookup, the gateway feeds the arp match, and the router BSSID from
 * system_profiler marks the connected scan entry. A command that fails yields an empty line list,
 * so its properties stay unset and the remaining steps still run.
 */
package ch.dorlavo.speedtest.library.measurement.utils.os;

import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkUtils;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collect information about the interfaces that are in use on macOS.
 */
public class InterfaceInformationTaskMacOs {
    /**
     * Maps each property key given to putProperty to the regex and group index that applyRules
     * uses to extract its value from system_profiler output.
     */
    private static final Map<String, ParseRule> rules;
    private final SpeedtestLogger logger;
    private final List<InterfaceInformation> interfaces;

    /**
     * Constructor.
     */
    public InterfaceInformationTaskMacOs() {
        logger = SpeedtestLoggerFactory.getLogger(InterfaceInformationTaskMacOs.class.getName());
        interfaces = new ArrayList<InterfaceInformation>();
    }

    /**
     * Parse rules.
     */
    static {
        // Filled once when the class loads and shared read-only by every instance; HashMap
        // iteration order does not matter because each key is matched on its own.
        rules = new HashMap<String, ParseRule>();
        rules.put("interfaceName", new ParseRule("(en\\d{1,2}):", 0));
        rules.put("wlanChip", new ParseRule("Card Type: (.*)", 0));
        rules.put("wlanMac", new ParseRule("MAC Address: ((\\p{XDigit}{2}:){5}\\p{XDigit}{2})", 0));
        rules.put("wlanRouterMac", new ParseRule("BSSID: ((\\p{XDigit}{2}:){5}\\p{XDigit}{2})", 0));
        rules.put("wlanRadioType", new ParseRule("PHY Mode: (.*)", 0));
        rules.put("wlanChannel", new ParseRule("Channel: (\\d{1,3})", 0));
        rules.put("wlanResv", new ParseRule("Transmit Rate: (\\d{1,5})", 0));
        // This rule and wlanResv both read the number on the Transmit Rate line.
        rules.put("wlanTran", new ParseRule("Transmit Rate: (\\d{1,5})", 0));
        // The captures skip the minus sign, so a line "Signal / Noise: -50 dBm / -90 dBm" yields
        // 50 here and 90 for wlanSignalNoise.
        rules.put("wlanSignalPegel", new ParseRule("Signal / Noise: -(\\d+)", 0));
        rules.put("wlanSignalNoise", new ParseRule("Signal / Noise: -\\d+ dBm / -(\\d+)", 0));
    }

    /**
     * Find matches to the rules and set to interface information.
     *
     * @param os   the input
     * @param info the information object
     * @param map  the rules parameter
     */
    private static void applyRules(final List<String> os, final InterfaceInformation info,
                                   final Map<String, ParseRule> map) {
        // Every rule is tried on every trimmed line with find(), so a pattern may occur anywhere
        // in the line. A key that matches on several lines is put only for the first matching
        // line, which belongs to the connected network listed before any other networks.
        final Set<String> stored = new HashSet<String>();
        for (String thisLine : os) {
            thisLine = thisLine.trim();
            for (final Map.Entry<String, ParseRule> rule : map.entrySet()) {
                final String key = rule.getKey();
                final ParseRule parserule = rule.getValue();
                final Pattern pattern = parserule.pattern;
                final int group = parserule.group;
                final Matcher matcher = pattern.matcher(thisLine);
                String found = null;

                // A rule whose pattern has no capturing group never stores a value.
                if (matcher.groupCount() != 0) {
                    if (matcher.find()) {
                        found = matcher.group(group);
                    }
                }

                // stored.add returns false for a key already seen, so a later line never
                // overwrites the first value found.
                if (found != null && stored.add(key)) {
                    info.putProperty(key, found);
                }
            }
        }
    }

    /**
     * Collect the information for the default interface.
     */
    public final void collect() {
        // Clearing first means the list only ever holds the result of the latest run.
        interfaces.clear();

        // Stays empty if the route output has no "interface" line, and ifconfig is then called
        // with an empty argument.
        String defaultIfce = "";

        InterfaceInformation ethernetInformation = new InterfaceInformation("");

        List<String> result;

        final Pattern ipv4Pattern = Pattern.compile("inet ((\\d{1,3}\\.){3}\\d{1,3})");
        final Pattern speedPattern = Pattern.compile("((\\d{1,5}))baseT");

        // route -n get 8.8.8.8
        OsCommandTask routetask = new OsCommandTask("route", new String[]{"-n", "get", "8.8.8.8"});
        // Every step parses English labels such as "gateway", "inet" or "Signal / Noise", so each
        // command is run with LANG set.
        routetask.getEnvironment().put("LANG", "EN");
        routetask.execute();
        try {
            // On failure the empty list makes the parsing loop below do nothing, leaving
            // defaultGateway and defaultIfce unset.
            result = routetask.getStdoutLines();
        } catch (final PerformanceException e) {
            logger.error(e.getMessage(), e);
            result = new ArrayList<String>();
        }
        for (String thisLine : result) {            // defaultGateway + interface
            thisLine = thisLine.trim();
            final String[] token = Tokenizer.split(thisLine, ':');
            // Lines are split on ':' and only "gateway" and "interface" keys are used; other route
            // fields are ignored.
            if (token[0].equals("gateway")) {
                ethernetInformation.putProperty("defaultGateway", token[1]);
            } else {
                defaultIfce = token[0].equals("interface") ? token[1] : defaultIfce;
            }
        }

        // ifconfig of the default interface
        OsCommandTask ifconfigtask = new OsCommandTask("ifconfig", new String[]{defaultIfce});
        ifconfigtask.getEnvironment().put("LANG", "EN");
        ifconfigtask.execute();
        try {
            result = ifconfigtask.getStdoutLines();
        } catch (final PerformanceException e) {
            logger.error(e.getMessage(), e);
            result = new ArrayList<String>();
        }
        for (String thisLine : result) {
            thisLine = thisLine.trim();

            // Address
            Matcher matcher = ipv4Pattern.matcher(thisLine);
            // Each matching line overwrites ipv4Address, so the last "inet" line in the ifconfig
            // output wins.
            if (matcher.find()) {
                ethernetInformation.putProperty("ipv4Address", matcher.group(1));
            }

            // Speed
            matcher = speedPattern.matcher(thisLine);
            // A media line containing "1000baseT" stores speed "1000"; the value is kept as text.
            if (matcher.find()) {
                try {
                    ethernetInformation.putProperty("speed", matcher.group(1));
                } catch (final NumberFormatException e) {
                    // nothing to do
                }
            }
        }

        // mac address
        ethernetInformation.putProperty("macAddress",
                NetworkUtils.getMacAddressForHost(ethernetInformation.getIpv4Address()));

        // arp -a
        OsCommandTask arptask = new OsCommandTask("arp", new String[]{"-a"});
        arptask.getEnvironment().put("LANG", "EN");
        arptask.execute();
        try {
            result = arptask.getStdoutLines();
        } catch (final PerformanceException e) {
            logger.error(e.getMessage(), e);
            result = new ArrayList<String>();
        }
        for (String thisLine : result) {            // defaultGatewayMac
            thisLine = thisLine.trim();
            final String[] token2 = Tokenizer.split(thisLine, ' ');
            if (token2.length < 4) {
                continue;
            }
            // Relies on defaultGateway from the route step; the parentheses are added because arp
            // prints the IP inside them.
            if (token2[1].equals("(" + ethernetInformation.getDefaultGateway() + ")")) {
                ethernetInformation.putProperty("defaultGatewayMac", token2[3]);
            }
        }

        // /usr/sbin/system_profiler -detailLevel basic SPAirPortDataType
        OsCommandTask profilertask = new OsCommandTask("/usr/sbin/system_profiler", new String[]{"-detailLevel", "basic", "SPAirPortDataType"});
        profilertask.getEnvironment().put("LANG", "EN");
        profilertask.execute();
        try {
            result = profilertask.getStdoutLines();
        } catch (final PerformanceException e) {
            logger.error(e.getMessage(), e);
            result = new ArrayList<String>();
        }
        // Reads Wi-Fi card, MAC, BSSID, mode, channel, rates and raw signal values from the
        // profiler output.
        applyRules(result, ethernetInformation, rules);

        // signal pegel
        /*
         * This is a very rude estimation...
         *
         * Values
         * 10-15 schwaches Signal
         * 15-25 ok, aber verbesserungswuerdig
         * 25-40 OK
         * 40+  good...
         */
        if (ethernetInformation.isMacSameAsWlan()) {
            try {
                // Both values are magnitudes from the dBm readings, so noise minus signal is the
                // signal-to-noise margin: signal 50 and noise 90 give 40.
                final int neoSignalPegel = Integer.valueOf(ethernetInformation.getWlanSignalNoise())
                        - Integer.valueOf(ethernetInformation.getWlanSignalPegel());

                // The margin is mapped to a fixed level that replaces the raw wlanSignalPegel: 40
                // becomes "80", 41 or more "100", 16 to 25 "60", 11 to 15 "40", and 10 or less
                // "20".
                if (neoSignalPegel > 40) {
                    ethernetInformation.putProperty("wlanSignalPegel", "100");
                } else if ((neoSignalPegel > 25) && (neoSignalPegel <= 40)) {
                    ethernetInformation.putProperty("wlanSignalPegel", "80");
                } else if ((neoSignalPegel > 15) && (neoSignalPegel <= 25)) {
                    ethernetInformation.putProperty("wlanSignalPegel", "60");
                } else if ((neoSignalPegel > 10) && (neoSignalPegel <= 15)) {
                    ethernetInformation.putProperty("wlanSignalPegel", "40");
                } else if (neoSignalPegel <= 10) {
                    ethernetInformation.putProperty("wlanSignalPegel", "20");
                }
            } catch (final NumberFormatException e) {
                /*
                 * Just keep the original signal pegel value. For some reason
                 * parsing did not work.
                 */
            } catch (NullPointerException e) {
                // nothing to do
            }
        }

        // wlan
        OsCommandTask wlantask = new OsCommandTask("/System/Library/PrivateFrameworks/Apple80211.framework/Versions/A/Resources/airport", new String[]{"-s"});
        wlantask.getEnvironment().put("LANG", "EN");
        wlantask.execute();
        try {
            result = wlantask.getStdoutLines();
        } catch (final PerformanceException e) {
            logger.error(e.getMessage(), e);
            result = new ArrayList<String>();
        }
        // Group 1 is everything before the BSSID (the SSID), group 2 the BSSID, group 4 the RSSI
        // digits after " -" and group 5 the next number, used as the channel.
        final Pattern wlanPattern = Pattern.compile("(.*)((\\p{XDigit}{2}:){5}\\p{XDigit}{2})\\s-(\\d*)\\s*(\\d*)");
        for (final String thisLine : result) {
            final Matcher matcher = wlanPattern.matcher(thisLine);
            if (matcher.find()) {
                final WlanInformation wlaninfo = new WlanInformation();
                // Trimming removes the padding airport uses to align the SSID column.
                wlaninfo.setSsid(matcher.group(1).trim());

                final BssidInformation bssidinfo = new BssidInformation();
                bssidinfo.setBssid(matcher.group(2).trim());
                // The connected flag depends on wlanRouterMac having been read by applyRules
                // earlier.
                if (bssidinfo.getBssid().equals(ethernetInformation.getWlanRouterMac())) {
                    bssidinfo.setConnectedToBssid(true);
                }
                // Convert RSS to signal pegel values
                final int signalpegel = 100 - Integer.valueOf(matcher.group(4).trim());
                // RSSI -65 gives 100 - 65 = 35; results are clamped to the range 0 to 100.
                bssidinfo.setSignalPegel(String.valueOf(signalpegel < 0 ? "0" : (signalpegel > 100 ? "100" : signalpegel)));
                // The scan output is not parsed for radio type, so an empty string is stored.
                bssidinfo.setRadioType("");
                bssidinfo.setChannel(matcher.group(5).trim());
                wlaninfo.getBssidList().add(bssidinfo);
                // Each scan line becomes its own WlanInformation holding a single BSSID.
                ethernetInformation.addWlanInfo(wlaninfo);
            }
        }

        // dns
        ethernetInformation.putProperty("dnsTestServer", "google.com");
        // The lookup target is read back from the property just set, so changing dnsTestServer
        // changes the query.
        OsCommandTask dnstask = new OsCommandTask("nslookup", new String[]{ethernetInformation.getDnsTestServer()});
        dnstask.getEnvironment().put("LANG", "EN");
        dnstask.execute();
        try {
            result = dnstask.getStdoutLines();
        } catch (final PerformanceException e) {
            logger.error(e.getMessage(), e);
            result = new ArrayList<String>();
        }
        try {
            // The first nslookup line is expected to name the server; a missing line or value is
            // caught and leaves dnsServerName unset.
            String[] token = Tokenizer.split(result.get(0).trim(), ':');
            ethernetInformation.putProperty("dnsServerName", token[1]);

        } catch (final IndexOutOfBoundsException e) {
            // nothing to do
        } catch (final NumberFormatException e) {
            // nothing to do
        }
        try {
            String[] token = Tokenizer.split(result.get(1).trim(), ':');
            ethernetInformation.putProperty("dnsServerIpAddress", token[1].substring(0, token[1].indexOf("#")));
        } catch (final IndexOutOfBoundsException e) {
            // nothing to do
        } catch (final NumberFormatException e) {
            // nothing to do
        }

        // Exactly one entry is added per run, which is why getInterfaceInformation can take index
        // 0.
        interfaces.add(ethernetInformation);
    }

    /**
     * Return interface information of the first collected interface.
     *
     * @return information of the first interface, or null if none was collected
     */
    public InterfaceInformation getInterfaceInformation() {
        // Returns null until collect() has finished at least once.
        if (interfaces.isEmpty()) {
            return null;
        } else {
            return interfaces.get(0);
        }
    }

    /**
     * Return interface information of all interfaces.
     *
     * @return information of all interfaces
     */
    public List<InterfaceInformation> getInterfaceInformations() {
        // Returns the internal list itself, so a later collect() clears and refills the list the
        // caller holds.
        return interfaces;
    }

}
