/*
 * Wraps the list of traceroute hops recorded for one test start time and derives the hop count
 * from the size of that list. The constructor marks the result valid and then runs
 * recalculateResult, so the list must not be null. If the list returned by getTraceHopList is
 * changed later, hopCount stays stale until recalculateResult runs again. toString prints one
 * tab-separated line for each hop.
 */
package ch.dorlavo.speedtest.library.data.traceroute;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.ResultType;

import java.util.Date;
import java.util.List;

public class TraceRouteResult extends Result {

    /**
     * Timestamp of the test start.
     */
    private final Date testStartTime;

    /**
     * general result information
     */
    private long hopCount;
    private List<TraceHopData> traceHopList;

    /**
     * statistical information
     */
    private boolean valid;

    public TraceRouteResult(Date testStartTime, List<TraceHopData> traceHopList) {
	this.testStartTime = testStartTime;

	// valid is set to true here, and nothing in this class changes it, even when the hop list is
	// empty.
	this.valid = true;
	this.traceHopList = traceHopList;

	recalculateResult();
    }

    /**
     * @return the hopCount
     */
    public long getHopCount() {
	return hopCount;
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.dorlavo.speedtest.library.data.Result#getResultType()
     */
    @Override
    public ResultType getResultType() {
	return ResultType.TRACEROUTE_RESULT;
    }

    /**
     * @return the testStartTime
     */
    public Date getTestStartTime() {
	return testStartTime;
    }

    /**
     * @return the traceHopList
     */
    public List<TraceHopData> getTraceHopList() {
	return traceHopList;
    }

    /**
     * @return the valid
     */
    public boolean isValid() {
	return valid;
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.dorlavo.speedtest.library.data.Result#recalculateResult()
     */
    @Override
    public void recalculateResult() {

	// calculate hop count
	this.hopCount = traceHopList.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append("--------------------------------------------------------------------------------\n");
	sb.append(TraceRouteResult.class.getName() + ": \n");
	sb.append("hopCount             : " + hopCount + "\n");
	sb.append("Is Test Valid?       : ");
	sb.append((valid ? "valid\n" : "invalid\n"));
	sb.append("Traceroute Hops      :\n");
	// Each hop line shows the hop number, the host name, the IP in brackets and the minimum ICMP
	// value labelled in nanoseconds; a null name or IP prints as "null" through string
	// concatenation.
	for (TraceHopData hop : traceHopList) {
	    sb.append("\t" + hop.getHop());
	    sb.append("\t" + hop.getHopHostName());
	    sb.append("\t[" + hop.getHopIp() + "]");
	    sb.append("\t" + hop.getMinIcmp() + " ns");
	    sb.append("\n");
	}
	sb.append("--------------------------------------------------------------------------------\n");
	return sb.toString();
    }
}
