package ch.dorlavo.speedtest.library.utils.network;

/**
 * Kind of a network adapter.
 */
public enum NetworkAdapterType {
	UNKNOWN, ETHERNET, WLAN, WIRELESS_OTHER, BRIDGE
}
