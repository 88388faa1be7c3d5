/*
 * Mutable holder for one wireless access point's details as text, filled through setters and read
 * back through getters.
 */
package ch.dorlavo.speedtest.library.measurement.utils.os;

/**
 * Model to hold all wlan network informations of an network interface 
 * 
 */
public class BssidInformation {

	/**
	 * Starts as false rather than null, though the setter can still store null.
	 */
	Boolean connectedToBssid = false;
	private String bssid;
	private String channel;
	private String radioType;
	private String signalPegel;

	public BssidInformation() {
	}

	public String getBssid() {
		return bssid;
	}

	public String getChannel() {
		return channel;
	}

	public String getRadioType() {
		return radioType;
	}

	public String getSignalPegel() {
		return signalPegel;
	}

	/**
	 * Appends a percent unit for display, so "78" becomes "78 %"; an unset level yields an empty
	 * string instead of null.
	 */
	public String getSignalPegelWithUnit() {
		if (getSignalPegel() == null) {
			return "";
		}
		return getSignalPegel().concat(" %");
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setConnectedToBssid(Boolean connectedToBssid) {
		this.connectedToBssid = connectedToBssid;
	}

	public void setRadioType(String radioType) {
		this.radioType = radioType;
	}

	public void setSignalPegel(String signalPegel) {
		this.signalPegel = signalPegel;
	}

}
