/*
 * Holds the settings of one speed test run in a mutable bean that the measurement code reads
 * through getters and fills through setters. It combines fixed values (server script names, a CGI
 * path, a soft and a hard timeout), which no setter can change, with per-run values such as stream
 * counts, round-trip test counts and timeouts, ids, ports and protocol flags. A nested
 * MeasurementRemoteValues object is created with each configuration, so callers can fill in its
 * fields without replacing it. Control traffic is counted in a running byte total, and toString
 * renders a fixed-width text report of most fields together with the remote values.
 */
package ch.dorlavo.speedtest.library.measurement.configuration;

import ch.dorlavo.speedtest.library.measurement.utils.MeasurementByType;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

public class MeasurementConfiguration {

    private static final String CGI_PATH = "speedtest/";
    private static final String DOWNLOAD_FILENAME = "downloadtest.php";
    private static final String INITIALIZE_SERVER_FILENAME = "initialise.php";
    private static final String MOBILE_SUBSCRIPTION_FILENAME = "getMobileSubscriptionInfo.php";
    private static final int SOFT_TIMEOUT = 2000;
    private static final int HARD_TIMEOUT = 8000;
    private static final String UPLOAD_APPLET_RESULT_FILENAME = "getUploadApplet.php";
    private static final String UPLOAD_FILENAME = "uploadtest.php";
    private static final String UPLOAD_RESULT_FILENAME = "getupdresapplet.php";

    /**
     * Single port used for the test, kept apart from testPortList below; toString prints this one
     * only through getTestPort().
     */
    private int testPort;
    /**
     * Holds the caller's list itself, not a copy, after setTestPortList has shuffled it in place;
     * null until that setter runs.
     */
    private List<Integer> testPortList;

    private int downloadDuration;
    private int uploadDuration;

    /**
     * Created eagerly so getRemoteValues() returns an object to fill even before setRemoteValues
     * is called; toString calls its toString, so it must not be replaced with null before
     * printing.
     */
    private MeasurementRemoteValues remoteValues = new MeasurementRemoteValues();

    private int numberOfParallelDownloadStreams;
    private int numberOfParallelUploadStreams;

    private int numberOfTcpResponseTimeTests;
    private int tcpRttConnectTimeoutMs;
    private int tcpRttPacketLossTimeoutMs;
    private int tcpRttIntervalMs;

    private int numberOfIcmpResponseTimeTests;
    private int icmpRttConnectTimeoutMs;
    private int icmpRttIntervalMs;

    private int fixSocketBufferSize;

    private int testSeriesId;
    private int testId;
    private long userId;

    /**
     * Running total grown by addControlTransferredBytes and overwritten by
     * setControlTransferredBytes, e.g. set(0) then add(300) and add(200) leaves 500.
     */
    private long controlTransferredBytes;

    private long importInterval;

    private int measurementServiceUpdates;

    private String customRemoteMeasurementRequest;

    private String referenceServer;

    /**
     * The flags are Boolean objects with non-null defaults; toString unboxes https, forceIpv4,
     * serverMeasurement and getUploadServerResults, so those four need a non-null value whenever
     * the configuration is printed.
     */
    private Boolean serverMeasurement = true;
    private Boolean getUploadServerResults = true;
    private Boolean satConnection = false;
    private Boolean https = false;
    private Boolean forceIpv4 = false;

    /**
     * Defaults to HOSTNAME unless setMeasurementByType is called.
     */
    private MeasurementByType measurementByType = MeasurementByType.HOSTNAME;

    private InetAddress referenceServerIp;
    private String subscriptionIp;

    /**
     * Only importInterval (100) and measurementServiceUpdates (500) get non-zero starting values
     * here; every other numeric field starts at 0 and every String, InetAddress and list field at
     * null until its setter runs.
     */
    public MeasurementConfiguration() {
        this.importInterval = 100L;
        this.measurementServiceUpdates = 500;
    }

    /**
     * Adds to the current total instead of replacing it, so several calls accumulate; use
     * setControlTransferredBytes to start again from a given value.
     */
    public void addControlTransferredBytes(final long bytes) {
        controlTransferredBytes += bytes;
    }

    /**
     * Performs no checks and returns true for every combination of field values.
     */
    public boolean isValidConfig() {
        return true;
    }

    public String getCgiPath() {
        return CGI_PATH;
    }

    public long getControlTransferredBytes() {
        return controlTransferredBytes;
    }

    public String getCustomRemoteMeasurementRequest() {
        return customRemoteMeasurementRequest;
    }

    public int getDownloadDuration() {
        return downloadDuration;
    }

    public String getDownloadFilename() {
        return DOWNLOAD_FILENAME;
    }

    public int getFixSocketBufferSize() {
        return fixSocketBufferSize;
    }

    /**
     * Returns a constant (8000), as getSoftTimeout returns 2000; neither can be set per instance.
     */
    public int getHardTimeout() {
        return HARD_TIMEOUT;
    }

    public int getIcmpRttConnectTimeoutMs() {
        return icmpRttConnectTimeoutMs;
    }

    public int getIcmpRttIntervalMs() {
        return icmpRttIntervalMs;
    }

    public long getImportInterval() {
        return importInterval;
    }

    public String getInitializeServerFilename() {
        return INITIALIZE_SERVER_FILENAME;
    }

    public MeasurementByType getMeasurementByType() {
        return measurementByType;
    }

    public int getMeasurementServiceUpdates() {
        return measurementServiceUpdates;
    }

    public Object getMobileSubscriptionFilename() {
        return MOBILE_SUBSCRIPTION_FILENAME;
    }

    public int getNumberOfIcmpResponseTimeTests() {
        return numberOfIcmpResponseTimeTests;
    }

    public int getNumberOfParallelDownloadStreams() {
        return numberOfParallelDownloadStreams;
    }

    public int getNumberOfParallelUploadStreams() {
        return numberOfParallelUploadStreams;
    }

    public int getNumberOfTcpResponseTimeTests() {
        return numberOfTcpResponseTimeTests;
    }

    public String getReferenceServer() {
        return referenceServer;
    }

    public InetAddress getReferenceServerIp() {
        return referenceServerIp;
    }

    public MeasurementRemoteValues getRemoteValues() {
        return remoteValues;
    }

    public int getSoftTimeout() {
        return SOFT_TIMEOUT;
    }

    public String getSubscriptionIp() {
        return subscriptionIp;
    }

    public int getTcpRttConnectTimeoutMs() {
        return tcpRttConnectTimeoutMs;
    }

    public int getTcpRttIntervalMs() {
        return tcpRttIntervalMs;
    }

    public int getTcpRttPacketLossTimeoutMs() {
        return tcpRttPacketLossTimeoutMs;
    }

    /**
     * The int is widened before the multiply by the long literal, so the product cannot overflow:
     * 2 ms gives 2,000,000 ns, and even Integer.MAX_VALUE ms fits in a long.
     */
    public long getTcpRttPacketLossTimeoutNs() {
        return this.tcpRttPacketLossTimeoutMs * 1000000L;
    }

    public int getTestId() {
        return testId;
    }

    public int getTestPort() {
        return testPort;
    }

    public List<Integer> getTestPortList() {
        return testPortList;
    }

    public int getTestSeriesId() {
        return testSeriesId;
    }

    public Object getUploadAppletResultFilename() {
        return UPLOAD_APPLET_RESULT_FILENAME;
    }

    public int getUploadDuration() {
        return uploadDuration;
    }

    public String getUploadFilename() {
        return UPLOAD_FILENAME;
    }

    public Object getUploadResultFilename() {
        return UPLOAD_RESULT_FILENAME;
    }

    public long getUserId() {
        return userId;
    }

    public Boolean isForceIpv4() {
        return forceIpv4;
    }

    public Boolean isGetUploadServerResults() {
        return getUploadServerResults;
    }

    public Boolean isHttps() {
        return https;
    }

    public Boolean isSatConnection() {
        return satConnection;
    }

    public Boolean isServerMeasurement() {
        return serverMeasurement;
    }

    public void setControlTransferredBytes(final long bytes) {
        controlTransferredBytes = bytes;
    }

    public void setCustomRemoteMeasurementRequest(
            final String customRemoteMeasurementRequest) {
        this.customRemoteMeasurementRequest = customRemoteMeasurementRequest;
    }

    public void setDownloadDuration(final int duration) {
        downloadDuration = duration;
    }

    public void setFixSocketBufferSize(final int fixSocketBufferSize) {
        this.fixSocketBufferSize = fixSocketBufferSize;
    }

    public void setForceIpv4(final Boolean forceIpv4) {
        this.forceIpv4 = forceIpv4;
    }

    public void setGetUploadServerResults(final Boolean getUploadServerResults) {
        this.getUploadServerResults = getUploadServerResults;
    }

    public void setHttps(final Boolean isHttps) {
        this.https = isHttps;
    }

    public void setIcmpRttConnectTimeoutMs(final int icmpRttConnectTimeoutMs) {
        this.icmpRttConnectTimeoutMs = icmpRttConnectTimeoutMs;
    }

    public void setIcmpRttIntervalMs(final int icmpRttIntervalMs) {
        this.icmpRttIntervalMs = icmpRttIntervalMs;
    }

    public void setImportInterval(final long importInterval) {
        this.importInterval = importInterval;
    }

    public void setMeasurementByType(final MeasurementByType measurementByType) {
        this.measurementByType = measurementByType;
    }

    public void setMeasurementServiceUpdates(final int measurementServiceUpdates) {
        this.measurementServiceUpdates = measurementServiceUpdates;
    }

    public void setNumberOfIcmpResponseTimeTests(
            final int numberOfIcmpResponseTimeTests) {
        this.numberOfIcmpResponseTimeTests = numberOfIcmpResponseTimeTests;
    }

    public void setNumberOfParallelDownloadStreams(
            final int numberOfParallelDownloadStreams) {
        this.numberOfParallelDownloadStreams = numberOfParallelDownloadStreams;
    }

    public void setNumberOfParallelUploadStreams(
            final int numberOfParallelUploadStreams) {
        this.numberOfParallelUploadStreams = numberOfParallelUploadStreams;
    }

    public void setNumberOfTcpResponseTimeTests(
            final int numberOfTcpResponseTimeTests) {
        this.numberOfTcpResponseTimeTests = numberOfTcpResponseTimeTests;
    }

    public void setReferenceServer(final String referenceServer) {
        this.referenceServer = referenceServer;
    }

    public void setReferenceServerIp(final InetAddress referenceServerIp) {
        this.referenceServerIp = referenceServerIp;
    }

    public void setRemoteValues(final MeasurementRemoteValues remoteValues) {
        this.remoteValues = remoteValues;
    }

    public void setSatConnection(final Boolean satConnection) {
        this.satConnection = satConnection;
    }

    public void setServerMeasurement(final Boolean serverMeasurement) {
        this.serverMeasurement = serverMeasurement;
    }

    public void setSubscriptionIp(final String subscriptionIp) {
        this.subscriptionIp = subscriptionIp;
    }

    public void setTcpRttConnectTimeoutMs(final int tcpRttConnectTimeoutMs) {
        this.tcpRttConnectTimeoutMs = tcpRttConnectTimeoutMs;
    }

    public void setTcpRttIntervalMs(final int tcpRttIntervalMs) {
        this.tcpRttIntervalMs = tcpRttIntervalMs;
    }

    public void setTcpRttPacketLossTimeoutMs(final int tcpRttPacketLossTimeoutMs) {
        this.tcpRttPacketLossTimeoutMs = tcpRttPacketLossTimeoutMs;
    }

    /**
     * Stores milliseconds by integer division, so sub-millisecond parts are dropped: 2,500,000 ns
     * is kept as 2 ms, and getTcpRttPacketLossTimeoutNs then reports 2,000,000. Quotients above
     * Integer.MAX_VALUE are narrowed by intValue and keep only their low 32 bits.
     */
    public void setTcpRttPacketLossTimeoutNs(
            final long tcpRttPacketLossTimeoutNs) {
        // Values below one millisecond (including negative ones) become 0
        this.tcpRttPacketLossTimeoutMs =
                (tcpRttPacketLossTimeoutNs >= 1000000L) ? new Long(
                        tcpRttPacketLossTimeoutNs / 1000000).intValue() : 0;
    }

    public void setTestId(final int testId) {
        this.testId = testId;
    }

    public void setTestPort(final int testPort) {
        this.testPort = testPort;
    }

    /**
     * Assigns the caller's list and then reorders that same list randomly, so the caller sees its
     * own list shuffled. A null list is stored first, and then the NullPointerException from
     * Collections.shuffle reaches the caller, because only UnsupportedOperationException is
     * caught.
     */
    public void setTestPortList(final List<Integer> testPortList) {
        this.testPortList = testPortList;
        try {
            Collections.shuffle(this.testPortList);
        } catch (final UnsupportedOperationException e) {
            //unmodifiable lists are kept in their given order
        }
    }

    public void setTestSeriesId(final int testSeriesId) {
        this.testSeriesId = testSeriesId;
    }

    public void setUploadDuration(final int uploadDurationSeconds) {
        this.uploadDuration = uploadDurationSeconds;
    }

    public void setUserId(final long userId) {
        this.userId = userId;
    }

    /**
     * Builds a multi-line report with aligned labels; the "Test Duration" line shows
     * downloadDuration only. The upload duration, satConnection, measurementByType,
     * referenceServerIp, subscriptionIp and the custom remote request are not printed.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("--------------------------------------------------------------------------------\n");
        sb.append(MeasurementConfiguration.class.getName() + ": \n");
        sb.append("Test Port                        : " + getTestPort() + "\n");
        sb.append("Test Duration                    : " + downloadDuration
                + "\n");
        sb.append("Number Parallel Download Streams : "
                + numberOfParallelDownloadStreams + "\n");
        sb.append("Number Parallel Upload Streams   : "
                + numberOfParallelUploadStreams + "\n");
        sb.append("Number TCP RTT Tests             : "
                + numberOfTcpResponseTimeTests + "\n");
        sb.append("TCP RTT Connect Timeout (ms)     : "
                + tcpRttConnectTimeoutMs + "\n");
        sb.append("TCP RTT Packet Loss Timeout (ms) : "
                + tcpRttPacketLossTimeoutMs + "\n");
        sb.append("TCP RTT Interval (ms)            : " + tcpRttIntervalMs
                + "\n");
        sb.append("Number ICMP RTT Tests            : "
                + numberOfIcmpResponseTimeTests + "\n");
        sb.append("ICMP RTT Connect Timeout (ms)    : "
                + icmpRttConnectTimeoutMs + "\n");
        sb.append("ICMP RTT Interval (ms)           : " + icmpRttIntervalMs
                + "\n");
        sb.append("Fixed Buffer Size                : " + fixSocketBufferSize
                + "\n");
        sb.append("Test ID                          : " + testId + "\n");
        sb.append("Test Series ID                   : " + testSeriesId + "\n");
        sb.append("User ID                          : " + userId + "\n");
        sb.append("Control Transferred Bytes        : "
                + controlTransferredBytes + "\n");
        sb.append("Import Interval                  : " + importInterval + "\n");
        sb.append("Reference Server                 : " + referenceServer
                + "\n");
        // Each of these ternaries unboxes its Boolean field, so a null flag throws a
        // NullPointerException here.
        sb.append("Is HTTPS                         : "
                + (https ? "YES" : "NO") + "\n");
        sb.append("Force IPv4                       : "
                + (forceIpv4 ? "YES" : "NO") + "\n");
        sb.append("Is Server Measurement            : "
                + (serverMeasurement ? "YES" : "NO") + "\n");
        sb.append("Get Upload Server Results        : "
                + (getUploadServerResults ? "YES" : "NO") + "\n");
        sb.append("Port List                        : " + testPortList
                + "\n");
        // The nested report brings its own separator lines and ends with a newline, so the closing
        // separator below starts on a new line.
        sb.append("Remote Values                    : \n"
                + remoteValues.toString());
        sb.append("--------------------------------------------------------------------------------\n");
        return sb.toString();
    }
}
