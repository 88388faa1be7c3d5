package ch.dorlavo.speedtest.library.measurement.irtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.dorlavo.speedtest.library.measurement.LocalPeers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;

public class IrttMeasurementTest {

    /** Debian's irtt client against an irtt server on the loopback; the result parsed from irtt's JSON. */
    @Test
    public void irttAgainstLocalServer() throws Exception {
        int port = LocalPeers.freeUdpPort();
        Process server = LocalPeers.startUdpServer(port, "irtt", "server", "-b", "127.0.0.1:" + port);
        Path toolDir = Files.createTempDirectory("irtt");
        try {
            // interval and duration below the minimum are raised to 100 ms and 1 s
            IrttMeasurement measurement = new IrttMeasurement(new IrttMeasurementConfig(toolDir, "localhost",
                    Duration.ofMillis(10), Duration.ofMillis(300), null, true, false, port));
            measurement.prepareMeasurement();
            measurement.runMeasurement();
            IrttResultData data = measurement.getCurrentResult();
            // 10 packets in 1 s; a loaded machine may send one less in time
            long sent = data.getPacketsSent(), received = data.getPacketsReceived();
            assertTrue(sent >= 8 && sent <= 10 && received > 0 && received <= sent);
            assertEquals(100.0 * (sent - received) / sent, data.getPacketLossPercent(), 0.01);
            assertEquals(Long.valueOf(received), data.getRtt().getN());
            assertTrue(data.getRtt().getMin() > 0 && data.getRtt().getMin() <= data.getRtt().getMax());
        } finally {
            server.destroy();
            server.waitFor();
        }
    }
}
