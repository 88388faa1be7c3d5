/*
 * Builds result objects from hand-picked samples and checks the figures derived from them. These
 * are min, max and average for TCP round trips and ICMP, TTL ranges, packet loss, and the mean,
 * median, percentiles and jitter that BufferBloatPhaseResult takes from a result. Zero samples are
 * left out of the figures. Empty input, or rounds that are all -1, leave a result invalid.
 */
package ch.dorlavo.speedtest.library.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.dorlavo.speedtest.library.data.bufferbloat.BufferBloatPhaseResult;
import ch.dorlavo.speedtest.library.data.dns.DnsResult;
import ch.dorlavo.speedtest.library.data.icmp.IcmpResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.traceroute.TraceHopData;
import ch.dorlavo.speedtest.library.data.traceroute.TraceRouteResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The statistics that the result classes compute from measured samples. */
public class ResultStatisticsTest {

    /**
     * Boxes each value, because Arrays.asList on a long[] would give a list holding the array
     * itself.
     */
    private static List<Long> longs(long... values) {
        Long[] boxed = new Long[values.length];
        for (int i = 0; i < values.length; i++) boxed[i] = values[i];
        return Arrays.asList(boxed);
    }

    @Test
    public void rttStatisticsCountOnlyPositiveSamples() {
        // The 0 sample is dropped: min 10, max 30, average (10 + 30) / 2 = 20. Jitter 5 and 15
        // average 10.
        TcpRttResult rtt = new TcpRttResult(new Date(), 1000, 80, longs(10, 0, 30), longs(5, 15), 3, true, 1, "127.0.0.1");
        assertTrue(rtt.isValid());
        assertEquals(10, rtt.getRttMin());
        assertEquals(30, rtt.getRttMax());
        assertEquals(20, rtt.getRttAvg());
        assertEquals(5, rtt.getJitterMin());
        assertEquals(15, rtt.getJitterMax());
        assertEquals(10, rtt.getJitterAvg());
        assertFalse(new TcpRttResult(new Date(), 0, 80, longs(), longs(), 0, false, 0, "").isValid());
        // every round lost (-1): no valid response time
        assertFalse(new TcpRttResult(new Date(), 1000, 80, longs(-1, -1, -1), longs(-1, -1), 3, true, 3, "127.0.0.1").isValid());
    }

    @Test
    public void icmpStatisticsAndLoss() {
        // TTL 0 is left out, giving 60 to 64 with average 62. Jitter 200 and 100 average 150, and
        // the counts 10 and 2 give a loss of 2 / 10 = 0.2.
        IcmpResult icmp = new IcmpResult(new Date(), longs(100, 300, 200), longs(64, 60, 0), longs(200, 100), 10, true, 2);
        assertTrue(icmp.isValid());
        assertEquals(100L, (long) icmp.getIcmpMin());
        assertEquals(300L, (long) icmp.getIcmpMax());
        assertEquals(200L, (long) icmp.getIcmpAvg());
        assertEquals(60, icmp.getTtlMin());
        assertEquals(64, icmp.getTtlMax());
        assertEquals(62, icmp.getTtlAvg());
        assertEquals(150, icmp.getJitterAvg());
        assertEquals(0.2, icmp.getPacketLossInPercent(), 1e-9);

        IcmpResult empty = new IcmpResult(new Date(), longs(), longs(), longs(), 0, false, 0);
        assertFalse(empty.isValid());
        // An empty result is invalid, yet its minimum reads 0 rather than null.
        assertEquals(0L, (long) empty.getIcmpMin());
    }

    @Test
    public void bufferBloatPhaseMedianMeanPercentilesAndJitter() {
        // Sorted, the samples are 10, 20, 30, 40: the mean is 25, and the median is 30, the upper
        // of the two middle values.
        IcmpResult icmp = new IcmpResult(new Date(), longs(10, 20, 40, 30), longs(64), longs(10, 20, 10), 4, false, 0);
        BufferBloatPhaseResult phase = BufferBloatPhaseResult.from(icmp);
        assertEquals(25.0, phase.getMean(), 1e-9);
        assertEquals(30L, (long) phase.getMedian());
        assertEquals(40L, (long) phase.getMax());
        // Percentiles interpolate at position p × (n - 1). p25 is at 0.75, three quarters of the
        // way from 10 to 20, giving 17.5. p75 is at 2.25, giving 32.5, p99 is at 2.97, giving
        // 39.7, and p50 is at 1.5, giving 25. Percentile 0 has no value.
        assertEquals(17.5, phase.getPercentile25(), 1e-9);
        assertEquals(32.5, phase.getPercentile75(), 1e-9);
        assertEquals(39.7, phase.getPercentile99(), 1e-9);
        assertEquals(25.0, phase.getPercentile(50).get(), 1e-9);
        assertFalse(phase.getPercentile(0).isPresent());
        // Jitter samples 10, 20 and 10 give min 10 and max 20, and the average 40 / 3 comes out as
        // 13.
        assertEquals(10L, (long) phase.getJitterMin());
        assertEquals(13L, (long) phase.getJitterAvg());
        assertEquals(20L, (long) phase.getJitterMax());

        TcpRttResult invalid = new TcpRttResult(new Date(), 0, 80, longs(), longs(), 0, false, 0, "");
        BufferBloatPhaseResult invalidPhase = BufferBloatPhaseResult.from(invalid);
        // An invalid result gives a phase with a null mean that still holds the raw result; a DNS
        // result gives no phase at all.
        assertNull(invalidPhase.getMean());
        assertEquals(invalid, invalidPhase.getRawResult());
        assertNull(BufferBloatPhaseResult.from(new DnsResult(new Date(), 1, 2, "dns", null)));
    }

    @Test
    public void traceRouteCountsHops() {
        // The hop count is the length of the hop list, 0 for an empty one.
        assertEquals(2, new TraceRouteResult(new Date(), Arrays.asList(new TraceHopData(), new TraceHopData())).getHopCount());
        assertEquals(0, new TraceRouteResult(new Date(), Collections.emptyList()).getHopCount());
    }
}
