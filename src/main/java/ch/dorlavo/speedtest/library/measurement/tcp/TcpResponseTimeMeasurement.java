/*
 * Measures repeated TCP connect times to a reference server and derives the change between
 * successive successful connects. The constructor writes defaults into the shared configuration
 * for any unset value. runMeasurement resolves the target, does one untimed pretest connect, then
 * runs the configured number of timed connects. Each run is spaced by a sleep and uses a fresh
 * socket. Lost or over-threshold runs are recorded as -1 and counted as packet loss. After each
 * run an optional Listener receives a snapshot result on a new thread, and the final result is
 * stored for getResult.
 */
package ch.dorlavo.speedtest.library.measurement.tcp;

import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.Measurement;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.measurement.utils.MeasurementByType;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.SocketFactory;

/**
 * Utility Class to measure the TCP Response Time
 */

public class TcpResponseTimeMeasurement implements Measurement<Long> {

    /** Logger */
    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(TcpResponseTimeMeasurement.class.getName());
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int NUMBER_OF_TESTS = 5;
    /**
     * Milliseconds slept before every timed run, the first included.
     */
    private static final int WAIT_BETWEEN_TESTS = 200;
    /**
     * 1,000,000,000 ns, that is one second.
     */
    private static final long MAX_TCP_CONNECT_TIME = 1000000000L;
    private static final int DEFAULT_PORT = 80;

    private Listener listener;
    private TcpRttResult tcpRttResult;
    private MeasurementConfiguration config;

    /**
     * Each setting that is zero or negative is replaced by a default and written back into the
     * passed configuration, so the caller's object is changed.
     */
    public TcpResponseTimeMeasurement(MeasurementConfiguration config) {
        this.config = config;
        if (config.getTestPort() <= 0) {
            /* Log config error */
            LOGGER.debug("No test port set, set default port 80.");

            this.config.setTestPort(DEFAULT_PORT);
        }
        if (this.config.getNumberOfTcpResponseTimeTests() <= 0) {
            /* Log config error */
            LOGGER.debug("No number of response time tests set, set default number of test to 5.");

            this.config.setNumberOfTcpResponseTimeTests(NUMBER_OF_TESTS);
        }
        if (this.config.getTcpRttConnectTimeoutMs() <= 0) {
            /* Log config error */
            LOGGER.debug("No valid response time connect timeout set, set default to 5000 ms.");

            this.config.setTcpRttConnectTimeoutMs(CONNECTION_TIMEOUT);
        }
        if (this.config.getTcpRttPacketLossTimeoutMs() <= 0) {
            /* Log config error */
            LOGGER.debug("No valid response time packet loss timeout set, set default to 1000 ms.");

            this.config.setTcpRttPacketLossTimeoutNs(MAX_TCP_CONNECT_TIME);
        }
        if (this.config.getTcpRttIntervalMs() <= 0) {
            /* Log config error */
            LOGGER.debug("No valid response time interval set, set default to 200 ms.");

            this.config.setTcpRttIntervalMs(WAIT_BETWEEN_TESTS);
        }
    }

    @Override
    public void notifyListener() {

    }

    @Override
    public void prepareMeasurement() {

    }

    @Override
    public void runMeasurement() throws PerformanceException {
        LOGGER.info("Start Response Time Measurement");
        Date date = new Date();

        List<Long> connectTimes = new ArrayList<>();
        List<Long> rttValues = new ArrayList<>();

        SocketFactory socketFactory = SocketFactory.getDefault();
        Socket socket;
        try {
            // This socket serves only the pretest; each timed run creates its own socket because a
            // closed Socket cannot be connected again.
            socket = socketFactory.createSocket();
        } catch (IOException e) {
            LOGGER.fatal("Could not create socket " + e.getLocalizedMessage(), e);
            throw new PerformanceException("Could not create socket " + e.getLocalizedMessage(), e.fillInStackTrace());
        }
        if (socket == null) {
            LOGGER.fatal("Could not create socket.");
            throw new PerformanceException("Could not create socket.");
        }

        InetSocketAddress socketAddress = null;

        MeasurementByType measurementByType = config.getMeasurementByType();

        try {
            // IP mode uses the configured address directly with no name lookup; every other mode
            // resolves the server name, optionally forcing IPv4.
            switch (measurementByType) {
                case IP:
                    InetAddress host = config.getReferenceServerIp();
                    int port = config.getTestPort();
                    socketAddress = new InetSocketAddress(host, port);
                    break;

                default:
                    socketAddress = NetworkUtils.getSocketAddress(config.getReferenceServer(), config.getTestPort(), config.isForceIpv4());
                    break;
            }

        } catch (UnknownHostException e) {
            LOGGER.fatal("Could resolve reference system " + e.getLocalizedMessage(), e);
            throw new PerformanceException("Could resolve reference system " + e.getLocalizedMessage(), e.fillInStackTrace());
        }

        // Taken before the pretest, so every reported duration includes the pretest and all sleep
        // intervals.
        long startTs = System.currentTimeMillis();
        LOGGER.info("Response Time Measurement - Pretest");
        try {
            // Do a test round
            socket.connect(socketAddress, config.getTcpRttConnectTimeoutMs());
            socket.close();
        } catch (IOException e) {
            LOGGER.fatal("Could not connect to socket. Skip RTT Measurement", e);
            closeQuietly(socket);
            throw new PerformanceException("Could not connect to socket " + e.getLocalizedMessage(), e.fillInStackTrace());
        }

        LOGGER.info("Response Time Measurement - Run " + config.getNumberOfTcpResponseTimeTests() + " Tests");
        long numberOfPacketLosses = 0;
        boolean isPacketLoss = false;

        for (int i = 0; i < config.getNumberOfTcpResponseTimeTests(); i++) {

            boolean isConnectSuccess = false;
            try {
                Thread.sleep(config.getTcpRttIntervalMs());
            } catch (InterruptedException e) {
                LOGGER.warn("Could not Sleep between RTT Tests.", e);

                // Set the interrupted flag again
                Thread.currentThread().interrupt();
            }

            try {
                socket = socketFactory.createSocket();
            } catch (IOException e) {
                LOGGER.fatal("Could not create socket " + e.getLocalizedMessage(), e);
                // Skips the run without adding an entry, so connectTimes can hold fewer entries
                // than configured runs, and no listener call is made for this run.
                continue;
            }
            if (socket == null) {
                LOGGER.fatal("Could not create socket.");
                continue;
            }

            try {
                long startTime = System.nanoTime();
                socket.connect(socketAddress, config.getTcpRttConnectTimeoutMs());

                long endTime = System.nanoTime();

                // Set before close so that an IOException from close alone does not count a second
                // loss for a run whose time is already recorded.
                isConnectSuccess = true;

                final long tcpConnectTime = endTime - startTime;

                // A connect time above the packet loss timeout counts as packet loss.
                if (tcpConnectTime > config.getTcpRttPacketLossTimeoutNs()) {

                    LOGGER.info("Response Time Measurement - Run " + i + " with " + tcpConnectTime + " ns");
                    LOGGER.info("We skip the value because this connect time includes a TCP timeout.");

                    // -1 marks an unusable run; the difference step below treats any negative
                    // entry as missing.
                    connectTimes.add(-1L);
                    numberOfPacketLosses++;
                    isPacketLoss = true;
                } else {
                    LOGGER.info("Response Time Measurement - Run " + i + " with " + tcpConnectTime + " ns");
                    connectTimes.add(tcpConnectTime);
                }

                socket.close();

            } catch (IOException e) {
                LOGGER.fatal("Could not connect to socket. Skip result ...");
                closeQuietly(socket);

                // Only a failed connect is a loss; if only close failed, the time was already
                // added.
                if (!isConnectSuccess) {
                    connectTimes.add(-1L);
                    numberOfPacketLosses++;
                    isPacketLoss = true;
                }
            }

            int sizeOfConnectTimes;
            // Every entry after the first adds exactly one rttValues entry, so rttValues always
            // has one fewer entry than connectTimes.
            if ((sizeOfConnectTimes = connectTimes.size()) > 1) {
                // If the current value is success, we calculate the RTT_diff
                if (connectTimes.get(sizeOfConnectTimes - 1) >= 0) {

                    long previousSuccessfulValueInList;
                    // Starts at 2 so the first lookup is the entry just before the newest one.
                    int counter =  2;

                    // find next (in the past) successful value (non -1 value)
                    do {
                        // Walks back past -1 entries; for [10, -1, 14] it reads -1 at index 1,
                        // then 10 at index 0, and stops with index 0 used.
                        previousSuccessfulValueInList = connectTimes.get(sizeOfConnectTimes - counter);
                        counter++;
                    } while ((sizeOfConnectTimes - counter) >= 0 && previousSuccessfulValueInList < 0);

                    // No earlier successful entry exists, as for [-1, 14], so the difference is
                    // marked -1.
                    if (previousSuccessfulValueInList < 0) {
                        rttValues.add(-1L);
                    } else {
                        // Absolute value, so [10, -1, 14] yields 4 and the direction of change is
                        // dropped.
                        long rtt_diff = Math.abs(connectTimes.get(sizeOfConnectTimes - 1) - previousSuccessfulValueInList);
                        rttValues.add(rtt_diff);
                    }
                } else {
                    // We cannot generate the RTT_diff from a non successful measurement
                    // -1 means false value
                    rttValues.add(-1L);
                }
            }

            if (listener != null) {
                int numberOfRuns = i + 1;
                long end = System.currentTimeMillis();
                final long duration = end - startTs;

                // Copies give the listener thread a snapshot, since the loop keeps appending to
                // the original lists.
                final List<Long> connectTimesCopy = new ArrayList<>(connectTimes);
                final List<Long> rttValuesCopy = new ArrayList<>(rttValues);
                final boolean isPacketLossCopy = isPacketLoss;
                final long numberOfPacketLossesCopy = numberOfPacketLosses;
                final String serverAddress = socketAddress.getAddress().toString();

                Runnable r = () -> listener.notify(numberOfRuns, new TcpRttResult(date, duration, config.getTestPort(), connectTimesCopy, rttValuesCopy,
                        numberOfRuns, isPacketLossCopy, numberOfPacketLossesCopy, serverAddress));

                // Each notification runs on its own new thread, so the loop does not wait for the
                // listener, and calls can overlap or arrive out of order.
                Thread t = new Thread(r);
                t.start();
            }
        }

        long end = System.currentTimeMillis();
        final long duration = end - startTs;

        // Passes the configured number of tests rather than the number of recorded entries, and
        // hands over the live lists.
        tcpRttResult = new TcpRttResult(date, duration, config.getTestPort(), connectTimes, rttValues, config.getNumberOfTcpResponseTimeTests(),
                isPacketLoss, numberOfPacketLosses, socketAddress.getAddress().toString());
        LOGGER.info("END of Response Time Measurement");
    }

    @Override
    public TcpRttResult getResult() {
        return tcpRttResult;
    }

    @Override
    public Long getCurrentResult() {
        // Needs a prior runMeasurement; before it the result field is null.
        return tcpRttResult.getRttAvg();
    }

    /**
     * Receives the runs done so far (loop index plus one) and a result snapshot up to that run,
     * always on a thread other than the measuring one.
     */
    public interface Listener {

        void notify(long numberOfRuns, TcpRttResult result);
    }

    /**
     * The socket is discarded either way, so a close failure is only logged.
     */
    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            LOGGER.debug("Could not close socket.");
        }
    }

    /**
     * Must be set before runMeasurement to get per-run updates; a null listener turns them off.
     */
    public void setListener(Listener currentListener) {
        this.listener = currentListener;
    }
}
