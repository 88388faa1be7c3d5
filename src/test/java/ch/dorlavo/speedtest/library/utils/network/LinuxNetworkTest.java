/*
 * Checks the Linux network probing in two ways. The first test compares NetworkInformationTask
 * with what this machine reports through the ip command, NetworkInterface and files under
 * /sys/class/net. The second feeds fixed lshw JSON and fixed iwconfig and ethtool lines into
 * InterfaceInformationTaskLinux. It reaches the private parseLines method and descriptor tables by
 * reflection and checks the values written into one InterfaceInformation.
 */
package ch.dorlavo.speedtest.library.utils.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.dorlavo.speedtest.library.utils.os.OsCommandTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class LinuxNetworkTest {

    /**
     * Returns the trimmed file contents, or "-1" when the file cannot be read. The speed check
     * relies on that value parsing as a negative number.
     */
    private static String read(String file) {
        try {
            return new String(Files.readAllBytes(Paths.get(file))).trim();
        } catch (Exception e) {
            return "-1";
        }
    }

    @Test
    public void readsTheDefaultRouteInterfaceOfThisMachine() throws Exception {
        // The default IPv4 route names the expected interface after dev and the expected gateway
        // after via.
        OsCommandTask ip = new OsCommandTask("ip", "-4", "route", "show", "default");
        ip.execute();
        String route = String.join(" ", ip.getStdoutLines());
        NetworkInformationTask task = new NetworkInformationTask();
        // The analysis has already finished when the constructor returns, so the results can be
        // read at once.
        assertTrue(task.isAnalyseFinished());
        InterfaceInformation ii = task.getInterfaceInformation();

        Matcher dev = Pattern.compile("dev (\\S+)").matcher(route);
        // With no default route the task reports no IPv4 gateway, and the remaining checks do not
        // apply.
        if (!dev.find()) {
            assertNull(ii.getDefaultGatewayIpv4());
            return;
        }
        String name = dev.group(1);
        assertEquals(name, ii.getInterfaceName());
        Matcher via = Pattern.compile("via (\\S+)").matcher(route);
        // A route without a via part is expected to give the unspecified IPv4 address as gateway.
        assertEquals(via.find() ? via.group(1) : "0.0.0.0", ii.getDefaultGatewayIpv4());
        // The task's IPv4 address must be one of the addresses the JDK lists for that interface.
        assertTrue(Collections.list(NetworkInterface.getByName(name).getInetAddresses()).stream()
                .anyMatch(a -> a.getHostAddress().equals(ii.getIpv4Address())));
        // sysfs gives the MAC in lower case, and the task is expected to report it in upper case.
        assertEquals(read("/sys/class/net/" + name + "/address").toUpperCase(), ii.getMacAddress());
        // ethtool's link state and speed
        assertEquals("1".equals(read("/sys/class/net/" + name + "/carrier")) ? "yes" : "no", ii.getValue("linkDetected"));
        String speed = read("/sys/class/net/" + name + "/speed");
        // Only a positive speed is expected back, as text. A value of -1, read from the file or
        // returned by read when the file cannot be read, is expected as null.
        assertEquals(Integer.parseInt(speed) > 0 ? speed : null, ii.getValue("speed"));
        assertEquals(name, ii.getValue("networkDeviceId"));
        assertFalse(ii.isWlanMeasurement());
    }

    @Test
    public void parsesGivenLshwJsonAndIwconfigLines() throws Exception {
        InterfaceInformationTaskLinux task = new InterfaceInformationTaskLinux(false, false);
        InterfaceInformation ii = new InterfaceInformation("wlx0");
        ii.setValue("macAddress", "A0:B1:C2:00:00:01");
        // The list holds a loopback entry and an entry whose logical name is wlx0 and whose serial
        // is the MAC set above, in lower case. The adapters land in ii in list order.
        task.parseNetworkAdapter("[{\"logicalname\": \"lo\", \"description\": \"Loopback\", \"configuration\": {}, \"capabilities\": {}},"
                + " {\"logicalname\": \"wlx0\", \"serial\": \"a0:b1:c2:00:00:01\", \"product\": \"\", \"description\": \"Wireless interface\","
                + " \"vendor\": \"Intel Corporation\", \"configuration\": {\"wireless\": \"IEEE 802.11\", \"driver\": \"iwlwifi\"},"
                + " \"capabilities\": {\"wireless\": \"Wireless-LAN\", \"ethernet\": true}}]", ii);
        // The loopback entry has no wireless capability and is expected as UNKNOWN, up and not
        // connected.
        NetworkAdapter lo = ii.getNetworkAdapterList().get(0);
        assertEquals(NetworkAdapterType.UNKNOWN, lo.getType());
        assertTrue(lo.isUp());
        assertFalse(lo.isConnected());
        // The entry with the wireless capability is expected as WLAN, with description and driver
        // taken from the JSON, and as connected but not up.
        NetworkAdapter wlan = ii.getNetworkAdapterList().get(1);
        assertEquals(NetworkAdapterType.WLAN, wlan.getType());
        assertEquals("Wireless interface", wlan.getDeviceName());
        assertEquals("iwlwifi", wlan.getDeviceDriver());
        assertFalse(wlan.isUp());
        assertTrue(wlan.isConnected());

        // The iwconfig and ethtool patterns, applied as execute applies them
        Field info = InterfaceInformationTaskLinux.class.getDeclaredField("interfaceInformation");
        info.setAccessible(true);
        // parseLines writes into this field, so pointing it at ii collects the results there.
        info.set(task, ii);
        Method parseLines = InterfaceInformationTaskLinux.class.getDeclaredMethod("parseLines", List.class, Map.class);
        parseLines.setAccessible(true);
        // Both descriptor tables run over the same mixed iwconfig and ethtool lines. The expected
        // list holds keys from both tables, each taken from its own lines.
        for (String descriptors : new String[] {"IWCONFIG_PARSING_DESCRIPTORS", "ETHTOOL_PARSING_DESCRIPTORS"}) {
            Field field = InterfaceInformationTaskLinux.class.getDeclaredField(descriptors);
            field.setAccessible(true);
            parseLines.invoke(task, Arrays.asList(
                    "wlx0      IEEE 802.11  ESSID:\"HomeNet\"  ",
                    "          Mode:Managed  Frequency:5.18 GHz  Access Point: A0:B1:C2:D3:E4:F5   ",
                    "          Bit Rate=866.7 Mb/s   Tx-Power=22 dBm   ",
                    "          Link Quality=56/70  Signal level=-54 dBm  ",
                    "\tSpeed: 1000Mb/s", "\tPort: Twisted Pair", "\tLink detected: no"), field.get(null));
        }
        // Bit Rate 866.7 fills both wlanResv and wlanTran, Link Quality 56/70 splits into two
        // levels, and the frequency and signal level keep their numbers without units.
        String[][] expected = {{"wlanRouterMac", "A0:B1:C2:D3:E4:F5"}, {"wlanRadioType", "802.11"}, {"wlanResv", "866.7"},
                {"wlanTran", "866.7"}, {"wlanSignalPegel1", "56"}, {"wlanSignalPegel2", "70"}, {"wlanSignalLevel", "-54"},
                {"wlanFrequency", "5.18"}, {"speed", "1000"}, {"port", "Twisted Pair"}, {"linkDetected", "no"}};
        for (String[] e : expected) {
            // The key doubles as the failure message, so a mismatch names the value that differs.
            assertEquals(e[0], e[1], ii.getValue(e[0]));
        }
    }
}
