package ch.dorlavo.speedtest.library.measurement.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.LocalPeers;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;

import java.net.InetAddress;

import org.junit.Test;

public class DnsMeasurementTest {

    /** dnsjava against dnsmasq on 127.0.0.1:53: each check timed, the A record and its TTL kept; NXDOMAIN is invalid. */
    @Test
    public void dnsjavaLookupAgainstLocalDnsServer() throws Exception {
        // -k keeps dnsmasq in the foreground, so destroying the Process stops it. --no-resolv and
        // --no-hosts leave the --address mapping as the only answer. --local-ttl sets the TTL to
        // 300, which is asserted below.
        Process dnsmasq = LocalPeers.startUdpServer(53, "dnsmasq", "-k", "--conf-file=/dev/null", "--port=53",
                "--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv", "--no-hosts", "--pid-file=", "--user=root",
                "--address=/measurement.server.example/127.0.0.7", "--local-ttl=300");
        try {
            // The 2 here gives the two response times asserted below.
            DnsMeasurementExt measurement = new DnsMeasurementExt(new DnsMeasurementConfig("127.0.0.1", "measurement.server.example", 2, DnsType.A, 5));
            measurement.prepareMeasurement();
            measurement.runMeasurement();
            DnsResult result = measurement.getResult();
            assertTrue(result.isValid());
            assertEquals(2, result.getResponseTimesMs().size());
            // The hostname comes back with a trailing dot, the fully qualified form DNS returns.
            DnsMetaData record = result.getMetaData().get(1).get(0);
            assertEquals("measurement.server.example.", record.getHostname());
            assertEquals("127.0.0.7", record.getAddress());
            // 1 is the standard DNS type code for an A record.
            assertEquals(1, record.getType());
            assertEquals(300, record.getTtl());

            // The name is already absolute (it has a trailing dot), and dnsmasq has no address for
            // it, so the run must end invalid rather than throw.
            DnsMeasurementExt unknown = new DnsMeasurementExt(new DnsMeasurementConfig("127.0.0.1", "unknown.server.example.", 1, DnsType.A, 5));
            unknown.prepareMeasurement();
            unknown.runMeasurement();
            assertFalse(unknown.getResult().isValid());
        } finally {
            // waitFor makes sure dnsmasq has exited and released port 53 before the method
            // returns, even when an assertion has failed.
            dnsmasq.destroy();
            dnsmasq.waitFor();
        }
    }

    /** The JVM resolver (www.google.com points at 127.0.0.1 through the JVM hosts file), timed uncached and cached. */
    @Test
    public void jvmResolverLookup() throws Exception {
        MeasurementConfiguration config = new MeasurementConfiguration();
        config.setReferenceServer("localhost");
        DnsMeasurement measurement = new DnsMeasurement(config);
        measurement.prepareMeasurement();
        measurement.runMeasurement();
        // prepareMeasurement resolves the reference server and stores the address in the
        // configuration, where later measurements read it.
        assertEquals(InetAddress.getByName("127.0.0.1"), config.getReferenceServerIp());
        assertEquals(InetAddress.getByName("127.0.0.1"), measurement.getResult().getDnsServerIp());
        // The first time is an uncached lookup and the second a cached one; both must be positive.
        assertTrue(measurement.getResult().getDnsTime1st() > 0 && measurement.getResult().getDnsTime2nd() > 0);
        // A host with no IPv4 address, when IPv4 is forced, ends in the check's PerformanceException.
        config.setReferenceServer("ip6-localhost");
        config.setForceIpv4(true);
        try {
            new DnsMeasurement(config).prepareMeasurement();
            fail();
        } catch (PerformanceException e) {
            // Only the start of the message is checked, so any detail after the host name may
            // change.
            assertTrue(e.getMessage(), e.getMessage().startsWith("DnsMeasurement with invalid reference server ip: ip6-localhost"));
        }
    }
}
