/*
 * Base for OS-specific tasks that gather interface information. Subclasses supply one
 * InterfaceInformation and parse adapter JSON into it, and the shared code wraps that result in a
 * list and fills in its MAC address. updateMacAddress picks one address of the interface and asks
 * NetworkUtils for the MAC of that host.
 */
package ch.dorlavo.speedtest.library.utils.network;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.os.OsTask;

import java.util.List;

public abstract class InterfaceInformationTaskShared implements OsTask {
	
	private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(InterfaceInformationTaskShared.class.getName()); 	
	
	/**
	 * Defaults to false, so when an interface has both an IPv4 and an IPv6 address, the IPv4 one
	 * is used for the MAC lookup; subclasses can change it.
	 */
	protected Boolean isRefSerIpv6 = Boolean.FALSE;

	public abstract InterfaceInformation getInterfaceInformation();

	/**
	 * Adds the adapters described by the OS tool's JSON output to the interface information.
	 */
	public abstract void parseNetworkAdapter(String jsonContent, InterfaceInformation interfaceInformation);

	/**
	 * Wraps the single subclass result in an immutable one-element list; List.of throws
	 * NullPointerException if getInterfaceInformation returns null.
	 */
	public List<InterfaceInformation> getInterfaceInformations() {
		return List.of(getInterfaceInformation());
	}

	public void updateMacAddress(InterfaceInformation interfaceInformation) {
		String ipAddress = null;
		// Uses whichever address family is present alone, or the flag-selected one when both
		// exist.
		if (interfaceInformation.getIpv6Address() != null && interfaceInformation.getIpv4Address() == null) ipAddress = interfaceInformation.getIpv6Address();
		else if (interfaceInformation.getIpv6Address() == null && interfaceInformation.getIpv4Address() != null) ipAddress = interfaceInformation.getIpv4Address();
		else if (interfaceInformation.getIpv6Address() != null && interfaceInformation.getIpv4Address() != null) {
			if (isRefSerIpv6) ipAddress = interfaceInformation.getIpv6Address();
			else ipAddress = interfaceInformation.getIpv4Address();
		} else {
			// With neither address there is no host to look up, so macAddress is left unchanged.
			LOGGER.info("unable to updated macAddress - no IPv6 or IPv4 address found.");
			return;
		}
		// update MAC-Address
		interfaceInformation.setValue("macAddress", ch.dorlavo.speedtest.library.measurement.utils.NetworkUtils.getMacAddressForHost(ipAddress));
	}
}
