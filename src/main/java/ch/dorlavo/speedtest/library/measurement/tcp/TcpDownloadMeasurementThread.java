/*
 * Drives one download stream over its own socket. prepareDownloadMeasurementThread builds an HTTP
 * GET, either the standard query or a custom template, and opens a plain or SSL socket. run sends
 * the request and waits up to INIT_TIMEOUT for the first response. It then reads until the
 * expected duration passes, or until interrupt, abort or end of stream, logging batched byte
 * counts by elapsed milliseconds. currentBytes and currentDataRate are shared with the controller
 * under this object's lock, and its getters reset them. The finally block always builds
 * streamResult and destroys the socket.
 */
package ch.dorlavo.speedtest.library.measurement.tcp;

import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadStreamResult;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.measurement.utils.TcpMeasurementNetworkUtils;
import ch.dorlavo.speedtest.library.utils.MeasurementType;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.TreeMap;

public class TcpDownloadMeasurementThread extends Thread {

	/**
	 * Milliseconds to wait for the first non-zero read after sending the request.
	 */
	private static final long INIT_TIMEOUT = 5000;
	private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(TcpDownloadMeasurementThread.class.getName());
	/**
	 * Once more than this many bytes have been counted, the read buffer grows from 2920 to 29200
	 * bytes.
	 */
	private static final long SPEED_BYTE_LIMIT = 280 * 1000;
	private long currentDataRate;
	private long currentBytes;
	/**
	 * Time of the controller's last rate fetch; it starts the interval used for the next rate
	 * value.
	 */
	private long currentDataRateLastFetched;
	/**
	 * Volatile because dieHard sets it from another thread while run reads it.
	 */
	private volatile boolean aborted = false;
	private String httpRequest;
	private long expectedDuration;
	private int streamNumber;
	private TcpDownloadStreamResult streamResult;
    private TcpMeasurementNetworkUtils tcpMeasurementNetworkUtils;

    public TcpDownloadMeasurementThread(int streamNumber, boolean https) {
        this.streamNumber = streamNumber;
        this.tcpMeasurementNetworkUtils = new TcpMeasurementNetworkUtils(https);
    }

	private synchronized void setCurrentDataRate(long currentDataRate) {
		this.currentDataRate = currentDataRate;
	}

	public void dieHard(boolean force) {
		aborted = true;
		if(force) {
            this.tcpMeasurementNetworkUtils.destroySocket();
        }
	}

	/**
	 * Returns the bytes counted since the previous call and resets the count.
	 */
	public synchronized long getCurrentBytes() {
        long tmp = this.currentBytes;
        this.currentBytes = 0;
        return tmp;
    }

    /**
     * Stamps the fetch time, so the next rate is computed over the time since this call.
     */
    public synchronized long getCurrentDataRate() {
        long tmp = currentDataRate;
        currentDataRateLastFetched = System.currentTimeMillis();
        currentDataRate = 0;
        return tmp;
    }

    public TcpDownloadStreamResult getStreamResult() {
        return streamResult;
    }

	/**
	 * Returns whether the socket could be opened. The test id is testId + 2000000 + stream*100000,
	 * so testId 42 on stream 3 gives 2300042. The duration goes in seconds, so 10000 ms is sent as
	 * 10.
	 */
	public boolean prepareDownloadMeasurementThread(MeasurementConfiguration configuration) {
		LOGGER.debug("prepareDownloadMeasurementThread");
		expectedDuration = configuration.getDownloadDuration();

        // A null or empty custom request selects the standard query.
        if (configuration.getCustomRemoteMeasurementRequest() == null || configuration.getCustomRemoteMeasurementRequest().isEmpty()) {
            //standard download with testid and series provided

            httpRequest = "GET /" + configuration.getCgiPath() + configuration.getDownloadFilename() + "?testuserid=" + configuration.getUserId()
                    + "&mss=" + configuration.getRemoteValues().getTcpMss()
                    + "&logtraffic=" + (configuration.getDownloadDuration() / 1000)
                    + "&duration=" + (configuration.getDownloadDuration() / 1000)
                    + "&seriesid=" + configuration.getTestSeriesId()
                    + "&testid=" + (configuration.getTestId() + 2000000 + (this.streamNumber*100000))
                    + " HTTP/1.1\r\n"
                    + "Host: " + configuration.getReferenceServer() + ":" + configuration.getTestPort() + "\r\n"
                    + "Connection: Close\r\n\r\n";
        }
        else {
            //download with custom request
            httpRequest = configuration.getCustomRemoteMeasurementRequest().replace("[[SERVER:PORT]]", configuration.getReferenceServer() + ":" + configuration.getTestPort());
            // The same test-id formula as the standard request, inserted into the custom template.
            httpRequest = httpRequest.replace("[[TEST_ID]]", String.valueOf(configuration.getTestId() + 2000000 + (this.streamNumber * 100000)));

        }
		LOGGER.debug("Download request: " + httpRequest);
		if (configuration.isHttps()) {
            return this.tcpMeasurementNetworkUtils.createMeasurementSslSocket(configuration, this.streamNumber, MeasurementType.DOWNLOAD);
        } else {
            return this.tcpMeasurementNetworkUtils.createMeasurementSocket(configuration, this.streamNumber, MeasurementType.DOWNLOAD);
        }
	}

	@Override
	public void run() {
		Date dateStart = new Date();

		int bufferFactor = 1;
        // Starts with 2920 bytes (two times 1460).
        byte[] bytes = new byte[bufferFactor * 1460 * 2];

        //will contain all packets with their received time in ms since start of measurement
        TreeMap<Long, Long> measuredData = new TreeMap<>();
        long receivedGet = 0;
        long totalBytes = 0;
        long measuredDuration = 0;

		LOGGER.debug("Start Download (Port: " + this.tcpMeasurementNetworkUtils.getSocket().getPort() + ") Thread Number " + this.streamNumber + " at " + dateStart.getTime());
		try {
            DataOutputStream out = this.tcpMeasurementNetworkUtils.getOutputStream();
            DataInputStream dataInputStream = this.tcpMeasurementNetworkUtils.getInputStream();
				//Send Header Get
                long startTimeGetTmp = System.currentTimeMillis();
			    out.write(this.httpRequest.getBytes());
                out.flush();
                int nextRead = 0;
				// start first download
				while (true) {
                    // Any non-zero result ends the wait, including -1 at end of stream. Bytes from
                    // this first read are not added to totalBytes or measuredData.
                    nextRead = dataInputStream.read(bytes);
                    if (nextRead != 0)
                        break;
                    else {
                        Thread.yield();
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - startTimeGetTmp > INIT_TIMEOUT || this.isInterrupted()){
                            LOGGER.warn("TCP Download Thread " + this.streamNumber + " Timeout: Could not get initial response from server.");
                            break;
                        }
                    }
                }

                // The time from sending the request to the first read returning.
                receivedGet = System.currentTimeMillis() - startTimeGetTmp;
                LOGGER.debug("Measured GET Time: " + receivedGet + " ms");
                // Elapsed times are measured from thread start, not from the request, so they
                // include the wait for the first response.
                long startTime = dateStart.getTime();
                this.currentDataRateLastFetched = startTime;

                if (nextRead != 0) {
                    long lastFetchTmp = startTime;
                    long currentDataRateTmp = 0;
                    long currentTime = startTime; //dummy inits
                    long lastSpeedCalculation = 0;
                    int receivedBytes = 0;

                    // The loop ends on elapsed time, interrupt, end of stream (-1) or the abort
                    // flag.
                    while (currentTime - startTime < this.expectedDuration && !this.isInterrupted()) {
                        currentTime = System.currentTimeMillis();

                        // bytes of reads that are too close together are summed up and evaluated later;
                        // the end of the stream (-1) counts only once those bytes are recorded
                        int read = dataInputStream.read(bytes);
                        // For example, reads of 1000 and 500 bytes give 1500 pending. A following
                        // -1 keeps 1500, so those bytes are recorded first. Only a -1 with nothing
                        // pending yields -1.
                        receivedBytes = (read < 0 && receivedBytes <= 0) ? -1 : receivedBytes + Math.max(read, 0);

                        if (receivedBytes > 0) {
                            // Skipping here keeps receivedBytes pending, so reads within 10 ms of
                            // the last record are merged into one entry.
                            if (currentTime <= lastFetchTmp + 10)
                                continue;

                            //check if we should write the datarate
                            //tmp fetches current download rate
                            totalBytes += receivedBytes;
                            currentDataRateTmp += receivedBytes;
                            measuredData.put(currentTime - startTime, (long) receivedBytes);

                            // Since lastSpeedCalculation starts at 0, this fires as soon as more
                            // than 280000 bytes have been counted. It happens at most once,
                            // because bufferFactor then stays 10.
                            if (bufferFactor == 1 && currentTime - lastSpeedCalculation > 100 && currentDataRateTmp > SPEED_BYTE_LIMIT ) {
                                bufferFactor = 10;
                                bytes = new byte[bufferFactor * 1460 * 2];
                                currentDataRateTmp = 0; //reset counter
                                LOGGER.debug("Set bufferFactor to " + bufferFactor);
                            }

                            // Same lock as the getters, so the controller never sees a partial
                            // update.
                            synchronized (this) {
                            this.currentBytes += receivedBytes;

                            if (currentTime - lastSpeedCalculation > 100) {
                                // Rate in bit/s is bytes × 8 × 1000 / ms. For example, 50000 bytes
                                // over 200 ms since the last fetch gives 2000000. Either divisor
                                // is positive, because this branch runs only when more than 100 ms
                                // have passed since lastSpeedCalculation.
                                setCurrentDataRate(this.currentBytes * 8 * 1000 / ((currentTime > this.currentDataRateLastFetched) ? currentTime - this.currentDataRateLastFetched : currentTime - lastSpeedCalculation));
                                lastSpeedCalculation = currentTime;
                            }
                            }
                            lastFetchTmp = currentTime;
                            // Clears the batch so the next record counts only new reads.
                            receivedBytes = 0;
                            currentTime = System.currentTimeMillis();
                        } else if (receivedBytes == 0) {
                            Thread.yield();
                        } else if (receivedBytes == -1) {
                            long testDuration = currentTime - startTime;
                            LOGGER.debug("Transfer of Stream " + this.streamNumber + " is over, we only measured " + testDuration  + "ms of test duration " + this.expectedDuration + "ms ");

                            currentTime = System.currentTimeMillis();
                            break;
                        }

                        //force closing when service has detected the thread should be stopped.
                        if (aborted)
                            break;
                    }
                    // Time from thread start to the last loop timestamp; it stays 0 when no first
                    // data arrived.
                    measuredDuration = currentTime - startTime;
                }
        } catch (IOException e) {
            // Logged only; the finally block still records whatever was measured.
            LOGGER.warn("Could not communicate with socket stream " + e.getLocalizedMessage(), e);
		} finally {
            // Local port is 0 when no socket exists.
            this.streamResult = new TcpDownloadStreamResult(dateStart,receivedGet,this.expectedDuration, measuredDuration, totalBytes, measuredData, this.tcpMeasurementNetworkUtils.getSocket() != null?this.tcpMeasurementNetworkUtils.getSocket().getLocalPort():0);
			// The socket is destroyed only after the result has been built from it.
			this.tcpMeasurementNetworkUtils.destroySocket();
			LOGGER.debug("Finished Download Thread Number " + this.streamNumber);
		}
	}

}
