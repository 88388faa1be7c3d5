package ch.dorlavo.speedtest.library.data.tcp;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.ResultType;

import java.util.function.Consumer;
import java.util.function.Supplier;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This is the Result Class for a complete RTT Measurement
 */
public class TcpRttResult extends Result {

    /**
     * The date when the measurement started on client
     */
    private final Date testStartTime;
    /**
     * The port to which the tcp ping request is done
     */
    private final int testPort;

    /**
     * The RTT Average in ns
     */
    private long rttAvg;

    /**
     * The RTT Maximum in ns
     */
    private long rttMax;

    /**
     * The RTT Minimum in ns
     */
    private long rttMin;

    /**
     * The Jitter Average in ns
     */
    private long jitterAvg;

    /**
     * The Jitter Maximum in ns
     */
    private long jitterMax;

    /**
     * The Jitter Minimum in ns
     */
    private long jitterMin;

    /**
     * List of all RTT Times
     */
    private List<Long> rttList;

    /**
     * List of all Jitter Times
     */
    private List<Long> jitterList;

    /**
     * This indicates if the Test is Limited
     */
    private boolean limited;

    /**
     * This indicates if the Test is valid
     */
    private boolean valid;

    /**
     * The total Duration in ms
     */
    private long testDuration;

    /**
     * The Count of Ping Request's sent
     */
    private long pingCount;

    /**
     * Indicates if there was a loss
     */
    private boolean packetLoss;

    /**
     * Packagecount of lost packets
     */
    private long lostPackets;

    /**
     * This is the used IP Address
     */
    private String usedIp;

    /**
     * This is the RTT Result Constructor
     *
     * @param testStartTime The Time when the measurement started
     * @param testDuration  The total measurement duration
     * @param testPort      The port which was used by the tests
     * @param rttList       The complete list with all Round Trip Times
     * @param jitterList    The complete list with all Jitter Times Between them
     * @param pingCount     The count of the Ping Request sent
     * @param packetLoss    Indicates if there are lost packets
     * @param lostPackets   The count of the lost packets
     * @param ip            The IP address that was connected to
     */
    public TcpRttResult(Date testStartTime, long testDuration, int testPort, List<Long> rttList, List<Long> jitterList, long pingCount, boolean packetLoss, long lostPackets, String ip) {
        this.testStartTime = testStartTime;
        this.testDuration = testDuration;
        this.testPort = testPort;
        this.rttList = rttList;
        this.jitterList = jitterList;
        this.pingCount = pingCount;
        this.packetLoss = packetLoss;
        this.lostPackets = lostPackets;
        this.usedIp = ip;
        // Starts as invalid; only the RTT pass in recalculateResult sets it to true, and only when
        // the RTT list has a positive entry.
        this.valid = false;
        // The min, max and average fields start at 0 here, and recalculate treats 0 as "no value
        // yet".
        recalculateResult();
    }

    /**
     * This private Method will recalculate to latency values MIN MAX AVG all depending on Jitter or RTT list
     *
     * @param list        The timelist thats has to be calculated
     * @param minGetter   Getter for the current Min Time
     * @param minSetter   Setter for the new Min Time
     * @param maxGetter   Getter for the current Max Time
     * @param maxSetter   Setter for the new Max Time
     * @param avgSetter   Setter for the new Avg Time
     * @param validSetter Setter for ResultObject Validate the Object
     */
    private void recalculate(List<Long> list, Supplier<Long> minGetter, Consumer<Long> minSetter, Supplier<Long> maxGetter, Consumer<Long> maxSetter, Consumer<Long> avgSetter, Consumer<Boolean> validSetter) {
        // The sum is kept as a double so that the division below gives a fractional average, which
        // is then rounded.
        double sum = 0;
        int countValuableEntries = 0;
        minSetter.accept(0L);
        maxSetter.accept(0L);
        avgSetter.accept(0L);
        validSetter.accept(false);
        // A null list fails here, and a null entry fails on unboxing in the comparison below.
        for (Long item : list) {
            // Only positive entries count, so zeros and negative values are left out of the sum,
            // min, max and count.
            if (item > 0) {
                sum += item;
                // Min and max are reset to 0 above, so only entries of this list set the range.
                if (item > maxGetter.get()) maxSetter.accept(item);
                // A current min of 0 means "unset", so the first positive entry always becomes the
                // min.
                if (item < minGetter.get() || minGetter.get() == 0) minSetter.accept(item);
                countValuableEntries++;
            }
        }

        // Entries 10, 0, 30 give sum 40 over 2 counted entries, so the average is 20. A list that
        // is empty or holds only non-positive entries leaves the average at 0 and valid false.
        if (countValuableEntries > 0) {
            validSetter.accept(true);
            avgSetter.accept(Math.round(sum / countValuableEntries));
        }
    }

    /**
     * Getter for the Jitter's Avg Time
     *
     * @return Average Time in ns
     */
    public long getJitterAvg() {
        return jitterAvg;
    }

    /**
     * Getter for the List of all jitter times
     *
     * @return list as dynamic sized array
     */
    public List<Long> getJitterList() {
        // Returns the stored list itself, so changes made through it are seen here but do not
        // update the derived values until recalculateResult runs.
        return jitterList;
    }

    /**
     * Getter to get the Max Time of the list of jitter times
     *
     * @return Max Time in ns
     */
    public long getJitterMax() {
        return jitterMax;
    }

    /**
     * Getter to get the Min Time of the list of jitter times
     *
     * @return Min Time in ns
     */
    public long getJitterMin() {
        return jitterMin;
    }

    @SuppressWarnings("unused")
    public long getLostPackets() {
        return lostPackets;
    }

    /**
     * This evaluates the packet loss relative to the ping count
     *
     * @return lost packets divided by the ping count
     */
    @SuppressWarnings("unused")
    public double getPacketLossInPercent() {
        // Gives a fraction, not a value times 100: 3 lost of 100 sent gives 0.03. With a ping
        // count of 0, this gives NaN for 0 lost and Infinity for more.
        return (double) lostPackets / pingCount;
    }

    @SuppressWarnings("unused")
    public long getPingCount() {
        return pingCount;
    }

    /**
     * ResultType Getter needed for Output
     * Needed to be Implementend to extend Result
     *
     * @return ResultType as ENUM
     */
    @Override
    public ResultType getResultType() {
        return ResultType.TCP_RESPONSETIME_RESULT;
    }

    /**
     * Getter for gaining Averange Rtt Time
     *
     * @return Rtt's Average Time
     */
    public long getRttAvg() {
        return rttAvg;
    }

    /**
     * Getter for the now finalised List of Rtt times
     *
     * @return A Dynamic sized long array with all times
     */
    public List<Long> getRttList() {
        return rttList;
    }

    public long getRttMax() {
        return rttMax;
    }

    public long getRttMin() {
        return rttMin;
    }

    /**
     * Returns whether the result is valid
     *
     * @return is Object Valid
     */
    public boolean isValid() {
        return valid;
    }

    public long getTestDuration() {
        return testDuration;
    }

    public int getTestPort() {
        return testPort;
    }

    public Date getTestStartTime() {
        return testStartTime;
    }

    /**
     * Returns whether the test is limited
     *
     * @return Limitation as Boolean
     */
    public boolean isLimited() {
        return limited;
    }

    /**
     * Return Loss States
     *
     * @return has there been a loss
     */
    public boolean isPacketLoss() {
        return packetLoss;
    }

    /**
     * Will Recalculate All internal Results if Upper logic say so
     */
    @Override
    public void recalculateResult() {
        // Only the RTT pass decides validity. The jitter pass gets a setter that does nothing, so
        // an empty jitter list never changes valid.
        recalculate(rttList, () -> rttMin, x -> rttMin = x, () -> rttMax, x -> rttMax = x, x -> rttAvg = x, x -> valid = x);
        recalculate(jitterList, () -> jitterMin, x -> jitterMin = x, () -> jitterMax, x -> jitterMax = x, x -> jitterAvg = x, x -> {
        });
        // The limited flag is always false after a recalculation.
        limited = false;
    }

    /**
     * Setter to set the jitter list
     */
    public void setJitterList(List<Long> jitterList) {
        // Does not recalculate; min, max and average keep their old values until recalculateResult
        // is called.
        this.jitterList = jitterList;
    }

    /**
     * Setter to set the Internal RTT's list
     *
     * @param rttList A List of all RTT Times complete!
     */
    public void setRttList(List<Long> rttList) {
        // Does not recalculate; min, max and average keep their old values until recalculateResult
        // is called.
        this.rttList = rttList;
    }

    /**
     * Setter for the measurement duration
     */
    public void setTestDuration(long testDuration) {
        this.testDuration = testDuration;
    }

    /**
     * Console Writer and String Representer
     *
     * @return String representation
     */
    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("--------------------------------------------------------------------------------\n")

                .append(TcpRttResult.class.getName()).append(": \n")

                .append("RTT AVG             : ").append(rttAvg).append(" ns\n")
                .append("RTT MAX             : ").append(rttMax).append(" ns\n")
                .append("RTT MIN             : ").append(rttMin).append(" ns\n")

                .append("Jitter AVG          : ").append(jitterAvg).append(" ns\n")
                .append("Jitter MAX          : ").append(jitterMax).append(" ns\n")
                .append("Jitter MIN          : ").append(jitterMin).append(" ns\n")

                .append("Real Duration       : ").append(testDuration).append(" ms\n")
                .append("Connected to        : ").append(usedIp).append("\n")
                .append("Test Port           : ").append(testPort).append("\n")
                .append("Packet Count        : ").append(pingCount).append("\n")
                .append("Has Test PacketLoss?: ").append(packetLoss ? "yes\n" : "no\n")
                .append("Packets lost        : ").append(lostPackets).append("\n")
                .append("Is Test Valid?      : ").append(valid ? "valid\n" : "invalid\n")
                .append("Is Test Limited?    : ").append(limited ? "limited\n" : "unlimited\n")

                .append("RTT LIST            : ");
        for (Long item : rttList) strBuilder.append("[")
                .append(item)
                .append("] ");
        strBuilder.append("\n");
        strBuilder.append("Jitter LIST         : ");
        for (Long item : jitterList) strBuilder.append("[")
                .append(item)
                .append("] ");
        strBuilder.append("\n");
        strBuilder.append("--------------------------------------------------------------------------------\n");

        return strBuilder.toString();
    }
}
