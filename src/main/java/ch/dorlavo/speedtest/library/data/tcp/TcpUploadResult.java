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
 * This is the combined Result of all Upload Streams
 */
public class TcpUploadResult extends Result {

    /**
     * The date when the measurement started on client
     */
    private final Date testStartTime;

    /**
     * Initialisation wait time
     */
    private final long initWaitTime;

    /**
     * The measurement configuration
     */
    private final MeasurementConfiguration config;

    /**
     * This is the List that includes all upload stream results
     */
    private List<TcpUploadStreamResult> streamResults;

    /**
     * A tmp List which will be print to the commandline if needed
     */
    private StringBuilder arryResult = new StringBuilder();
    /**
     * This List will include all ports used during the Measurement
     */
    private List<Integer> localPortList = new ArrayList<>();

    /**
     * Bytes over time
     */
    private SortedMap<Long, Long> uploadByteToTimeMap;

    /**
     * Bits over time
     */
    private SortedMap<Long, Long> uploadRateToTimeMap;

    /**
     * The Real duration of this measurement
     */
    private long testDuration;

    /**
     * The maximum pause time of all streams
     */
    private long maxPauseTime;

    /**
     * The bytes that were transferred
     */
    private long allTransferredBytes;

    /**
     * This is the expected duration
     */
    private long expectedTestDuration;

    /**
     * This indicates if the result is valid
     */
    private boolean valid;

    /**
     * This states if the measurement is limited internally it is at false
     */
    private boolean limited;

    /**
     * This is the average rate of the whole measurement
     */
    private long dataRateAvg;

    /**
     * This is the max rate a second
     */
    private long dataRateMax;

    /**
     * This is the minimum rate a second
     */
    private long dataRateMin;

    /**
     * Will the internals have results from server?
     */
    private boolean availableServerResults;

    /**
     * Minimum data rate with which the server received the bytes
     */
    private long dataRateMinServer;

    /**
     * Maximum data rate with which the server received the bytes
     */
    private long dataRateMaxServer;

    /**
     * Average data rate with which the server received the bytes
     */
    private long dataRateAvgServer;

    /**
     * This is the maximum pause time that server saw
     */
    private long maxPauseTimeServer;

    /**
     * This is the overall sum that the server received
     */
    private long allTransferredBytesServer;

    /**
     * Bytes that were transmitted
     */
    private long uploadTransferredBytes;

    /**
     * Simple Initialisation Constructor
     *
     * @param testStartTime       This is the time where first stream started on Client Side
     * @param initTime            This is the initialisation wait time
     * @param uploadStreamResults A List of Stream Results
     * @param config              The measurement configuration
     */
    public TcpUploadResult(Date testStartTime, long initTime, List<TcpUploadStreamResult> uploadStreamResults, MeasurementConfiguration config) {
        this.testStartTime = testStartTime;
        this.initWaitTime = initTime;
        this.streamResults = uploadStreamResults;
        this.config = config;

        // The server fields stay 0 until their setters are called; recalculateResult never touches
        // them.
        this.dataRateAvgServer = 0;
        this.dataRateMaxServer = 0;
        this.dataRateMinServer = 0;
        this.allTransferredBytesServer = 0;
        this.maxPauseTimeServer = 0;

        // Runs with the stream list as given, so it must hold at least one stream or
        // recalculateResult fails on get(0).
        recalculateResult();
    }

    @SuppressWarnings("unused")
    public long getAllTransferredBytes() {
        return allTransferredBytes;
    }

    @SuppressWarnings("unused")
    public long getAllTransferredBytesServer() {
        return allTransferredBytesServer;
    }

    @SuppressWarnings("unused")
    public MeasurementConfiguration getConfig() {
        return config;
    }

    @SuppressWarnings("unused")
    public long getDataRateAvg() {
        return dataRateAvg;
    }

    @SuppressWarnings("unused")
    public long getDataRateAvgServer() {
        return dataRateAvgServer;
    }

    @SuppressWarnings("unused")
    public long getDataRateMax() {
        return dataRateMax;
    }

    @SuppressWarnings("unused")
    public long getDataRateMaxServer() {
        return dataRateMaxServer;
    }

    @SuppressWarnings("unused")
    public long getDataRateMin() {
        return dataRateMin;
    }

    @SuppressWarnings("unused")
    public long getDataRateMinServer() {
        return dataRateMinServer;
    }

    @SuppressWarnings("unused")
    public long getExpectedTestDuration() {
        return expectedTestDuration;
    }

    public long getInitWaitTime() {
        return initWaitTime;
    }

    @SuppressWarnings("unused")
    public List<Integer> getLocalPortList() {
        return localPortList;
    }

    @SuppressWarnings("unused")
    public long getMaxPauseTime() {
        return maxPauseTime;
    }

    public long getMaxPauseTimeServer() {
        return maxPauseTimeServer;
    }

    @Override
    public ResultType getResultType() {
        return ResultType.TCP_UPLOAD_RESULT;
    }

    @SuppressWarnings("unused")
    public List<TcpUploadStreamResult> getStreamResults() {
        return streamResults;
    }

    @SuppressWarnings("unused")
    public long getTestDuration() {
        return testDuration;
    }

    public Date getTestStartTime() {
        return testStartTime;
    }

    @SuppressWarnings("unused")
    public SortedMap<Long, Long> getUploadByteToTimeMap() {
        return uploadByteToTimeMap;
    }

    @SuppressWarnings("unused")
    public SortedMap<Long, Long> getUploadRateToTimeMap() {
        return uploadRateToTimeMap;
    }

    public long getUploadTransferredBytes() {
        return uploadTransferredBytes;
    }

    @SuppressWarnings("unused")
    public boolean isAvailableServerResults() {
        return availableServerResults;
    }

    @SuppressWarnings("unused")
    public boolean isLimited() {
        return limited;
    }

    @SuppressWarnings("unused")
    public boolean isValid() {
        return valid;
    }

    /**
     * This will recalculate the results if the upper layer sais so
     */
    @Override
    public void recalculateResult() {
        // Resets the totals, the port list and the debug text before they are built again.
        this.localPortList = new ArrayList<>();
        this.arryResult.setLength(0);
        this.dataRateAvg = 0;
        this.dataRateMax = 0;
        this.dataRateMin = 0;
        this.expectedTestDuration = 0;
        this.testDuration = 0;
        this.maxPauseTime = 0;
        this.allTransferredBytes = 0;
        this.uploadTransferredBytes = 0;
        this.valid = true;
        this.limited = false;

        final int arraySizeExtension = 20000;
        // One slot per millisecond of the common timeline, sized from the first stream's duration
        // plus 20000 spare slots; a first stream of 10000 ms gives 30000 slots.
        int arraySize = (int) streamResults.get(0).getTestDuration() + arraySizeExtension;
        long absMaxTime = 0;
        long[] arrayResult = new long[arraySize];
        Arrays.fill(arrayResult, 0);
        for (TcpUploadStreamResult item : streamResults) {
            // Keeps the latest stream end in epoch milliseconds; the real test duration is
            // measured from the overall start to this point.
            absMaxTime = Math.max(absMaxTime, item.getTestStartTime().getTime() + item.getTestDuration());
            localPortList.add(item.getLocalPort());
            uploadTransferredBytes += item.getUploadTransferredBytes();
            maxPauseTime = Math.max(maxPauseTime, item.getMaxPauseTime());
            long tmpPos = 0;
            // Offset of this stream on the common timeline. The code needs testStartTime to be no
            // later than any stream's start, since a negative offset would index below slot 0.
            long timeDiffFromStart = (item.getTestStartTime().getTime() - this.testStartTime.getTime());
            // spread the bytes of each interval evenly over its milliseconds on the common timeline
            for (Map.Entry<Long, Long> dataRatePair : item.getUploadByteToTimeMap().entrySet()) {
                // Keys are cumulative milliseconds since the stream start, and values are the
                // bytes of the interval ending at that key. Integer division drops the remainder:
                // 1000 bytes over 300 ms put 3 bytes in each slot and leave out 100. A first key
                // of 0, or a key equal to the one before, divides by zero.
                long tmpValue = dataRatePair.getValue() / (dataRatePair.getKey() - tmpPos);
                while (tmpPos < dataRatePair.getKey()) {
                    // Slots past the end of the array are dropped. The break only leaves this
                    // interval, and the next line still moves tmpPos forward.
                    if ((tmpPos + timeDiffFromStart) < arraySize)
                        arrayResult[(int) (tmpPos + timeDiffFromStart)] += tmpValue;
                    else break;
                    tmpPos++;
                }
                tmpPos = dataRatePair.getKey();
            }
        }
        // Based on the latest stream end, not on the first stream's duration that sized the array.
        this.testDuration = absMaxTime - testStartTime.getTime();
        // Writes every millisecond slot into the debug text that toString prints, so this grows
        // with the array size.
        for (int i = 0; i < arraySize; i++) {
            arryResult.append("[").append(i).append("|").append(arrayResult[i]).append("] ");
        }

        uploadByteToTimeMap = new TreeMap<>();
        // The import interval must be positive; with 0 the loop below never moves forward.
        long index = config.getImportInterval();
        // Each bucket is keyed by its end time. A last partial interval is left out: interval 100
        // with duration 1050 gives keys 100 to 1000, and slots 1000 to 1049 are not counted.
        while (index <= this.testDuration) {
            long tmpTime = index - config.getImportInterval();
            long sumOfInterval = 0;
            while (tmpTime < index && tmpTime < arraySize) {
                sumOfInterval += arrayResult[(int) tmpTime];
                tmpTime++;
            }
            uploadByteToTimeMap.put(index, sumOfInterval);
            index += config.getImportInterval();
        }

        long millisecondsPerInterval = config.getImportInterval();
        long nextStop = 1;
        uploadRateToTimeMap = new TreeMap<>();
        long tempTime = 0;
        long windowMillis = 0;
        long tempByteSum = 0;
        for (Map.Entry<Long, Long> item : uploadByteToTimeMap.entrySet()) {
            // The bytes are scaled to bits per second before the division: 12345 bytes over
            // 100 ms gives 987600 bit/s.
            long tempRate = Math.round(item.getValue() * 8.0 * 1000.0 / (item.getKey() - tempTime));
            uploadRateToTimeMap.put(item.getKey(), tempRate);

            tempTime = item.getKey();
            windowMillis += millisecondsPerInterval;
            tempByteSum += item.getValue();
            // sliding one-second window for the min and max data rate
            if (windowMillis >= 1000) {
                // The bytes are scaled to bit/s before dividing by the window length.
                long tmp = (tempByteSum * 8 * 1000) / windowMillis;
                if (tmp > dataRateMax) dataRateMax = tmp;
                // The first window sets the minimum, so a window that measured 0 keeps it at 0.
                if (tmp < dataRateMin || nextStop == 1) dataRateMin = tmp;
                windowMillis -= millisecondsPerInterval;
                // The oldest bucket's key is nextStop times the interval, which matches the keys
                // built above because they are exact multiples of the interval.
                tempByteSum -= uploadByteToTimeMap.get(nextStop * millisecondsPerInterval);
                nextStop++;
            }
        }

        // Average over the whole real duration: 12,500,000 bytes in 10,000 ms give 10,000,000
        // bit/s. A duration of 0 leaves the average at 0.
        if (testDuration != 0) dataRateAvg = (uploadTransferredBytes * 8 * 1000) / testDuration;
        // The expected duration is taken only from the first stream.
        this.expectedTestDuration = streamResults.get(0).getExpectedTestDuration();
        this.allTransferredBytes = this.uploadTransferredBytes;
        this.limited = false;
    }

    @SuppressWarnings("unused")
    public void setAllTransferredBytes(long allTransferredBytes) {
        this.allTransferredBytes = allTransferredBytes;
    }

    @SuppressWarnings("unused")
    public void setAllTransferredBytesServer(long allTransferredBytesServer) {
        this.allTransferredBytesServer = allTransferredBytesServer;
    }

    @SuppressWarnings("unused")
    public void setAvailableServerResults(boolean availableServerResults) {
        this.availableServerResults = availableServerResults;
    }

    @SuppressWarnings("unused")
    public void setDataRateAvgServer(long dataRateAvgServer) {
        this.dataRateAvgServer = dataRateAvgServer;
    }

    @SuppressWarnings("unused")
    public void setDataRateMaxServer(long dataRateMaxServer) {
        this.dataRateMaxServer = dataRateMaxServer;
    }

    @SuppressWarnings("unused")
    public void setDataRateMinServer(long dataRateMinServer) {
        this.dataRateMinServer = dataRateMinServer;
    }

    @SuppressWarnings("unused")
    public void setExpectedTestDuration(long expectedTestDuration) {
        this.expectedTestDuration = expectedTestDuration;
    }

    @SuppressWarnings("unused")
    public void setLocalPortList(List<Integer> localPortList) {
        this.localPortList = localPortList;
    }

    @SuppressWarnings("unused")
    public void setMaxPauseTime(long maxPauseTime) {
        this.maxPauseTime = maxPauseTime;
    }

    @SuppressWarnings("unused")
    public void setMaxPauseTimeServer(long maxPauseTimeServer) {
        this.maxPauseTimeServer = maxPauseTimeServer;
    }

    @SuppressWarnings("unused")
    public void setStreamResults(List<TcpUploadStreamResult> streamResults) {
        this.streamResults = streamResults;
    }

    @SuppressWarnings("unused")
    public void setTestDuration(long testDuration) {
        this.testDuration = testDuration;
    }

    @SuppressWarnings("unused")
    public void setUploadTransferredBytes(long uploadTransferredBytes) {
        this.uploadTransferredBytes = uploadTransferredBytes;
    }

    @SuppressWarnings("unused")
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Will print the complete object
     *
     * @return The string Object of this complete object that will draw the whole object
     */
    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("--------------------------------------------------------------------------------\n")

                .append(TcpUploadResult.class.getName()).append(": \n")

                .append("Measurement Time            : ").append(testStartTime.toString()).append("\n")
                .append("Data Rate AVG               : ").append(dataRateAvg).append(" Bit/s\n")
                .append("Data Rate MAX               : ").append(dataRateMax).append(" Bit/s\n")
                .append("Data Rate MIN               : ").append(dataRateMin).append(" Bit/s\n")
                .append("Data Rate AVG Server        : ").append(dataRateAvgServer).append(" Bit/s\n")
                .append("Data Rate MAX Server        : ").append(dataRateMaxServer).append(" Bit/s\n")
                .append("Data Rate MIN Server        : ").append(dataRateMinServer).append(" Bit/s\n")

                .append("Init Wait Time              : ").append(initWaitTime).append(" ms\n")
                .append("Expected Duration           : ").append(expectedTestDuration).append(" ms\n")
                .append("Real Duration               : ").append(testDuration).append(" ms\n")
                .append("MAX Pause Time              : ").append(maxPauseTime).append(" ms\n")
                .append("MAX Pause Time Server       : ").append(maxPauseTimeServer).append(" ms\n")

                .append("All transferred Bytes       : ").append(allTransferredBytes).append(" Bytes\n")
                .append("All transferred Bytes Server: ").append(allTransferredBytesServer).append(" Bytes\n")
                .append("Test Upload Bytes           : ").append(uploadTransferredBytes).append(" Bytes \n")

                .append("Is Test Valid?              : ").append(valid ? "valid\n" : "invalid\n")
                .append("Is Test Limited?            : ").append(limited ? "limited\n" : "unlimited\n")

                .append("Tmp Array Map               : ").append(arryResult.toString()).append("\n")
                .append("Byte Map                    : ");
        // The maps are always built by the constructor's recalculation, so they are not null here.
        for (Map.Entry<Long, Long> item : uploadByteToTimeMap.entrySet()) {
            strBuilder.append("[")
                    .append(item.getKey())
                    .append("|")
                    .append(item.getValue())
                    .append("] ");
        }
        strBuilder.append("\n");
        strBuilder.append("Data Rate Map               : ");
        for (Map.Entry<Long, Long> item : uploadRateToTimeMap.entrySet()) {
            strBuilder.append("[")
                    .append(item.getKey())
                    .append("|")
                    .append(item.getValue())
                    .append("] ");
        }
        strBuilder.append("\n");

        strBuilder.append("Stream Results of complete Upload Result\n");
        for (TcpUploadStreamResult item : streamResults) {
            strBuilder.append(item.toString());
        }
        strBuilder.append("--------------------------------------------------------------------------------\n");

        return strBuilder.toString();
    }
}
