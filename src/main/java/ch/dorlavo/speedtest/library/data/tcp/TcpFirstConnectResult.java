/*
 * Records one first-connect measurement: its time value, the start time of the test and the IP
 * string used. Nothing is derived, so recalculateResult does nothing and the stored values are
 * only read back or printed.
 */
package ch.dorlavo.speedtest.library.data.tcp;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.ResultType;

import java.util.Date;

@SuppressWarnings("all")
public class TcpFirstConnectResult extends Result {

    /**
     * testStartTime is final and usedIp has no setter, so only firstConnectTime can change after
     * construction.
     */
    private final Date testStartTime;
    private String usedIp;
    private long firstConnectTime;

    public TcpFirstConnectResult(long firstConnectTime, Date testStartTime, String usedIp) {
        this.firstConnectTime = firstConnectTime;
        this.testStartTime = testStartTime;
        this.usedIp = usedIp;
    }

    public long getFirstConnectTime() {
        return firstConnectTime;
    }

    @Override
    public ResultType getResultType() {
        return ResultType.TCP_FIRST_CONNECT_RESULT;
    }

    public Date getTestStartTime() {
        return testStartTime;
    }

    public String getUsedIp() {
        return usedIp;
    }

    /**
     * Left empty because no field depends on another.
     */
    @Override
    public void recalculateResult() {

    }

    public void setFirstConnectTime(long firstConnectTime) {
        this.firstConnectTime = firstConnectTime;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("------------------------------------------------------------\n");
        sb.append(TcpFirstConnectResult.class.getName() + ": \n");
        // toString calls methods on testStartTime, so it fails if the constructor was given null.
        sb.append("Measurement Time   : " + testStartTime.toString() + "\n");
        // The value is printed with an ns unit, so callers should set it in nanoseconds.
        sb.append("First Connect Time : " + firstConnectTime + " ns\n");
        sb.append("Connected to       : " + usedIp + "\n");
        sb.append("------------------------------------------------------------\n");
        return sb.toString();
    }

}
