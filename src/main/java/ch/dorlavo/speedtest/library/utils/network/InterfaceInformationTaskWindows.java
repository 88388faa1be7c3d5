/*
 * Gathers network interface details on Windows by running shell commands through cmd.exe and
 * parsing their text output into one InterfaceInformation object. The commands are route print,
 * Get-NetAdapter on version 10.0 and later, arp -A, wmic, several netsh wlan and mbn queries, and
 * nslookup. execute builds a fresh result and fills it step by step, and later steps read values
 * set by earlier ones. The default IPv4 gateway is matched against arp rows, the MAC address
 * against wmic rows and adapters, the WLAN router MAC against the BSSID list, and the mobile
 * connection name against the connection query and the speed rows. When reading a command's output
 * throws PerformanceException, the error is logged and the output is treated as empty, so the
 * remaining steps still run.
 */
package ch.dorlavo.speedtest.library.utils.network;

import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.utils.JsonParser;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.Tokenizer;
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask;
import ch.dorlavo.speedtest.library.utils.os.SystemDetection;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Windows variant of the shared interface task; getInterfaceInformation hands out the object
 * filled by the latest execute call.
 */
public class InterfaceInformationTaskWindows extends InterfaceInformationTaskShared {
    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory
            .getLogger(InterfaceInformationTaskWindows.class.getName());

    private static final String CMD = "cmd.exe";
    private static final String NETSH = "netsh";

    /**
     * Result of the latest execute call; a new instance replaces it at the start of each run, and
     * it is null until execute has run once.
     */
    private InterfaceInformation ii;

    /**
     * Stores the flag in the inherited isRefSerIpv6 field; nothing in this class reads it.
     */
    public InterfaceInformationTaskWindows(Boolean ref) {
        this.isRefSerIpv6 = ref;
    }

    /**
     * Rebuilds a colon-separated BSSID from a netsh line. Because the line is split on every ':',
     * the label lands in token 0 and the six address groups in tokens 1 to 6, which are joined
     * again. A line with fewer than seven tokens throws IndexOutOfBoundsException, which the loop
     * in parseWifiNetworks catches.
     */
    private String getBssid(String line) {
        String[] token = Tokenizer.parse(line, ':', true, true);
        return token[1].concat(":").concat(token[2]).concat(":").concat(token[3]).concat(":")
                .concat(token[4]).concat(":").concat(token[5]).concat(":").concat(token[6]);
    }
    /**
     * Maps the network type value to a WifiMode by prefix after lowercasing, so 'Infrastructure'
     * becomes INFRASTRUCTURE. When the line yields a single token, that token is used instead. An
     * empty value also counts as infrastructure, and an unmatched prefix yields null, which
     * parseWifiNetworks stores on each BSSID as it is.
     */
    private BssidInformation.WifiMode getMode(String line) {
        String[] token = Tokenizer.parse(line, ':', true, true);
        String mode = (token.length > 1 ? token[1] : token[0]).toLowerCase().trim();
        if (mode.isEmpty() || mode.startsWith("infra")) {
            return BssidInformation.WifiMode.INFRASTRUCTURE;
        } else if (mode.startsWith("mesh")) {
            return BssidInformation.WifiMode.MESH;
        } else if (mode.startsWith("adhoc")) {
            return BssidInformation.WifiMode.ADHOC;
        } else if (mode.startsWith("ap")) {
            return BssidInformation.WifiMode.AP;
        } else {
            return null;
        }
    }
    /**
     * Takes the value after the first colon and drops the percent sign, so '85%' becomes '85'.
     */
    private String getSignalPegel(String line) {
        String[] token = Tokenizer.parse(line, ':', true, true);
        return token[1].replace("%", "");
    }
    /**
     * Uses token 0 when the line yields only one token, so an SSID line without a value still
     * produces a name.
     */
    private String getSsid(String line) {
        String[] token = Tokenizer.parse(line, ':', true, true);
        return (token.length > 1 ? token[1] : token[0]); // for ssid networks
    }
    /**
     * Returns only the second token, so any text after a second colon is not part of the value. A
     * line without a value throws IndexOutOfBoundsException.
     */
    private String getValue(String line) {
        String[] signal = Tokenizer.parse(line, ':', true, true);
        return signal[1];
    }

    @Override
    public void execute() {
        // A new result per run keeps values from an earlier run out of this one.
        ii = new InterfaceInformation("");

        // Gateway addresses (ipv4, ipv6)
        OsCommandTask task = new OsCommandTask(CMD, "/c", "route", "print");
        // Each command gets LANG=EN in its environment, because the parsing below matches English
        // labels such as 'SSID' and 'BSSID' and fixed row positions.
        task.getEnvironment().put("LANG", "EN");
        task.execute();

        List<String> routeTablePrint;
        try {
            // If reading the output fails, the loop below sees an empty list and finds no routes.
            routeTablePrint = task.getStdoutLines();
        } catch (PerformanceException pex) {
            LOGGER.error(pex.getMessage(), pex);
            routeTablePrint = new ArrayList<String>();
        }

        // Each metric starts at Integer.MAX_VALUE, so the first matching route always wins.
        // Afterwards a route replaces the stored one only with a strictly smaller metric, so on a
        // tie the earlier line is kept. For example, default routes with metrics 35 and 25 leave
        // the gateway of the 25 route.
        int ipv4Metric = Integer.MAX_VALUE;
        int ipv6DefGatewayMetric = Integer.MAX_VALUE;
        int ipv6AddressMetric = Integer.MAX_VALUE;
        for (String line : routeTablePrint) {
            // The column count of the space-split line decides which of the three route shapes
            // below the line is checked against.
            String[] routeInfo = Tokenizer.parse(line.trim(), ' ', true, true);

	        // Default Gateway Ipv4
            // f.e. 0.0.0.0   0.0.0.0   <gateway>   <interface>   <metric>
            if (routeInfo.length == 5 && routeInfo[0].equals("0.0.0.0")) {
                if (Integer.valueOf(routeInfo[4]) < ipv4Metric) {
                    ii.setValue("defaultGatewayIpv4", routeInfo[2]);
                    // The interface column of the best default route is stored as the IPv4
                    // address.
                    ii.setValue("ipv4Address", routeInfo[3]);
                    ipv4Metric = Integer.valueOf(routeInfo[4]);
                }
            }

	        // Default Gateway Ipv6
            // f.e.   33    281 ::/0                     fe80::22b4:feff:fea8:70d
            if (routeInfo.length == 4 && routeInfo[2].equals("::/0")) {
                // In the IPv6 table the metric is in the second column and the gateway in the
                // fourth.
                if (Integer.valueOf(routeInfo[1]) < ipv6DefGatewayMetric) {
                    ii.setValue("defaultGatewayIpv6", routeInfo[3]);
                    ipv6DefGatewayMetric = Integer.valueOf(routeInfo[1]);
                }
            }

            // Ipv6 Address: the /128 route with the lowest metric, link-local and Teredo addresses excluded
            if ((routeInfo.length == 3) && !routeInfo[2].contains("fe80::") && !routeInfo[2].contains("2001:0:")) {
                String ipAddress = routeInfo[2];
                // The last four characters must be the '/128' host suffix, which is then cut off,
                // so '2a02:1::5/128' is stored as '2a02:1::5'.
                if ("/128".equals(ipAddress.subSequence(ipAddress.length() - 4, routeInfo[2].length()))) {
                    if (Integer.valueOf(routeInfo[1]) < ipv6AddressMetric) {
                        ii.setValue("ipv6Address", routeInfo[2].substring(0, routeInfo[2].length() - 4));
                        ipv6AddressMetric = Integer.valueOf(routeInfo[1]);
                    }
                }
            }
        }

        // Mac address
        updateMacAddress(ii);

        // Network Adapter (overall information: network adapter, vendor, ...)
        Double osVersion = null;
        try {
            // The version comes back as text such as '10.0'; if it does not parse, osVersion stays
            // null and the adapter query is skipped.
            osVersion = Double.parseDouble(SystemDetection.getSystemVersion()); // Example: 10.0
        } catch (NumberFormatException nfe) { // Double cannot be parsed
            LOGGER.warn("Couldn't parse Windows version " + SystemDetection.getSystemVersion() + " into a double value!", nfe);
        }
        // Adapters are listed only on version 10.0 or later; below that, no NetworkAdapter is
        // added.
        if ((osVersion != null) && (osVersion >= 10.0)) {
            OsCommandTask netAdapterCmd = new OsCommandTask(CMD, "/c", "powershell", "Get-NetAdapter -Physical | ConvertTo-Json");
            netAdapterCmd.getEnvironment().put("LANG", "EN");
            netAdapterCmd.execute();

            List<String> netAdapter;
            try {
                netAdapter = netAdapterCmd.getStdoutLines();
            } catch (PerformanceException pex) {
                LOGGER.error(pex.getMessage(), pex);
                netAdapter = new ArrayList<String>();
            }
            // The output lines are joined back into one JSON document. This step runs after
            // updateMacAddress, because parseNetworkAdapter compares each adapter's MAC with the
            // interface MAC.
            parseNetworkAdapter(String.join("\n", netAdapter), ii);
        }

        // Default Gateway Mac
        // f.e. <gateway ip>          00-bb-cc-dd-ee-ff     dynamic
        OsCommandTask arpTask = new OsCommandTask(CMD, "/c", "arp", "-A");
        arpTask.getEnvironment().put("LANG", "EN");
        arpTask.execute();

        List<String> arp;
        try {
            arp = arpTask.getStdoutLines();
        } catch (PerformanceException pex) {
            LOGGER.error(pex.getMessage(), pex);
            arp = new ArrayList<String>();
        }

        for (String line : arp) {
            String[] arpInfo = Tokenizer.parse(line.trim(), ' ', true, true);
            // Only three-column arp rows whose IP equals the IPv4 gateway found in the route table
            // are used, so without a gateway nothing matches. There is no break, so the last
            // matching row wins.
            if (arpInfo.length == 3 && arpInfo[0].equals(ii.getDefaultGatewayIpv4())) {
                String[] mac = Tokenizer.parse(arpInfo[1], '-', true, true);
                try {
                    // Turns the dash form into colon form, so '00-bb-cc-dd-ee-ff' becomes
                    // '00:bb:cc:dd:ee:ff'; a value with fewer than six groups is only logged.
                    ii.setValue("defaultGatewayMac", mac[0].concat(":").concat(mac[1]).concat(":").concat(mac[2]).concat(":")
                            .concat(mac[3]).concat(":").concat(mac[4]).concat(":").concat(mac[5]));
                } catch (IndexOutOfBoundsException ioob) {
                    LOGGER.debug("Could not get defaultGatewayMac, ...");
                }
            }
        }

        // Get network device id + bandwidth (speed) (using the ethernet/wlan MAC)
        // values are: GUID, MACAddress, Speed
        OsCommandTask wmicCommand = new OsCommandTask(CMD, "/c", "wmic", "NIC", "where", "NetEnabled=true", "get",
                "GUID,MACAddress,Speed");
        wmicCommand.getEnvironment().put("LANG", "EN");
        wmicCommand.execute();

       List<String> wmicOutput;
        try {
	        wmicOutput = wmicCommand.getStdoutLines();
        } catch (PerformanceException pex) {
            LOGGER.error(pex.getMessage(), pex);
            wmicOutput = new ArrayList<String>();
        }
        for (String line : wmicOutput) {
            String[] wmicString = Tokenizer.parse(line.trim(), ' ', true, true);
            // Rows are matched on the MAC column against the interface MAC. The GUID is stored
            // before the speed is parsed, so a non-numeric speed still leaves networkDeviceId set.
            if (wmicString.length == 3 && wmicString[1].equals(ii.getMacAddress())) {
                try {
                    ii.setValue("networkDeviceId", wmicString[0]);
                    // wmic reports the speed in bits per second, and dividing by 1000 twice gives
                    // megabits, so 1000000000 becomes '1000.0'.
                    ii.setValue("speed", String.valueOf(Double.parseDouble(wmicString[2]) / 1000 / 1000));
                } catch (NumberFormatException nex) {
                    LOGGER.debug("Could not get speed, ...");
                }
                // Only the first matching adapter is used.
                break;
            }
        }

        // wlan chip
        OsCommandTask netshCommand = new OsCommandTask(CMD, "/c", NETSH, "wlan", "show", "interfaces");
        netshCommand.getEnvironment().put("LANG", "EN");
        netshCommand.execute();

        List<String> wlan;
        try {
	        wlan = netshCommand.getStdoutLines();
        } catch (PerformanceException pex) {
            LOGGER.error(pex.getMessage(), pex);
            wlan = new ArrayList<String>();
        }

        try {
            // The 'netsh wlan show interfaces' output is read by fixed row positions. Index 4
            // holds the chip description, and index 6 the physical MAC, whose six groups are
            // joined again. Short output lands in the IndexOutOfBoundsException branch, so these
            // fields stay unset when no WLAN interface is listed.
            String[] chip = Tokenizer.parse(wlan.get(4).trim(), ':', true, true);
            ii.setValue("wlanChip", chip[1]);
        } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
            LOGGER.debug("Could not get wlanChip, ...");
        }

        try {
            String[] mac = Tokenizer.parse(wlan.get(6).trim(), ':', true, true);
            ii.setValue("wlanMac", mac[1].concat(":").concat(mac[2]).concat(":").concat(mac[3]).concat(":").concat(mac[4])
                    .concat(":").concat(mac[5]).concat(":").concat(mac[6]));
        } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
            LOGGER.debug("Could not get wlanMac, ...");
        }

        // wlan router's mac (line differs on Windows 11)
        try {
            // This row sits one place lower on Windows 11. Fewer than seven tokens means no
            // complete MAC, and then wlanRouterMac stays unset. parseWifiNetworks uses this value
            // later to flag the connected BSSID, so this step must run before it.
            String[] routerMac = Tokenizer.parse(wlan.get(SystemDetection.isWindows11() ? 10 : 9).trim(), ':',
                    true, true);
            if (routerMac.length == 7) { // only a complete mac address is taken
                ii.setValue("wlanRouterMac", routerMac[1].concat(":").concat(routerMac[2]).concat(":").concat(routerMac[3])
                        .concat(":").concat(routerMac[4]).concat(":").concat(routerMac[5]).concat(":")
                        .concat(routerMac[6]));
            }
        } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
            LOGGER.debug("Could not get wlanRouterMac, ...");
        }

        // wlan radio type (802.11..)
        try {
            // As with the router MAC, the row moves down by one on Windows 11.
            String[] radioType = Tokenizer.parse(wlan.get(SystemDetection.isWindows11() ? 12 : 11).trim(), ':',
                    true, true);
            ii.setValue("wlanRadioType", radioType[1]);
        } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
            LOGGER.debug("Could not get wlanRadioType, ...");
        }

        // wlan channel
        try {
            // On Windows 11 the following rows move down by two, with the band row at index 16
            // standing before the channel.
            String[] channel = Tokenizer.parse(wlan.get(SystemDetection.isWindows11() ? 17 : 15).trim(), ':', true, true);
            ii.setValue("wlanChannel", channel[1]);
        } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
            LOGGER.debug("Could not get wlanChannel, ...");
        }

        try {
            String[] resv = Tokenizer.parse(wlan.get(SystemDetection.isWindows11() ? 18 : 16).trim(), ':', true,
                    true);
            ii.setValue("wlanResv", resv[1]);
        } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
            LOGGER.debug("Could not get wlanResv, ...");
        }

        try {
            String[] tran = Tokenizer.parse(wlan.get(SystemDetection.isWindows11() ? 19 : 17).trim(), ':', true,
                    true);
            ii.setValue("wlanTran", tran[1]);
        } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
            LOGGER.debug("Could not get wlanTran, ...");
        }

        try {
            String[] signal = Tokenizer.parse(wlan.get(SystemDetection.isWindows11() ? 20 : 18).trim(), ':', true,
                    true);
            // Only the number of the signal quality is kept, so '90%' becomes '90'.
            ii.setValue("wlanSignalPegel", signal[1].replace("%", ""));
        } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
            LOGGER.debug("Could not get wlanSignalPegel, ...");
        }

        if (SystemDetection.isWindows11()) { // Windows 11 also shows the band
            try {
                String[] band = Tokenizer.parse(wlan.get(16).trim(), ':', true, true);
                // The band row exists only in the Windows 11 layout, so it is read only there.
                ii.setValue("wlanBand", band[1].replace("%", ""));
            } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
                LOGGER.debug("Could not get wlanBand, ...");
            }
        }

        // wlan supported radio types and wlan vendor...
        netshCommand = new OsCommandTask(CMD, "/c", NETSH, "wlan", "show", "drivers");
        netshCommand.getEnvironment().put("LANG", "EN");
        netshCommand.execute();

        try {
	        wlan = netshCommand.getStdoutLines();
        } catch (PerformanceException pex) {
            LOGGER.error(pex.getMessage(), pex);
            wlan = new ArrayList<String>();
        }

        try {
            String[] vendor = Tokenizer.parse(wlan.get(4).trim(), ':', true, true);
            ii.setValue("wlanVendor", vendor[1].replace("%", ""));
        } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
            LOGGER.debug("Could not get wlanVendor, ...");
        }

        // wlan provider
        try {
            String[] provider = Tokenizer.parse(wlan.get(5).trim(), ':', true, true);
            ii.setValue("wlanProvider", provider[1].replace("%", ""));
        } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
            LOGGER.debug("Could not get wlanProvider, ...");
        }

        // wlan supported radio types
        try {
            String[] supportedRadioTypes = Tokenizer.parse(wlan.get(10).trim(), ':', true, true);
            String supportedRadioTypesString = supportedRadioTypes[1].replace("%", "");
            // The row is accepted only if it mentions '802'. The space-separated types are then
            // rejoined with commas, so '802.11b 802.11g 802.11n' becomes
            // '802.11b,802.11g,802.11n'.
            if (supportedRadioTypesString.contains("802")) {
                String[] splitted = supportedRadioTypesString.split(" ");
                ii.setValue("wlanSupportedRadioTypes", String.join(",", splitted));
            } else {
                LOGGER.debug("wlanSupportedRadioTypes - selected radio types line but didn't contain any radio types");
            }

        } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
            LOGGER.debug("Could not get wlanSupportedRadioTypes, ...");
        }

        // netsh wlan --> information about the visible networks and their bssid's
        netshCommand = new OsCommandTask(CMD, "/c", NETSH, "wlan", "show", "networks", "mode=bssid");
        netshCommand.getEnvironment().put("LANG", "EN");
        netshCommand.execute();

        List<String> bssidsBlock;
        try {
	        bssidsBlock = netshCommand.getStdoutLines();
        } catch (PerformanceException pex) {
            LOGGER.error(pex.getMessage(), pex);
            bssidsBlock = new ArrayList<String>();
        }

        // At this point wlanRouterMac has already been set from the interfaces listing, so the
        // connected BSSID can be flagged.
        parseWifiNetworks(bssidsBlock, ii);

        // mobile
        netshCommand = new OsCommandTask(CMD, "/c", NETSH, "mbn", "show", "interfaces");
        netshCommand.getEnvironment().put("LANG", "EN");
        netshCommand.execute();

        List<String> mbnBlock;
        try {
	        mbnBlock = netshCommand.getStdoutLines();
        } catch (PerformanceException pex) {
            LOGGER.error(pex.getMessage(), pex);
            mbnBlock = new ArrayList<String>();
        }

        // mobile connection name
        try {
            // The 'netsh mbn show interfaces' output is also read by fixed row positions. The name
            // read here later selects the connection query and the speed row.
            String[] chip = Tokenizer.parse(mbnBlock.get(3).trim(), ':', true, true);
            ii.setValue("mobileConnectionName", chip[1]);
        } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
            LOGGER.debug("Could not get mobileConnectionName, ...");
        }

        // mobile mac
        try {
            // Rejoins the six colon-split groups of the mobile MAC, as with the WLAN MAC.
            String[] macAdr = Tokenizer.parse(mbnBlock.get(6).trim(), ':', true, true);
            ii.setValue("mobileMac", macAdr[1].concat(":").concat(macAdr[2]).concat(":").concat(macAdr[3]).concat(":")
                    .concat(macAdr[4]).concat(":").concat(macAdr[5]).concat(":").concat(macAdr[6]));
        } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
            LOGGER.debug("Could not get mobileMac, ...");
        }

        // mobile radio type
        try {
            String[] radioType = Tokenizer.parse(mbnBlock.get(11).trim(), ':', true, true);
            ii.setValue("mobileClass", radioType[1]);
        } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
            LOGGER.debug("Could not get mobileClass, ...");
        }

        // mobile chip number
        try {
            String[] manufacturer = Tokenizer.parse(mbnBlock.get(13).trim(), ':', true, true);
            String[] model = Tokenizer.parse(mbnBlock.get(14).trim(), ':', true, true);
            // Manufacturer and model come from two adjacent rows; if either is missing, mobileChip
            // stays unset.
            ii.setValue("mobileChip", manufacturer[1] + " - " + model[1]);
        } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
            LOGGER.debug("Could not get mobileChip, ...");
        }

        // mobile provider
        try {
            String[] provider = Tokenizer.parse(mbnBlock.get(16).trim(), ':', true, true);
            ii.setValue("mobileProvider", provider[1]);
        } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
            LOGGER.debug("Could not get mobileProvider, ...");
        }

        // mobile signal pegel
        try {
            String[] signalPegel = Tokenizer.parse(mbnBlock.get(18).trim(), ':', true, true);
            ii.setValue("mobileSignalPegel", signalPegel[1].replace("%", ""));
        } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
            LOGGER.debug("Could not get mobileSignalPegel, ...");
        }

        // mobile signal RSSI/RSCP
        try {
            String[] rssiRscp = Tokenizer.parse(mbnBlock.get(19).trim(), ':', true, true);
            // The value holds two space-separated parts. The first is stored as RSSI, and the
            // second is stored as RSCP with its first character dropped by substring(1).
            String[] rssiRscpValues = Tokenizer.parse(rssiRscp[1], ' ', true, true);
            ii.setValue("mobileRssi", rssiRscpValues[0]);
            ii.setValue("mobileRscp", rssiRscpValues[1].substring(1,rssiRscpValues[1].length()));
        } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
            LOGGER.debug("Could not get mobileRssi and mobileRscp, ...");
        }

        // MCC + MNC -> mobile connection name/mobile connection type
        if (ii.getMobileConnectionName() != null) {
            netshCommand = new OsCommandTask(CMD, "/c", NETSH, "mbn", "show", "connection",
                    "interface=".concat(ii.getMobileConnectionName()));
            netshCommand.getEnvironment().put("LANG", "EN");
            netshCommand.execute();

            List<String> mbnInfoBlock;
            try {
	            mbnInfoBlock = netshCommand.getStdoutLines();
            } catch (PerformanceException pex) {
                LOGGER.error(pex.getMessage(), pex);
                mbnInfoBlock = new ArrayList<String>();
            }

            // mcc/mnc
            try {
                String[] network = Tokenizer.parse(mbnInfoBlock.get(7).trim(), ':', true, true);
                // The first three characters are the country code and the rest the network code,
                // so '22801' gives MCC '228' and MNC '01'. A value shorter than three characters
                // throws StringIndexOutOfBoundsException, which the IndexOutOfBoundsException
                // branch catches.
                ii.setValue("mobileMcc", (network[1]).substring(0, 3));
                ii.setValue("mobileMnc", (network[1]).substring(3));
            } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
                LOGGER.debug("Could not get mobileMcc and mobileMnc, ...");
            }

            // mobile connection type: LTE/3G/..
            try {
                String[] connectType = Tokenizer.parse(mbnInfoBlock.get(8).trim(), ':', true, true);
                ii.setValue("mobileConnectionType", connectType[1]);
            } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
                LOGGER.debug("Could not get mobileConnectionType, ...");
            }
        }

        // wmic: get mobile speed
        if (ii.isMobileMeasurement()) {
            wmicCommand = new OsCommandTask(CMD, "/c", "wmic", "NIC", "where", "NetEnabled=true", "get",
                    "NetConnectionId,Speed");
            wmicCommand.getEnvironment().put("LANG", "EN");
            wmicCommand.execute();

            List<String> wmicOutput1;
            try {
		        wmicOutput1 = wmicCommand.getStdoutLines();
            } catch (PerformanceException pex) {
                LOGGER.error(pex.getMessage(), pex);
                wmicOutput1 = new ArrayList<String>();
            }
            for (String line : wmicOutput1) {
                String[] wmicString = Tokenizer.parse(line.trim(), ' ', true, true);

                if (wmicString.length >= 2) {
                    // Interface name with ' ' must be concatenated: Example: NetConnectionId: Local Area Connection 2 Speed: 0
                    StringBuilder interfaceNameSb = new StringBuilder();
                    int i = 0;
                    // Every token except the last is rejoined with single spaces to rebuild the
                    // connection name, and the loop leaves i on the last token, the speed. For
                    // 'Mobile Broadband 2 150000000' the name is 'Mobile Broadband 2' and the
                    // speed is 150.0.
                    while(i < wmicString.length - 1) {
                        interfaceNameSb.append(wmicString[i]);
                        interfaceNameSb.append(" ");
                        i++;
                    }
                    String interfaceName = interfaceNameSb.toString().trim();
                    String speed = wmicString[i]; // last token should now be speed

                    if (interfaceName.equals(ii.getMobileConnectionName())) {
                        try {
                            ii.setValue("speed", String.valueOf(Double.parseDouble(speed) / 1000 / 1000));
                        } catch (NumberFormatException nex) {
                            LOGGER.error(nex.getMessage(), nex);
                        }
                        // The loop stops at the first row whose name matches.
                        break;
                    }
                }
            }
        }

        // nslookup - dnsTestServer/dnsServerName/dnsServerIpAddress
        ii.setValue("dnsTestServer", "google.com");
        // The DNS test host is fixed. nslookup first prints the server name and then its address,
        // and each is taken as the second space-separated token of rows 0 and 1.
        OsCommandTask nslookupCommand = new OsCommandTask(CMD, "/c", "nslookup", ii.getDnsTestServer());
        nslookupCommand.getEnvironment().put("LANG", "EN");
        nslookupCommand.execute();

        List<String> dns;
        try {
        	dns = nslookupCommand.getStdoutLines();
        } catch (PerformanceException pex) {
            LOGGER.error(pex.getMessage(), pex);
            dns = new ArrayList<String>();
        }

        // dnsServerName (fritz.box)
        try {
            String[] serverNameSplit = Tokenizer.parse(dns.get(0).trim(), ' ', true, true);
            ii.setValue("dnsServerName", serverNameSplit[1]);
        } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
            LOGGER.debug("Could not get dnsServerName, ...");
        }

        // dnsServerIpAddress (192.168.178.1)
        try {
            String[] ipAdrSplit = Tokenizer.parse(dns.get(1).trim(), ' ', true, true);
            ii.setValue("dnsServerIpAddress", ipAdrSplit[1]);
        } catch (IndexOutOfBoundsException | NumberFormatException ioob) {
            LOGGER.debug("Could not get dnsServerIpAddress, ...");
        }
    }

    @Override
    public InterfaceInformation getInterfaceInformation() {
        // Returns the object filled by the latest execute, or null if execute has not run yet.
        return ii;
    }

    /** Parses network adapter information from powershell Get-NetAdapter (json format). */
    public void parseNetworkAdapter(String json, InterfaceInformation ifi) {
        try {
            // Turns one adapter JSON object into a NetworkAdapter, copying only the keys that are
            // present. MediaType '802.3' maps to ETHERNET, any value containing '802.11' maps to
            // WLAN, and anything else stays UNKNOWN.
            Function<Map, NetworkAdapter> parseNetAdapter = (adapterMap) -> {
                NetworkAdapter netAdapter = new NetworkAdapter();

                if (adapterMap.containsKey("Name"))
                    netAdapter.setName((String) adapterMap.get("Name"));
                if (adapterMap.containsKey("MacAddress")) {
                    netAdapter.setMac(((String) adapterMap.get("MacAddress")).replace("-", ":"));
                }

                if (adapterMap.containsKey("MediaType")) {
                    String mediaType = (String) adapterMap.get("MediaType");
                    NetworkAdapterType type = NetworkAdapterType.UNKNOWN;

                    if ("802.3".equals(mediaType)) {
                        type = NetworkAdapterType.ETHERNET;
                    } else if (mediaType.contains("802.11")) { // 802.11 native wifi / 802.11 (wlan frame)
                        type = NetworkAdapterType.WLAN;
                    }

                    netAdapter.setType(type);
                }
                if (adapterMap.containsKey("DriverDescription"))
                    netAdapter.setDeviceName((String) adapterMap.get("DriverDescription"));
                if (adapterMap.containsKey("DriverName"))
                    netAdapter.setDeviceDriver((String) adapterMap.get("DriverName"));
                if (adapterMap.containsKey("DriverVersion"))
                    netAdapter.setDeviceDriverVersion((String) adapterMap.get("DriverVersion"));
                if (adapterMap.containsKey("DriverProvider"))
                    netAdapter.setDeviceVendor((String) adapterMap.get("DriverProvider"));
                netAdapter.setDeviceFirmware(null); // No firmware version is read on windows
                if (adapterMap.containsKey("Status")) {
                    // Status is compared with 'up' ignoring case; any other value marks the
                    // adapter as down.
                    netAdapter.setUp("up".equalsIgnoreCase((String) adapterMap.get("Status")));
                }

                // An adapter counts as connected when its MAC, with dashes already turned into
                // colons, equals the interface MAC ignoring case, so '00-11-22-33-44-55' matches
                // '00:11:22:33:44:55'. The interface MAC must therefore be set before this runs.
                netAdapter.setConnected(netAdapter.getMac() != null && netAdapter.getMac().equalsIgnoreCase(ifi.getMacAddress()));

                return netAdapter;
            };

            // ConvertTo-Json writes a JSON array when there are several adapters and a single
            // object when there is one, so both shapes are handled.
            if (json.trim().startsWith("[")) { // Detects Array
                List<Map> adapterArray = new JsonParser().parse(json, new TypeReference<List<Map>>() {});
                for (Map adapterMap : adapterArray) {
                    ifi.addNetworkAdapter(parseNetAdapter.apply(adapterMap));
                }
            } else {
                ifi.addNetworkAdapter(parseNetAdapter.apply(new JsonParser().parse(json, new TypeReference<Map>() {})));
            }
        } catch (JsonParseException jex) {
            // Only JsonParseException is caught; adapters added before the error stay in ifi.
            LOGGER.error(jex.getMessage(), jex);
        }
    }

    /** Parses WiFi network options from 'netsh wlan show networks mode=bssid'. */
    public void parseWifiNetworks(List<String> stdoutNetshCmd, InterfaceInformation ifi) {
        // Walks the output of 'netsh wlan show networks mode=bssid' by fixed line offsets. A BSSID
        // block cut short by the end of the list ends that SSID's BSSID list. After a BSSID block
        // ends, i already points past it, and the loop's own i++ skips one more line.
        for (int i = 0; i < stdoutNetshCmd.size(); i++) {
            if (stdoutNetshCmd.get(i).trim().startsWith("SSID")) { // searches for an ssid
                WlanInformation wlanInfo = new WlanInformation();
                wlanInfo.setSsid(getSsid(stdoutNetshCmd.get(i)));
                // The network type on the next line applies to every BSSID of this SSID.
                BssidInformation.WifiMode current = getMode(stdoutNetshCmd.get(i + 1));

                // at index 2: authentication; index 3: encryption + ...
                // following index 4 the bssid block starts
                i += 4;
                try {
                    // Each BSSID block is read as: BSSID line, signal, radio type, an optional
                    // band line on Windows 11, channel, then skipped lines. On Windows 10, with a
                    // BSSID at index 5, signal is at 6, radio type at 7 and channel at 8, rows 9
                    // and 10 are skipped, and the next BSSID check is at 11.
                    while (stdoutNetshCmd.get(i).trim().startsWith("BSSID")) { // searches for a bssid
                        BssidInformation bssid = new BssidInformation();
                        bssid.setBssid(getBssid(stdoutNetshCmd.get(i)));
                        bssid.setMode(current);
                        i++;

                        // at this point our bssid block will start
                        // Connected to Bssid - boolean
                        if (bssid.getBssid().equals(ifi.getWlanRouterMac())) {
                            bssid.setConnectedToBssid(true);
                        }
                        // signal pegel
                        bssid.setSignalPegel(getSignalPegel(stdoutNetshCmd.get(i++)));
                        // radio type
                        bssid.setRadioType(getValue(stdoutNetshCmd.get(i++)));
                        // Band is shown on Windows 11
                        if (SystemDetection.isWindows11() && stdoutNetshCmd.get(i).trim().startsWith("Band")) {
                            bssid.setBand(getValue(stdoutNetshCmd.get(i++)));
                        }
                        // Channel linux (e.g.: 4 moderate) / Windows (e.g.: 6) / mesh: (e.g.: 44 high)
                        bssid.setChannel(getValue(stdoutNetshCmd.get(i++)));
                        // skipping BSS Load (Channel utilisation), rates, ...
                        if (SystemDetection.isWindows11() && stdoutNetshCmd.get(i).trim().regionMatches(true, 0, "BSS", 0, 3)) {
                            i = i + 6;
                        } else {
                            i = i + 2;
                        }

                        wlanInfo.getBssidList().add(bssid);
                    }
                } catch (IndexOutOfBoundsException ioob) {
                    LOGGER.debug("Could not get all bssids, ...");
                }

                // The SSID is stored even when its BSSID list is empty or cut short by the end of
                // the output.
                ifi.addWlanInfo(wlanInfo);
            }
        }
    }
}
