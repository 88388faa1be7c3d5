/*
 * Holds one DNS test outcome: when it started, two timing values, and the name and address of the
 * server tested. All values come from the constructor; valid starts true and limited false, and
 * nothing in this class changes them. toString prints a framed, column-aligned report with both
 * timings labelled in nanoseconds.
 */
package ch.dorlavo.speedtest.library.data.dns;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.ResultType;

import java.net.InetAddress;
import java.util.Date;

/**
 * The class {@link DnsResult} holds the start time and the measured times of the
 * DNS test. It saves also the tested DNS server and its IP.
 */
public class DnsResult extends Result {
    private final Date testStartTime;
    /**
     * toString prints both timings with a ns unit.
     */
    private long dnsTime1st;
    private long dnsTime2nd;
    private String dnsServer;
    private InetAddress dnsServerIp;
    private boolean valid;
    private boolean limited;

    public DnsResult(Date testStartTime, long dnsTime1st, long dnsTime2nd, String dnsServer, InetAddress dnsServerIp) {
        this.testStartTime = testStartTime;
        this.dnsTime1st = dnsTime1st;
        this.dnsTime2nd = dnsTime2nd;
        this.dnsServer = dnsServer;
        this.dnsServerIp = dnsServerIp;
        // Every constructed result starts as valid and unlimited.
        this.valid = true;
        this.limited = false;
    }

    public String getDnsServer() {
        return dnsServer;
    }

    public InetAddress getDnsServerIp() {
        return dnsServerIp;
    }

    public long getDnsTime1st() {
        return dnsTime1st;
    }

    public long getDnsTime2nd() {
        return dnsTime2nd;
    }

    @Override
    public ResultType getResultType() {
        return ResultType.DNS_RESULT;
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

    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        // Dashed lines open and close the block, with one labelled row per value between them.
        sb.append("--------------------------------------------------------------------------------\n");
        sb.append(DnsResult.class.getName() + ": " + "\n");
        sb.append("Tested Server        : " + dnsServer + "\n");
        sb.append("Tested Server IP     : " + dnsServerIp + "\n");
        sb.append("DNS Time 1st         : " + dnsTime1st + " ns\n");
        sb.append("DNS Time 2nd         : " + dnsTime2nd + " ns\n");
        // Both flags are rendered as words rather than true or false.
        sb.append("Is Test Valid?       : " + (valid ? "valid" : "invalid") + "\n");
        sb.append("Is Test Limited?     : " + (limited ? "limited" : "unlimited") + "\n");
        sb.append("--------------------------------------------------------------------------------\n");

        return sb.toString();
    }
}
