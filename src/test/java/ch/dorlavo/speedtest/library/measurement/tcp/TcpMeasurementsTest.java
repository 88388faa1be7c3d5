/*
 * Runs TCP download, upload, response-time and first-connect measurements against one
 * ReferenceServer shared by all tests. The server is started once with two plain test ports and a
 * TLS port. The download handler is wrapped so that requests arriving on busyPort get a 503, which
 * forces port selection to move to the next configured port. Tests that swap in another handler
 * restore the previous one in finally, because the server outlives each test. Each measurement
 * runs as prepareMeasurement, then runMeasurement, then getResult, and listener totals are checked
 * against the result.
 */
package ch.dorlavo.speedtest.library.measurement.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.utils.UpcServiceTriggerTest;
import ch.dorlavo.stub.server.ReferenceServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** TCP download, upload, response time and first connect against the reference server stand-in. */
public class TcpMeasurementsTest {

    /**
     * Shared by every test in the class. A handler a test replaces must be put back, or later
     * tests see it.
     */
    private static ReferenceServer server;
    private static int busyPort;
    private static int freePort;
    private static int tlsPort;

    @BeforeClass
    public static void startServer() throws Exception {
        // Each port is learned by a bind-and-close. Another process could take it before the
        // server binds it.
        busyPort = freeTcpPort();
        freePort = freeTcpPort();
        tlsPort = freeTcpPort();
        // The TLS port uses the server context from UpcServiceTriggerTest, whose certificate is
        // checked by downloadOverTls.
        server = new ReferenceServer(80, busyPort, freePort).start().startTls(tlsPort, UpcServiceTriggerTest.testServerContext());
        // the busy port answers the port selection with 503
        ReferenceServer.Handler download = server.handler("/speedtest/downloadtest.php");
        server.handle("/speedtest/downloadtest.php", (request, out) -> {
            // The decision uses the local port the request arrived on, so one handler serves both
            // test ports differently.
            if (request.socket.getLocalPort() == busyPort) {
                ReferenceServer.respond(out, 503, "text/plain", "busy");
            } else {
                download.handle(request, out);
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    private static int freeTcpPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** As the Flutter plugin sets it up (durations in ms). */
    private static MeasurementConfiguration config(String host, Integer... ports) {
        // Durations are in milliseconds. The port list is wrapped in a new ArrayList. The user,
        // series and test ids are fixed values.
        MeasurementConfiguration config = new MeasurementConfiguration();
        config.setReferenceServer(host);
        config.setTestPortList(new ArrayList<>(Arrays.asList(ports)));
        config.setDownloadDuration(1500);
        config.setUploadDuration(1500);
        config.setNumberOfParallelDownloadStreams(1);
        config.setNumberOfParallelUploadStreams(1);
        config.setUserId(7);
        config.setTestSeriesId(8);
        config.setTestId(9);
        return config;
    }

    /**
     * The listeners add every reported value, so rates and bytes end up as sums over all calls,
     * not the last value.
     */
    private static TcpDownloadResult download(MeasurementConfiguration config, AtomicLong rates, AtomicLong bytes) throws Exception {
        TcpDownloadMeasurement measurement = new TcpDownloadMeasurement(config);
        measurement.setDataRateListener(rates::addAndGet);
        measurement.setBytesListener(bytes::addAndGet);
        measurement.prepareMeasurement();
        measurement.runMeasurement();
        return measurement.getResult();
    }

    @Test
    public void downloadWithOneAndSeveralStreams() throws Exception {
        // The same checks run with one stream and with three.
        for (int streams : new int[]{1, 3}) {
            MeasurementConfiguration config = config("localhost", busyPort, freePort);
            config.setNumberOfParallelDownloadStreams(streams);
            AtomicLong rates = new AtomicLong();
            AtomicLong bytes = new AtomicLong();
            TcpDownloadResult result = download(config, rates, bytes);

            // the busy port was skipped; initialise filled the remote values
            assertEquals(freePort, config.getTestPort());
            // These values are filled in by the server's initialise response during
            // prepareMeasurement.
            assertFalse(config.getRemoteValues().isWeb100Error());
            assertEquals("127.0.0.1", config.getRemoteValues().getPublicIp());
            assertEquals(streams, result.getStreamResults().size());
            assertTrue(result.isValid());
            assertTrue(result.getAllTransferredBytes() > 100_000);
            // Expected average in bit/s is bytes × 8 × 1000 / duration in ms. For example,
            // 1,500,000 bytes over 1500 ms gives 8,000,000. The result must be within 10% of it.
            long expectedAvg = result.getAllTransferredBytes() * 8000 / result.getTestDuration();
            assertTrue(Math.abs(result.getDataRateAvg() - expectedAvg) <= expectedAvg / 10);
            assertTrue(result.getDataRateMax() >= result.getDataRateMin());
            assertTrue(rates.get() > 0);
            // The listener may count up to 30 × 2920 = 87,600 bytes per stream more than the
            // result total, but never zero.
            assertTrue(bytes.get() > 0 && bytes.get() <= result.getAllTransferredBytes() + 30 * 2920 * streams);
        }
    }

    /** useTls: port selection and streams over TLS (the test certificate names performance.example). */
    @Test
    public void downloadOverTls() throws Exception {
        // The host name must match the name in the test certificate for the TLS handshake to pass.
        MeasurementConfiguration config = config("performance.example", tlsPort);
        config.setHttps(true);
        config.setNumberOfParallelDownloadStreams(2);
        TcpDownloadResult result = download(config, new AtomicLong(), new AtomicLong());
        assertEquals(2, result.getStreamResults().size());
        assertTrue(result.isValid() && result.getAllTransferredBytes() > 100_000);
    }

    @Test
    public void downloadFailures() throws Exception {
        try {
            // With only the busy port listed, port selection finds no usable port.
            download(config("localhost", busyPort), new AtomicLong(), new AtomicLong());
            fail("all ports busy");
        } catch (PerformanceException e) {
            assertEquals("Could not set up measurement, cancel ...", e.getMessage());
        }
        try {
            // An unresolvable host and an initialise answer of 500 both end in the same message.
            download(config("unknown.server.example", freePort), new AtomicLong(), new AtomicLong());
            fail("unknown host");
        } catch (PerformanceException e) {
            assertEquals("Could not initialize server measurement, cancel ...", e.getMessage());
        }
        ReferenceServer.Handler initialise = server.handler("/speedtest/initialise.php");
        // The initialise handler is replaced only for this case and restored in finally.
        server.handle("/speedtest/initialise.php", (request, out) -> ReferenceServer.respond(out, 500, "text/plain", "error"));
        try {
            download(config("localhost", freePort), new AtomicLong(), new AtomicLong());
            fail("server busy");
        } catch (PerformanceException e) {
            assertEquals("Could not initialize server measurement, cancel ...", e.getMessage());
        } finally {
            server.handle("/speedtest/initialise.php", initialise);
        }
        // a test port that takes the port selection request and answers nothing: after 10 s the next port
        ReferenceServer.Handler selection = server.handler("/speedtest/downloadtest.php");
        // On busyPort, the handler reads one byte and never answers, so the client must give up on
        // that port by timing out.
        server.handle("/speedtest/downloadtest.php", (request, out) -> {
            if (request.socket.getLocalPort() == busyPort) {
                request.in.read();
            } else {
                selection.handle(request, out);
            }
        });
        // Running on an executor and waiting at most 30 s turns a hang in port selection into a
        // test failure instead of a blocked build.
        ExecutorService runner = Executors.newSingleThreadExecutor();
        try {
            MeasurementConfiguration config = config("localhost");
            config.setTestPortList(List.of(busyPort, freePort));
            TcpDownloadResult result = runner.submit(() -> download(config, new AtomicLong(), new AtomicLong())).get(30, TimeUnit.SECONDS);
            // The hanging port was skipped and the free one chosen.
            assertEquals(freePort, config.getTestPort());
            assertTrue(result.isValid());
        } finally {
            // shutdownNow interrupts the task if it is still running after a failure.
            runner.shutdownNow();
            server.handle("/speedtest/downloadtest.php", selection);
        }
    }

    @Test
    public void uploadWithServerFigures() throws Exception {
        // Only freePort is listed, so the busy-port handler plays no part here.
        MeasurementConfiguration config = config("localhost", freePort);
        config.setNumberOfParallelUploadStreams(2);
        AtomicLong rates = new AtomicLong();
        TcpUploadMeasurement measurement = new TcpUploadMeasurement(config);
        measurement.setDataRateListener(rates::addAndGet);
        measurement.prepareMeasurement();
        measurement.runMeasurement();
        TcpUploadResult result = measurement.getResult();

        assertEquals(2, result.getStreamResults().size());
        assertTrue(result.getAllTransferredBytes() > 100_000);
        assertTrue(result.getDataRateAvg() > 0);
        assertTrue(rates.get() > 0);
        // what the server counted agrees with what the client sent (the client skips its last < 10 ms)
        assertTrue(result.isAvailableServerResults());
        // The server's byte count must be within 10% of the client's count.
        assertTrue(Math.abs(result.getAllTransferredBytesServer() - result.getAllTransferredBytes()) < result.getAllTransferredBytes() / 10);
        assertTrue(result.getDataRateAvgServer() > 0);
        assertTrue(result.getDataRateMaxServer() >= result.getDataRateMinServer());
    }

    @Test
    public void responseTimeAndFirstConnect() throws Exception {
        MeasurementConfiguration config = config("localhost", freePort);
        // The test port is set directly so the response-time measurement does not depend on port
        // selection.
        config.setTestPort(freePort);
        config.setNumberOfTcpResponseTimeTests(3);
        config.setTcpRttIntervalMs(20);
        TcpResponseTimeMeasurement rtt = new TcpResponseTimeMeasurement(config);
        AtomicInteger notified = new AtomicInteger();
        rtt.setListener((runs, value) -> notified.incrementAndGet());
        rtt.prepareMeasurement();
        rtt.runMeasurement();
        TcpRttResult result = rtt.getResult();
        assertEquals(3, result.getRttList().size());
        assertTrue(result.getRttList().stream().allMatch(ns -> ns > 0 && ns < 1_000_000_000L));
        // Three RTT samples give two jitter values, one for each consecutive pair.
        assertEquals(2, result.getJitterList().size());
        assertFalse(result.isPacketLoss());
        // The wait lets asynchronous listener calls arrive before they are counted.
        Thread.sleep(200);
        assertEquals(3, notified.get());

        // A configuration with no ports still yields a positive first-connect time.
        TcpFirstConnectMeasurement first = new TcpFirstConnectMeasurement(config("localhost"));
        first.prepareMeasurement();
        first.runMeasurement();
        assertTrue(first.getResult().getFirstConnectTime() > 0);

        // nothing listens: the untimed first connect fails the measurement
        MeasurementConfiguration closed = config("localhost");
        // The port was free a moment ago, so nothing listens on it. runMeasurement is called
        // without prepareMeasurement and must throw PerformanceException.
        closed.setTestPort(freeTcpPort());
        try {
            new TcpResponseTimeMeasurement(closed).runMeasurement();
            fail("closed port");
        } catch (PerformanceException expected) {
            // as the code says
        }
    }
}
