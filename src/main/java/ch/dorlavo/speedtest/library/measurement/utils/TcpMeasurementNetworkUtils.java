/*
 * Sets up the TCP connections for a speed measurement against a reference server and runs the
 * short HTTP exchanges that come before it. initializeServerMeasurement opens a plain socket on
 * port 80 and sends an initialize GET. It copies TCP parameters and addresses from the reply body
 * into the configuration's remote values. selectMeasurementPort then sends a download or upload
 * GET on a plain or TLS control socket, walking the configured port list until the server answers
 * without a 500 or 503. createMeasurementSocket or createMeasurementSslSocket opens the socket for
 * one stream, and destroySocket closes it; all of them share the socket, sslSocket and stream
 * fields, so each call replaces what the previous one left there.
 */
package ch.dorlavo.speedtest.library.measurement.utils;

import ch.dorlavo.speedtest.library.data.ResultType;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.utils.MeasurementType;
import ch.dorlavo.speedtest.library.utils.RemoteValueStringParser;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class TcpMeasurementNetworkUtils {
    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(TcpMeasurementNetworkUtils.class.getName());
    /**
     * Fixed at construction. It decides which socket destroySocket checks before closing the
     * streams and which one getSocket returns. processHttpPortRequest and selectMeasurementPort
     * choose by configuration.isHttps() instead, so the two flags decide independently.
     */
    private final boolean isHttps;
    private final TrustManager trustAllCerts[];
    /**
     * Streams of whichever socket was opened last. Each create or initialize step overwrites them
     * and destroySocket sets them to null, so callers must fetch them again after each step.
     */
    private DataInputStream inputStream;
    private DataOutputStream outputStream;
    /**
     * Plain socket used for the port-80 initialize call, for plain control connections and for
     * plain measurement streams. destroySocket closes it but leaves the reference in place.
     */
    private Socket socket;
    /**
     * TLS socket used for HTTPS control and measurement connections; destroySocket closes it and
     * resets it to null.
     */
    private SSLSocket sslSocket;

    /**
     * Connects the TLS control socket to the port currently stored in the configuration, which
     * selectMeasurementPort advances between attempts.
     */
    private boolean createControlSslSocket(MeasurementConfiguration configuration) {
        return createControlSslSocket(configuration, configuration.getTestPort());
    }

    /**
     * Connects the plain control socket to the test port currently stored in the configuration.
     */
    public boolean createControlSocket(MeasurementConfiguration configuration) {
        return createControlSocket(configuration, configuration.getTestPort());
    }

    /**
     * Builds a fresh TLS socket for the control exchange. Any earlier sslSocket is closed first,
     * and a TLS context supplies the factory. SNI and host name checking are set to the reference
     * server, and the connect (5 s limit) is followed by an explicit handshake, so certificate or
     * protocol errors show up here as false. Streams are not opened; the caller does that.
     */
    private boolean createControlSslSocket(MeasurementConfiguration configuration, int port) {
        LOGGER.debug("createControlSslSocket");

        if (sslSocket != null) {
            LOGGER.warn("Control ssl socket was not closed, close ssl socket");

            try {
                sslSocket.close();
            } catch (IOException e) {
                LOGGER.warn("Could not close control ssl socket " + e.getLocalizedMessage(), e);
            }
        }

        SSLContext sslContext;

        try {
            sslContext = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults, so the
            // server certificate is checked against the default trust store.
            sslContext.init(null, null, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            LOGGER.fatal("Could not create ssl socket " + e.getLocalizedMessage(), e);
            return false;
        }

        SocketFactory sslSocketFactory = sslContext.getSocketFactory();
        if (sslSocketFactory == null) {
            LOGGER.fatal("Could not create ssl socket.");
            return false;
        }

        try {
            // Created unconnected so the SSL parameters below can be applied before connect.
            sslSocket = (SSLSocket) sslSocketFactory.createSocket();
        } catch (IOException e) {
            LOGGER.fatal("Could not create ssl socket " + e.getLocalizedMessage(), e);
            return false;
        }

        if (sslSocket == null) {
            LOGGER.fatal("Could not create ssl socket.");
            return false;
        }

        try {
            List<SNIServerName> serverNames = new ArrayList<>(1);
            NoOpHelper.doNothing();
            // SNI name for the reference server, so a server hosting several names can present the
            // matching certificate.
            serverNames.add(SniHostNameFactory.createSniHostName(configuration.getReferenceServer()));

            SSLParameters params = new SSLParameters();
            params.setServerNames(serverNames);
            // The HTTPS algorithm makes the handshake check that the certificate matches the
            // reference server's host name.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(params);

            LOGGER.info("Socket connect to port: " + port);
            // The address comes from NetworkUtils with the forceIpv4 flag; an
            // IllegalArgumentException from resolving or connecting is caught together with
            // IOException.
            sslSocket.connect(NetworkUtils.getSocketAddress(configuration.getReferenceServer(), port, configuration.isForceIpv4()), 5000);
            LOGGER.info("Socket connect end");
            // Explicit handshake right after connect, so a failed handshake returns false here
            // rather than surfacing at the first write.
            sslSocket.startHandshake();
            LOGGER.debug("SSL Session Protocol: " + sslSocket.getSession().getProtocol() + ", SSL Session Cipher Suite: " + sslSocket.getSession().getCipherSuite());
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.fatal("Could not connect to ssl socket " + e.getLocalizedMessage(), e);
            return false;
        }

        LOGGER.info("createControlSslSocket Ende");

        return true;
    }

    /**
     * Plain counterpart of the TLS control setup. An earlier socket is closed, and a fresh
     * unconnected one is created from the default factory and connected with a 5 s limit. On
     * failure false is returned and the field may still hold the unconnected socket.
     */
    public boolean createControlSocket(MeasurementConfiguration configuration, int port) {
        LOGGER.debug("createControlSocket Port: " + port);
        if (socket != null) {
            LOGGER.warn("Control socket was not closed, close socket");

            try {
                socket.close();
            } catch (IOException e) {
                LOGGER.warn("Could not close control socket " + e.getLocalizedMessage(), e);
            }
        }

        SocketFactory socketFactory = SocketFactory.getDefault();

        try {
            socket = socketFactory.createSocket();
        } catch (IOException e) {
            LOGGER.fatal("Could not create socket " + e.getLocalizedMessage(), e);
            return false;
        }

        if (socket == null) {
            LOGGER.fatal("Could not create socket.");
            return false;
        }

        try {
            LOGGER.info("Socket connect to port: " + port);
            socket.connect(NetworkUtils.getSocketAddress(configuration.getReferenceServer(), port, configuration.isForceIpv4()), 5000);
            LOGGER.info("Socket connect end");
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.fatal("Could not connect to socket " + e.getLocalizedMessage(), e);
            return false;
        }

        return true;
    }

    /**
     * The Boolean argument is unboxed, so passing null throws NullPointerException.
     */
    public TcpMeasurementNetworkUtils(Boolean https) {
        this.isHttps = https;

        trustAllCerts = null;
    }

    /**
     * Builds the port-selection GET for a download. For example, cgi path "cgi/" and filename "f"
     * give GET /cgi/f?testuserid=U&mss=1460&logtraffic=0.1&seriesid=S&testid=T&control=1 HTTP/1.1,
     * then Host: server:port and an empty line. The mss value is the one
     * processHttpInitializeRequest stored. The Host port is the current test port, so the request
     * must be rebuilt whenever the port changes.
     */
    private StringBuilder generateDownloadRequest(MeasurementConfiguration configuration) {
        StringBuilder message = new StringBuilder();

        message.append("GET /");
        message.append(configuration.getCgiPath());
        message.append(configuration.getDownloadFilename());
        message.append("?");

        message.append("testuserid");
        message.append("=");
        message.append(configuration.getUserId());

        message.append("&");
        message.append("mss");
        message.append("=");
        message.append(configuration.getRemoteValues().getTcpMss());

        message.append("&");
        message.append("logtraffic");
        message.append("=");
        message.append("0.1");

        message.append("&");
        message.append("seriesid");
        message.append("=");
        message.append(configuration.getTestSeriesId());

        message.append("&");
        message.append("testid");
        message.append("=");
        message.append(configuration.getTestId());

        message.append("&");
        message.append("control");
        message.append("=");
        message.append("1");

        message.append(" ");
        message.append("HTTP/1.1");
        message.append("\r\n");
        message.append("Host");
        message.append(":");
        message.append(" ");
        message.append(configuration.getReferenceServer());
        message.append(":");
        message.append(configuration.getTestPort());
        message.append("\r\n");
        message.append("\r\n");

        return message;
    }

    /**
     * Same request as generateDownloadRequest except for the upload filename in the path. Both
     * must stay in step, since selectMeasurementPort rebuilds either one after each port change.
     */
    private StringBuilder generateUploadRequest(MeasurementConfiguration configuration) {
        StringBuilder message = new StringBuilder();

        message.append("GET /");
        message.append(configuration.getCgiPath());
        message.append(configuration.getUploadFilename());
        message.append("?");

        message.append("testuserid");
        message.append("=");
        message.append(configuration.getUserId());

        message.append("&");
        message.append("mss");
        message.append("=");
        message.append(configuration.getRemoteValues().getTcpMss());

        message.append("&");
        message.append("logtraffic");
        message.append("=");
        message.append("0.1");

        message.append("&");
        message.append("seriesid");
        message.append("=");
        message.append(configuration.getTestSeriesId());

        message.append("&");
        message.append("testid");
        message.append("=");
        message.append(configuration.getTestId());

        message.append("&");
        message.append("control");
        message.append("=");
        message.append("1");

        message.append(" ");
        message.append("HTTP/1.1");
        message.append("\r\n");
        message.append("Host");
        message.append(":");
        message.append(" ");
        message.append(configuration.getReferenceServer());
        message.append(":");
        message.append(configuration.getTestPort());
        message.append("\r\n");
        message.append("\r\n");

        return message;
    }

    /**
     * Reads the reply to the initialize request in two phases. First it polls available() every 10
     * ms for up to 10 s until any byte arrives, then it reads 2048-byte chunks into a string until
     * a header terminator appears. A 500 or 503 status gives false. Otherwise the body after CRLF
     * CRLF is parsed into the configuration's remote values, the local address of the plain socket
     * is recorded, and true is returned. End of stream before a terminator also gives false.
     */
    private boolean processHttpInitializeRequest(MeasurementConfiguration configuration) {
        LOGGER.debug("processHttpInitializeRequest");

        String http = "";
        byte buffer[] = new byte[2048];

        long now;
        long startTime = System.currentTimeMillis();
        now = startTime;

        try {
            // available() does not block, so this loop polls. For example, a first byte after 40
            // ms costs about four sleeps; with nothing for 10 s the method gives up.
            while (inputStream.available() == 0) {
                if (now - startTime >= 10000L) {
                    LOGGER.warn("Couldn't receive data from reference system, skipping after 10 seconds");
                    return false;
                }

                try {
                    // The clock is advanced after every sleep, completed or interrupted.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    LOGGER.warn("Sleep during port selection interrupted " + e.getLocalizedMessage(), e);
                    Thread.currentThread().interrupt();
                }
                now = System.currentTimeMillis();
            }
        } catch (IOException e) {
            LOGGER.warn("Couldn't receive data from reference system " + e.getLocalizedMessage(), e);
            return false;
        }

        String xFrameString = "";
        int read;
        try {
            // Chunks are decoded with the platform default charset. A read returning -1 at end of
            // stream ends the loop and leads to the false at the bottom.
            while ((read = inputStream.read(buffer)) > 0) {
                xFrameString += new String(buffer, 0, read);
                // Any of three blank-line forms counts as end of header, so replies using bare CR
                // or bare LF line ends are also accepted.
                if (xFrameString.contains("\r\n\r\n") || xFrameString.contains("\r\r") || xFrameString.contains("\n\n")) {
                    LOGGER.debug("Initialize Socket - Header received");

                    // Only HTTP/1.1 500 and 503 status lines are refused; any other status goes on
                    // to parsing.
                    if (xFrameString.contains("HTTP/1.1 500")) {
                        LOGGER.debug("Initialize Socket Port is busy. (500)");
                        return false;
                    } else if (xFrameString.contains("HTTP/1.1 503")) {
                        LOGGER.debug("Initialize Socket Port is busy. (503)");
                        return false;
                    }

                    LOGGER.trace("Remote Values from Reference System" + "\n" + xFrameString + "\n" + "\n");

                    // Remote values are only parsed from the body after a CRLF CRLF separator
                    String body;
                    if (xFrameString.contains("\r\n\r\n")) {
                        // http keeps the header text only for trace logging; the 4 added to the
                        // index skips the separator itself.
                        http = xFrameString.substring(0, xFrameString.indexOf("\r\n\r\n"));
                        body = xFrameString.substring(xFrameString.indexOf("\r\n\r\n") + 4);
                    } else {
                        body = "";
                    }

                    LOGGER.trace(http);
                    LOGGER.trace(body);

                    // On a reported web100 error only the flag is set and the TCP fields keep
                    // their earlier values; the host name and addresses below are read either way.
                    boolean web100Error = RemoteValueStringParser.getWeb100ErrorStatus(body);
                    if (web100Error) {
                        configuration.getRemoteValues().setWeb100Error(true);
                    } else {
                        configuration.getRemoteValues().setWeb100Error(false);

                        // Defaults used when a parameter is missing: MSS 1460, and 0 for the
                        // window, scale, SACK and timestamp values.
                        configuration.getRemoteValues().setTcpMss(RemoteValueStringParser.getParameterAsIntWithDefault(body, "MSS", 1460));
                        configuration.getRemoteValues().setTcpRwinResv(RemoteValueStringParser.getParameterAsIntWithDefault(body, "MaxRwinRcvd", 0));
                        configuration.getRemoteValues().setTcpWscaleResv(RemoteValueStringParser.getParameterAsIntWithDefault(body, "WinScaleRcvd", 0));
                        configuration.getRemoteValues().setTcpRwinSent(RemoteValueStringParser.getParameterAsIntWithDefault(body, "MaxRwinSent", 0));
                        configuration.getRemoteValues().setTcpWscaleSent(RemoteValueStringParser.getParameterAsIntWithDefault(body, "WinScaleSent", 0));
                        configuration.getRemoteValues().setTcpSack(RemoteValueStringParser.getParameterAsIntWithDefault(body, "SACK", 0));
                        configuration.getRemoteValues().setRemoteTimestamp(RemoteValueStringParser.getParameterAsIntWithDefault(body, "Timestamp", 0));
                    }
                    configuration.getRemoteValues().setHostName(RemoteValueStringParser.getParameterAsStringWithDefault(body, "Client-Hostname", "n/a"));
                    configuration.getRemoteValues().setPublicIp(RemoteValueStringParser.getParameterAsStringWithDefault(body, "Remote-IP", "n/a"));
                    configuration.getRemoteValues().setServerIp(RemoteValueStringParser.getParameterAsStringWithDefault(body, "Server-IP", "n/a"));

                    // Both local addresses are reset to n/a first, so only the address family of
                    // this connection gets a real value.
                    configuration.getRemoteValues().setLocalIp4("n/a");
                    configuration.getRemoteValues().setLocalIp6("n/a");

                    // The local address comes from the plain socket field, which
                    // initializeServerMeasurement uses for this exchange.
                    InetAddress localIp = socket.getLocalAddress();
                    if (localIp instanceof Inet6Address) {
                        configuration.getRemoteValues().setLocalIp6(((Inet6Address) localIp).getHostAddress());
                    } else if (localIp instanceof Inet4Address) {
                        configuration.getRemoteValues().setLocalIp4(((Inet4Address) localIp).getHostAddress());
                    }

                    return true;
                }

                // The 30 s limit is checked only between chunks, measured from the start of the
                // polling phase.
                if (System.currentTimeMillis() - startTime >= 30000L) {
                    LOGGER.warn("Couldn't receive data from reference system, skipping after 30 seconds");
                    return false;
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Could not receive data from reference system " + e.getLocalizedMessage(), e);
            return false;
        }
        LOGGER.warn("Could not receive data from reference system ");
        return false;
    }

    /**
     * Reads the reply to a port-selection request on the control socket. Each read is bounded by a
     * socket timeout, empty reads are retried every 10 ms, and data accumulates until a header
     * terminator appears. A reply containing 500 or 503 means the port is busy and gives false.
     * Any other complete header means the port is free: the read timeout is cleared and true is
     * returned. A timeout, an I/O error or no complete header within 30 s also gives false.
     */
    private boolean processHttpPortRequest(MeasurementConfiguration configuration) {
        LOGGER.debug("processHttpPortRequest");

        long now;
        long startTime = System.currentTimeMillis();

        String xFrameString = "";
        boolean web100Error = configuration.getRemoteValues().isWeb100Error();
        Socket controlSocket = configuration.isHttps() ? sslSocket : socket;

        byte buffer[];

        // The buffer holds two segments: MSS 1460 gives 2920 bytes, the same size used after a
        // web100 error or when no positive MSS is known.
        if (web100Error || configuration.getRemoteValues().getTcpMss() <= 0) {
            buffer = new byte[2920];
        } else {
            buffer = new byte[configuration.getRemoteValues().getTcpMss() * 2];
        }

        now = startTime;
        int read;

        while (true) {
            try {
                // Each blocking read is bounded by what remains of the 10 s or 30 s limit.
                controlSocket.setSoTimeout((int) Math.max(1L, (xFrameString.isEmpty() ? 10000L : 30000L) - (System.currentTimeMillis() - startTime)));
                // Waits while nothing arrives (or the stream has ended), up to 10 s.
                while ((read = inputStream.read(buffer)) <= 0) {
                    // now is refreshed only inside this loop and after each chunk, so on the first
                    // pass it still equals startTime.
                    if (now - startTime >= 10000L) {
                        LOGGER.warn("Couldn't receive data from reference system, skipping after 10 seconds");
                        return false;
                    }

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        LOGGER.warn("Sleep during port selection interrupted " + e.getLocalizedMessage(), e);
                        Thread.currentThread().interrupt();
                    }
                    now = System.currentTimeMillis();
                }
            } catch (IOException e) {
                LOGGER.warn("Couldn't receive data from reference system " + e.getLocalizedMessage(), e);
                return false;
            }

            // Chunks are decoded with the platform default charset.
            xFrameString += new String(buffer, 0, read);

            LOGGER.trace(xFrameString);

            if (xFrameString.contains("\r\n\r\n") || xFrameString.contains("\r\r") || xFrameString.contains("\n\n")) {
                LOGGER.debug("Control Socket - Header received");

                // The check matches 500 or 503 anywhere in the received text, not only in the
                // status line.
                if (xFrameString.contains("500")) {
                    LOGGER.info("Control Socket " + configuration.getTestPort() + " is busy, try to use next port. (500)");
                    return false;
                } else if (xFrameString.contains("503")) {
                    LOGGER.info("Control Socket " + configuration.getTestPort() + " is busy, try to use next port. (503)");
                    return false;
                }

                LOGGER.info("Control Socket received free port, using port " + configuration.getTestPort());
                try {
                    // A timeout of 0 restores reads without a limit, so later use of this control
                    // socket is not cut off by the port-selection limit.
                    controlSocket.setSoTimeout(0);
                } catch (IOException e) {
                    LOGGER.warn("Could not reset control socket timeout " + e.getLocalizedMessage(), e);
                }
                return true;
            }
            // Uses the same millisecond clock as System.currentTimeMillis; the 30 s limit counts
            // from the start of this method.
            now = new Date().getTime();

            if (now - startTime >= 30000L) {
                LOGGER.warn("Couldn't receive data from reference system, skipping after 30 seconds");
                return false;
            }
        }
    }

    /**
     * Opens the plain socket for one measurement stream. Any socket still in the field is closed
     * first, such as a control socket left open by a successful selectMeasurementPort. The new
     * socket is configured and connected to the current test port with a 10 s limit, and its
     * streams replace the shared fields. stream is used only in log messages.
     */
    public boolean createMeasurementSocket(MeasurementConfiguration configuration, int stream, MeasurementType measurementType) {
        LOGGER.debug("createMeasurementSocket");

        if (socket != null) {
            LOGGER.warn("Measurement socket was not closed, close socket");

            try {
                socket.close();
            } catch (IOException e) {
                LOGGER.warn("Could not close measurement socket " + e.getLocalizedMessage(), e);
            }
        }

        SocketFactory socketFactory = SocketFactory.getDefault();

        try {
            socket = socketFactory.createSocket();
        } catch (IOException e) {
            LOGGER.fatal("Could not create measurement socket " + e.getLocalizedMessage(), e);
            return false;
        }

        if (socket == null) {
            LOGGER.fatal("Could not create measurement socket.");
            return false;
        }

        try {
            // The linger time in seconds is the download duration, the upload duration, or the
            // larger of the two for any other type (durations are in ms). For example, upload
            // 10000 and download 15000 gives 15 s. It is set before connect.
            socket.setSoLinger(true, ((measurementType == MeasurementType.DOWNLOAD) ? configuration.getDownloadDuration() : ((measurementType == MeasurementType.UPLOAD) ? configuration.getUploadDuration() : Math.max(configuration.getUploadDuration(), configuration.getDownloadDuration()))) / 1000);

            // The receive buffer is set before connect because the TCP window scale is agreed
            // during connection setup; a value of 0 or less keeps the system default.
            if (configuration.getFixSocketBufferSize() > 0) {
                socket.setReceiveBufferSize(configuration.getFixSocketBufferSize());
                LOGGER.debug("Set buffer size (RWIN) for stream " + stream + ": " + socket.getReceiveBufferSize() + "(" + configuration.getFixSocketBufferSize() + ")");
            }

            // Measurement connects get 10 s, while control connects get 5 s.
            socket.connect(NetworkUtils.getSocketAddress(configuration.getReferenceServer(), configuration.getTestPort(), configuration.isForceIpv4()), 10_000);
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.fatal("Could not connect to measurement socket " + e.getLocalizedMessage(), e);
            return false;
        }

        try {
            inputStream = new DataInputStream(socket.getInputStream());
            outputStream = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            LOGGER.warn("Could not open data input/output stream measurement thread " + stream + " " + e.getLocalizedMessage(), e);
            // The connected socket is closed again and the streams cleared before returning false.
            destroySocket();
            return false;
        }

        return true;
    }

    /**
     * TLS counterpart of createMeasurementSocket, with the same linger and buffer rules. It adds
     * TCP_NODELAY, SNI and host name checking for the reference server, a 5 s connect limit and an
     * explicit handshake. Its streams replace the shared fields, and stream is used only in log
     * messages.
     */
    public boolean createMeasurementSslSocket(MeasurementConfiguration configuration, int stream, MeasurementType measurementType) {
        LOGGER.info("createMeasurementSslSocket");

        if (sslSocket != null) {
            LOGGER.warn("Measurement ssl socket was not closed, close socket");

            try {
                sslSocket.close();
            } catch (IOException e) {
                LOGGER.warn("Could not close measurement ssl socket " + e.getLocalizedMessage(), e);
            }
        }

        SSLContext sslContext;

        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            LOGGER.fatal("Could not create ssl socket " + e.getLocalizedMessage(), e);
            return false;
        }

        SocketFactory sslSocketFactory = sslContext.getSocketFactory();
        if (sslSocketFactory == null) {
            LOGGER.fatal("Could not create ssl socket.");
            return false;
        }

        try {
            sslSocket = (SSLSocket) sslSocketFactory.createSocket();
        } catch (IOException e) {
            LOGGER.fatal("Could not create measurement ssl socket " + e.getLocalizedMessage(), e);
            return false;
        }

        if (sslSocket == null) {
            LOGGER.fatal("Could not create measurement ssl socket.");
            return false;
        }

        try {
            // Linger seconds follow the same choice as for the plain socket; for example, a
            // download of 15000 ms gives 15. A negative duration raises IllegalArgumentException,
            // which the second catch handles.
            sslSocket.setSoLinger(true, ((measurementType == MeasurementType.DOWNLOAD) ? configuration.getDownloadDuration() : ((measurementType == MeasurementType.UPLOAD) ? configuration.getUploadDuration() : Math.max(configuration.getUploadDuration(), configuration.getDownloadDuration()))) / 1000);
            // Disables Nagle's algorithm, so small records go out at once instead of being held
            // back to coalesce.
            sslSocket.setTcpNoDelay(true);

            if (configuration.getFixSocketBufferSize() > 0) {
                sslSocket.setReceiveBufferSize(configuration.getFixSocketBufferSize());
                LOGGER.debug("Set buffer size (RWIN) for stream " + stream + ": " + sslSocket.getReceiveBufferSize() + "(" + configuration.getFixSocketBufferSize() + ")");
            }

            List<SNIServerName> serverNames = new ArrayList<>(1);
            NoOpHelper.doNothing();
            serverNames.add(SniHostNameFactory.createSniHostName(configuration.getReferenceServer()));

            SSLParameters params = new SSLParameters();
            params.setServerNames(serverNames);
            params.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(params);

            // A connect timeout throws SocketTimeoutException, caught first; that catch must stay
            // above the IOException catch because it is a subclass.
            sslSocket.connect(NetworkUtils.getSocketAddress(configuration.getReferenceServer(), configuration.getTestPort(), configuration.isForceIpv4()), 5000);
            sslSocket.startHandshake();
            LOGGER.debug("SSL Session Protocol: " + sslSocket.getSession().getProtocol() + ", SSL Session Cipher Suite: " + sslSocket.getSession().getCipherSuite());
        } catch (SocketTimeoutException e) {
            LOGGER.fatal("SocketTimeoutException to: " + configuration.getReferenceServer() + ":" + configuration.getTestPort());
            LOGGER.fatal("Timeout: Could not connect to measurement ssl socket " + e.getLocalizedMessage(), e);
            return false;

        } catch (IOException | IllegalArgumentException e) {
            LOGGER.fatal("IOException to: " + configuration.getReferenceServer() + ":" + configuration.getTestPort());
            LOGGER.fatal("Could not connect to measurement ssl socket " + e.getLocalizedMessage(), e);
            return false;
        }

        try {
            inputStream = new DataInputStream(sslSocket.getInputStream());
            outputStream = new DataOutputStream(sslSocket.getOutputStream());
        } catch (IOException e) {
            LOGGER.warn("Could not open data input/output stream measurement thread " + stream + " " + e.getLocalizedMessage(), e);
            destroySocket();
            return false;
        }

        return true;
    }

    /**
     * Closes the streams, then the sockets, skipping anything null or already closed. Afterwards
     * sslSocket and both streams are null, while socket keeps its closed reference. It is
     * synchronized on this instance, and the create methods also call it to undo a half-built
     * connection.
     */
    public synchronized void destroySocket() {
        // The streams are closed only while their socket is still open, since closing a socket
        // already closes its streams.
        if (inputStream != null && ((isHttps && sslSocket != null && !sslSocket.isClosed()) || (socket != null && !socket.isClosed()))) {
            try {
                inputStream.close();
                LOGGER.debug("Socket data input stream was closed.");
            } catch (IOException e) {
                LOGGER.warn("Could not close socket data input stream " + e.getLocalizedMessage(), e);
            }
        }

        if (outputStream != null && ((isHttps && sslSocket != null && !sslSocket.isClosed()) || (socket != null && !socket.isClosed()))) {
            try {
                outputStream.close();
                LOGGER.debug("Socket data output stream was closed.");
            } catch (IOException e) {
                LOGGER.warn("Could not close socket data output stream " + e.getLocalizedMessage(), e);
            }
        }

        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
                LOGGER.debug("Socket was closed.");
            } catch (IOException e) {
                LOGGER.warn("Could not close socket " + e.getLocalizedMessage(), e);
            }
        }

        if (sslSocket != null && !sslSocket.isClosed()) {
            try {
                sslSocket.close();
                LOGGER.debug("SSLSocket was closed.");
            } catch (IOException e) {
                LOGGER.warn("Could not close ssl socket " + e.getLocalizedMessage(), e);
            }
        }

        sslSocket = null;
        inputStream = null;
        outputStream = null;
    }

    public DataInputStream getInputStream() {
        return inputStream;
    }

    public DataOutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Chooses by the constructor flag; after destroySocket this is null for HTTPS and the closed
     * plain socket otherwise.
     */
    public Socket getSocket() {
        return isHttps ? sslSocket : socket;
    }

    /**
     * Announces a new test to the reference server and fills the remote values. The GET carries
     * the user, series and test ids plus the subscription IP, with a Host header without port and
     * Connection: Close. It always uses a plain socket on port 80, whatever the HTTPS setting, and
     * closes it when done. It has to run before selectMeasurementPort, whose requests carry the
     * MSS stored here.
     */
    public boolean initializeServerMeasurement(MeasurementConfiguration configuration) {
        StringBuilder message = new StringBuilder();

        message.append("GET /");
        message.append(configuration.getCgiPath());
        message.append(configuration.getInitializeServerFilename());
        message.append("?");

        message.append("testuserid");
        message.append("=");
        message.append(configuration.getUserId());

        message.append("&");
        message.append("logtraffic");
        message.append("=");
        message.append("0.1");

        message.append("&");
        message.append("seriesid");
        message.append("=");
        message.append(configuration.getTestSeriesId());

        message.append("&");
        message.append("testid");
        message.append("=");
        message.append(configuration.getTestId());

        message.append("&");
        message.append("ip");
        message.append("=");
        message.append(configuration.getSubscriptionIp());

        message.append(" ");
        message.append("HTTP/1.1");
        message.append("\r\n");
        message.append("Host");
        message.append(":");
        message.append(" ");
        message.append(configuration.getReferenceServer());
        message.append("\r\n");

        // Connection: Close asks the server to end the connection after its reply.
        message.append("Connection: Close");
        message.append("\r\n");

        message.append("\r\n");

        LOGGER.debug("Initialize request: " + message.toString());

        // Port 80 is passed explicitly instead of the configured test port, which is left
        // unchanged.
        if (!createControlSocket(configuration, 80)) {
            return false;
        }

        try {
            outputStream = new DataOutputStream(socket.getOutputStream());
            inputStream = new DataInputStream(socket.getInputStream());
        } catch (IOException e) {
            LOGGER.warn("Could not open data input/output stream " + e.getLocalizedMessage(), e);
            destroySocket();
            return false;
        }

        try {
            outputStream.write(message.toString().getBytes());
            outputStream.flush();
        } catch (IOException e) {
            LOGGER.warn("Could not write data to socket stream " + e.getLocalizedMessage(), e);
            destroySocket();
            return false;
        }

        // The socket is closed whatever the outcome, so the remote values set during parsing are
        // the only lasting result.
        boolean requestResult = processHttpInitializeRequest(configuration);

        destroySocket();

        if (!requestResult) {
            return false;
        }

        return true;
    }

    /**
     * Finds a free test port. For each port it opens a control connection (TLS when
     * configuration.isHttps()), sends the download or upload request and reads the reply. On
     * success the control socket and streams stay open for the caller. On a busy or silent port
     * the socket is closed and the next test port list entry becomes the test port. Any
     * measurement type other than TCP download or upload gives false at once.
     */
    public boolean selectMeasurementPort(MeasurementConfiguration configuration, ResultType measurementType) {
        StringBuilder request;
        if (measurementType == ResultType.TCP_DOWNLOAD_RESULT) {
            request = generateDownloadRequest(configuration);
        } else if (measurementType == ResultType.TCP_UPLOAD_RESULT) {
            request = generateUploadRequest(configuration);
        } else {
            LOGGER.warn("Unknown Measurement Type " + measurementType);
            return false;
        }

        LOGGER.debug("Port Selection request: " + request.toString());

        // The first attempt uses the port already in the configuration, and retries take list
        // entries 1, 2 and so on. With a three-port list, at most three attempts are made.
        int portIndex = 0;

        while (true) {
            if (configuration.isHttps()) {
                if (!createControlSslSocket(configuration)) {
                    return false;
                }

                try {
                    outputStream = new DataOutputStream(sslSocket.getOutputStream());
                    inputStream = new DataInputStream(sslSocket.getInputStream());
                } catch (IOException e) {
                    LOGGER.warn("Could not open data input/output stream " + e.getLocalizedMessage(), e);
                    return false;
                }
            } else {
                if (!createControlSocket(configuration)) {
                    return false;
                }

                try {
                    outputStream = new DataOutputStream(socket.getOutputStream());
                    inputStream = new DataInputStream(socket.getInputStream());
                } catch (IOException e) {
                    LOGGER.warn("Could not open data input/output stream " + e.getLocalizedMessage(), e);
                    return false;
                }
            }

            try {
                LOGGER.info("Send request for finding free port");
                outputStream.write(request.toString().getBytes());
                outputStream.flush();
            } catch (IOException e) {
                LOGGER.warn("Could not write data to socket stream " + e.getLocalizedMessage(), e);
                return false;
            }

            boolean portSelectionResult = processHttpPortRequest(configuration);

            if (portSelectionResult) {
                return true;
            } else {
                destroySocket();
                try {
                    // Running past the end of the list throws IndexOutOfBoundsException, which
                    // ends the search with false. The new port is written into the configuration,
                    // so later measurement sockets connect to it.
                    configuration.setTestPort(configuration.getTestPortList().get(++portIndex));
                } catch (IndexOutOfBoundsException e) {
                    LOGGER.warn("Could not find free port", e);
                    return false;
                }

                // The request is rebuilt because its Host header carries the test port; the type
                // is already known to be download or upload here.
                if (measurementType == ResultType.TCP_DOWNLOAD_RESULT) {
                    request = generateDownloadRequest(configuration);
                } else {
                    request = generateUploadRequest(configuration);
                }
            }
        }
    }
}
