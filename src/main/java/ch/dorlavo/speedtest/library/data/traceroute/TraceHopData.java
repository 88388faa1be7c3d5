package ch.dorlavo.speedtest.library.data.traceroute;

public class TraceHopData {

	private long hop;

	private String hopHostName;

	private String hopIp;

	private long minIcmp;

	/**
	 * @return the hop
	 */
	public long getHop() {
		return hop;
	}

	/**
	 * @return the hopHostName
	 */
	public String getHopHostName() {
		return hopHostName;
	}

	/**
	 * @return the hopIp
	 */
	public String getHopIp() {
		return hopIp;
	}

	/**
	 * @return the minIcmp
	 */
	public long getMinIcmp() {
		return minIcmp;
	}

	/**
	 * @param hop
	 *            the hop to set
	 */
	public void setHop(long hop) {
		this.hop = hop;
	}

	/**
	 * @param hopHostName
	 *            the hopHostName to set
	 */
	public void setHopHostName(String hopHostName) {
		this.hopHostName = hopHostName;
	}

	/**
	 * @param hopIp
	 *            the hopIp to set
	 */
	public void setHopIp(String hopIp) {
		this.hopIp = hopIp;
	}

	/**
	 * @param minIcmp
	 *            the minIcmp to set
	 */
	public void setMinIcmp(long minIcmp) {
		this.minIcmp = minIcmp;
	}

}
