/*
 * Gathers network details on Windows into a single InterfaceInformation by running a chain of
 * cmd.exe commands and parsing their text. Route print picks the default route with the lowest
 * metric, giving gateway and IPv4 address. That address yields the MAC, which selects the arp
 * entry and the wmic speed line. The netsh wlan and netsh mbn outputs are read by fixed line
 * positions, each inside its own try so a missing or short line only leaves that one property
 * unset. Later steps read values set earlier: the BSSID scan uses wlanRouterMac, the connection
 * query uses mobileConnectionName, and the mobile speed step needs isMacSameAsMobile.
 */
package ch.dorlavo.speedtest.library.measurement.utils.os;

import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkUtils;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Collect information about the interfaces that are in use on Windows. Typically it uses network
 * and WIFI, but may be also mobile or other interfaces.
 */
public class InterfaceInformationTaskWindows {
    private final SpeedtestLogger logger;
    /**
     * Replaced by a new object on every collect(); until the first call it is null.
     */
    private InterfaceInformation ethernetInformation;

    /**
     * Constructor.
     */
    public InterfaceInformationTaskWindows() {
        logger = SpeedtestLoggerFactory.getLogger(InterfaceInformationTaskWindows.class.getName());
    }

    /**
     * Return the value on the right side of a line.
     *
     * @param input the line
     * @return the value on the right hand side
     */
    private static String parseValue(final String input) {
        // Takes the text after the first ':'; a line without a colon throws
        // IndexOutOfBoundsException, which the caller in the BSSID loop catches and which ends
        // that SSID's list.
        return Tokenizer.split(input, ':')[1];
    }

    /**
     * Collect the information for all interfaces.
     */
    public final void collect() {
        // A fresh object per run, so values from an earlier run never leak into this one.
        ethernetInformation = new InterfaceInformation("");

        // Starts at the largest int so the first default route found always beats it.
        int metric = Integer.MAX_VALUE;
        List<String> result;

        // route
        OsCommandTask routetask = new OsCommandTask("cmd.exe", new String[]{"/c", "route", "print"});
        routetask.getEnvironment().put("LANG", "EN");
        routetask.execute();
        try {
            result = routetask.getStdoutLines();
        } catch (final PerformanceException e) {
            logger.error(e.getMessage(), e);
            result = new ArrayList<String>();
        }
        for (String thisLine : result) {
            thisLine = thisLine.trim();
            final String[] token = Tokenizer.split(thisLine, ' ');
            // Only five-column rows are route entries: destination, netmask, gateway, interface
            // address and metric.
            if (token.length != 5) {
                continue;
            }
            if (token[0].equals("0.0.0.0")) {
                // A strictly smaller metric is needed, so of routes with metrics 25, 35 and 25 the
                // first 25 is kept.
                if (Integer.valueOf(token[4]) < metric) {        // check the metric!
                    ethernetInformation.putProperty("defaultGateway", token[2]);
                    ethernetInformation.putProperty("ipv4Address", token[3]);
                    metric = Integer.valueOf(token[4]);
                }
            }
        }

        // Depends on ipv4Address from the route step; if no default route was found the lookup
        // gets whatever getIpv4Address returns for an unset value.
        ethernetInformation.putProperty("macAddress",
                NetworkUtils.getMacAddressForHost(ethernetInformation.getIpv4Address()));

        // arp
        OsCommandTask arptask = new OsCommandTask("cmd.exe", new String[]{"/c", "arp", "-A"});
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
            // An arp -A entry has three columns: IP address, physical address and type.
            if (token2.length != 3) {
                continue;
            }
            if (token2[0].equals(ethernetInformation.getDefaultGateway())) {
                // Windows prints MACs with dashes, so "aa-bb-cc-dd-ee-ff" is rejoined as
                // "aa:bb:cc:dd:ee:ff"; fewer than six parts throws and the gateway MAC stays
                // unset.
                final String[] token3 = Tokenizer.split(token2[1], '-');
                try {
                    ethernetInformation.putProperty("defaultGatewayMac",
                            token3[0].concat(":")
                                    .concat(token3[1])
                                    .concat(":")
                                    .concat(token3[2])
                                    .concat(":")
                                    .concat(token3[3])
                                    .concat(":")
                                    .concat(token3[4])
                                    .concat(":")
                                    .concat(token3[5]));
                } catch (final IndexOutOfBoundsException e) {
                    // nothing to do
                }
            }
        }

        // cmdline: wmic nic where "NetEnabled=true" get MACAddress,Speed
        OsCommandTask nictask = new OsCommandTask("cmd.exe", new String[]{"/c", "wmic", "NIC", "where", "NetEnabled=true", "get", "MACAddress,Speed"});
        nictask.getEnvironment().put("LANG", "EN");
        nictask.execute();
        try {
            result = nictask.getStdoutLines();
        } catch (final PerformanceException e) {
            logger.error(e.getMessage(), e);
            result = new ArrayList<String>();
        }
        for (String thisLine : result) {
            thisLine = thisLine.trim();
            final String[] token = Tokenizer.split(thisLine, ' ');
            // Rows with an empty Speed column or the header only count if they still split into
            // exactly two tokens.
            if (token.length != 2) {
                continue;
            }
            // Matching only works if wmic prints the MAC in the same text form that NetworkUtils
            // returned.
            if (token[0].equals(ethernetInformation.getMacAddress())) {
                try {
                    final double bps = Double.parseDouble(token[1]);
                    // wmic reports bits per second, so 1000000000 becomes "1000.0" megabits per
                    // second.
                    ethernetInformation.putProperty("speed", String.valueOf(bps / 1000 / 1000l));
                } catch (final NumberFormatException e) {
                    // nothing to do
                }
                // Stops at the first row with this MAC even when its speed could not be parsed.
                break;
            }
        }

        // cmdline: netsh wlan show interfaces
        OsCommandTask wlantask = new OsCommandTask("cmd.exe", new String[]{"/c", "netsh", "wlan", "show", "interfaces"});
        wlantask.getEnvironment().put("LANG", "EN");
        wlantask.execute();
        try {
            result = wlantask.getStdoutLines();
        } catch (final PerformanceException e) {
            logger.error(e.getMessage(), e);
            result = new ArrayList<String>();
        }
        // wlanChip
        {
            try {
                final String[] token = Tokenizer.split(result.get(4).trim(), ':');
                ethernetInformation.putProperty("wlanChip", token[1]);
            } catch (final IndexOutOfBoundsException e) {
                // nothing to do
            } catch (final NumberFormatException e) {
                // nothing to do
            }
        }

        // wlanMac
        {
            try {
                // The MAC itself contains colons, so splitting on ':' leaves the label in token 0
                // and the six octets in tokens 1 to 6, which are rejoined.
                final String[] token = Tokenizer.split(result.get(6).trim(), ':');
                ethernetInformation.putProperty("wlanMac",
                        token[1].concat(":")
                                .concat(token[2])
                                .concat(":")
                                .concat(token[3])
                                .concat(":")
                                .concat(token[4])
                                .concat(":")
                                .concat(token[5])
                                .concat(":")
                                .concat(token[6]));
            } catch (final IndexOutOfBoundsException e) {
                // nothing to do
            } catch (final NumberFormatException e) {
                // nothing to do
            }
        }

        // wlanRouterMac
        {
            try {
                final String[] token = Tokenizer.split(result.get(9).trim(), ':');
                // Exactly seven tokens means a label plus six octets; any other shape leaves
                // wlanRouterMac unset, which also means no scan entry gets marked as connected.
                if (token.length == 7) {
                    ethernetInformation.putProperty("wlanRouterMac",
                            token[1].concat(":")
                                    .concat(token[2])
                                    .concat(":")
                                    .concat(token[3])
                                    .concat(":")
                                    .concat(token[4])
                                    .concat(":")
                                    .concat(token[5])
                                    .concat(":")
                                    .concat(token[6]));
                }
            } catch (final IndexOutOfBoundsException e) {
                // nothing to do
            } catch (final NumberFormatException e) {
                // nothing to do
            }
        }

        // wlanRadioType
        {
            try {
                final String[] token = Tokenizer.split(result.get(11).trim(), ':');
                ethernetInformation.putProperty("wlanRadioType", token[1]);
            } catch (final IndexOutOfBoundsException e) {
                // nothing to do
            } catch (final NumberFormatException e) {
                // nothing to do
            }
        }

        // wlanChannel
        {
            try {
                final String[] token = Tokenizer.split(result.get(15).trim(), ':');
                ethernetInformation.putProperty("wlanChannel", token[1]);
            } catch (final IndexOutOfBoundsException e) {
                // nothing to do
            } catch (final NumberFormatException e) {
                // nothing to do
            }
        }

        // wlanResv
        {
            try {
                final String[] token = Tokenizer.split(result.get(16).trim(), ':');
                ethernetInformation.putProperty("wlanResv", token[1]);
            } catch (final IndexOutOfBoundsException e) {
                // nothing to do
            } catch (final NumberFormatException e) {
                // nothing to do
            }
        }

        // wlanTran
        {
            try {
                final String[] token = Tokenizer.split(result.get(17).trim(), ':');
                ethernetInformation.putProperty("wlanTran", token[1]);
            } catch (final IndexOutOfBoundsException e) {
                // nothing to do
            } catch (final NumberFormatException e) {
                // nothing to do
            }
        }

        // wlanSignalPegel
        {
            try {
                final String[] token = Tokenizer.split(result.get(18).trim(), ':');
                // The percent sign is dropped so "85%" is stored as "85".
                ethernetInformation.putProperty("wlanSignalPegel", token[1].replace("%", ""));
            } catch (final IndexOutOfBoundsException e) {
                // nothing to do
            } catch (final NumberFormatException e) {
                // nothing to do
            }
        }

        // cmdline: netsh wlan show networks mode=bssid
        OsCommandTask wnettask = new OsCommandTask("cmd.exe", new String[]{"/c", "netsh", "wlan", "show", "networks", "mode=bssid"});
        wnettask.getEnvironment().put("LANG", "EN");
        wnettask.execute();
        try {
            result = wnettask.getStdoutLines();
        } catch (final PerformanceException e) {
            logger.error(e.getMessage(), e);
            result = new ArrayList<String>();
        }
        for (int i = 0; i < result.size(); i++) {
            // A trimmed line starting with "SSID" opens a network block; BSSID lines start with
            // "B" and do not match here.
            if (result.get(i).trim().startsWith("SSID")) {
                final WlanInformation wlaninfo = new WlanInformation();
                final String[] token = Tokenizer.split(result.get(i), ':');
                // Uses the text after the colon, or the whole line when there is no colon.
                wlaninfo.setSsid(token.length > 1 ? token[1] : token[0]);
                // Jumps four lines ahead to where the first BSSID line of the block is expected.
                i = i + 4;
                try {
                    while (result.get(i).trim().startsWith("BSSID")) {
                        final BssidInformation bssidinfo = new BssidInformation();

                        final String[] token1 = Tokenizer.split(result.get(i), ':');
                        // As with wlanMac, the label is token 0 and the six MAC octets are tokens
                        // 1 to 6.
                        bssidinfo.setBssid(token1[1]
                                .concat(":")
                                .concat(token1[2])
                                .concat(":")
                                .concat(token1[3])
                                .concat(":")
                                .concat(token1[4])
                                .concat(":")
                                .concat(token1[5])
                                .concat(":")
                                .concat(token1[6]));

                        // Marks the access point whose BSSID equals the router MAC read from the
                        // interfaces output.
                        if (bssidinfo.getBssid().equals(ethernetInformation.getWlanRouterMac())) {
                            bssidinfo.setConnectedToBssid(true);
                        }
                        // Pre-increments walk the three lines after BSSID, expected in the order
                        // signal, radio type, channel.
                        final String[] token2 = Tokenizer.split(result.get(++i), ':');
                        bssidinfo.setSignalPegel(token2[1].replace("%", ""));

                        bssidinfo.setRadioType(parseValue(result.get(++i)));
                        bssidinfo.setChannel(parseValue(result.get(++i)));
                        // Skips from the channel line past the remaining lines of the block to
                        // where the next BSSID line is expected; when that line does not start
                        // with "BSSID" the while ends.
                        i += 3;
                        wlaninfo.getBssidList().add(bssidinfo);
                    }
                } catch (final IndexOutOfBoundsException e) {
                    // nothing to do
                }
                // Added even if the BSSID loop stopped on an index error, so an SSID can carry a
                // partial or empty BSSID list.
                ethernetInformation.addWlanInfo(wlaninfo);
            }
        }

        // cmdline: netsh mbn show interfaces
        OsCommandTask mbntask = new OsCommandTask("cmd.exe", new String[]{"/c", "netsh", "mbn", "show", "interfaces"});
        mbntask.getEnvironment().put("LANG", "EN");
        mbntask.execute();
        try {
            result = mbntask.getStdoutLines();
        } catch (final PerformanceException e) {
            logger.error(e.getMessage(), e);
            result = new ArrayList<String>();
        }
        // mobileConnectionName
        {
            try {
                // netsh mbn show interfaces is also read by fixed line positions; on a machine
                // without a mobile adapter the output is short and every block below leaves its
                // property unset.
                final String[] token = Tokenizer.split(result.get(3).trim(), ':');
                ethernetInformation.putProperty("mobileConnectionName", token[1]);
            } catch (final IndexOutOfBoundsException e) {
                // nothing to do
            } catch (final NumberFormatException e) {
                // nothing to do
            }
        }

        // mobileMac
        {
            try {
                final String[] token = Tokenizer.split(result.get(6).trim(), ':');
                ethernetInformation.putProperty("mobileMac",
                        token[1].concat(":")
                                .concat(token[2])
                                .concat(":")
                                .concat(token[3])
                                .concat(":")
                                .concat(token[4])
                                .concat(":").concat(token[5])
                                .concat(":")
                                .concat(token[6]));
            } catch (final IndexOutOfBoundsException e) {
                // nothing to do
            } catch (final NumberFormatException e) {
                // nothing to do
            }
        }

        // mobileClass
        {
            try {
                final String[] token = Tokenizer.split(result.get(9).trim(), ':');
                ethernetInformation.putProperty("mobileClass", token[1]);
            } catch (final IndexOutOfBoundsException e) {
                // nothing to do
            } catch (final NumberFormatException e) {
                // nothing to do
            }
        }

        // mobileChip
        {
            try {
                final String[] token1 = Tokenizer.split(result.get(11).trim(), ':');
                final String[] token2 = Tokenizer.split(result.get(12).trim(), ':');
                // Two consecutive lines are joined with " - " into one chip description.
                ethernetInformation.putProperty("mobileChip", token1[1].concat(" - ").concat(token2[1]));
            } catch (final IndexOutOfBoundsException e) {
                // nothing to do
            } catch (final NumberFormatException e) {
                // nothing to do
            }
        }

        // mobileProvider
        {
            try {
                final String[] token = Tokenizer.split(result.get(14).trim(), ':');
                ethernetInformation.putProperty("mobileProvider", token[1]);
            } catch (final IndexOutOfBoundsException e) {
                // nothing to do
            } catch (final NumberFormatException e) {
                // nothing to do
            }
        }

        // mobileSignalPegel
        {
            try {
                final String[] token = Tokenizer.split(result.get(16).trim(), ':');
                ethernetInformation.putProperty("mobileSignalPegel", token[1].replace("%", ""));
            } catch (final IndexOutOfBoundsException e) {
                // nothing to do
            } catch (final NumberFormatException e) {
                // nothing to do
            }
        }

        // mobileRssi
        {
            try {
                // The value after ':' is split on spaces; the first word is stored as RSSI and the
                // second, with its first character removed, as RSCP, so a word "(5" becomes "5".
                final String[] token = Tokenizer.split(Tokenizer.split(result.get(17).trim(), ':')[1], ' ');
                ethernetInformation.putProperty("mobileRssi", token[0]);
                ethernetInformation.putProperty("mobileRscp", token[1].substring(1, token[1].length()));
            } catch (final IndexOutOfBoundsException e) {
                // nothing to do
            } catch (final NumberFormatException e) {
                // nothing to do
            }
        }

        // cmdline: netsh mbn show connection interface="name"
        if (ethernetInformation.getMobileConnectionName() != null) {
            // Runs only when the interface name was found, since the name is the query argument.
            OsCommandTask mbntask2 = new OsCommandTask("cmd.exe", new String[]{"/c", "netsh", "mbn", "show", "connection", "interface=".concat(ethernetInformation.getMobileConnectionName())});
            mbntask2.getEnvironment().put("LANG", "EN");
            mbntask2.execute();
            try {
                result = mbntask2.getStdoutLines();
            } catch (final PerformanceException e) {
                logger.error(e.getMessage(), e);
                result = new ArrayList<String>();
            }
            // mcc + mnc
            try {
                final String[] token = Tokenizer.split(result.get(7).trim(), ':');
                // The first three characters are the MCC and the rest the MNC, so "12345" gives
                // "123" and "45".
                ethernetInformation.putProperty("mobileMcc", token[1].substring(0, 3));
                ethernetInformation.putProperty("mobileMnc", token[1].substring(3));
            } catch (final IndexOutOfBoundsException e) {
                // nothing to do
            } catch (final NumberFormatException e) {
                // nothing to do
            }
            try {
                final String[] token = Tokenizer.split(result.get(8).trim(), ':');
                ethernetInformation.putProperty("mobileConnectionType", token[1]);
            } catch (final IndexOutOfBoundsException e) {
                // nothing to do
            } catch (final NumberFormatException e) {
                // nothing to do
            }
        }

        // mobile speed
        if (ethernetInformation.isMacSameAsMobile()) {
            // This second wmic query lists adapters by connection name instead of MAC.
            OsCommandTask mobiletask = new OsCommandTask("cmd.exe", new String[]{"/c", "wmic", "NIC", "where", "NetEnabled=true", "get", "NetConnectionId,Speed"});
            mobiletask.getEnvironment().put("LANG", "EN");
            mobiletask.execute();
            try {
                result = mobiletask.getStdoutLines();
            } catch (final PerformanceException e) {
                logger.error(e.getMessage(), e);
                result = new ArrayList<String>();
            }
            for (String thisLine : result) {
                thisLine = thisLine.trim();
                final String[] token = Tokenizer.split(thisLine, ' ');
                if (token.length < 2) {
                    continue;
                }
                final StringBuilder s = new StringBuilder();
                int i = 0;
                // All tokens but the last are joined back with single spaces so names containing
                // spaces can match; "Mobile Connection 5000000" gives name "Mobile Connection" and
                // speed "5000000".
                for (i = 0; i < token.length - 1; i++) {
                    s.append(token[i]);
                    s.append(" ");
                }
                final String speed = token[i];
                if (s.toString().trim().equals(ethernetInformation.getMobileConnectionName())) {
                    try {
                        final double bps = Double.parseDouble(speed);
                        // Overwrites any speed found earlier by the MAC-based lookup, using the
                        // same bits-to-megabits conversion.
                        ethernetInformation.putProperty("speed", String.valueOf(bps / 1000 / 1000l));
                    } catch (final NumberFormatException e) {
                        logger.error(e.getMessage(), e);
                    }
                    // cancel search, we have the value
                    break;
                }
            }
        }

        // dns
        ethernetInformation.putProperty("dnsTestServer", "google.com");
        // The query target comes from the dnsTestServer property set just above.
        OsCommandTask dnstask = new OsCommandTask("cmd.exe", new String[]{"/c", "nslookup", ethernetInformation.getDnsTestServer()});
        dnstask.getEnvironment().put("LANG", "EN");
        dnstask.execute();
        try {
            result = dnstask.getStdoutLines();
        } catch (final PerformanceException e) {
            logger.error(e.getMessage(), e);
            result = new ArrayList<String>();
        }
        try {
            String[] token = Tokenizer.split(result.get(0).trim(), ':');
            ethernetInformation.putProperty("dnsServerName", token[1]);

        } catch (final IndexOutOfBoundsException e) {
            // nothing to do
        } catch (final NumberFormatException e) {
            // nothing to do
        }
        try {
            String[] token = Tokenizer.split(result.get(1).trim(), ':');
            // The second line's value is stored as returned by the tokenizer, with no trimming at
            // '#'.
            ethernetInformation.putProperty("dnsServerIpAddress", token[1]);
        } catch (final IndexOutOfBoundsException e) {
            // nothing to do
        } catch (final NumberFormatException e) {
            // nothing to do
        }
    }

    /**
     * Return the collected interface information.
     *
     * @return the collected interface information
     */
    public InterfaceInformation getInterfaceInformation() {
        // Returns null before the first collect(), and a different object after each later one.
        return ethernetInformation;
    }

}
