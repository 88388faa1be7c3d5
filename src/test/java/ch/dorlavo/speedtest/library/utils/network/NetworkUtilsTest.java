/*
 * Checks NetworkUtils and IpAddressUtils against this machine's resolver: names resolve into IPv4
 * and IPv6 addresses, the preferred family is chosen, address literals are validated, and private,
 * loopback and link-local addresses count as local while a public one does not.
 */
package ch.dorlavo.speedtest.library.utils.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.junit.Test;

public class NetworkUtilsTest {

    @Test
    public void resolvesNamesAndPicksTheAddressFamily() throws Exception {
        // localhost has both families in the JVM hosts file.
        IpAddressUtils localhost = new IpAddressUtils("localhost", 8080);
        assertEquals("127.0.0.1", localhost.getIPv4Address().getHostAddress());
        assertTrue(localhost.getIPv6Address().isLoopbackAddress());
        // The expected address applies the rule under test: IPv6 only when this machine has a
        // public IPv6 address, so the assertion holds on hosts with and without one.
        InetSocketAddress preferred = NetworkUtils.havePublicIPv6Address() ? localhost.getSocketAddressV6() : localhost.getSocketAddressV4();
        assertEquals(preferred, localhost.getSocketAddress());
        assertEquals(preferred.getAddress(), localhost.getIPAddress());
        assertEquals(new InetSocketAddress("127.0.0.1", 443), NetworkUtils.getSocketAddress("localhost", 443, true));
        // The .invalid top-level domain is reserved and never resolves, so the lookup must throw.
        assertThrows(UnknownHostException.class, () -> NetworkUtils.getSocketAddress("no-such-host.invalid", 443, false));
    }

    @Test
    public void checksLiteralsAndLocalAddresses() throws Exception {
        assertTrue(NetworkUtils.isValidIpv4("192.168.1.254"));
        assertFalse(NetworkUtils.isValidIpv4("256.1.1.1"));
        assertFalse(NetworkUtils.isValidIpv4("fritz.box"));
        assertTrue(NetworkUtils.isValidIpv6("2001:db8::1"));
        // A zone index after % still passes as IPv6, while a host with a port and a dotted IPv4
        // literal do not.
        assertTrue(NetworkUtils.isValidIpv6("fe80::1%1"));
        assertFalse(NetworkUtils.isValidIpv6("host.example:80"));
        assertFalse(NetworkUtils.isValidIpv6("192.168.1.254"));
        for (String local : new String[] {"192.168.1.1", "10.0.0.1", "172.16.5.4", "127.0.0.1", "169.254.1.1"}) {
            assertTrue(local, NetworkUtils.isLocalAddress(InetAddress.getByName(local)));
        }
        assertFalse(NetworkUtils.isLocalAddress(InetAddress.getByName("8.8.8.8")));
    }
}
