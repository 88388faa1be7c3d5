/*
 * Uploads random bytes over one TCP or TLS socket as an HTTP POST for a set duration and measures
 * the throughput. prepareUploadMeasurementThread must run before start: it builds the request,
 * loads the random buffer and opens the socket. run writes the request, then writes random slices
 * of the buffer, logging the bytes of each interval longer than 10 ms in a TreeMap. It also fills
 * counters that another thread drains through getCurrentBytes and getCurrentDataRate. dieHard
 * stops the loop from outside, and run always ends by storing a TcpUploadStreamResult and closing
 * the socket.
 */
package ch.dorlavo.speedtest.library.measurement.tcp;

import ch.dorlavo.speedtest.library.data.tcp.TcpUploadStreamResult;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.measurement.utils.RandomData;
import ch.dorlavo.speedtest.library.measurement.utils.TcpMeasurementNetworkUtils;
import ch.dorlavo.speedtest.library.utils.MeasurementType;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.TreeMap;

public class TcpUploadMeasurementThread extends Thread {
	/**
	 * Number of counted bytes that must be passed before the writes grow from 8000 to 32000 bytes.
	 */
	private static final long SPEED_BYTE_LIMIT = 700000L;
	private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(TcpUploadMeasurementThread.class.getName());
	private final int streamNumber;
	private final TcpMeasurementNetworkUtils tcpMeasurementNetworkUtils;
	private long currentBytes;
	private long currentDataRate;
	private long expectedDuration;
	private String httpRequest;
	/**
	 * Volatile because dieHard sets it from another thread while run reads it in its loop.
	 */
	private volatile boolean aborted;
	private TcpUploadStreamResult streamResult;
	private byte[] uploadBuffer;
	private Boolean satConnection;

	private long currentDataRateLastFetched;

	public TcpUploadMeasurementThread(final int streamNumber, final boolean withBind) {
		this.streamNumber = streamNumber;
		this.tcpMeasurementNetworkUtils = new TcpMeasurementNetworkUtils(withBind);
	}

	/**
	 * Returns the running total since the last getCurrentBytes call, which run uses as the
	 * numerator of the data rate.
	 */
	private synchronized long addCurrentBytes(final long bytes) {
		return this.currentBytes += bytes;
	}

	private synchronized void setCurrentDataRate(final long currentDataRate) {
		this.currentDataRate = currentDataRate;
	}

	/**
	 * run checks the flag only when it records an interval, so closing the socket is what ends a
	 * write that is blocked.
	 */
	public void dieHard(final boolean closeSocket) {
		this.aborted = true;
		if (closeSocket) {
			this.tcpMeasurementNetworkUtils.destroySocket();
		}
	}

	/**
	 * Read and reset, so each call returns only the bytes sent since the previous call.
	 */
	public synchronized long getCurrentBytes() {
		final long currentBytes = this.currentBytes;
		this.currentBytes = 0L;
		return currentBytes;
	}

	/**
	 * Read and reset; the fetch time is also stored so that run computes the next rate over the
	 * span since this call.
	 */
	public synchronized long getCurrentDataRate() {
		final long currentDataRate = this.currentDataRate;
		this.currentDataRateLastFetched = System.currentTimeMillis();
		this.currentDataRate = 0L;
		return currentDataRate;
	}

	public TcpUploadStreamResult getStreamResult() {
		return this.streamResult;
	}

	public boolean prepareUploadMeasurementThread(final MeasurementConfiguration configuration) {
		this.expectedDuration = configuration.getUploadDuration();
		this.satConnection = configuration.isSatConnection();
		if (configuration.getCustomRemoteMeasurementRequest() != null && !configuration.getCustomRemoteMeasurementRequest().isEmpty()) {
			//prepare custom request
			this.httpRequest = configuration.getCustomRemoteMeasurementRequest();

			this.httpRequest = this.httpRequest.replace("[[SERVER:PORT]]", configuration.getReferenceServer() + ":" + configuration.getTestPort());
			// Stream ids are kept apart, for example test id 5 on stream 2 gives 5 + 3000000 +
			// 200000 = 3200005.
			this.httpRequest = this.httpRequest.replace("[[TEST_ID]]", String.valueOf(configuration.getTestId() + 3000000 + this.streamNumber * 100000));
			this.httpRequest = this.httpRequest.replace("[[CONTENT_LENGTH]]", String.valueOf(configuration.getRemoteValues().getTcpMss()));
		} else {
			// Content-Length is Long.MAX_VALUE, so the body never ends by length; the duration is
			// sent in seconds, so 10000 ms becomes 10.
			this.httpRequest = "POST /" + configuration.getCgiPath() + configuration.getUploadFilename() + "?testuserid=" + configuration.getUserId() + "&logtraffic=" + (configuration.getUploadDuration() / 1000) + "&duration=" + (configuration.getUploadDuration() / 1000) + "&seriesid=" + configuration.getTestSeriesId() + "&testid=" + (configuration.getTestId() + 3000000 + this.streamNumber * 100000) + " HTTP/1.1\r\nHost: " + configuration.getReferenceServer() + ":" + configuration.getTestPort() + "\r\nContent-Type:application/octet-stream\r\nContent-Length:" + 9223372036854775807L + "\r\n\r\n";
		}

		// The buffer must be longer than 32000 bytes, because Random.nextInt in run needs a
		// positive bound once the range shrinks.
		this.uploadBuffer = RandomData.getRandomDataBytes();

		// A false result means no socket was opened, and run takes its output stream from that
		// socket.
		if (configuration.isHttps()) {
			if (!this.tcpMeasurementNetworkUtils.createMeasurementSslSocket(configuration, this.streamNumber, MeasurementType.UPLOAD)) {
				return false;
			}
		} else {
			if (!this.tcpMeasurementNetworkUtils.createMeasurementSocket(configuration, this.streamNumber, MeasurementType.UPLOAD)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void run() {
		final Random random = new Random();
		final Date startDate = new Date();

		// An offset below length minus 8000 keeps an 8000-byte slice inside the buffer.
		int randomRange = this.uploadBuffer.length - 8000, currentPartitionBytes = 0, bufferFactor = 1;
		long currentTime = 0L, elapsedTimeOffset = 0L, periodStartTime = 0L, requestTime = 0L, bytesSend = 0L, quotaCounter = 0L, lastMeasurementTime = 0L, lastDataRateTime = 0L;
		final TreeMap<Long, Long> measurementResults = new TreeMap<>();
		final DataOutputStream dataOutputStream = this.tcpMeasurementNetworkUtils.getOutputStream();

		LOGGER.debug("Start Upload Thread Number " + this.streamNumber + " at " + startDate.getTime());

		try {
			try {
				periodStartTime = startDate.getTime();
				this.currentDataRateLastFetched = periodStartTime;
				try {
					//send http request
					dataOutputStream.write(this.httpRequest.getBytes());
					dataOutputStream.flush();
				} catch (final Exception e) {
					// The socket is closed before the error is wrapped, so the outer catch only
					// has to log it.
					this.tcpMeasurementNetworkUtils.destroySocket();
					throw new PerformanceException(e);
				}
				//the request bytes are counted with the first interval
				currentPartitionBytes = this.httpRequest.getBytes().length;

				currentTime = System.currentTimeMillis();
				// Time spent writing the request, measured from the thread start.
				requestTime = currentTime - periodStartTime;

				//first measurement interval starts now
				lastMeasurementTime = currentTime;
				// The loop ends when the duration has passed, when the thread is interrupted, or
				// on a break.
				while (currentTime - periodStartTime < this.expectedDuration && !isInterrupted()) {
					currentTime = System.currentTimeMillis();
					final int sendSize;
					try {
						//write random data slices continuously into stream
						final int randomPartition = random.nextInt(randomRange);
						sendSize = 8000 * bufferFactor;
						dataOutputStream.write(Arrays.copyOfRange(this.uploadBuffer, randomPartition, randomPartition + sendSize));
					} catch (final Exception e) {
						// Stored here because the assignment after the loop is skipped when an
						// exception is thrown.
						elapsedTimeOffset = currentTime - periodStartTime;
						this.tcpMeasurementNetworkUtils.destroySocket();
						LOGGER.debug("Bytes send: " + bytesSend);
						throw new PerformanceException(e);
					}
					currentPartitionBytes += sendSize;

					// Only intervals strictly longer than 10 ms are recorded, so every map key is
					// unique and keys rise in order.
					if (currentTime > lastMeasurementTime + 10) { //measure every 10ms
						if (currentPartitionBytes > 0) {
							bytesSend += currentPartitionBytes;

							//store interval measurement to retrieve measurement list after test
							measurementResults.put(currentTime - periodStartTime, (long) currentPartitionBytes);

							//increase current bytes
							final long sentBytes = addCurrentBytes(currentPartitionBytes);
							// lastDataRateTime starts at 0, so the first recorded interval always
							// updates the rate.
							long timeBasedOnAverage = currentTime - lastDataRateTime;

							if (timeBasedOnAverage > 100) { //update the data rate at most every 100ms
								final long lastFetched = this.currentDataRateLastFetched;
								// If the last fetch is not in the past, the span since the last
								// rate update is kept; it is over 100, so there is never a divide
								// by zero.
								if (currentTime > lastFetched) {
									timeBasedOnAverage = currentTime - lastFetched;
								}
								//bits per second since the rate was last fetched
								setCurrentDataRate(sentBytes * 8000 / timeBasedOnAverage);
								lastDataRateTime = currentTime;
							}

							quotaCounter += currentPartitionBytes;
							// This is a one-way switch to 32000-byte writes after more than 700000
							// counted bytes, once the upload period has run for more than 100 ms.
							if (bufferFactor == 1 && (currentTime - periodStartTime) > 100 && quotaCounter > SPEED_BYTE_LIMIT) {
								// The range shrinks so that a 32000-byte slice still fits inside
								// the buffer.
								randomRange = this.uploadBuffer.length - 32000;
								bufferFactor = 4;
								LOGGER.debug("Set bufferFactor to " + bufferFactor);
								//Reset counter
								quotaCounter = 0;
							}

							//reset current partition bytes
							lastMeasurementTime = currentTime;
							currentPartitionBytes = 0;
							currentTime = System.currentTimeMillis();
						} else if (currentPartitionBytes == -1) {
							LOGGER.debug("Transfer of Stream " + this.streamNumber + " is over, we only measured " + (currentTime - periodStartTime) + "of test duration " + this.expectedDuration);
							currentTime = System.currentTimeMillis();
							break;
						}

						// The abort flag is seen only in this branch, so at most one more interval
						// of writes runs after dieHard.
						if (this.aborted) {
							break;
						}
					}
				}

				//increment last measured time to total duration
				elapsedTimeOffset = currentTime - periodStartTime;
			} catch (final PerformanceException eg) {
				// An I/O failure ends the measurement without failing the thread, and the finally
				// block still builds a result.
				LOGGER.warn("Input/Output Stream died during test " + eg.getLocalizedMessage(), eg);
			}
		} finally {
			LOGGER.debug("Finished Upload Thread Number " + this.streamNumber);
			// The local port is 0 when there is no socket.
			this.streamResult = new TcpUploadStreamResult(startDate, requestTime, this.expectedDuration, elapsedTimeOffset, bytesSend, measurementResults, (this.tcpMeasurementNetworkUtils.getSocket() != null ? this.tcpMeasurementNetworkUtils.getSocket().getLocalPort() : 0));

			// Runs on every exit path, so the socket is closed even after a normal finish.
			this.tcpMeasurementNetworkUtils.destroySocket();
		}
	}
}
