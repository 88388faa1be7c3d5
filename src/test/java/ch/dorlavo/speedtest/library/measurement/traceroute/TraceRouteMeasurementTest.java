/*
 * Runs a real traceroute measurement against the local machine over IPv4 and checks the parsed hop
 * list. prepareMeasurement must come before runMeasurement, and the result is read only after
 * both.
 */
package ch.dorlavo.speedtest.library.measurement.traceroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.dorlavo.speedtest.library.data.traceroute.TraceHopData;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;

import java.util.List;

import org.junit.Test;

public class TraceRouteMeasurementTest {

    /** The system traceroute to this machine: one hop, its address and its best time in ns. */
    @Test
    public void traceRouteToThisMachine() throws Exception {
        MeasurementConfiguration config = new MeasurementConfiguration();
        config.setReferenceServer("localhost");
        config.setForceIpv4(true);
        TraceRouteMeasurement measurement = new TraceRouteMeasurement(config, 2000);
        measurement.prepareMeasurement();
        measurement.runMeasurement();
        List<TraceHopData> hops = measurement.getResult().getTraceHopList();
        assertEquals(1, hops.size());
        assertEquals(1, hops.get(0).getHop());
        assertEquals("127.0.0.1", hops.get(0).getHopIp());
        // The minimum ICMP time must be above zero and below one second, because the bound
        // 1_000_000_000L counts nanoseconds.
        assertTrue(hops.get(0).getMinIcmp() > 0 && hops.get(0).getMinIcmp() < 1_000_000_000L);
    }
}
