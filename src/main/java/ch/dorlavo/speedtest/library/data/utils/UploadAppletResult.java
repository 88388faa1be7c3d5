package ch.dorlavo.speedtest.library.data.utils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class UploadAppletResult {

    private List<UploadByteArray> byteArray;
    private Long bytesTotal;

    private Long dataRateAvg;
    private InetAddress localAddress;

    private Long localPort;
    private Long maxPause;
    private InetAddress remoteAddress;

    private Long remotePort;
    private Long timestamp;

    /**
     * @return the byteArray
     */
    public List<UploadByteArray> getByteArray() {
	if (byteArray == null) {
	    byteArray = new ArrayList<UploadByteArray>();
	}
	return byteArray;
    }

    /**
     * @return the bytesTotal
     */
    public Long getBytesTotal() {
	return bytesTotal;
    }

    /**
     * @return the dataRateAvg
     */
    public Long getDataRateAvg() {
	return dataRateAvg;
    }

    /**
     * @return the localAddress
     */
    public InetAddress getLocalAddress() {
	return localAddress;
    }

    /**
     * @return the localPort
     */
    public Long getLocalPort() {
	return localPort;
    }

    /**
     * @return the maxPause
     */
    public Long getMaxPause() {
	return maxPause;
    }

    /**
     * @return the remoteAddress
     */
    public InetAddress getRemoteAddress() {
	return remoteAddress;
    }

    /**
     * @return the remotePort
     */
    public Long getRemotePort() {
	return remotePort;
    }

    /**
     * @return the timestamp
     */
    public Long getTimestamp() {
	return timestamp;
    }

    /**
     * @param byteArray
     *            the byteArray to set
     */
    public void setByteArray(List<UploadByteArray> byteArray) {
	this.byteArray = byteArray;
    }

    /**
     * @param bytesTotal
     *            the bytesTotal to set
     */
    public void setBytesTotal(Long bytesTotal) {
	this.bytesTotal = bytesTotal;
    }

    /**
     * @param dataRateAvg
     *            the dataRateAvg to set
     */
    public void setDataRateAvg(Long dataRateAvg) {
	this.dataRateAvg = dataRateAvg;
    }

    /**
     * @param localAddress
     *            the localAddress to set
     */
    public void setLocalAddress(InetAddress localAddress) {
	this.localAddress = localAddress;
    }

    /**
     * @param localPort
     *            the localPort to set
     */
    public void setLocalPort(Long localPort) {
	this.localPort = localPort;
    }

    /**
     * @param maxPause
     *            the maxPause to set
     */
    public void setMaxPause(Long maxPause) {
	this.maxPause = maxPause;
    }

    /**
     * @param remoteAddress
     *            the remoteAddress to set
     */
    public void setRemoteAddress(InetAddress remoteAddress) {
	this.remoteAddress = remoteAddress;
    }

    /**
     * @param remotePort
     *            the remotePort to set
     */
    public void setRemotePort(Long remotePort) {
	this.remotePort = remotePort;
    }

    /**
     * @param timestamp
     *            the timestamp to set
     */
    public void setTimestamp(Long timestamp) {
	this.timestamp = timestamp;
    }

}
