/*
 * Collects a snapshot of the machine's network interfaces and works out which limitations apply to
 * a speed test against a reference server. Every constructor passes its arguments to the
 * eight-argument one. That constructor resolves the reference server, runs the OS-specific
 * interface task that analyse() picks, then calls prepareInformation(), which counts nearby WLAN
 * channels and asks NetworkLimitationsBuilder for limitations. The InterfaceInformation object in
 * ii is shared state: prepareInformation writes channel counts, limitations and information codes
 * into it, and the getters, isSatelliteDetected(), logNetworInformation() and toString() read them
 * back. TCP and ICMP results stored through the setters only change the limitations once
 * prepareInformation() is called again.
 */
package ch.dorlavo.speedtest.library.utils.network;

import ch.dorlavo.speedtest.library.data.icmp.IcmpResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.measurement.limitations.NetworkLimitationsBuilder;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkInformation;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitation;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitationCode;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.os.CheckOsAccess;
import ch.dorlavo.speedtest.library.utils.os.SystemDetection;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NetworkInformationTask {
    /**
     * Reference server used by the no-argument constructor.
     */
    private static String DEFAULT_SERVER = "speedtest-server.example";

    /**
     * Ordered channels 1 to 13. A channel's neighbors are the entries directly before and after it
     * in this list, so channel 6 has neighbors 5 and 7, while channels 1 and 13 each have one
     * neighbor.
     */
    private static List<String> NEIGHBOR_2GHZ_CHANNEL_LIST = Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13");
    /**
     * Lower block of channels. Neighbors are adjacent entries within this list only, so 64, the
     * last entry, gets only 60 and never 100 from the high list.
     */
    private static List<String> NEIGHBOR_5_LOW_GHZ_CHANNEL_LIST = Arrays.asList("36", "40", "44", "48", "52", "56", "60", "64");
    /**
     * Upper block of channels. Adjacency follows position in the list rather than numeric
     * distance, so 140 and 149 count as each other's neighbors.
     */
    private static List<String> NEIGHBOR_5_HIGH_GHZ_CHANNEL_LIST = Arrays.asList("100", "104", "108", "112", "116", "120", "124", "128", "132", "136", "140", "149", "153", "157", "161", "165");

    /** Local Logger */
    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(NetworkInformationTask.class.getName());

    /** Network Interface data */
    private InterfaceInformation ii;
    /** TCP Data Root Server */
    private String refServer;
    /** IP Utils Root Server */
    private IpAddressUtils refServerIAU;
    /** Root Server Speed */
    private long refServerMaxSpeedBps;
    /** External domain */
    private String externalHostname;
    /** Subscription Max Download */
    private Long subsciptionDownMax;
    /** Subscription Max Upload */
    private Long subsciptionUpMax;
    /**
     * Only stored and written to the constructor's debug log; none of the analysis here reads it.
     */
    private String connectionType;
    /** ISP domains */
    private List<String> ispDomainList;

    /** TCP Results */
    private TcpRttResult testRttResult;
    /**
     * Held for callers through the getter and setter; prepareInformation does not read it.
     */
    private TcpDownloadResult testDownResult;
    /**
     * Held for callers through the getter and setter; prepareInformation does not read it.
     */
    private TcpUploadResult testUpResult;
    /**
     * Its average is passed to the limitation builder; while it is null, 0 is passed instead.
     */
    private IcmpResult testIcmpResult;

    /** Has analyse finish */
    private Boolean isReady = false;
    /** Has current User Root Access */
    private Boolean rootAccess = false;
    /**
     * Created in analyse() and read by analyseMac() and prepareInformation(). prepareInformation
     * depends on analyse() having run first, and the constructor ensures that order.
     */
    private CheckOsAccess access;

    /**
     * Default Task
     */
    public NetworkInformationTask() {
        // Uses zero subscription limits, an empty connection type, the default server, zero server
        // speed, no ISP domains or external hostname, and no root access.
        this(0L, 0L, "", DEFAULT_SERVER, 0L, null, null, false);
    }

    /**
     * Logs without the per-network WLAN details.
     */
    public void logNetworInformation() {
        logNetworInformation(false);
    }

    /**
     * Leaves the connection type empty and the server speed, ISP domains and external hostname
     * unset, without root access.
     */
    public NetworkInformationTask(Long subsciptionDownMax, Long subsciptionUpMax, String refServer) {
        this(subsciptionDownMax, subsciptionUpMax, "", refServer, 0L, null, null, false);
    }

    /**
     * Writes each interface field at debug level, then the limitation and information codes, and
     * optionally every scanned WLAN network. It reads ii as it is now, so limitations appear only
     * after prepareInformation has run with OS access.
     */
    public void logNetworInformation(boolean logWlan) {
        LOGGER.debug("Measurement over:             " + (ii.isWlanMeasurement() ? "WLAN" : (ii.isMobileMeasurement() ? "MOBILE" : "LAN")));
        LOGGER.debug("Detect gateway IPv4:          " + ii.getDefaultGatewayIpv4());
        LOGGER.debug("Detect gateway MAC:           " + ii.getDefaultGatewayMac());
        LOGGER.debug("Detect gateway IPv6:          " + ii.getDefaultGatewayIpv6());
        LOGGER.debug("Detect IPv4:                  " + ii.getIpv4Address());
        LOGGER.debug("Detect IPv6:                  " + ii.getIpv6Address());
        LOGGER.debug("Detect Network Chip:          " + ii.getManufacturer());
        LOGGER.debug("Detect MAC:                   " + ii.getMacAddress());
        LOGGER.debug("Detect NIC Speed:             " + ii.getPhySpeedWithUnit());
        LOGGER.debug("Detect DNS with Server:       " + ii.getDnsTestServer());
        LOGGER.debug("Detect DNS Server Name:       " + ii.getDnsServerName());
        LOGGER.debug("Detect DNS Server IP:         " + ii.getDnsServerIpAddress());

        LOGGER.debug("Has System WLAN:              " + (ii.hasWlan() ? "YES" : "NO"));
        LOGGER.debug("Detect wlan chip:             " + ii.getWlanChip());
        LOGGER.debug("Detect wlan mac:              " + ii.getWlanMac());
        LOGGER.debug("Detect wlan device mac:       " + ii.getWlanRouterMac());
        LOGGER.debug("Detect wlan radio type:       " + ii.getWlanRadioType());
        LOGGER.debug("Detect wlan channel:          " + ii.getWlanChannel());
        LOGGER.debug("Detect wlan receive rate:     " + ii.getWlanResvWithUnit());
        LOGGER.debug("Detect wlan transmit rate:    " + ii.getWlanTranWithUnit());
        LOGGER.debug("Detect wlan signal pegel:     " + ii.getWlanSignalWithUnit());
        LOGGER.debug("Number of wlan networks:      " + ii.getWlanNumberOfNetworks());
        LOGGER.debug("Number same wlan channel:     " + ii.getWlanNumberOfSameChannel());
        LOGGER.debug("Number neighbor wlan channel: " + ii.getWlanNumberOfNeighborChannel());

        LOGGER.debug("Has System MOBILE:            " + (ii.hasMobile() ? "YES" : "NO"));
        LOGGER.debug("Detect mobile chip:           " + ii.getMobileChip());
        LOGGER.debug("Detect mobile mac:            " + ii.getMobileMac());
        LOGGER.debug("Detect mobile class:          " + ii.getMobileClass());
        LOGGER.debug("Detect mobile provider:       " + ii.getMobileProvider());
        LOGGER.debug("Detect mobile MCC:            " + ii.getMobileMcc());
        LOGGER.debug("Detect mobile MNC:            " + ii.getMobileMnc());
        LOGGER.debug("Detect mobile ConnType:       " + ii.getMobileConnectionType());
        LOGGER.debug("Detect mobile signal pegel:   " + ii.getMobileSignalWithUnit());
        LOGGER.debug("Detect mobile RSSI:           " + ii.getMobileRssiWithUnit());
        LOGGER.debug("Detect mobile RSCP:           " + ii.getMobileRscpWithUnit());

        // A null builder marks an empty list, and the log then shows "none". Otherwise each code
        // is followed by ", " and the last two characters are cut, so "A, B, " becomes "A, B".
        StringBuilder limit = null;
        if (!ii.getLimit().isEmpty()) {
            limit = new StringBuilder();
            for (NetworkLimitation limitation: ii.getLimit()) {
                limit.append(limitation.getCode().limitationCode + ", ");
            }
        }
        LOGGER.debug("Detected Limitations: " + ((limit == null) ? "none" : limit.substring(0, limit.length()-2)));

        // Joins the information codes the same way as the limitation codes above, with null
        // meaning none.
        StringBuilder info = null;
        if (!ii.getInfo().isEmpty()) {
            info = new StringBuilder();
            for (NetworkInformation inf: ii.getInfo()) {
                info.append(inf.informationCode + ", ");
            }
        }
        LOGGER.debug("Network Information: " + ((info != null) ? info.substring(0, info.length() - 2) : "none"));

        // Per-network details need both the flag and at least one scanned network. Each entry is
        // handed the logger through its own toString overload.
        if (logWlan && !ii.getWlanInfo().isEmpty()) {
            LOGGER.debug("WLAN Information for available Networks");
            for (WlanInformation winfo: ii.getWlanInfo()) {
                winfo.toString(LOGGER);
            }
        }
    }

    /**
     * The connection type is only logged. Server speed, ISP domains and external hostname stay
     * unset.
     */
    public NetworkInformationTask(Long subsciptionDownMax, Long subsciptionUpMax, String connectionType, String refServer) {
        this(subsciptionDownMax, subsciptionUpMax, connectionType, refServer, 0L, null, null, false);
    }

    /**
     * Same as the full constructor with root access switched off.
     */
    public NetworkInformationTask(Long subsciptionDownMax, Long subsciptionUpMax,
                                  String connectionType, String refServer,
                                  long refServerMaxSpeedBps, List<String> ispDomainList,
                                  String externalHostname) {
        this(subsciptionDownMax, subsciptionUpMax, connectionType, refServer,
                refServerMaxSpeedBps, ispDomainList, externalHostname, false);
    }

    /**
     * All other constructors delegate here. The field assignments must come before analyse() and
     * prepareInformation(), because those read refServerIAU, rootAccess, the subscription limits
     * and the server data.
     */
    public NetworkInformationTask(Long subsciptionDownMax, Long subsciptionUpMax,
                                  String connectionType, String refServer,
                                  long refServerMaxSpeedBps, List<String> ispDomainList,
                                  String externalHostname, Boolean rootAccess) {
        this.subsciptionDownMax = subsciptionDownMax;
        this.subsciptionUpMax = subsciptionUpMax;
        this.connectionType = connectionType;
        this.refServer = refServer;
        // Whether this yields an IPv6 address decides whether the OS-specific tasks also probe
        // IPv6.
        // An unresolvable server leaves refServerIAU null, and the tasks then probe IPv4 only.
        try {
            this.refServerIAU = new IpAddressUtils(refServer);
        } catch (UnknownHostException e) {
            LOGGER.warn("Could not resolve " + refServer, e);
        }
        this.refServerMaxSpeedBps = refServerMaxSpeedBps;
        this.externalHostname = externalHostname;
        this.ispDomainList = ispDomainList;
        this.rootAccess = rootAccess;
        // Placeholder so ii is never null. analyseMac() returns early without OS access, and an OS
        // matching none of the three checks runs no task, so in both cases this object is what
        // prepareInformation and the getters see.
        this.ii = new InterfaceInformation("default");
        LOGGER.debug("Run OS specific tasks with subsciptionDownMax-" + subsciptionDownMax + ", subsciptionUpMax-" + subsciptionUpMax + ", connectionType-" + connectionType);
        analyse();
        // No test results can have been set yet, so this first evaluation passes 0 for both the
        // RTT and the ICMP average.
        prepareInformation();
    }

    public NetworkInformationTask(Long subsciptionDownMax, Long subsciptionUpMax, String connectionType, String refServer, Boolean rootAccess) {
        this(subsciptionDownMax, subsciptionUpMax, connectionType, refServer, 0L, null, null, rootAccess);
    }

    /**
     * Uses zero subscription limits, an empty connection type and no root access.
     */
    public NetworkInformationTask(String refServer) {
        this(0L, 0L, "", refServer, 0L, null, null, false);
    }

    public NetworkInformationTask(String refServer, Boolean rootAccess) {
        this(0L, 0L, "", refServer, 0L, null, null, rootAccess);
    }

    /**
     * Checks Windows, then macOS, then Unix, and runs at most one task. The CheckOsAccess instance
     * is created first because analyseMac() and later prepareInformation() both consult it.
     */
    private void analyse() {
        access = new CheckOsAccess();
        LOGGER.debug("Detect System OS ...");
        if (SystemDetection.isWindows()) {
            analyseWindows();
        } else if (SystemDetection.isMac()) {
            analyseMac();
        } else if (SystemDetection.isUnix()) {
            // Only the Linux task receives the root-access flag.
            analyseLinux(rootAccess);
        }
    }

    private void analyseLinux(Boolean rootAccess) {
        LOGGER.debug("Analyse Linux ...");
        InterfaceInformationTaskLinux nT = new InterfaceInformationTaskLinux(
                (refServerIAU != null && refServerIAU.getIPv6Address() != null), rootAccess);
        nT.execute();
        // Replaces the placeholder with whatever the task collected.
        ii = nT.getInterfaceInformation();
    }

    private void analyseMac() {
        LOGGER.debug("Analyse MacOs ...");
        // Without OS access the placeholder interface data stays in place, and prepareInformation
        // then records only NI002.
        if (!access.haveOsAccess()) {
            LOGGER.debug("No access to system ...");
            return;
        }
        InterfaceInformationTaskMacOs nT = new InterfaceInformationTaskMacOs(refServerIAU != null && refServerIAU.getIPv6Address()!= null);
        nT.execute();
        ii = nT.getInterfaceInformation();
    }

    private void analyseWindows() {
        LOGGER.debug("Analyse Windows ...");
        InterfaceInformationTaskWindows nT = new InterfaceInformationTaskWindows((refServerIAU != null && refServerIAU.getIPv6Address() != null));
        nT.execute();
        ii = nT.getInterfaceInformation();
    }

    /**
     * Returns the same object that prepareInformation fills in, so callers see later updates.
     */
    public InterfaceInformation getInterfaceInformation() {
        return ii;
    }

    public TcpDownloadResult getTestDownResult() {
        return testDownResult;
    }

    public IcmpResult getTestIcmpResult() {
        return testIcmpResult;
    }

    public TcpRttResult getTestRttResult() {
        return testRttResult;
    }

    public TcpUploadResult getTestUpResult() {
        return testUpResult;
    }

    /**
     * Becomes true only after prepareInformation has reached the limitation step. It stays false
     * when OS access is missing.
     */
    public Boolean isAnalyseFinished() {
        return isReady;
    }

    /**
     * True when any recorded limitation has code NLE99002. Without OS access the limitation list
     * is empty, so the result is false.
     */
    public boolean isSatelliteDetected() {
        return ii.getLimit().stream().anyMatch(limit -> limit.getCode() == NetworkLimitationCode.NLE99002);
    }

    /**
     * Public so it can be run again after test results are set. Each run recomputes the WLAN
     * counts and rebuilds the limitation and information lists from scratch.
     */
    public void prepareInformation() {

        // Channel analysis needs a WLAN measurement with a known channel; otherwise only the
        // network count is stored.
        if (ii.isWlanMeasurement() && ii.getWlanChannel() != null) {
            String connectedChannel = ii.getWlanChannel();
            List<String> neighborChannel = new ArrayList<>();
            // The channel must be numeric, or Long.parseLong throws NumberFormatException.
            // Channels 14 to 35 match neither branch and get no neighbors. Example: channel 6 is
            // at index 5, so "7" and "5" are added.
            if (Long.parseLong(connectedChannel) <= 13) {
                // 2GHz 1,2,3,4,5,6,7,8,9,10,11,12,13
                int index = NEIGHBOR_2GHZ_CHANNEL_LIST.indexOf(connectedChannel);
                // The bounds checks give the first and last entries a single neighbor. Channel 13
                // is at index 12, where index + 1 equals the list size, so only "12" is added.
                if (index >= 0 && index + 1 < NEIGHBOR_2GHZ_CHANNEL_LIST.size()) {
                    neighborChannel.add(NEIGHBOR_2GHZ_CHANNEL_LIST.get(index + 1));
                }
                if (index > 0) {
                    neighborChannel.add(NEIGHBOR_2GHZ_CHANNEL_LIST.get(index - 1));
                }
            }
            // A channel of 36 or more is looked up in both upper lists. It is in at most one of
            // them, so the other lookup returns -1 and adds nothing. Example: 44 is at low index
            // 2, giving "48" and "40".
            if (Long.parseLong(connectedChannel) >= 36) {
                // 5GHz low 36,40,44,48,52,56,60,64
                int index = NEIGHBOR_5_LOW_GHZ_CHANNEL_LIST.indexOf(connectedChannel);
                if (index >= 0 && index + 1 < NEIGHBOR_5_LOW_GHZ_CHANNEL_LIST.size()) {
                    neighborChannel.add(NEIGHBOR_5_LOW_GHZ_CHANNEL_LIST.get(index + 1));
                }
                if (index > 0) {
                    neighborChannel.add(NEIGHBOR_5_LOW_GHZ_CHANNEL_LIST.get(index - 1));
                }
            }
            // Example: 165 is the last entry, so only "161" is added. For 36 this lookup returns
            // -1.
            if (Long.parseLong(connectedChannel) >= 36) {
                // 5GHz high 100,104,108,112,116,120,124,128,132,136,140,149,153,157,161,165
                int index = NEIGHBOR_5_HIGH_GHZ_CHANNEL_LIST.indexOf(connectedChannel);
                if (index >= 0 && index + 1 < NEIGHBOR_5_HIGH_GHZ_CHANNEL_LIST.size()) {
                    neighborChannel.add(NEIGHBOR_5_HIGH_GHZ_CHANNEL_LIST.get(index + 1));
                }
                if (index > 0) {
                    neighborChannel.add(NEIGHBOR_5_HIGH_GHZ_CHANNEL_LIST.get(index - 1));
                }
            }

            // sameChannel counts other BSSIDs on the connected channel, leaving out the one marked
            // connected. neighbor counts every BSSID on a neighbor channel, connected or not.
            // Example: on channel 6, BSSIDs on 6 (connected), 6, 5 and 11 give sameChannel 1 and
            // neighbor 1.
            long sameChannel = 0;
            long neighbor = 0;

            for (WlanInformation wi: ii.getWlanInfo()) {
                for (BssidInformation bi: wi.getBssidList()) {
                   if (connectedChannel.equals(bi.getChannel()) && !bi.isConnected()) {
                       sameChannel++;
                   }
                   if (neighborChannel.contains(bi.getChannel())) {
                       neighbor++;
                   }
                }
            }
            // The counts are stored in ii as strings under these keys.
            ii.setValue("sameChannel", String.valueOf(sameChannel));
            ii.setValue("neighborChannel", String.valueOf(neighbor));
            ii.setValue("numberOfWlan", String.valueOf(ii.getWlanInfo().size()));
            LOGGER.trace("Number of Wlan Networks: " + ii.getWlanInfo().size() + " Current Channel: " + connectedChannel + " sameChannel: " + sameChannel + " neighbor: " + neighbor);
        } else {
            ii.setValue("numberOfWlan", String.valueOf(ii.getWlanInfo().size()));
        }

        // Clearing first stops repeated calls from piling up duplicate codes.
        ii.getLimit().clear();
        ii.getInfo().clear();
        // Without OS access the method stops after recording NI002, so no limitations are built
        // and isReady stays false.
        if (!access.haveOsAccess()) {
            ii.addInfo(NetworkInformation.NI002);
            return;
        }
        // Zero stands for a missing result: until the setters supply RTT and ICMP results, the
        // builder receives 0 for both averages.
        long rtt = 0L;
        long icmpAvg = 0L;
        if (testRttResult != null) {
            rtt = testRttResult.getRttAvg();
        }
        if (testIcmpResult != null) {
            icmpAvg = testIcmpResult.getIcmpAvg().longValue();
        }
        // Each limitation the builder returns is added to ii in the builder's order.
        NetworkLimitationsBuilder.analyse()
                .withInterfaceInformation(ii)
                .withShapingSpeeds(subsciptionDownMax, subsciptionUpMax)
                .withExternalHostname(externalHostname)
                .withRefServerData(refServer, refServerMaxSpeedBps, ispDomainList)
                .withAverageRTTs(rtt, icmpAvg)
                .getLimitations().forEach(limit -> ii.addLimit(limit));
        // Set only here, after a full evaluation.
        isReady = true;
    }

    public void setTestDownResult(TcpDownloadResult testDownResult) {
        this.testDownResult = testDownResult;
    }

    public void setTestIcmpResult(IcmpResult testIcmpResult) {
        this.testIcmpResult = testIcmpResult;
    }

    /**
     * Only stores the value. prepareInformation() must be called afterwards for the RTT average to
     * affect the limitations.
     */
    public void setTestRttResult(TcpRttResult testRttResult) {
        this.testRttResult = testRttResult;
    }

    public void setTestUpResult(TcpUploadResult testUpResult) {
        this.testUpResult = testUpResult;
    }

    @Override
    public String toString() {
        StringBuilder strB = new StringBuilder();
        strB.append("Measurement over:             " + (ii.isWlanMeasurement() ? "WLAN" : (ii.isMobileMeasurement() ? "MOBILE" : "LAN")) + "\n");
        strB.append("Gateway IPv4:                 " + ii.getDefaultGatewayIpv4() + "\n");
        strB.append("Gateway MAC:                  " + ii.getDefaultGatewayMac() + "\n");
        strB.append("Gateway IPv6:                 " + ii.getDefaultGatewayIpv6() + "\n");
        strB.append("IPv4:                         " + ii.getIpv4Address() + "\n");
        strB.append("IPv6:                         " + ii.getIpv6Address() + "\n");
        strB.append("MAC:                          " + ii.getMacAddress() + "\n");
        strB.append("Network Chip:                 " + ii.getManufacturer() + "\n");
        strB.append("NIC Speed:                    " + ii.getPhySpeedWithUnit() + "\n");
        strB.append("DNS with Server:              " + ii.getDnsTestServer() + "\n");
        strB.append("DNS Server Name:              " + ii.getDnsServerName() + "\n");
        strB.append("DNS Server IP:                " + ii.getDnsServerIpAddress() + "\n");
        strB.append("Has System WLAN:              " + (ii.hasWlan() ? "YES" : "NO") + "\n");
        strB.append("Wlan chip:                    " + ii.getWlanChip() + "\n");
        strB.append("Wlan mac:                     " + ii.getWlanMac() + "\n");
        strB.append("Wlan device mac:              " + ii.getWlanRouterMac() + "\n");
        strB.append("Wlan radio type:              " + ii.getWlanRadioType() + "\n");
        strB.append("Wlan channel:                 " + ii.getWlanChannel() + "\n");
        strB.append("Wlan receive rate:            " + ii.getWlanResvWithUnit() + "\n");
        strB.append("Wlan transmit rate:           " + ii.getWlanTranWithUnit() + "\n");
        strB.append("Wlan signal pegel:            " + ii.getWlanSignalWithUnit() + "\n");
        strB.append("Number of wlan networks:      " + ii.getWlanNumberOfNetworks() + "\n");
        strB.append("Number same wlan channel:     " + ii.getWlanNumberOfSameChannel() + "\n");
        strB.append("Number neighbor wlan channel: " + ii.getWlanNumberOfNeighborChannel() + "\n");
        strB.append("Has System MOBILE:            " + (ii.hasMobile() ? "YES" : "NO") + "\n");
        strB.append("Mobile chip:                  " + ii.getMobileChip() + "\n");
        strB.append("Mobile mac:                   " + ii.getMobileMac() + "\n");
        strB.append("Mobile class:                 " + ii.getMobileClass() + "\n");
        strB.append("Mobile provider:              " + ii.getMobileProvider() + "\n");
        strB.append("Mobile MCC:                   " + ii.getMobileMcc() + "\n");
        strB.append("Mobile MNC:                   " + ii.getMobileMnc() + "\n");
        strB.append("Mobile ConnType:              " + ii.getMobileConnectionType() + "\n");
        strB.append("Mobile signal pegel:          " + ii.getMobileSignalWithUnit() + "\n");
        strB.append("Mobile RSSI:                  " + ii.getMobileRssiWithUnit() + "\n");
        strB.append("Mobile RSCP:                  " + ii.getMobileRscpWithUnit() + "\n");

        strB.append("Detected Limitations:         ");
        // With no limitations, only the label is written, followed by the line break below.
        for (NetworkLimitation limitation : ii.getLimit()) {
            strB.append(String.format("\n%s - %s",
                    limitation.getCode().limitationCode,
                    limitation.getCode().description));
        }
        strB.append("\n");

        strB.append("Network Information:          ");
        if (!ii.getInfo().isEmpty()) {
            for (NetworkInformation inf : ii.getInfo()) {
                strB.append(inf.informationCode + ", ");
            }
        }
        strB.append("\n");
        if (!ii.getWlanInfo().isEmpty()) {
            strB.append("WLAN Information for available Networks");
            for (WlanInformation winfo: ii.getWlanInfo()) {
                strB.append(winfo.toString());
            }
        }
        return strB.toString();
    }
}
