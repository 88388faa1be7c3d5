/*
 * Gathers Linux network details for the interface that carries the default IPv4 route and stores
 * them in one InterfaceInformation: addresses, gateway, gateway MAC, link speed, PCI manufacturer,
 * Wi-Fi data and DNS server. execute builds that object step by step. It reads /proc/net/route and
 * Java's NetworkInterface, then runs external commands (lshw, arp, ethtool, lspci, iwconfig, iw or
 * nmcli, nslookup) only when findUnixCommand locates them, and parses their English text or JSON
 * output. Later steps read values that earlier steps stored, so the order inside execute matters,
 * and getInterfaceInformation returns null until execute has run.
 */
package ch.dorlavo.speedtest.library.utils.network;

import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.utils.JsonParser;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.Tokenizer;
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Linux variant of the shared interface-information task; the isRefSerIpv6 field set in the
 * constructor is inherited from the shared base.
 */
public class InterfaceInformationTaskLinux extends InterfaceInformationTaskShared {

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(InterfaceInformationTaskLinux.class.getName());

    /**
     * Header line of each BSS block in `iw dev <if> scan` output; group 1 captures the six-octet
     * MAC, e.g. "BSS aa:bb:cc:dd:ee:ff(on wlan0)" yields "aa:bb:cc:dd:ee:ff".
     */
    private static final String IWLIST_BSSID_REGEX = "^BSS\\s((\\p{XDigit}{2}:){5}\\p{XDigit}{2}).*";
    private static final String IWLIST_SSID_REGEX = ".*SSID:\\s(.*)";
    private static final String IWLIST_CHANNEL_REGEX = ".*primary channel:\\s(.*)";
    /**
     * Needs a space after the value, so "signal: -52.00 dBm" captures "-52.00".
     */
    private static final String IWLIST_QUALITY_REGEX = ".*signal:\\s(\\S+) ";

    /**
     * Applied to an lspci line for wired adapters; group 1 is everything after the controller
     * label. WLAN_MANUFACTURER_REGEX below is used instead for wireless adapters.
     */
    private static final String INTERFACE_MANUFACTURER_REGEX = ".*Ethernet controller: (.+)";
    // Network controller: Intel Corporation Wi-Fi 6 AX200 (rev 1a)
    private static final String WLAN_MANUFACTURER_REGEX = ".*Network controller: (.+)";
    /**
     * Each interface has an entry here whose "device" link resolves to the bus directory, which
     * getPciId uses.
     */
    private static final String SYSFS_NET_PATH = "/sys/class/net";

    /**
     * Both maps go from an InterfaceInformation value key to the pattern and group that extract it
     * from one output line; parseLines applies them, and the static block below fills them.
     */
    private static final Map<String, InterfaceInformationTaskLinux.ParsingDescriptor> IWCONFIG_PARSING_DESCRIPTORS = new HashMap<>();
    private static final Map<String, InterfaceInformationTaskLinux.ParsingDescriptor> ETHTOOL_PARSING_DESCRIPTORS = new HashMap<>();
    /**
     * Couples a compiled pattern with the capture group whose text becomes the stored value, so
     * one regex can feed several keys, as the two Link Quality entries do.
     */
    public static class ParsingDescriptor {
        private final Pattern pattern;
        private final int group;

        /**
         * Uses capture group 1, the usual case for a pattern with a single group.
         */
        public ParsingDescriptor(String pattern) {
            this(pattern, 1);
        }

        /**
         * The pattern is compiled once here, so parseLines can reuse it across every output line
         * without compiling it again.
         */
        public ParsingDescriptor(String pattern, int group) {
            this.pattern = Pattern.compile(pattern);
            this.group = group;
        }

        public int getGroup() {
            return group;
        }

        public Pattern getPattern() {
            return pattern;
        }
    }

    static {
        // ethtool lines; "Link detected: yes" gives "yes".
        ETHTOOL_PARSING_DESCRIPTORS.put("linkDetected", new ParsingDescriptor("Link detected: (\\w+)"));
        ETHTOOL_PARSING_DESCRIPTORS.put("speed", new ParsingDescriptor("^\\s*Speed:\\s(\\d+)\\S*$"));
        // Allows one optional space so two-word ports survive, e.g. "Port: Twisted Pair" gives
        // "Twisted Pair".
        ETHTOOL_PARSING_DESCRIPTORS.put("port", new ParsingDescriptor("Port: (\\S+ ?\\S*)"));
        // iwconfig output; a MAC after "Access Point:" sets wlanRouterMac, which later marks the
        // connected BSS and decides whether wlanMac is set.
        IWCONFIG_PARSING_DESCRIPTORS.put("wlanRouterMac", new ParsingDescriptor("Access Point: ((\\p{XDigit}{2}:){5}\\p{XDigit}{2})"));
        IWCONFIG_PARSING_DESCRIPTORS.put("wlanRadioType", new ParsingDescriptor("IEEE (\\S+)"));
        // wlanResv and wlanTran use the same pattern, so both receive the same bit-rate text, e.g.
        // "Bit Rate=866.7 Mb/s" gives "866.7" for each.
        IWCONFIG_PARSING_DESCRIPTORS.put("wlanResv", new ParsingDescriptor("Bit Rate=(.*?) "));
        IWCONFIG_PARSING_DESCRIPTORS.put("wlanTran", new ParsingDescriptor("Bit Rate=(.*?) "));
        // One pattern feeds two keys: "Link Quality=56/70" stores 56 as wlanSignalPegel1 and 70 as
        // wlanSignalPegel2, which execute later turns into a percentage.
        IWCONFIG_PARSING_DESCRIPTORS.put("wlanSignalPegel1", new ParsingDescriptor(".*Link Quality=(\\d+)/(\\d+)", 1));
        IWCONFIG_PARSING_DESCRIPTORS.put("wlanSignalPegel2", new ParsingDescriptor(".*Link Quality=(\\d+)/(\\d+)", 2));
        // Both patterns need a trailing space after the value, e.g. "Signal level=-54 dBm" gives
        // "-54" and "Frequency:5.18 GHz" gives "5.18".
        IWCONFIG_PARSING_DESCRIPTORS.put("wlanSignalLevel", new ParsingDescriptor(".*Signal level=(\\S+) ", 1));
        IWCONFIG_PARSING_DESCRIPTORS.put("wlanFrequency", new ParsingDescriptor(".*Frequency:(\\S+) ", 1));
    }

    /**
     * Replaced at the start of each execute call and filled by every later step; the helper
     * methods write into this instance rather than into one passed to them.
     */
    private InterfaceInformation interfaceInformation;
    /**
     * When true, the Wi-Fi scan is done with "sudo iw … scan"; otherwise nmcli supplies the scan
     * list.
     */
    private final Boolean rootAccess;

    /**
     * Only stores the flags; all work happens in execute.
     */
    public InterfaceInformationTaskLinux(Boolean isRefSerIpv6, Boolean rootAccess) {
        this.isRefSerIpv6 = isRefSerIpv6;
        this.rootAccess = rootAccess;
    }

    /**
     * Runs every collection step in sequence. Each external command is optional, and a failed or
     * missing command leaves its keys unset instead of stopping the method.
     */
    @Override
    public void execute() {
        // Kept when /proc/net/route is unreadable or empty, so the steps below still run.
        this.interfaceInformation = new InterfaceInformation("");
        // The first line of this file is a header whose second column is not "00000000", so it
        // never counts as the default route.
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/net/route"))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Columns are tab-separated: interface name, destination, gateway and so on, with
                // addresses in hex.
                String[] fields = Tokenizer.parse(line.trim(), '\t', true, true);
                final String interfaceName = fields[0];
                // A new object is made for each row, so when no default route exists the interface
                // of the last row is the one kept.
                this.interfaceInformation = new InterfaceInformation(interfaceName);
                // A destination of all zeros marks the default route; its gateway and the
                // interface's addresses are recorded, then the loop stops.
                if (fields.length > 1) {
                //0.0.0.0         192.168.1.1     0.0.0.0         UG    0      0        0 enp0s3
                    if ("00000000".equals(fields[1])) {
                        String hexIP = fields[2];
                        if (hexIP.length() == 8) {
                            // the gateway is stored as little-endian hex
                            String[] ipBytes = new String[4];
                            ipBytes[3] = String.valueOf(Integer.parseInt(hexIP.substring(0, 2), 16));
                            ipBytes[2] = String.valueOf(Integer.parseInt(hexIP.substring(2, 4), 16));
                            ipBytes[1] = String.valueOf(Integer.parseInt(hexIP.substring(4, 6), 16));
                            ipBytes[0] = String.valueOf(Integer.parseInt(hexIP.substring(6, 8), 16));
                            this.interfaceInformation.setValue("defaultGatewayIpv4", ipBytes[0] + "." + ipBytes[1] + "." + ipBytes[2] + "." + ipBytes[3]);
                        }
                        // When the interface has several IPv4 or IPv6 addresses, each setValue
                        // overwrites the previous one, so the last address enumerated wins.
                        Enumeration<InetAddress> nets = NetworkInterface.getByName(interfaceName).getInetAddresses();
                        while (nets.hasMoreElements()) {
                            InetAddress element = nets.nextElement();
                            if (element instanceof Inet4Address) {
                                String hostAddress = ((Inet4Address) element).getHostAddress();
                                LOGGER.trace(hostAddress);
                                // Drops a leading slash, should one be present, so the stored
                                // value is a plain dotted address.
                                if (hostAddress.startsWith("/")) {
                                    hostAddress = hostAddress.substring(1);
                                }
                                this.interfaceInformation.setValue("ipv4Address", hostAddress);
                            }
                            if (element instanceof Inet6Address) {
                                Inet6Address ipv6 = (Inet6Address) element;
                                String hostAddress = ((Inet6Address) element).getHostAddress();
                                // Removes the scope suffix, e.g. "fe80::1%eth0" becomes "fe80::1",
                                // before the address is stored.
                                if (hostAddress.contains("%")) {
                                    hostAddress = hostAddress.substring(0, hostAddress.indexOf("%"));
                                }
                                // Only a global-scope IPv6 address is reported; loopback and
                                // link-local ones are skipped.
                                if (!ipv6.isLoopbackAddress() && !ipv6.isLinkLocalAddress()) {
                                    LOGGER.trace(hostAddress);
                                    this.interfaceInformation.setValue("ipv6Address", hostAddress);
                                }
                            }
                        }
                        // Stops at the first default route, so later rows cannot replace the
                        // chosen interface.
                        break;
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
        }
        // Done before the lshw step because parseNetworkAdapter marks an adapter as connected by
        // comparing its MAC with the MAC stored here.
        updateMacAddress(this.interfaceInformation);

        // lshw prints JSON for every network-class device; each one becomes a NetworkAdapter on
        // the interface information.
        if (OsCommandTask.findUnixCommand("lshw").isPresent()) {
            OsCommandTask lshwTask = new OsCommandTask("lshw", "-class", "network", "-json");
            lshwTask.getEnvironment().put("LANG", "EN");
            lshwTask.execute();
            List<String> stdoutLines;
            try {
                stdoutLines = lshwTask.getStdoutLines();
            } catch (PerformanceException e) {
                LOGGER.error(e.getMessage(), e);
                stdoutLines = new ArrayList<>();
            }
            // The lines are joined back into one JSON text; when the command fails the text is
            // empty.
            String content = String.join("\n", stdoutLines);
            parseNetworkAdapter(content, interfaceInformation);
        }

        // get defaultGatewayMac
        Optional<String> findArpCmdPath = OsCommandTask.findUnixCommand("arp");
        if(findArpCmdPath.isPresent()) {
            OsCommandTask arpTask = new OsCommandTask(findArpCmdPath.get(), "-a");
            arpTask.getEnvironment().put("LANG", "EN");
            arpTask.execute();
            List<String> stdoutLines;
            try {
                stdoutLines = arpTask.getStdoutLines();
            } catch (PerformanceException e) {
                LOGGER.error(e.getMessage(), e);
                stdoutLines = new ArrayList<>();
            }
            for (String line : stdoutLines) {
                String[] fields = Tokenizer.parse(line.trim(), ' ', true, true);
                // When no gateway was found the comparison text is "(null)", so no arp line
                // matches and defaultGatewayMac stays unset.
                if (fields.length >= 4 && fields[1].equals("(" + this.interfaceInformation.getDefaultGatewayIpv4() + ")")) {
                    this.interfaceInformation.setValue("defaultGatewayMac", fields[3]);
                }
            }
        }

        // Any name starting with "wl" counts as wireless, which already covers "wlan".
        boolean isWlan;
        if (this.interfaceInformation.getInterfaceName().toLowerCase().startsWith("wlan") ||
                this.interfaceInformation.getInterfaceName().toLowerCase().startsWith("wl")) {
            isWlan = true;
        } else {
            isWlan = false;
        }

        // Runs ethtool on the main interface and stores linkDetected, speed and port when present.
        fillEthtoolInformation();

        // The PCI id must be set before the lspci lookup, which takes it as its search prefix.
        this.interfaceInformation.setPciId(getPciId(this.interfaceInformation.getInterfaceName()));
        this.interfaceInformation.setManufacturer(getManufacturer(this.interfaceInformation.getPciId(), isWlan));
        if(isWlan) {
            // wireless enabled
            this.interfaceInformation.setWlanInterfaceName(this.interfaceInformation.getInterfaceName());
            // $ lspci | grep Network
            // -> 00:14.3 Network controller: Intel Corporation Wi-Fi 6 AX200 (rev 1c)
            this.interfaceInformation.setValue("wlanChip", this.interfaceInformation.getManufacturer());
            fillIwconfigInformation(this.interfaceInformation.getInterfaceName());
            // wlanRouterMac is only set when iwconfig reported an access point, so wlanMac is
            // recorded only for an associated interface.
            if(this.interfaceInformation.getWlanRouterMac()!=null) {
                // connected with AccessPoint
                this.interfaceInformation.setValue("wlanMac", this.interfaceInformation.getMacAddress());
            }
        } else {
            // no wireless enabled -> try to find wlan interface ...
            try {
                // The main interface is wired, so the first interface whose name starts with "wl"
                // is used as the Wi-Fi interface; the break stops after that one.
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                while (networkInterfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = networkInterfaces.nextElement();
                    // filters
                    final String nwInterfaceName = networkInterface.getName();
                    if (nwInterfaceName.toLowerCase().startsWith("wlan") ||
                            nwInterfaceName.toLowerCase().startsWith("wl")) {

                        LOGGER.debug("Found WiFi interface: " + nwInterfaceName);
                        this.interfaceInformation.setWlanInterfaceName(nwInterfaceName);
                        Enumeration<InetAddress> wlanAddresses = networkInterface.getInetAddresses();
                        // Only the first address of the Wi-Fi interface is passed to
                        // getMacAddressForHost; an interface without addresses gets no wlanMac.
                        if (wlanAddresses.hasMoreElements()) {
                            this.interfaceInformation.setValue("wlanMac", ch.dorlavo.speedtest.library.measurement.utils.NetworkUtils.getMacAddressForHost(wlanAddresses.nextElement().getHostAddress()));
                        }
                        // AX200 (rev 1a)
                        String manufacturer = getManufacturer(getPciId(nwInterfaceName), true);
                        this.interfaceInformation.setValue("wlanChip", manufacturer);
                        // Fills the iwconfig keys (router MAC, bit rate, link quality and so on)
                        // for the Wi-Fi interface, even though the default route uses another
                        // interface.
                        fillIwconfigInformation(this.interfaceInformation.getWlanInterfaceName());
                        break;
                    }
                }
            } catch (SocketException e) {
                LOGGER.error("Error during interface parsing", e);
            }
        }

        // we should have now some wlan interfaces
        if (this.interfaceInformation.hasWlan()) {
            // Both branches add scan results to the interface information; the iw branch also
            // needs wlanRouterMac from the iwconfig step to mark the connected BSS.
            if (rootAccess) {
                fillIwInformationWithRoot();
            } else {
                fillNwCLIInformation();
            }
            // For a Wi-Fi measurement the reported speed is the Wi-Fi transmit rate rather than
            // the ethtool link speed.
            if (this.interfaceInformation.isWlanMeasurement()) {
                this.interfaceInformation.setValue("speed", this.interfaceInformation.getWlanTrans());
                try {
                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setMaximumFractionDigits(0);
                    // Missing or non-numeric values make Double.valueOf throw
                    // NumberFormatException, which skips the percentage.
                    double wlanSignalPegel1 = Double.valueOf(this.interfaceInformation.getValue("wlanSignalPegel1"));
                    double wlanSignalPegel2 = Double.valueOf(this.interfaceInformation.getValue("wlanSignalPegel2"));
                    // Example: quality 56/70 gives 0.8 × 100 = 80, formatted without fraction
                    // digits as "80" (in the default locale's number format).
                    this.interfaceInformation.setValue("wlanSignalPegel", nf.format(wlanSignalPegel1 / wlanSignalPegel2 * 100));
                } catch (NumberFormatException e) {
                    LOGGER.debug("Could not get wlan signal pegel, ...");
                }
            }
        }

        // DNS
        this.interfaceInformation.setValue("dnsTestServer", "google.com");
        // nslookup resolves the test server; the first output line names the DNS server and the
        // second gives its address with a port.
        Optional<String> findNslookupCmdPath = OsCommandTask.findUnixCommand("nslookup");
        if(findNslookupCmdPath.isPresent()) {
            OsCommandTask nslookupTask = new OsCommandTask(
                    findNslookupCmdPath.get(),
                    this.interfaceInformation.getDnsTestServer());
            nslookupTask.getEnvironment().put("LANG", "EN");
            nslookupTask.execute();
            List<String> stdoutLines;
            try {
                stdoutLines = nslookupTask.getStdoutLines();
            } catch (PerformanceException e) {
                LOGGER.error(e.getMessage(), e);
                stdoutLines = new ArrayList<>();
            }
            //Server:         127.0.1.1 // Name:   google.com // Address:  172.217.23.206
            try {
                final String line = stdoutLines.get(0);
                String[] fields = Tokenizer.parse(line.trim(), ':', true, true);
                this.interfaceInformation.setValue("dnsServerName", fields[1]);
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                LOGGER.debug("Could not get dnsServerIpAddress, ...");
            }
            // 9.9.9.9#53
            try {
                final String line = stdoutLines.get(1);
                String[] fields = Tokenizer.parse(line.trim(), ':', true, true);
                this.interfaceInformation.setValue("dnsServerIpAddress", fields[1].substring(0, fields[1].indexOf("#")));
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                LOGGER.debug("Could not get dnsServerIpAddress, ...");
            }
        }
        // The device id reported is the interface name from the route step.
        this.interfaceInformation.setValue("networkDeviceId", this.interfaceInformation.getInterfaceName());
    }

    // Network controller: Qualcomm Atheros AR9285 Wireless Network Adapter (PCI-Express) (rev 01)
    private String getManufacturer(String pciId, final Boolean isWlan) {
        // Returns null with no PCI id or no lspci; otherwise it runs lspci on each call and
        // returns the controller text from the first line starting with the id, e.g. "Intel
        // Corporation Wi-Fi 6 AX200 (rev 1a)".
        if(pciId==null) {
            return null;
        }
        final Optional<String> lspciCmdOptional = OsCommandTask.findUnixCommand("lspci");
        if(!lspciCmdOptional.isPresent()) {
            return null;
        }
        OsCommandTask task = new OsCommandTask(lspciCmdOptional.get());
        task.getEnvironment().put("LANG", "EN");
        task.execute();
        List<String> stdoutLines;
        try {
            stdoutLines = task.getStdoutLines();
        } catch (PerformanceException e) {
            LOGGER.error(e.getMessage(), e);
            stdoutLines = new ArrayList<>();
        }
        for (String line: stdoutLines) {
            if(line.startsWith(pciId)) {
                // The pattern depends on isWlan, so a wireless device is looked up by its "Network
                // controller" label and a wired one by "Ethernet controller".
                Pattern pattern = Pattern.compile(
                        isWlan?WLAN_MANUFACTURER_REGEX:INTERFACE_MANUFACTURER_REGEX);
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
        }
        return null;
    }

    /**
     * Resolves the sysfs device link to its bus directory name, e.g. "0000:04:00.0", and returns
     * the part after the first colon, "04:00.0", which is the prefix lspci prints.
     */
    private String getPciId(String interfaceName) {
        // 0000:04:00.0
        File ethernetAdapter = new File(SYSFS_NET_PATH, interfaceName);
        File deviceFile = new File(ethernetAdapter, "device");
        try {
            // An interface without a device link (loopback, for example) resolves to a last
            // component of "device", which has no colon and yields null.
            String busId = deviceFile.getCanonicalFile().getName();
            int index = busId.indexOf(':');
            if (index == -1) {
                return null;
            }
            // Only the text before the first colon is removed, so bus, slot and function stay
            // intact.
            return busId.substring(index + 1);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Runs iwconfig for the given interface and stores every IWCONFIG_PARSING_DESCRIPTORS match in
     * the interface information; the method does nothing without iwconfig.
     */
    private void fillIwconfigInformation(String interfaceName) {
        final Optional<String> findUnixCommand = OsCommandTask.findUnixCommand("iwconfig");
        if (!findUnixCommand.isPresent()) {
            return;
        }
        OsCommandTask task = new OsCommandTask(findUnixCommand.get(), interfaceName);
        task.getEnvironment().put("LANG", "EN");
        task.execute();
        List<String> stdoutLines;
        try {
            stdoutLines = task.getStdoutLines();
        } catch (PerformanceException e) {
            LOGGER.error(e.getMessage(), e);
            stdoutLines = new ArrayList<>();
        }
        // Writes straight into the shared interfaceInformation, even when interfaceName is not the
        // main interface.
        parseLines(stdoutLines, IWCONFIG_PARSING_DESCRIPTORS);
    }

    /**
     * Runs a root scan with iw, splits the output into one block per BSS, and turns each block
     * that has an SSID into a WlanInformation holding a single BssidInformation.
     */
    private void fillIwInformationWithRoot() {

        // Repeats the caller's check so the sudo scan cannot run without root access, whoever
        // calls it.
        if (!rootAccess)
            return;

        final Optional<String> findUnixCommand = OsCommandTask.findUnixCommand("iw");
        if (!findUnixCommand.isPresent()) {
            return;
        }

        // The scan targets wlanInterfaceName, which execute sets before calling this method.
        OsCommandTask task = new OsCommandTask("sudo", findUnixCommand.get(), "dev", this.interfaceInformation.getWlanInterfaceName(), "scan");
        task.getEnvironment().put("LANG", "EN");
        task.execute();
        List<String> stdoutLines;
        try {
            stdoutLines = task.getStdoutLines();
        } catch (PerformanceException e) {
            LOGGER.error(e.getMessage(), e);
            stdoutLines = new ArrayList<>();
        }

        Pattern bssidPattern = Pattern.compile(IWLIST_BSSID_REGEX);
        Pattern ssidPattern = Pattern.compile(IWLIST_SSID_REGEX);
        Pattern channelPattern = Pattern.compile(IWLIST_CHANNEL_REGEX);
        Pattern qualityPattern = Pattern.compile(IWLIST_QUALITY_REGEX);

        String bssid = null;

        // Keyed by BSSID: each header line starts a new list and the following lines are added to
        // it. Lines before the first header are dropped, and a repeated BSSID replaces its earlier
        // block.
        Map<String, List<String>> map = new HashMap<>();
        for (String line: stdoutLines) {
            Matcher matcher = bssidPattern.matcher(line);
            if (matcher.find()) {
                bssid = matcher.group(1);
                List<String> strings = new ArrayList<>();
                strings.add(line);
                map.put(bssid, strings);
            } else {
                if (bssid != null) {
                    map.get(bssid).add(line);
                }
            }
        }
        // HashMap order is not defined, so the order of the added WlanInformation entries is not
        // tied to the scan order.
        for (Map.Entry<String, List<String>> entry: map.entrySet()) {
            List<String> list = entry.getValue();
            BssidInformation bssidInformation = new BssidInformation();
            WlanInformation wlanInformation = null;
            // The first SSID line in the block decides the network; surrounding quotes and
            // whitespace are stripped, e.g. "\"Home\"" becomes "Home".
            for (String line : list) {
                Matcher matcher = ssidPattern.matcher(line);
                if (matcher.find()) {
                    wlanInformation = new WlanInformation();
                    String ssid = matcher.group(1);
                    if (ssid.startsWith("\"")) {
                        ssid = ssid.substring(1);
                    }
                    if (ssid.endsWith("\"")) {
                        ssid = ssid.substring(0, ssid.length() - 1);
                    }
                    wlanInformation.setSsid(ssid.trim());
                    break;
                }
            }
            // Blocks without an SSID line are skipped, so only named networks are reported.
            if (wlanInformation != null) {
                for (String line : list) {
                    Matcher matcher = bssidPattern.matcher(line);
                    if (matcher.find()) {
                        bssidInformation.setBssid(matcher.group(1).trim());
                        // A BSS is marked connected when its MAC equals, ignoring case, the access
                        // point MAC found by iwconfig.
                        bssidInformation.setConnectedToBssid(bssidInformation.getBssid().equalsIgnoreCase(this.interfaceInformation.getWlanRouterMac()));
                        continue;
                    }
                    matcher = channelPattern.matcher(line);
                    if (matcher.find()) {
                        bssidInformation.setChannel(matcher.group(1));
                        continue;
                    }
                    matcher = qualityPattern.matcher(line);
                    if (matcher.find()) {
                        try {
                            bssidInformation.setSignalPegel(matcher.group(1));
                        } catch (NumberFormatException e) {
                            bssidInformation.setSignalPegel("");
                        }
                    }
                }
                // iw scan output gives no radio type, so an empty string is set.
                bssidInformation.setRadioType("");
                // The channel of the connected BSS becomes the interface's wlanChannel.
                if (bssidInformation.isConnected()) {
                    this.interfaceInformation.setValue("wlanChannel", bssidInformation.getChannel());
                }
                wlanInformation.getBssidList().add(bssidInformation);
                this.interfaceInformation.addWlanInfo(wlanInformation);
            }
        }
    }

    /**
     * Runs ethtool on the main interface and parses its lines; a missing command or a
     * RuntimeException from execute leaves the ethtool keys unset.
     */
    private void fillEthtoolInformation() {
        final Optional<String> findUnixCommand = OsCommandTask.findUnixCommand("ethtool");
        if (!findUnixCommand.isPresent()) {
            return;
        }
        OsCommandTask task = new OsCommandTask(findUnixCommand.get(), this.interfaceInformation.getInterfaceName());
        task.getEnvironment().put("LANG", "EN");
        // Only RuntimeException is caught here, and it ends the method quietly before any parsing.
        try {
            task.execute();
        } catch (RuntimeException e) {
            return;
        }
        List<String> stdoutLines;
        try {
            stdoutLines = task.getStdoutLines();
        } catch (PerformanceException e) {
            LOGGER.error("Could not execute ethtool ..." + e.getMessage());
            stdoutLines = new ArrayList<>();
        }
        // Stores linkDetected, speed and port when a line matches them.
        parseLines(stdoutLines, ETHTOOL_PARSING_DESCRIPTORS);
    }

    /**
     * Tests every line against every descriptor and stores each match under the descriptor's key;
     * a later matching line overwrites an earlier value for the same key.
     */
    private void parseLines(final List<String> stringList, Map<String, InterfaceInformationTaskLinux.ParsingDescriptor> items) {
        for (String line : stringList) {
            for (Map.Entry<String, InterfaceInformationTaskLinux.ParsingDescriptor> entry : items.entrySet()) {
                String value = find(line, entry.getValue().getPattern(), entry.getValue().getGroup());
                // Lines that match nothing leave existing values untouched.
                if (value != null) {
                    // we found the value ...
                    interfaceInformation.setValue(entry.getKey(), value);
                }
            }
        }
    }

    /**
     * Returns the chosen group from the first match anywhere in the line, or null when nothing
     * matches.
     */
    private String find(String line, Pattern pattern, int group) {
        Matcher matcher = pattern.matcher(line);
        // A pattern without capture groups can produce no value, so it is rejected before
        // matching.
        if (matcher.groupCount() == 0) {
            return null;
        }
        if (matcher.find()) {
            return matcher.group(group);
        } else {
            return null;
        }
    }

    /**
     * Lists visible Wi-Fi networks with nmcli in terse, colon-separated form and groups the BSS
     * entries by SSID into WlanInformation objects.
     */
    private void fillNwCLIInformation() {
        final Optional<String> findUnixCommand = OsCommandTask.findUnixCommand("nmcli");
        if (!findUnixCommand.isPresent()) {
            return;
        }
        // The eight requested fields fix the column order that the loop reads as fds[0] to fds[7].
        OsCommandTask task = new OsCommandTask(
                findUnixCommand.get(),
                "-t",
                "-f", "SSID,BSSID,ACTIVE,MODE,CHAN,FREQ,RATE,SIGNAL",
                "device",
                "wifi",
                "list"
        );
        task.getEnvironment().put("LANG", "EN");
        task.execute();
        List<String> stdoutLines;
        try {
            stdoutLines = task.getStdoutLines();
        } catch (PerformanceException e) {
            LOGGER.error(e.getMessage(), e);
            stdoutLines = new ArrayList<>();
        }

        // escaped colons inside a field are masked before splitting
        Map<String, WlanInformation> wlanInformationMap = new TreeMap<>();
        for (String line : stdoutLines) {
            // Example: "Home:AA\:BB\:CC\:DD\:EE\:FF:yes:Infra:6:2437 MHz:130 Mbit/s:80" becomes
            // eight fields once each escaped colon is masked as "||", so the BSSID stays one
            // field.
            String[] fds = line.replace("\\:", "||").split("[:]");
            final String ssid = fds[0];
            // group them together ...
            BssidInformation bssidInformation = new BssidInformation();
            // Restores the colons in the BSSID, giving "AA:BB:CC:DD:EE:FF" for the example above.
            bssidInformation.setBssid(fds[1].replace("||", ":"));
            // The ACTIVE column is "yes" for the network the device is using.
            bssidInformation.setConnectedToBssid("yes".equalsIgnoreCase(fds[2]));
            bssidInformation.setMode(getNmCLIMode(fds[3]));
            bssidInformation.setChannel(fds[4]);
            bssidInformation.setFrequency(fds[5]);
            bssidInformation.setRate(fds[6]);
            bssidInformation.setSignalPegel(fds[7]);
            bssidInformation.setRadioType("");
            // As with the iw scan, the connected BSS gives wlanChannel.
            if (bssidInformation.isConnected()) {
                this.interfaceInformation.setValue("wlanChannel", fds[4]);
            }

            // getOrDefault with putIfAbsent collects every BSS with the same SSID into one
            // WlanInformation, and the TreeMap keeps SSIDs sorted.
            WlanInformation wlanInformation = wlanInformationMap.getOrDefault(ssid, new WlanInformation(ssid));
            wlanInformation.getBssidList().add(bssidInformation);
            wlanInformationMap.putIfAbsent(ssid, wlanInformation);
        }
        // Networks are added in SSID order.
        for (WlanInformation wlanInformation: wlanInformationMap.values()) {
            this.interfaceInformation.addWlanInfo(wlanInformation);
        }
    }

    /**
     * Maps nmcli MODE text to WifiMode by its prefix, ignoring case and surrounding whitespace,
     * e.g. "Infra" gives INFRASTRUCTURE and "Ad-Hoc" gives ADHOC.
     */
    private BssidInformation.WifiMode getNmCLIMode(String mode) {
        if (mode == null) {
            return null;
        }
        String lowerMode = mode.toLowerCase().trim();
        // An empty mode counts as infrastructure; the emptiness test uses the untrimmed text.
        if (mode.isEmpty() || lowerMode.startsWith("infra")) {
            return BssidInformation.WifiMode.INFRASTRUCTURE;
        }
        if (lowerMode.startsWith("mesh")) {
            return BssidInformation.WifiMode.MESH;
        }
        if (lowerMode.startsWith("adhoc") || lowerMode.startsWith("ad-hoc")) {
            return BssidInformation.WifiMode.ADHOC;
        }
        if (lowerMode.startsWith("ap")) {
            return BssidInformation.WifiMode.AP;
        }
        // Null input or any unrecognised mode gives null.
        return null;
    }

    /**
     * Null before execute runs; afterwards it is the object built by the last call.
     */
    @Override
    public InterfaceInformation getInterfaceInformation() {
        return this.interfaceInformation;
    }

    /**
     * Parses lshw JSON, which is either an array of devices or a single object, and adds one
     * NetworkAdapter per device to the given interface information.
     */
    @Override
    public void parseNetworkAdapter(final String jsonContent, final InterfaceInformation interfaceInformation) {
        try {
            // ip and ifconfig are looked up once here, so the per-device lambda does not search
            // for them again for each adapter.
            final Optional<String> ipCommandOptional = OsCommandTask.findUnixCommand("ip");
            final Optional<String> ifconfigCommandOptional = OsCommandTask.findUnixCommand("ifconfig");
            // Converts one lshw device map into a NetworkAdapter; keys that are absent leave the
            // matching adapter fields unset.
            Function<Map, NetworkAdapter> propertyExtractor = props -> {
                NetworkAdapter networkAdapter = new NetworkAdapter();
                // Missing configuration or capabilities sections become empty maps, so the
                // containsKey checks below need no null tests.
                Map configuration = props.get("configuration") != null ? (Map) props.get("configuration") : new HashMap<>();
                Map capabilities = props.get("capabilities") != null ? (Map) props.get("capabilities") : new HashMap<>();

                if (props.containsKey("logicalname")) {
                    /**
                     * {
                     *     "id" : "network:0",
                     *     "class" : "network",
                     *     "claimed" : true,
                     *     "handle" : "PCI:0000:05:00.0",
                     *     "description" : "Ethernet interface",
                     *     "product" : "Connection Giga-LAN PCIE",
                     *     "vendor" : "Realtek Semiconductor Co., Ltd.",
                     *     "physid" : "0",
                     *     "businfo" : "pci@0000:05:00.0",
                     *     "logicalname" : "enp5s0",
                     *     "version" : "09",
                     *     "units" : "bit/s",
                     *     "size" : 1000000000,
                     *     "capacity" : 1000000000,
                     *     "width" : 64,
                     *     "clock" : 33000000,
                     *     "configuration" : {
                     *         "autonegotiation" : "on",
                     *         "broadcast" : "yes",
                     *         "driver" : "r8169",
                     *         "driverversion" : "2.3LK-NAPI",
                     *         "duplex" : "full",
                     *         "firmware" : "rtl8168g-2_0.0.2 02/26/15",
                     *         "latency" : "0",
                     *         "link" : "yes",
                     *         "mingnt" : "32",
                     *         "multicast" : "yes",
                     *         "port" : "twisted pair",
                     *         "speed" : "1Gbit/s"
                     *     },
                     */
                    networkAdapter.setName((String) props.get("logicalname"));
                }

                // lshw reports the hardware address as "serial".
                if (props.containsKey("serial")) {
                    networkAdapter.setMac((String) props.get("serial"));
                }

                // The first matching rule wins: a wireless configuration value containing "802.11"
                // gives WLAN, another wireless capability gives WIRELESS_OTHER, and a true
                // ethernet capability gives ETHERNET; anything else stays UNKNOWN.
                NetworkAdapterType typeValue = NetworkAdapterType.UNKNOWN;
                if (configuration.containsKey("wireless") && ((String) configuration.get("wireless")).contains("802.11")) {
                    typeValue = NetworkAdapterType.WLAN;
                } else if (capabilities.containsKey("wireless")) {
                    typeValue = NetworkAdapterType.WIRELESS_OTHER;
                } else if (capabilities.containsKey("ethernet") && ((Boolean ) capabilities.get("ethernet"))) {
                    typeValue = NetworkAdapterType.ETHERNET;
                }
                networkAdapter.setType(typeValue);

                if (props.containsKey("product")) {
                    networkAdapter.setDeviceName((String) props.get("product"));
                }
                // "description" is used only when "product" is missing or empty.
                if ((networkAdapter.getDeviceName() == null || networkAdapter.getDeviceName().isEmpty()) && props.containsKey("description")) {
                    networkAdapter.setDeviceName((String) props.get("description"));
                }
                if (configuration.containsKey("driver")) {
                    networkAdapter.setDeviceDriver((String) configuration.get("driver"));
                }
                if (configuration.containsKey("driverversion")) {
                    networkAdapter.setDeviceDriverVersion((String) configuration.get("driverversion"));
                }
                if (props.containsKey("vendor")) {
                    networkAdapter.setDeviceVendor((String) props.get("vendor"));
                }
                if (configuration.containsKey("firmware")) {
                    networkAdapter.setDeviceFirmware((String) configuration.get("firmware"));
                }

                // Stays true when neither ip nor ifconfig exists; in that case setUp is never
                // called.
                boolean state = true;
                OsCommandTask isUpTestTask = null;
                if (ipCommandOptional.isPresent()) {
                    isUpTestTask = new OsCommandTask("ip", "link", "show", "dev", networkAdapter.getName());
                } else if (ifconfigCommandOptional.isPresent()) {
                    // eno1: flags=4163<UP,BROADCAST,RUNNING,MULTICAST>  mtu 1500
                    isUpTestTask = new OsCommandTask("ifconfig", networkAdapter.getName());
                }
                // Any exception while running or reading the status command is logged, and the
                // adapter's up flag is left unset.
                if (isUpTestTask != null) {
                    try {
                        isUpTestTask.getEnvironment().put("LANG", "EN");
                        isUpTestTask.execute();
                        // With ip, the adapter is up when any line contains "status up" in any
                        // case, or "UP" in upper case, e.g. "<BROADCAST,MULTICAST,UP,LOWER_UP>".
                        if (ipCommandOptional.isPresent()) {
                            List<String> isUpTestTaskStdOutLines = isUpTestTask.getStdoutLines();
                            state = false;
                            for (String line : isUpTestTaskStdOutLines) {
                                if (line.toLowerCase().contains("status up") || line.contains("UP")) {
                                    state = true;
                                    break;
                                }
                            }
                        } else {
                            // With ifconfig, only the first line is checked, e.g. "eno1:
                            // flags=4163<UP,BROADCAST,RUNNING,MULTICAST>"; empty output means
                            // down.
                            List<String> isUpTestTaskStdOutLines = isUpTestTask.getStdoutLines();
                            if (isUpTestTaskStdOutLines.isEmpty()) {
                                state = false;
                            } else {
                                state = isUpTestTaskStdOutLines.get(0).contains("UP");
                            }
                        }
                        networkAdapter.setUp(state);
                    } catch (Exception e) {
                        LOGGER.error("Couldn't check status for '" + networkAdapter.getName() + "': " +
                                e.getMessage(), e);
                    }
                }
                // An adapter is connected only when its MAC equals, ignoring case, the MAC already
                // stored for the main interface; without a MAC it is not connected.
                if(networkAdapter.getMac()==null) {
                networkAdapter.setConnected(false);
                } else {
                    networkAdapter.setConnected(networkAdapter.getMac().equalsIgnoreCase(interfaceInformation.getMacAddress()));
                }
                return networkAdapter;
            };
            // A leading '[' after trimming means lshw printed an array; otherwise a single device
            // object is expected.
            if (jsonContent.trim().startsWith("[")) {
                JsonParser jsonParser = new JsonParser();
                List<Map> mapList = jsonParser.parse(
                        jsonContent, new TypeReference<List<Map>>() {});
                for (Map map : mapList) {
                    NetworkAdapter networkAdapter = propertyExtractor.apply(map);
                    interfaceInformation.addNetworkAdapter(networkAdapter);
                }
            } else {
                // Parsing the empty text left by a failed lshw call goes through this branch.
                JsonParser jsonParser = new JsonParser();
                Map map = jsonParser.parse(
                        jsonContent, new TypeReference<Map>() {});
                NetworkAdapter networkAdapter = propertyExtractor.apply(map);
                interfaceInformation.addNetworkAdapter(networkAdapter);
            }
        } catch (JsonParseException e) {
            // A JSON syntax error is logged, and no adapters are added from this output.
            LOGGER.error(e.getMessage(), e);
        }
    }
}
