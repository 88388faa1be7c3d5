package ch.dorlavo.speedtest.library.data.tcp;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.ResultType;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Merges several stream results into one download result. All derived values are computed in the
 * constructor, so streamResults must be non-empty, and each stream needs a start time and a byte
 * map.
 */
@SuppressWarnings("all")
public class TcpDownloadResult extends Result {

    private final MeasurementConfiguration config;
    private final Date testStartTime;

    private long dataRateAvg;
    private long dataRateMax;
    private long dataRateMin;
    private long initWaitTime;
    private long expectedTestDuration;
    private long testDuration;
    private long maxPauseTime;
    private long allTransferredBytes;
    private long downloadTransferredBytes;
    private boolean valid;
    private boolean limited;

    private SortedMap<Long, Long> downloadByteToTimeMap;
    private SortedMap<Long, Long> downloadRateToTimeMap;

    private List<TcpDownloadStreamResult> streamResults;
    private List<Integer> localPortList = new ArrayList<>();

    private StringBuilder arryResult = new StringBuilder();

    public TcpDownloadResult(Date testStartTime, long initWaitTime, List<TcpDownloadStreamResult> streamResults, MeasurementConfiguration config) {
        this.testStartTime = testStartTime;
        this.initWaitTime = initWaitTime;
        this.streamResults = streamResults;
        this.config = config;
        // Must run last because it reads config and streamResults, which are assigned just above.
        recalculateResult();
    }

    public long getAllTransferredBytes() {
        return allTransferredBytes;
    }

    public MeasurementConfiguration getConfig() {
        return config;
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
        long allHttpGetTimes = 0;
        for (TcpDownloadStreamResult streamResult : streamResults) {
            allHttpGetTimes += streamResult.getHttpGetTime();
        }
        // Divides by the configured stream count, not by streamResults.size(). For example, times
        // 30, 40 and 50 with 3 configured streams give 40. A configured count of 0 throws
        // ArithmeticException.
        return allHttpGetTimes / config.getNumberOfParallelDownloadStreams();
    }

    public long getInitWaitTime() {
        return initWaitTime;
    }

    public List<Integer> getLocalPortList() {
        return localPortList;
    }

    public long getMaxPauseTime() {
        return maxPauseTime;
    }

    @Override
    public ResultType getResultType() {
        return ResultType.TCP_DOWNLOAD_RESULT;
    }

    public List<TcpDownloadStreamResult> getStreamResults() {
        return streamResults;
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
        // Derived fields are reset so that a repeated call starts fresh, including localPortList
        // and arryResult.
        localPortList = new ArrayList<>();
        arryResult.setLength(0);
        dataRateAvg = 0L;
        dataRateMax = 0L;
        dataRateMin = 0L;
        expectedTestDuration = 0L;
        testDuration = 0L;
        maxPauseTime = 0L;
        allTransferredBytes = 0L;
        downloadTransferredBytes = 0L;
        valid = true;
        limited = false;

        // There is one slot per millisecond after testStartTime, sized by the first stream's
        // duration plus 20000 ms. For example, 10000 ms gives 30000 slots. Data landing past the
        // last slot is dropped by the break below.
        int testDurationArray = (int) streamResults.get(0).getTestDuration() + 20000;
        long testEndTime = 0L;
        long absoluteTimeStamp;
        long previousTimeStamp;
        long downloadedBytesPerTimeSlice;

        long[] allBytesPerTimeArray = new long[testDurationArray];
        Arrays.fill(allBytesPerTimeArray, 0L);

        // Calculate the transferred bytes for all streams starting from the first one for each 1ms timeslot
        for (TcpDownloadStreamResult streamResult : streamResults) {

            // First get the overall End of test, so till the end of the last stream
            testEndTime = Math.max(testEndTime, streamResult.getTestStartTime().getTime() + streamResult.getTestDuration());
            // Create a list of all local ports used by the single streams
            localPortList.add(streamResult.getLocalPort());

            // Taken from each stream's own counter, independent of the byte maps.
            downloadTransferredBytes += streamResult.getDownloadTransferredBytes();

            // Get the highest measured pause time of all streams
            maxPauseTime = Math.max(maxPauseTime, streamResult.getMaxPauseTime());

            // Normalize downloadByteToTimeMap of each sub stream: its timestamps are relative to its own start,
            // so the offset of its start to the start of the first stream has to be added to each of them
            long normalizeTime = (streamResult.getTestStartTime().getTime() - testStartTime.getTime());

            // Reset for every stream because each map's keys count from that stream's own start.
            previousTimeStamp = 0L;
            // For example, the entries {100:5000, 300:8000} put 50 bytes in each of slots 0-99 and
            // 40 bytes in each of slots 100-299. Long division drops remainders, so the slots can
            // sum to less than the map.
            for (Map.Entry<Long, Long> byteToTimeEntry : streamResult.getDownloadByteToTimeMap().entrySet()) {

                // if there was a pause between two samples, the measured bytes were not transferred immediately
                // but maybe over the whole period since the previous sample. So the bytes of this entry are
                // spread evenly over every millisecond between the previous and the current timestamp.
                // getValue() are the bytes transferred after the pause
                // getKey() is the time until we observed that things were transferred after the pause
                downloadedBytesPerTimeSlice = byteToTimeEntry.getValue() / (byteToTimeEntry.getKey() - previousTimeStamp);

                // Copy the download packets per time from the stream result data structure into the homogeneous
                // array of this class
                for (long timeIndex = previousTimeStamp; timeIndex < byteToTimeEntry.getKey(); timeIndex++) {
                    // A stream that started 150 ms after the first one puts its 0 ms sample into
                    // slot 150.
                    absoluteTimeStamp = timeIndex + normalizeTime;
                    // Stop once the timestamp lies beyond the end of the array
                    if (absoluteTimeStamp >= testDurationArray) {
                        // Only this entry's loop ends. Later entries start even further out, so
                        // each of them breaks at once.
                        break;
                    }
                    // Streams that overlap in time add into the same slot.
                    allBytesPerTimeArray[(int) absoluteTimeStamp] += downloadedBytesPerTimeSlice;
                }
                // Advances even when the loop broke early, so the next entry's spread still starts
                // at this key.
                previousTimeStamp = byteToTimeEntry.getKey();
            }
        }

        // Get the testDuration (get the test end time minus the overall initial test start time)
        this.testDuration = testEndTime - testStartTime.getTime();

        // Logging the array
        for (int i = 0; i < testDurationArray; i++) {
            // Writes one "[ms|bytes]" token per slot, so a 30000-slot array gives a very long
            // string in toString.
            arryResult.append("[" + i + "|" + allBytesPerTimeArray[i] + "] ");
        }

        // Calculate the overall data rate

        // First, get the bytes that were transferred within the period that is equal to the interval time:
        downloadByteToTimeMap = new TreeMap<>();
        // Keys are whole multiples of the import interval up to testDuration. A trailing partial
        // interval is left out. For example, an interval of 500 with a duration of 1800 gives keys
        // 500, 1000 and 1500, and the last 300 ms are not counted.
        for (long timeIndex = config.getImportInterval(); timeIndex <= this.testDuration; timeIndex = timeIndex + config.getImportInterval()) {

            long overallTransferredFullIntervalSize = 0;

            // Sum up the milliseconds from the start of the interval till the interval time
            for (long measureIndex = timeIndex - config.getImportInterval(); measureIndex < timeIndex && measureIndex < testDurationArray; measureIndex++) {

                // Also bounded by the array length, because testDuration can exceed the slots that
                // were allocated.
                overallTransferredFullIntervalSize += allBytesPerTimeArray[(int) measureIndex];

            }
            downloadByteToTimeMap.put(timeIndex, overallTransferredFullIntervalSize);
        }

        // Now calculate the rate for one interval time:
        long intervalSize = config.getImportInterval();
        // 1-based position of the oldest interval still in the window. Its map key is intervalSize
        // * indexWithEntries.
        long indexWithEntries = 1L;

        downloadRateToTimeMap = new TreeMap<>();
        long rateTimer = 0L;
        long rateBytes = 0;
        // Holds the previous key, so the first interval is divided by its key minus 0.
        long startTime = 0L;

        for (Map.Entry<Long, Long> byteToTimeEntry : downloadByteToTimeMap.entrySet()) {

            // bytes of the interval divided by the interval length, converted to Bit/s
            // e.g. byte map -> [2000|800000], data rate -> (800000/2000) * 8 * 1000 = 3200000 Bit/s = 3.2MBit/s
            long dataRate = Math.round(byteToTimeEntry.getValue() * 8.0 * 1000.0 / (byteToTimeEntry.getKey() - startTime));
            // The bytes are scaled to Bit/s before the division by the interval length, so no
            // remainder is lost.
            downloadRateToTimeMap.put(byteToTimeEntry.getKey(), dataRate);
            startTime = byteToTimeEntry.getKey();

            // Get the max and min data rate
            // rateBytes = sum of bytes of the intervals currently in the window
            // rateTimer = sum of time of the intervals currently in the window

            rateTimer = rateTimer + intervalSize;
            rateBytes = rateBytes + byteToTimeEntry.getValue();

            // This is a sliding window of at least 1000 ms. With an interval of 250, the first
            // rate covers 0-1000 and the next covers 250-1250. An interval of 1000 or more makes
            // each single interval a window.
            if (rateTimer >= 1000L) {
                // For example, 2,000,000 bytes times 8000 over 1000 ms gives 16,000,000 Bit/s.
                long pauseDataRate = (rateBytes * 8L * 1000L) / rateTimer;

                if (pauseDataRate > dataRateMax) {
                    dataRateMax = pauseDataRate;
                }
                // The first window sets the minimum, so a window that measured 0 keeps it at 0.
                if (pauseDataRate < dataRateMin || indexWithEntries == 1L) {
                    dataRateMin = pauseDataRate;
                }
                // Drop the oldest interval from the window
                rateTimer = rateTimer - intervalSize;
                // The key always exists, because map keys are exact multiples of the interval.
                rateBytes = rateBytes - downloadByteToTimeMap.get(intervalSize*indexWithEntries);
                indexWithEntries++;
            }
        }

        // Average data rate over the whole test duration
        if (testDuration != 0) {
            // The average covers the whole measured duration and uses the streams' byte counters.
            // For example, 5,000,000 bytes in 4000 ms gives 10,000,000 Bit/s. The average stays 0
            // when the duration is 0.
            dataRateAvg = downloadTransferredBytes * 8L * 1000L / testDuration;
        }

        // Taken from the first stream only.
        expectedTestDuration = streamResults.get(0).getExpectedTestDuration();
        // Always equal to the download bytes after recalculation. The setter can overwrite it
        // until the next call.
        allTransferredBytes = downloadTransferredBytes;
        limited = false;

    }

    public void setAllTransferredBytes(long allTransferredBytes) {
        this.allTransferredBytes = allTransferredBytes;
    }

    public void setDownloadTransferredBytes(long downloadTransferredBytes) {
        this.downloadTransferredBytes = downloadTransferredBytes;
    }

    public void setExpectedTestDuration(long expectedTestDuration) {
        this.expectedTestDuration = expectedTestDuration;
    }

    public void setInitWaitTime(long initWaitTime) {
        this.initWaitTime = initWaitTime;
    }

    public void setLocalPortList(List<Integer> localPortList) {
        this.localPortList = localPortList;
    }

    public void setMaxPauseTime(long maxPauseTime) {
        this.maxPauseTime = maxPauseTime;
    }

    /**
     * Does not recalculate. Call recalculateResult afterwards for the derived values to match.
     */
    public void setStreamResults(List<TcpDownloadStreamResult> streamResults) {
        this.streamResults = streamResults;
    }

    public void setTestDuration(long testDuration) {
        this.testDuration = testDuration;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("--------------------------------------------------------------------------------\n");
        sb.append(TcpDownloadResult.class.getName() + ": \n");
        sb.append("Measurement Time     : " + testStartTime.toString() + "\n");
        sb.append("Measurement Time     : " + testStartTime.getTime() + "\n");
        sb.append("Data Rate AVG        : " + dataRateAvg + " Bit/s\n");
        sb.append("Data Rate MAX        : " + dataRateMax + " Bit/s\n");
        sb.append("Data Rate MIN        : " + dataRateMin + " Bit/s\n");
        sb.append("Init Wait Time       : " + initWaitTime + " ms\n");
        sb.append("Expected Duration    : " + expectedTestDuration + " ms\n");
        sb.append("Real Duration        : " + testDuration + " ms\n");
        sb.append("MAX Pause Time       : " + maxPauseTime + " ms\n");
        sb.append("All transferred Bytes: " + allTransferredBytes + " Bytes\n");
        sb.append("Test Download Bytes  : " + downloadTransferredBytes + " Bytes \n");
        sb.append("Is Test Valid?       : ");
        sb.append(valid ? "valid\n" : "invalid\n");
        sb.append("Is Test Limited?     : ");
        sb.append(limited ? "limited\n" : "unlimited\n");
        sb.append("Tmp Array Map        : ");
        sb.append(arryResult.toString());
        sb.append("\n");
        sb.append("Byte Map             : ");
        for (Map.Entry<Long, Long> byteToTimeEntry : downloadByteToTimeMap.entrySet()) {
            sb.append("[" + byteToTimeEntry.getKey() + "|" + byteToTimeEntry.getValue() + "] ");
        }
        sb.append("\n");

        sb.append("Data Rate Map        : ");
        for (Map.Entry<Long, Long> dataRateEntry : downloadRateToTimeMap.entrySet()) {
            sb.append("[" + dataRateEntry.getKey() + "|" + dataRateEntry.getValue() + "] ");
        }
        sb.append("\n");

        sb.append("Stream Results of complete Download Result\n");
        for (TcpDownloadStreamResult downloadResult : streamResults) {
            sb.append(downloadResult.toString());
        }

        sb.append("--------------------------------------------------------------------------------\n");
        return sb.toString();
    }
}
