/*
 * Measures how long one TCP connect to the reference server takes, in nanoseconds. runMeasurement
 * creates an unconnected socket and resolves the server address from the configuration. It then
 * times a single connect and closes the socket. The elapsed time, start timestamp and server
 * address are stored in a result that getResult and getCurrentResult read afterwards, so
 * runMeasurement must complete before either is called.
 */
package ch.dorlavo.speedtest.library.measurement.tcp;

import ch.dorlavo.speedtest.library.data.tcp.TcpFirstConnectResult;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.Measurement;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

import javax.net.SocketFactory;

public class TcpFirstConnectMeasurement implements Measurement<Long> {

    /**
     * Connect timeout in milliseconds; a connect that has not finished within it fails with an
     * IOException, which ends the measurement.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(TcpFirstConnectMeasurement.class.getName());
    private TcpFirstConnectResult tcpFirstConnectResult;
    private MeasurementConfiguration config;

    public TcpFirstConnectMeasurement(MeasurementConfiguration config) {
        this.config = config;
        // Overwrites whatever port the passed configuration held with 80, so the caller's
        // configuration object carries port 80 from here on.
        this.config.setTestPort(80);
    }

    @Override
    public void notifyListener() {

    }

    @Override
    public void prepareMeasurement() {

    }

    @Override
    public void runMeasurement() throws PerformanceException {
        LOGGER.info("Start First Connect Measurement");
        // Wall-clock time at the start of the measurement, stored with the result.
        Date date = new Date();

        SocketFactory socketFactory = SocketFactory.getDefault();
        Socket socket;
        try {
            socket = socketFactory.createSocket();
        } catch (IOException e) {
            LOGGER.fatal("Could not create socket " + e.getLocalizedMessage(), e);
            throw new PerformanceException("Could not create socket " + e.getLocalizedMessage(), e.fillInStackTrace());
        }
        if (socket == null) {
            LOGGER.fatal("Could not create socket.");
            throw new PerformanceException("Could not create socket.");
        }

        // Stays 0 unless the connect completes, so the result built in the finally block holds 0
        // after a failed connect.
        long connectTime = 0L;
        InetSocketAddress socketAddress = null;
        try {
            socketAddress = NetworkUtils.getSocketAddress(config.getReferenceServer(), config.getTestPort(), config.isForceIpv4());
        } catch (UnknownHostException e) {
            LOGGER.fatal("Could resolve reference system " + e.getLocalizedMessage(), e);
            throw new PerformanceException("Could resolve reference system " + e.getLocalizedMessage(), e.fillInStackTrace());
        }

        try {
            // nanoTime is monotonic and used only for the interval, which brackets just the
            // connect and excludes socket creation and address resolution.
            long startTime = System.nanoTime();
            socket.connect(socketAddress, CONNECTION_TIMEOUT);
            long endTime = System.nanoTime();

            connectTime = endTime - startTime;

            socket.close();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException closeException) {
                // The socket is discarded anyway.
            }
            LOGGER.fatal("Could not connect to socket.", e);
            throw new PerformanceException("Could not connect to socket " + e.getLocalizedMessage(), e.fillInStackTrace());
        } finally {
            // Runs on success and failure alike, so after a failed connect getResult returns a
            // result with time 0 while the PerformanceException still propagates.
            tcpFirstConnectResult = new TcpFirstConnectResult(connectTime, date, socketAddress.getAddress().toString());
        }

    }

    @Override
    public TcpFirstConnectResult getResult() {
        return tcpFirstConnectResult;
    }

    @Override
    public Long getCurrentResult() {
        // Needs a prior runMeasurement; before it the result field is null.
        return tcpFirstConnectResult.getFirstConnectTime();
    }
}
