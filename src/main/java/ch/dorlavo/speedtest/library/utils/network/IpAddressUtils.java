/*
 * Resolves a host name once, at construction, and keeps at most one IPv4 and one IPv6 socket
 * address for it, both carrying the given port or 80. getIPAddress and getSocketAddress prefer the
 * IPv6 entry only when NetworkUtils reports a public IPv6 address on this machine, and otherwise
 * fall back to IPv4. The per-family getters return the stored value or null.
 */
package ch.dorlavo.speedtest.library.utils.network;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Container class for InetSocketAddress - Ipv4 and Ipv6
 * 
 */
public class IpAddressUtils {

	/**
	 * Port used by the one-argument constructor.
	 */
	private static final Integer DEFAULT_PORT = 80;
	private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(IpAddressUtils.class.getName());
	private InetSocketAddress socketAddressV4 = null;
	private InetSocketAddress socketAddressV6 = null;
	private Integer port = DEFAULT_PORT;
	/**
	 * Full result of name resolution; only resolveAddress reads it.
	 */
	private InetAddress[] inetAddressList;
	
	/**
	 * Throws UnknownHostException when the name cannot be resolved; the port stays 80.
	 */
	public IpAddressUtils(String hostName) throws UnknownHostException {
		inetAddressList = InetAddress.getAllByName(hostName);
		resolveAddress();
	}
	
	public IpAddressUtils(String hostName, Integer port) throws UnknownHostException {
		inetAddressList = InetAddress.getAllByName(hostName);
		// The port must be set before resolveAddress runs, because each socket address takes its
		// port when it is built; with 8080, both stored addresses carry 8080.
		this.port = port;
		resolveAddress();
	}
	
	private void resolveAddress() {
		// The last address of each family wins: if resolution yields two IPv4 addresses and then
		// one IPv6 address, socketAddressV4 holds the second IPv4 and socketAddressV6 holds the
		// IPv6.
		for (InetAddress currentAddress: inetAddressList) {
			if (currentAddress instanceof Inet6Address) {
				this.socketAddressV6 = new InetSocketAddress(currentAddress, this.port);
				LOGGER.trace("Server address is:" + currentAddress.toString());
			} else if (currentAddress instanceof Inet4Address) {
				this.socketAddressV4 = new InetSocketAddress(currentAddress, this.port);
				LOGGER.trace("Server address is:" + currentAddress.toString());
			}
		}
	}
	
	public InetAddress getIPAddress() {
		// Returns null only when no IPv4 address was found and the IPv6 branch was not taken.
		if (NetworkUtils.havePublicIPv6Address() && this.socketAddressV6 != null) {
			return this.socketAddressV6.getAddress();
		} else if (this.socketAddressV4 != null) {
			return this.socketAddressV4.getAddress();
		}
		return null;
	}
	
	public Inet4Address getIPv4Address() {
		// The cast holds because resolveAddress stores only Inet4Address instances in this field.
		return this.socketAddressV4 != null ? (Inet4Address) this.socketAddressV4.getAddress() : null;
	}
	
	public Inet6Address getIPv6Address() {
		return this.socketAddressV6 != null ? (Inet6Address) this.socketAddressV6.getAddress() : null;
	}
	
	public InetSocketAddress getSocketAddress() {
		// Checks the field first, so the local IPv6 check is skipped when the host has no IPv6
		// address; the result is null if neither family was resolved.
		if (this.socketAddressV6 != null && NetworkUtils.havePublicIPv6Address()) {
			return this.socketAddressV6;
		}
		return this.socketAddressV4;
	}
	
	public InetSocketAddress getSocketAddressV4() {
		return this.socketAddressV4;
	}
	
	public InetSocketAddress getSocketAddressV6() {
		return this.socketAddressV6;
	}
}
