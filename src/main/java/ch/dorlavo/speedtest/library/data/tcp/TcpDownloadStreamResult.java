/*
 * Holds the measurement of one download stream and derives rate statistics from it. The
 * constructor stores the start time, the raw durations, the byte count, the port and a sorted map
 * of byte counts keyed by timestamps, then calls recalculateResult. That call walks the map in key
 * order and builds a rate per sample, the maximum and minimum rates, the longest gap between
 * samples, an average rate and the valid flag. Setters only store values, so after
 * setDownloadByteToTimeMap the derived fields keep their old values until recalculateResult runs
 * again.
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

@SuppressWarnings("all")
public class TcpDownloadStreamResult extends Result {

    /**
     * Used only in recalculateResult, to note entries whose timestamp is 0.
     */
    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(TcpDownloadStreamResult.class.getName());

    /**
     * toString adds testDuration to this start time to print the stream end time.
     */
    private final Date testStartTime;

    private long dataRateAvg;
    private long dataRateMax;
    private long dataRateMin;
    private long httpGetTime;
    private long expectedTestDuration;
    private long testDuration;
    private long maxPauseTime;
    private long downloadTransferredBytes;
    private boolean valid;
    private boolean limited;

    private int localPort;

    /**
     * Keys are timestamps relative to the stream start and values are bytes; the rate formula
     * multiplies by 1000, so keys are treated as milliseconds.
     */
    private SortedMap<Long, Long> downloadByteToTimeMap;
    private SortedMap<Long, Long> downloadRateToTimeMap;

    /**
     * recalculateResult runs last so every field it reads is already set; a null byte map fails at
     * once when it is iterated.
     */
    public TcpDownloadStreamResult(Date testStartTime, long httpGetTime, long expectedTestDuration, long testDuration, long downloadTransferredBytes, SortedMap<Long, Long> downloadByteToTimeMap, int localPort) {
        this.testStartTime = testStartTime;
        this.httpGetTime = httpGetTime;
        this.expectedTestDuration = expectedTestDuration;
        this.testDuration = testDuration;
        this.downloadTransferredBytes = downloadTransferredBytes;
        this.downloadByteToTimeMap = downloadByteToTimeMap;
        this.localPort = localPort;
        recalculateResult();
    }

    public long getDataRateAvg() {
        return dataRateAvg;
    }

    public long getDataRateMax() {
        return dataRateMax;
    }

    public long getDataRateMin() {
        return dataRateMin;
    }

    public SortedMap<Long, Long> getDownloadByteToTimeMap() {
        return downloadByteToTimeMap;
    }

    public SortedMap<Long, Long> getDownloadRateToTimeMap() {
        return downloadRateToTimeMap;
    }

    public long getDownloadTransferredBytes() {
        return downloadTransferredBytes;
    }

    public long getExpectedTestDuration() {
        return expectedTestDuration;
    }

    public long getHttpGetTime() {
        return httpGetTime;
    }

    public int getLocalPort() {
        return localPort;
    }

    public long getMaxPauseTime() {
        return maxPauseTime;
    }

    @Override
    public ResultType getResultType() {
        return ResultType.TCP_DOWNLOAD_RESULT;
    }

    public long getTestDuration() {
        return testDuration;
    }

    public Date getTestStartTime() {
        return testStartTime;
    }

    public boolean isLimited() {
        return limited;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public void recalculateResult() {
        // Starting at 0 measures the first interval from the stream start.
        long previousTimeStamp = 0L;
        long sumBytes = 0;
        long dataRate;

        // The rate map and the avg, max, min, maxPauseTime and valid values are reset, so a
        // repeated call starts from scratch.
        downloadRateToTimeMap  = new TreeMap<>();
        dataRateAvg = 0L;
        dataRateMax = 0L;
        dataRateMin = 0L;
        maxPauseTime = 0L;
        valid = false;

        for (Map.Entry<Long, Long> byteToTimeEntry : downloadByteToTimeMap.entrySet()) {

            // A key of 0 is skipped whole, so its bytes never reach sumBytes and a zero-length
            // interval is never used as the first divisor.
            if (byteToTimeEntry.getKey() == 0L) {
                LOGGER.debug("Timestamp of Bytes Map is 0, no time measured! Skip to next Entry.");
                continue;
            }
            sumBytes += byteToTimeEntry.getValue();
            // Data rate in Bit/s between the previous and the current measurement point
            dataRate = Math.round(byteToTimeEntry.getValue() * 8 * 1000 / (double) (byteToTimeEntry.getKey() - previousTimeStamp));
            downloadRateToTimeMap.put(byteToTimeEntry.getKey(), dataRate);

            if (dataRate > dataRateMax) {
                dataRateMax = dataRate;
            }
            // The first rate put into the map seeds the minimum, so a first sample of 0 Bit/s
            // keeps the minimum at 0.
            if (dataRate < dataRateMin || downloadRateToTimeMap.size() == 1) {
                dataRateMin = dataRate;
            }
            // The first gap is measured from 0, so a late first sample counts as a pause.
            if (byteToTimeEntry.getKey() - previousTimeStamp > maxPauseTime) {
                maxPauseTime = byteToTimeEntry.getKey() - previousTimeStamp;
            }
            previousTimeStamp = byteToTimeEntry.getKey();
        }

        // valid stays false and the average stays 0 when the map is empty or every kept entry has
        // 0 bytes.
        if (sumBytes > 0) {
            valid = true;
            // At least one nonzero key was kept here, so previousTimeStamp is not 0. The division
            // is on longs before the cast, so the round changes nothing. For example, 3,000,000
            // bytes with a last key of 2000 gives 24,000,000,000 / 2000 = 12,000,000 Bit/s.
            dataRateAvg = Math.round((double) (sumBytes * 8 * 1000 / previousTimeStamp));
        }

        // After every recalculation limited is false.
        limited = false;
    }

    /**
     * Does not recalculate; call recalculateResult afterwards or the rate fields keep describing
     * the old map.
     */
    public void setDownloadByteToTimeMap(SortedMap<Long, Long> downloadByteToTimeMap) {
        this.downloadByteToTimeMap = downloadByteToTimeMap;
    }

    /**
     * This count is reported separately and is never checked against the sum of the map values
     * used for the average.
     */
    public void setDownloadTransferredBytes(long downloadTransferredBytes) {
        this.downloadTransferredBytes = downloadTransferredBytes;
    }

    public void setExpectedTestDuration(long expectedTestDuration) {
        this.expectedTestDuration = expectedTestDuration;
    }

    public void setHttpGetTime(long httpGetTime) {
        this.httpGetTime = httpGetTime;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    /**
     * Changes only the reported duration and the end time printed by toString; the rates are
     * computed from the map keys alone.
     */
    public void setTestDuration(long testDuration) {
        this.testDuration = testDuration;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("------------------------------------------------------------\n");
        sb.append(TcpDownloadStreamResult.class.getName() + ": \n");
        sb.append("Stream Start Time   : " + testStartTime.getTime() + "\n");
        sb.append("Stream End Time     : " + (testStartTime.getTime() + testDuration) + "\n");
        sb.append("Data Rate AVG       : " + dataRateAvg + " Bit/s\n");
        // MAX and MIN come from single sample intervals, not from a windowed rate.
        sb.append("Data Rate MAX       : " + dataRateMax + " Bit/s (between two measurement points)\n");
        sb.append("Data Rate MIN       : " + dataRateMin + " Bit/s (between two measurement points)\n");
        sb.append("HTTP Get Time       : " + httpGetTime + " ms\n");
        sb.append("Expected Duration   : " + expectedTestDuration + " ms\n");
        sb.append("Real Duration       : " + testDuration + " ms\n");
        sb.append("MAX Pause Time      : " + maxPauseTime + " ms\n");
        sb.append("Test Download Bytes : " + downloadTransferredBytes + " Bytes\n");
        sb.append("Local Port          : " + localPort + " \n");
        sb.append("Is Test Valid?      : ");
        sb.append(valid ? "valid\n" : "invalid\n");
        sb.append("Is Test Limited?    : ");
        sb.append(limited ? "limited\n" : "unlimited\n");
        sb.append("Byte Map            : ");
        // Printing needs both maps to be non-null; the rate map is only created by
        // recalculateResult.
        for (Map.Entry<Long, Long> byteToTimeEntry : downloadByteToTimeMap.entrySet()) {
            sb.append("[" + byteToTimeEntry.getKey() + "|" + byteToTimeEntry.getValue() + "] ");
        }
        sb.append("\n");

        sb.append("Data Rate Map       : ");
        for (Map.Entry<Long, Long> dataRateEntry : downloadRateToTimeMap.entrySet()) {
            sb.append("[" + dataRateEntry.getKey() + "|" + dataRateEntry.getValue() + "] ");
        }
        sb.append("\n");

        sb.append("------------------------------------------------------------\n");
        return sb.toString();
    }


}
