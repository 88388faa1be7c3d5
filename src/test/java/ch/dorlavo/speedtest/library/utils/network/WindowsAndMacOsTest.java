/*
 * Runs the Windows and macOS branches of NetworkInformationTask and GetSystemInfo on a Linux JVM
 * by setting os.name and os.version before each test, then checks the values parsed from the
 * commands' printed output. startProcessesAsOnLinux runs once before any test and restoreOs runs
 * after every test, so each property change stays inside one test. Most expected values come from
 * that printed output; the adapter's own MAC is read from the real interface that holds the
 * detected IPv4 address.
 */
package ch.dorlavo.speedtest.library.utils.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitation;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitationCode;
import ch.dorlavo.speedtest.library.utils.network.speeds.NetworkCardSpeedsWindows;
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo;
import ch.dorlavo.speedtest.library.utils.os.SystemInfoMac;
import ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Windows and macOS code paths on this Linux machine: os.name selects them, and the Windows
 * and macOS tools are the stand-ins in src/test/fakebin, which print given command output.
 */
public class WindowsAndMacOsTest {

    /**
     * Read when JUnit creates the instance for a test, before the test changes the property, so
     * restoreOs can put the real values back.
     */
    private final String osName = System.getProperty("os.name");
    private final String osVersion = System.getProperty("os.version");

    @BeforeClass
    public static void startProcessesAsOnLinux() throws Exception {
        // Process start-up reads os.name once; it must see the real one.
        new ProcessBuilder("true").start().waitFor();
    }

    @After
    public void restoreOs() {
        System.setProperty("os.name", osName);
        System.setProperty("os.version", osVersion);
    }

    @Test
    public void windowsTaskParsesTheCommandsOutput() throws Exception {
        System.setProperty("os.name", "Windows 10");
        System.setProperty("os.version", "10.0");
        // The analysis has already finished when the constructor returns, so results can be read
        // without waiting.
        NetworkInformationTask task = new NetworkInformationTask();
        assertTrue(task.isAnalyseFinished());
        InterfaceInformation ii = task.getInterfaceInformation();

        // route print: the default route with the lowest metric; the global /128 route's address
        assertEquals("192.168.1.1", ii.getDefaultGatewayIpv4());
        assertEquals("fe80::1", ii.getDefaultGatewayIpv6());
        assertEquals("2001:db8:1:0:a:b:c:20", ii.getIpv6Address());
        // The expected MAC is built from the JVM's view of the interface that holds the reported
        // IPv4 address, as six upper-case hex pairs joined by colons.
        byte[] hw = NetworkInterface.getByInetAddress(InetAddress.getByName(ii.getIpv4Address())).getHardwareAddress();
        assertEquals(String.format("%02X:%02X:%02X:%02X:%02X:%02X", hw[0], hw[1], hw[2], hw[3], hw[4], hw[5]), ii.getMacAddress());
        // The gateway's MAC is compared in lower case, unlike the adapter's own MAC above.
        assertEquals("a0:b1:c2:d3:e4:00", ii.getDefaultGatewayMac());
        assertEquals("{3F2A0002-0000-0000-0000-000000000002}", ii.getValue("networkDeviceId"));
        assertEquals("866.7", ii.getValue("speed"));

        assertTrue(ii.isWlanMeasurement());
        // Other access points on the connected channel 36, and on its neighbour channel 40
        assertEquals("1", ii.getValue("sameChannel"));
        assertEquals("1", ii.getValue("neighborChannel"));
        assertEquals("2", ii.getValue("numberOfWlan"));
        // A weak signal (40 %), and 802.11ac where the card could do 802.11ax
        assertEquals(List.of(NetworkLimitationCode.NL006, NetworkLimitationCode.NLE02001, NetworkLimitationCode.NLE02002),
                ii.getLimit().stream().map(NetworkLimitation::getCode).collect(Collectors.toList()));
        String[][] expected = {{"wlanChip", "Intel(R) Wi-Fi 6 AX201 160MHz"}, {"wlanRouterMac", "a0:b1:c2:d3:e4:f5"},
                {"wlanRadioType", "802.11ac"}, {"wlanChannel", "36"}, {"wlanResv", "866.7"}, {"wlanTran", "650"},
                {"wlanSignalPegel", "40"}, {"wlanVendor", "Intel Corporation"},
                {"wlanSupportedRadioTypes", "802.11b,802.11g,802.11n,802.11a,802.11ac,802.11ax"},
                {"mobileConnectionName", "Cellular"}, {"mobileMac", "0a:0b:0c:0d:0e:0f"}, {"mobileClass", "GSM"},
                {"mobileChip", "Sierra Wireless, Incorporated - EM7455"}, {"mobileProvider", "Swisscom"},
                {"mobileSignalPegel", "77"}, {"mobileRssi", "23"}, {"mobileRscp", "-67"}, {"mobileMcc", "228"},
                {"mobileMnc", "01"}, {"mobileConnectionType", "LTE"}, {"dnsServerName", "fritz.box"},
                {"dnsServerIpAddress", "192.168.1.1"}};
        for (String[] e : expected) {
            // The key doubles as the failure message, so a failing assertion names the field.
            assertEquals(e[0], e[1], ii.getValue(e[0]));
        }

        List<WlanInformation> wlans = ii.getWlanInfo();
        assertEquals("HomeNet", wlans.get(0).getSsid());
        BssidInformation connected = wlans.get(0).getBssidList().get(0);
        assertTrue(connected.isConnected());
        // The scan lists the connected access point with 92, while the connection's
        // wlanSignalPegel is 40; the two levels are checked separately.
        assertEquals("92", connected.getSignalPegel());
        assertEquals("40", wlans.get(0).getBssidList().get(1).getChannel());
        assertFalse(wlans.get(0).getBssidList().get(1).isConnected());
        assertEquals("10:20:30:40:50:60", wlans.get(1).getBssidList().get(0).getBssid());

        // Adapters are checked by position: the connected WLAN first, then an Ethernet adapter
        // that is neither up nor connected.
        NetworkAdapter wifi = ii.getNetworkAdapterList().get(0);
        assertEquals(NetworkAdapterType.WLAN, wifi.getType());
        assertTrue(wifi.isUp() && wifi.isConnected());
        NetworkAdapter ethernet = ii.getNetworkAdapterList().get(1);
        assertEquals(NetworkAdapterType.ETHERNET, ethernet.getType());
        assertFalse(ethernet.isUp() || ethernet.isConnected());

        // The registry's speed settings of the adapter with this device id
        assertEquals(List.of(0, 10, 1000), new NetworkCardSpeedsWindows().getSupportedSpeedsInMbpsForName(ii.getValue("networkDeviceId")));
        // An id with no registry entry gives null rather than an empty list.
        assertNull(new NetworkCardSpeedsWindows().getSupportedSpeedsInMbpsForName("{unknown}"));

        // The cast holds only if the detection chose the Windows class from the os.name set above.
        SystemInfoWindows info = (SystemInfoWindows) GetSystemInfo.collect(true);
        assertEquals("Microsoft Windows 10 Pro", info.getOsDetailedName());
        assertEquals("22H2", info.getOsDisplayVersion());
        assertEquals(Integer.valueOf(64), info.getOsProcessorAddressWidth());
        // Boot time is compared as a LocalDateTime in the JVM's default zone, built from
        // 1700000000000 epoch milliseconds.
        assertEquals(LocalDateTime.ofInstant(Instant.ofEpochMilli(1700000000000L), ZoneId.systemDefault()), info.getOsUpSince());
        assertEquals("LENOVO", info.getDeviceVendor());
    }

    @Test
    public void macOsTaskParsesSystemProfilerOutput() throws Exception {
        System.setProperty("os.name", "Mac OS X");
        System.setProperty("os.version", "14.1");
        InterfaceInformation ii = new NetworkInformationTask().getInterfaceInformation();

        // Services without a MAC (the bridge) are dropped.
        List<NetworkAdapter> adapters = ii.getNetworkAdapterList();
        assertEquals(2, adapters.size());
        assertEquals(NetworkAdapterType.WLAN, adapters.get(0).getType());
        assertEquals("AirPort", adapters.get(0).getDeviceDriver());
        assertEquals("USB 10/100/1000 LAN", adapters.get(1).getDeviceName());
        // The vendor stays a hex string as printed, not a name.
        assertEquals("0x0bda", adapters.get(1).getDeviceVendor());

        String[][] expected = {{"interfaceName", "en0"}, {"wlanMac", "f0:18:98:00:00:01"}, {"wlanConnectedSSID", "HomeNet"},
                {"wlanRadioType", "802.11ax"}, {"wlanChannel", "36"}, {"wlanChannelWidth", "80MHz"}, {"wlanResv", "1200"},
                {"wlanSignalPegel", "-55"}, {"wlanSignalNoise", "-90"}};
        for (String[] e : expected) {
            assertEquals(e[0], e[1], ii.getValue(e[0]));
        }

        SystemInfoMac info = (SystemInfoMac) GetSystemInfo.collect(true);
        assertEquals("14.1", info.getOsProductVersion());
        assertEquals("23B74", info.getOsBuildVersion());
        assertEquals("MacBook Air", info.getDeviceName());
        LocalDateTime boot = LocalDateTime.now().minusDays(1).minusHours(2).minusMinutes(3).minusSeconds(4);
        // The expected boot time is now minus 1 day, 2 hours, 3 minutes and 4 seconds; the 60
        // seconds of slack cover the gap between the two readings of the clock.
        assertTrue(Math.abs(Duration.between(boot, info.getOsUpSince()).getSeconds()) < 60);
    }
}
