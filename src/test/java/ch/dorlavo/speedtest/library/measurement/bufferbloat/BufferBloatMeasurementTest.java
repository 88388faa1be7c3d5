/*
 * Runs one complete BufferBloatMeasurement against a ReferenceServer on a local port. Every
 * listener callback is recorded in thread-safe collections, because callbacks can arrive from
 * measurement threads. After prepareMeasurement and runFullMeasurement, it checks the order of
 * phases and the ping statistics for each phase. It also checks download and upload byte counts,
 * both from the result getters and from the totals the listener added up.
 */
package ch.dorlavo.speedtest.library.measurement.bufferbloat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.dorlavo.speedtest.library.data.bufferbloat.BufferBloatResult;
import ch.dorlavo.stub.server.ReferenceServer;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

/**
 * Needs a ReferenceServer that can bind port 80 as well as the chosen test port.
 */
public class BufferBloatMeasurementTest {

    /** TCP pings on an idle link, under a saturating download, then under a saturating upload, against the stand-in. */
    @Test
    public void fullMeasurementAgainstReferenceServer() throws Exception {
        // The port is learned by binding port 0 and closing the socket again. Something else could
        // take the port before the server binds it.
        int testPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            testPort = socket.getLocalPort();
        }
        // Lists and counters are written from listener callbacks and read by the test thread,
        // hence the copy-on-write lists and atomic counters.
        List<BufferBloatPhase> phases = new CopyOnWriteArrayList<>();
        List<Long> pings = new CopyOnWriteArrayList<>();
        AtomicLong downloaded = new AtomicLong();
        AtomicLong uploaded = new AtomicLong();
        try (ReferenceServer server = new ReferenceServer(80, testPort).start()) {
            // Five TCP pings per phase, 100 ms apart. numberOfStreams(2, 1) leads to the two
            // download stream results asserted below.
            BufferBloatMeasurement measurement = new BufferBloatMeasurement(BufferBloatConfiguration.Builder.create()
                    .usingReferenceServer("localhost", List.of(testPort)).userId(7L).seriesId(8).testId(9)
                    .pingType(BufferBloatConfiguration.Type.TCP).numberOfPings(5).pingInterval(100).numberOfStreams(2, 1).build());
            measurement.setListener(new BufferBloatListener() {
                @Override
                public void notifyPhase(BufferBloatPhase phase) {
                    phases.add(phase);
                }

                @Override
                public void notifyPings(long timestamp, long pingValueMs) {
                    pings.add(pingValueMs);
                }

                @Override
                public void notifyDownloadBytes(long changeInBytes) {
                    downloaded.addAndGet(changeInBytes);
                }

                @Override
                public void notifyUploadBytes(long changeInBytes) {
                    uploaded.addAndGet(changeInBytes);
                }
            });
            // prepareMeasurement reports success as a boolean. The full run returns only after
            // every phase, so the assertions can read the results right away.
            assertTrue(measurement.prepareMeasurement());
            measurement.runFullMeasurement();

            // INIT is reported before any ping phase, then the three phases in a fixed order.
            assertEquals(List.of(BufferBloatPhase.INIT, BufferBloatPhase.UNSATURATED, BufferBloatPhase.SATURATED_DOWNLOAD,
                    BufferBloatPhase.SATURATED_UPLOAD), phases);
            BufferBloatResult result = measurement.getCombinedResult();
            // Each phase summary must have a positive median and a maximum that is not below it.
            for (var phase : List.of(result.getUnsaturated(), result.getSaturatedDownload(), result.getSaturatedUpload())) {
                assertTrue(phase.getMedian() > 0 && phase.getMax() >= phase.getMedian());
            }
            assertTrue(measurement.getDownloadResults().getAllTransferredBytes() > 0);
            assertEquals(2, measurement.getDownloadResults().getStreamResults().size());
            assertTrue(measurement.getUploadResults().getAllTransferredBytes() > 0);
            // The wait gives listener calls that may still be in flight time to arrive. 15 is 5
            // pings times the three ping phases; INIT sends none.
            Thread.sleep(200);
            // 5 pings per phase, each forwarded in ms (under 1 s on the loopback)
            assertEquals(15, pings.size());
            assertTrue(pings.stream().allMatch(ms -> ms >= 0 && ms < 1000));
            assertTrue(downloaded.get() > 0 && uploaded.get() > 0);
        }
    }
}
