/*
 * Holds the outcome of one TCP upload stream and derives its statistics from a sorted map of
 * timestamps to the bytes sent in each interval. The constructor stores the raw values and then
 * calls recalculateResult. That method rebuilds the per-interval rate map, the minimum, maximum
 * and average rates, the longest gap between samples and the valid flag. The setters only replace
 * stored fields, so the derived values stay stale until recalculateResult is called again.
 * toString renders both the raw and the derived values as text.
 */
package ch.dorlavo.speedtest.library.data.tcp;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.ResultType;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TcpUploadStreamResult extends Result {

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory
	    .getLogger(TcpUploadStreamResult.class.getName());

    /**
     * Timestamp of the test start.
     */
    private final Date testStartTime;

    /**
     * general information
     */
    private long initWaitTime;
    private long expectedTestDuration;
    private long testDuration;
    private long uploadTransferredBytes;
    /**
     * Keys are elapsed times in milliseconds, all measured from one common start, and each value
     * is the number of bytes sent since the previous key; recalculateResult ignores an entry whose
     * key is 0.
     */
    private SortedMap<Long, Long> uploadByteToTimeMap;
    /**
     * Derived in recalculateResult: it uses the same keys as the byte map except 0, and each key
     * maps to the bit rate of the interval that ends there.
     */
    private SortedMap<Long, Long> uploadRateToTimeMap;
    private int localPort;
    /**
     * Largest gap in milliseconds between consecutive timestamps, where the first gap is counted
     * from 0.
     */
    private long maxPauseTime;

    /**
     * performance information
     */
    private long dataRateAvg;
    private long dataRateMax;
    private long dataRateMin;

    /**
     * statistical information
     */
    private boolean valid;
    /**
     * Every recalculation resets this flag to false, and no code in this class sets it to true.
     */
    private boolean limited;

    /**
     * The byte map must not be null, because the constructor's call to recalculateResult iterates
     * over it.
     */
    public TcpUploadStreamResult(Date testStartTime, long initWaitTime, long expectedTestDuration, long testDuration,
	    long uploadTransferredBytes, SortedMap<Long, Long> uploadByteToTimeMap, int localPort) {

	this.testStartTime = testStartTime;
	this.initWaitTime = initWaitTime;
	this.expectedTestDuration = expectedTestDuration;
	this.testDuration = testDuration;
	this.uploadTransferredBytes = uploadTransferredBytes;
	this.uploadByteToTimeMap = uploadByteToTimeMap;
	this.localPort = localPort;

	recalculateResult();
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.dorlavo.speedtest.library.data.Result#recalculateResult()
     */
    @Override
    public void recalculateResult() {
	// A fresh map and zeroed statistics make the method repeatable: each call recomputes
	// everything from the byte map instead of adding to an earlier result.
	uploadRateToTimeMap = new TreeMap<Long, Long>();
	dataRateMax = 0;
	dataRateMin = 0;
	dataRateAvg = 0;
	maxPauseTime = 0;
	valid = false;
	// CALCULATE MAX PAUSE, DATARATE MIN, DATARATE MAX
	long sumBytes = 0;
	// Marks the start of the first interval; because it starts at 0, the first sample's gap is
	// measured from the stream start.
	long previousTimeStamp = 0;
	for (Map.Entry<Long, Long> entry : uploadByteToTimeMap.entrySet()) {
	    // A zero key would make the first interval zero milliseconds long, so that entry is
	    // skipped and previousTimeStamp stays unchanged.
	    if (entry.getKey() == 0) {
		LOGGER.debug("Timestamp of Bytes Map is 0, no time measured! Skip to next Entry.");
		continue;
	    }
	    sumBytes += entry.getValue();
	    // Multiplying bytes by 8 gives bits, and multiplying by 1000 turns the millisecond
	    // interval into seconds; the double division keeps the fraction until rounding. Example:
	    // 1000 bytes over the interval 0 to 500 ms gives 1000*8000/500 = 16000 bit/s.
	    Long rate = Math.round(entry.getValue() * 1000 * 8L / (double) (entry.getKey() - previousTimeStamp));
	    uploadRateToTimeMap.put(entry.getKey(), rate);
	    if (rate > dataRateMax) {
		dataRateMax = rate;
	    }
	    // dataRateMin starts at 0, so the first stored rate must set it unconditionally; otherwise
	    // the minimum would stay 0 whenever every rate is positive.
	    if (rate < dataRateMin || uploadRateToTimeMap.size() == 1) {
		dataRateMin = rate;
	    }
	    if (entry.getKey() - previousTimeStamp > maxPauseTime) {
		maxPauseTime = entry.getKey() - previousTimeStamp;
	    }
	    // Advanced only for counted entries, so after the loop it holds the last timestamp, which
	    // is the total elapsed time used for the average.
	    previousTimeStamp = entry.getKey();
	}
	// An empty map, or one with only zero-byte or zero-timestamp entries, leaves the result
	// invalid with every rate at 0.
	if (sumBytes > 0) {
	    valid = true;
	    // Average over the whole stream: total bytes times 8000 divided by the last timestamp,
	    // computed in long arithmetic before rounding. Example: the samples {500:1000, 1000:3000}
	    // give 4000*8000/1000 = 32000 bit/s, which lies between the interval rates of 16000 and
	    // 48000.
	    dataRateAvg = Math.round((double) (sumBytes * 1000 * 8 / previousTimeStamp));
	}
	limited = false;
    }

    /**
     * @param expectedTestDuration
     *            the expectedTestDuration to set
     */
    public void setExpectedTestDuration(long expectedTestDuration) {
	this.expectedTestDuration = expectedTestDuration;
    }

    /**
     * @param initWaitTime
     *            the initWaitTime to set
     */
    public void setInitWaitTime(long initWaitTime) {
	this.initWaitTime = initWaitTime;
    }

    /**
     * @param localPort
     *            the localPort to set
     */
    public void setLocalPort(int localPort) {
	this.localPort = localPort;
    }

    /**
     * @param testDuration
     *            the testDuration to set
     */
    public void setTestDuration(long testDuration) {
	this.testDuration = testDuration;
    }

    /**
     * @param uploadByteToTimeMap
     *            the uploadByteToTimeMap to set
     */
    public void setUploadByteToTimeMap(SortedMap<Long, Long> uploadByteToTimeMap) {
	// This does not refresh the derived statistics; call recalculateResult afterwards.
	this.uploadByteToTimeMap = uploadByteToTimeMap;
    }

    /**
     * @param uploadTransferredBytes
     *            the uploadTransferredBytes to set
     */
    public void setUploadTransferredBytes(long uploadTransferredBytes) {
	this.uploadTransferredBytes = uploadTransferredBytes;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append("------------------------------------------------------------\n");
	sb.append(TcpUploadStreamResult.class.getName() + ": \n");
	sb.append("Stream Start Time   : " + testStartTime.getTime() + "\n");
	// End time in epoch milliseconds, taken as the start plus the measured duration rather than
	// read from the byte map.
	sb.append("Stream End Time     : " + (testStartTime.getTime() + testDuration) + "\n");
	sb.append("Data Rate AVG       : " + dataRateAvg + " Bit/s" + "\n");
	sb.append("Data Rate MAX       : " + dataRateMax + " Bit/s (between two measurement points)" + "\n");
	sb.append("Data Rate MIN       : " + dataRateMin + " Bit/s (between two measurement points)" + "\n");
	sb.append("Init Wait Time      : " + initWaitTime + " ms\n");
	sb.append("Expected Duration   : " + expectedTestDuration + " ms" + "\n");
	sb.append("Real Duration       : " + testDuration + " ms" + "\n");
	sb.append("MAX Pause Time      : " + maxPauseTime + " ms" + "\n");
	sb.append("Test Upload Bytes   : " + uploadTransferredBytes + " Bytes" + "\n");
	sb.append("Local Port          : " + localPort + " " + "\n");
	sb.append("Is Test Valid?      : ");
	sb.append((valid ? "valid\n" : "invalid\n"));
	sb.append("Is Test Limited?    : ");
	sb.append((limited ? "limited\n" : "unlimited\n"));
	sb.append("Byte Map            : ");
	for (Map.Entry<Long, Long> entry : uploadByteToTimeMap.entrySet()) {
	    sb.append("[" + entry.getKey() + "|" + entry.getValue() + "] ");
	}
	sb.append("\n");
	sb.append("Data Rate Map       : ");
	// The constructor always runs recalculateResult, which fills uploadRateToTimeMap, so this loop
	// never sees null.
	for (Map.Entry<Long, Long> entry : uploadRateToTimeMap.entrySet()) {
	    sb.append("[" + entry.getKey() + "|" + entry.getValue() + "] ");
	}
	sb.append("\n");
	sb.append("------------------------------------------------------------\n");
	return sb.toString();
    }

    /**
     * @return the expectedTestDuration
     */
    public long getExpectedTestDuration() {
	return expectedTestDuration;
    }

    /**
     * @return the dataRateAvg
     */
    public long getDataRateAvg() {
	return dataRateAvg;
    }

    /**
     * @return the dataRateMax
     */
    public long getDataRateMax() {
	return dataRateMax;
    }

    /**
     * @return the dataRateMin
     */
    public long getDataRateMin() {
	return dataRateMin;
    }

    /**
     * @return the initWaitTime
     */
    public long getInitWaitTime() {
	return initWaitTime;
    }

    /**
     * @return the localPort
     */
    public int getLocalPort() {
	return localPort;
    }

    /**
     * @return the maxPauseTime
     */
    public long getMaxPauseTime() {
	return maxPauseTime;
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.dorlavo.speedtest.library.data.Result#getResultType()
     */
    @Override
    public ResultType getResultType() {
	return ResultType.TCP_UPLOAD_RESULT;
    }

    /**
     * @return the testDuration
     */
    public long getTestDuration() {
	return testDuration;
    }

    /**
     * @return the testStartTime
     */
    public Date getTestStartTime() {
	return testStartTime;
    }

    /**
     * @return the uploadByteToTimeMap
     */
    public SortedMap<Long, Long> getUploadByteToTimeMap() {
	return uploadByteToTimeMap;
    }

    /**
     * @return the uploadRateToTimeMap
     */
    public SortedMap<Long, Long> getUploadRateToTimeMap() {
	return uploadRateToTimeMap;
    }

    /**
     * @return the uploadTransferredBytes
     */
    public long getUploadTransferredBytes() {
	return uploadTransferredBytes;
    }

    /**
     * @return the limited
     */
    public boolean isLimited() {
	return limited;
    }

    /**
     * @return the valid
     */
    public boolean isValid() {
	return valid;
    }
}
