/*
 * Collects what is known about one network interface: most values are strings in a single
 * key-value map filled by putProperty, while manufacturer, PCI id and lists of limitations,
 * general information and WLAN records sit in separate fields. Getters read the map by fixed keys
 * and return null when a key was never put. Numeric getters parse the text and return -1 when it
 * is absent, and the WithUnit getters format values for display and return an empty string when
 * absent. Callers must store values under exactly the keys that the getters read.
 */
package ch.dorlavo.speedtest.library.measurement.utils.os;

import ch.dorlavo.speedtest.library.measurement.utils.NetworkInformation;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model to hold information of an network interface
 * 
 */
public class InterfaceInformation {

	/**
	 * Keys are the fixed names the getters look up; putting a key again replaces its earlier
	 * value.
	 */
	private final Map<String, String> properties = new HashMap<String, String>();
	private String manufacturer;
	private String pciId;
	private String interfaceName;
	/**
	 * The three lists are returned directly by their getters, so a caller that adds to or clears a
	 * returned list changes this object.
	 */
	private final List<NetworkLimitations> limit  = new ArrayList<NetworkLimitations>();

	private final List<NetworkInformation> info   = new ArrayList<NetworkInformation>();

	private final List<WlanInformation> wlanInfo = new ArrayList<WlanInformation>();

	public InterfaceInformation(String interfacename) {
		this.interfaceName = interfacename;
	}

	/**
	 * Generic access to any key, including keys that no named getter covers.
	 */
	public final String getProperty(String key) {
		return properties.get(key);
	}

	public final void addInfo(NetworkInformation info) {
		this.info.add(info);
	}

	public final void addLimit(NetworkLimitations limit) {
		this.limit.add(limit);
	}

	public final void addWlanInfo(WlanInformation wlanInfo) {
		this.wlanInfo.add(wlanInfo);
	}

	public final void putProperty(String key, String value) {
		this.properties.put(key, value);
	}

	/**
	 * True only when a wlanMac entry exists; a key stored with a null value still counts, since
	 * HashMap permits null values.
	 */
	public final boolean hasWlanMac() {
		return properties.containsKey("wlanMac");
	}

	/**
	 * Compares the interface MAC with the WLAN MAC ignoring letter case, so "aa:bb" matches
	 * "AA:BB"; the result is false when either value is missing.
	 */
	public final boolean isMacSameAsWlan() {
		if (getMacAddress() == null || getWlanMac() == null) {
			return false;
		}
		return getMacAddress().equalsIgnoreCase(getWlanMac());
	}

	public final boolean hasMobileMac() {
		return properties.containsKey("mobileMac");
	}

	/**
	 * Applies the same rule as the WLAN check, but against the mobile MAC.
	 */
	public final boolean isMacSameAsMobile() {
		if (getMacAddress() == null || getMobileMac() == null) {
			return false;
		}
		return getMacAddress().equalsIgnoreCase(getMobileMac());
	}

	public String getBroadcastAddress() {
		return properties.get("broadcastAddress");
	}

	/**
	 * Returns -1 when no count was stored; text that is not a whole number makes Long.parseLong
	 * throw NumberFormatException.
	 */
	public long getCollisions() {
		String coll = properties.get("collisions");
		if (coll == null) {
			return -1;
		}

		return Long.parseLong(coll);
	}

	public String getDefaultGateway() {
		return properties.get("defaultGateway");
	}

	public String getDefaultGatewayMac() {
		return properties.get("defaultGatewayMac");
	}

	public String getDnsServerIpAddress() {
		return properties.get("dnsServerIpAddress");
	}

	public String getDnsServerName() {
		return properties.get("dnsServerName");
	}

	public String getDnsTestServer() {
		return properties.get("dnsTestServer");
	}

	public List<NetworkInformation> getInfo() {
		return info;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public String getIpv4Address() {
		return properties.get("ipv4Address");
	}

	public String getIpv6Address() {
		return properties.get("ipv6Address");
	}

	public List<NetworkLimitations> getLimit() {
		return limit;
	}

	/**
	 * Reads the linkDetected key, not a key named after the getter.
	 */
	public String getLinkState() {
		return properties.get("linkDetected");
	}

	public String getMacAddress() {
		return properties.get("macAddress");
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getMemory() {
		return properties.get("memory");
	}

	public String getMobileChip() {
		return properties.get("mobileChip");
	}

	public String getMobileClass() {
		return properties.get("mobileClass");
	}

	public String getMobileConnectionName() {
		return properties.get("mobileConnectionName");
	}

	public String getMobileConnectionType() {
		return properties.get("mobileConnectionType");
	}

	public String getMobileMac() {
		return properties.get("mobileMac");
	}

	public String getMobileMcc() {
		return properties.get("mobileMcc");
	}

	public String getMobileMnc() {
		return properties.get("mobileMnc");
	}

	public String getMobileProvider() {
		return properties.get("mobileProvider");
	}

	public String getMobileRscp() {
		return properties.get("mobileRscp");
	}

	/**
	 * Appends a dBm unit, so "-85" becomes "-85 dBm"; the result is an empty string when no RSCP
	 * was stored.
	 */
	public String getMobileRscpWithUnit() {
		if (getMobileRscp() == null) {
			return "";
		}
		return getMobileRscp().concat(" dBm");
	}

	public String getMobileRssi() {
		return properties.get("mobileRssi");
	}

	public String getMobileRssiWithUnit() {
		if (getMobileRssi() == null) {
			return "";
		}
		return getMobileRssi().concat(" dBm");
	}

	public String getMobileSignalPegel() {
		return properties.get("mobileSignalPegel");
	}

	public String getMobileSignalWithUnit() {
		if (getMobileSignalPegel() == null) {
			return "";
		}
		return getMobileSignalPegel().concat(" %");
	}

	/**
	 * As with the counters, -1 marks a missing MTU; "1500" parses to 1500, and non-numeric text
	 * throws NumberFormatException.
	 */
	public int getMtu() {
		String mtu = properties.get("mtu");
		if (mtu == null) {
			return -1;
		}
		return Integer.parseInt(mtu);
	}

	public String getNetmask() {
		return properties.get("netmask");
	}

	public String getPciId() {
		return pciId;
	}

	/**
	 * Appends a megabit-per-second unit to the stored speed, so "100" becomes "100 MBit/s".
	 */
	public String getPhySpeedWithUnit() {
		if (getSpeed() == null) {
			return "";
		}
		return getSpeed().concat(" MBit/s");
	}

	public long getRxBytes() {
		String rx = properties.get("rxBytes");
		if (rx == null) {
			return -1l;
		}
		return Long.parseLong(rx);
	}

	public String getSpeed() {
		return properties.get("speed");
	}

	public long getTxBytes() {
		String tx = properties.get("txBytes");
		if (tx == null) {
			return -1l;
		}
		return Long.parseLong(tx);
	}

	/**
	 * A missing queue length likewise gives -1.
	 */
	public long getTxQueueLength() {
		String queue = properties.get("txQueueLength");
		if (queue == null) {
			return -1l;
		}
		return Long.parseLong(queue);
	}

	public String getWlanChannel() {
		return properties.get("wlanChannel");
	}

	public String getWlanChip() {
		return properties.get("wlanChip");
	}

	public List<WlanInformation> getWlanInfo() {
		return wlanInfo;
	}

	public String getWlanMac() {
		return properties.get("wlanMac");
	}

	public String getWlanRadioType() {
		return properties.get("wlanRadioType");
	}

	public String getWlanResv() {
		return properties.get("wlanResv");
	}

	public String getWlanResvWithUnit() {
		if (getWlanResv() == null) {
			return "";
		}
		return getWlanResv().concat(" MBit/s");
	}

	public String getWlanRouterMac() {
		return properties.get("wlanRouterMac");
	}

	public String getWlanSignalNoise() {
		return properties.get("wlanSignalNoise");
	}

	public String getWlanSignalPegel() {
		return properties.get("wlanSignalPegel");
	}

	public String getWlanSignalWithUnit() {
		if (getWlanSignalPegel() == null) {
			return "";
		}
		return getWlanSignalPegel().concat(" %");
	}

	public String getWlanTranWithUnit() {
		if (getWlanTrans() == null) {
			return "";
		}
		return getWlanTrans().concat(" MBit/s");
	}

	/**
	 * Reads the wlanTran key, which lacks the final s of the getter name.
	 */
	public String getWlanTrans() {
		return properties.get("wlanTran");
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setPciId(String pciId) {
		this.pciId = pciId;
	}

	/**
	 * Shows only the property map; manufacturer, PCI id and the three lists are left out.
	 */
	@Override
	public String toString() {
		return properties.toString();
	}

}
