/*
 * Collects the values that describe the remote side of a measurement: the client's host name, its
 * local and public addresses, the server address, a remote timestamp, TCP parameters and a flag
 * for Web100 errors. Every field has a getter and a setter, and none of them checks or converts
 * its value. The TCP MSS starts at 1460, the other TCP fields at 0, and the Web100 error flag at
 * true. toString formats these values as the nested block of MeasurementConfiguration's report.
 */
package ch.dorlavo.speedtest.library.measurement.configuration;

public class MeasurementRemoteValues {

    private String hostName;
    private String localIp4;
    private String localIp6;
    private String publicIp;
    private int remoteTimestamp;
    private String serverIp;
    /**
     * Starts at 1460 instead of 0, so a report printed before any setter runs shows 1460 for the
     * MSS and 0 for each window, scale and SACK value.
     */
    private int tcpMss = 1460;
    private int tcpRwinResv = 0;
    private int tcpWscaleResv = 0;
    private int tcpRwinSent = 0;
    private int tcpWscaleSent = 0;
    private int tcpSack = 0;

    /**
     * Starts as true, so the report says "Error" until setWeb100Error(false) is called.
     */
    private boolean web100Error = true;

    public String getHostName() {
        return hostName;
    }

    public String getLocalIp4() {
        return localIp4;
    }

    public String getLocalIp6() {
        return localIp6;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public int getRemoteTimestamp() {
        return remoteTimestamp;
    }

    public String getServerIp() {
        return serverIp;
    }

    public int getTcpMss() {
        return tcpMss;
    }

    public int getTcpRwinResv() {
        return tcpRwinResv;
    }

    public int getTcpRwinSent() {
        return tcpRwinSent;
    }

    public int getTcpSack() {
        return tcpSack;
    }

    public int getTcpWscaleResv() {
        return tcpWscaleResv;
    }

    public int getTcpWscaleSent() {
        return tcpWscaleSent;
    }

    public boolean isWeb100Error() {
        return web100Error;
    }

    public void setHostName(final String hostName) {
        this.hostName = hostName;
    }

    public void setLocalIp4(final String localIp4) {
        this.localIp4 = localIp4;
    }

    public void setLocalIp6(final String localIp6) {
        this.localIp6 = localIp6;
    }

    public void setPublicIp(final String publicIp) {
        this.publicIp = publicIp;
    }

    public void setRemoteTimestamp(final int remoteTimestamp) {
        this.remoteTimestamp = remoteTimestamp;
    }

    public void setServerIp(final String serverIp) {
        this.serverIp = serverIp;
    }

    public void setTcpMss(final int tcpMss) {
        this.tcpMss = tcpMss;
    }

    public void setTcpRwinResv(final int tcpRwinResv) {
        this.tcpRwinResv = tcpRwinResv;
    }

    public void setTcpRwinSent(final int tcpRwinSent) {
        this.tcpRwinSent = tcpRwinSent;
    }

    public void setTcpSack(final int tcpSack) {
        this.tcpSack = tcpSack;
    }

    public void setTcpWscaleResv(final int tcpWscaleResv) {
        this.tcpWscaleResv = tcpWscaleResv;
    }

    public void setTcpWscaleSent(final int tcpWscaleSent) {
        this.tcpWscaleSent = tcpWscaleSent;
    }

    public void setWeb100Error(final boolean web100Error) {
        this.web100Error = web100Error;
    }

    /**
     * Prints every field except remoteTimestamp; String fields that were never set print as
     * "null".
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("------------------------------------------------------------\n");
        sb.append(MeasurementRemoteValues.class.getName() + ": \n");
        sb.append("TCP MSS            : " + tcpMss + "\n");
        sb.append("TCP RWin Resv      : " + tcpRwinResv + "\n");
        sb.append("TCP WScale Resv    : " + tcpWscaleResv + "\n");
        sb.append("TCP RWin Sent      :  " + tcpRwinSent + "\n");
        sb.append("TCP WScale Sent    : " + tcpWscaleSent + "\n");
        sb.append("TCP SACK           : " + tcpSack + "\n");
        sb.append("Server IP          : " + serverIp + "\n");
        sb.append("Public IP          : " + publicIp + "\n");
        sb.append("Local IPv4         : " + localIp4 + "\n");
        sb.append("Local IPv6         : " + localIp6 + "\n");
        sb.append("Client Hostname    : " + hostName + "\n");
        sb.append("Is Web100 Error?   : " + (web100Error ? "Error\n" : "No Error\n"));
        sb.append("------------------------------------------------------------\n");
        return sb.toString();
    }
}
