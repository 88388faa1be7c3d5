/*
 * Pings localhost three times, 20 ms apart, with a listener that only counts its calls. It then
 * checks the resolved address, that each ping time in nanoseconds is above zero and below one
 * second, the TTL, the jitter count, that there was no loss, and that the result is valid.
 */
package ch.dorlavo.speedtest.library.measurement.icmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.dorlavo.speedtest.library.data.icmp.IcmpResult;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class IcmpMeasurementTest {

    /** The system ping (iputils) to this machine: times in ns, TTL, jitter, no loss, one listener call per ping. */
    @Test
    public void pingThisMachine() throws Exception {
        MeasurementConfiguration config = new MeasurementConfiguration();
        config.setReferenceServer("localhost");
        config.setNumberOfIcmpResponseTimeTests(3);
        config.setIcmpRttIntervalMs(20);
        IcmpMeasurement measurement = new IcmpMeasurement(config);
        AtomicInteger notified = new AtomicInteger();
        // Both listener arguments are ignored; only the number of calls matters.
        measurement.setListener((count, value) -> notified.incrementAndGet());
        measurement.prepareMeasurement();
        measurement.runMeasurement();
        IcmpResult result = measurement.getResult();

        assertEquals("127.0.0.1", config.getReferenceServerIp().getHostAddress());
        assertEquals(3, result.getIcmpList().size());
        assertTrue(result.getIcmpList().stream().allMatch(ns -> ns > 0 && ns < 1_000_000_000L));
        // The highest TTL seen among the replies must be exactly 64.
        assertEquals(64, result.getTtlMax());
        // Jitter is taken between consecutive pings, so 3 pings give 2 values.
        assertEquals(2, result.getJitterList().size());
        assertFalse(result.isPacketLoss());
        assertTrue(result.isValid());
        // The wait lets asynchronous listener calls arrive before they are counted.
        Thread.sleep(200);
        assertEquals(3, notified.get());
    }
}
