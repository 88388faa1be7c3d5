package ch.dorlavo.speedtest.library.utils.network;

import ch.dorlavo.speedtest.library.utils.Constants;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * Address helpers: name resolution with the IPv4/IPv6 choice, literal checks and local addresses.
 */
public class NetworkUtils {

	private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(NetworkUtils.class.getName());
	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

	private NetworkUtils() {
		// static helpers only
	}

	/**
	 * True if an interface of this host carries a routable global IPv6 address (not loopback,
	 * link-local, site-local, unique-local or Teredo).
	 */
	public static boolean havePublicIPv6Address() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nif.isUp()) {
					continue;
				}
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (address instanceof Inet6Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()
							&& !address.isSiteLocalAddress() && !address.isAnyLocalAddress() && !address.isMulticastAddress()
							&& (address.getAddress()[0] & 0xfe) != 0xfc
							&& !address.getHostAddress().startsWith(Constants.IPV6_TEREDO_PREFIX)) {
						return true;
					}
				}
			}
		} catch (SocketException | NullPointerException e) {
			LOGGER.warn("Could not read the network interfaces", e);
		}
		return false;
	}

	/**
	 * The host's socket address: its IPv4 one if forceIpv4 is set, else as IpAddressUtils prefers.
	 */
	public static InetSocketAddress getSocketAddress(String host, int port, Boolean forceIpv4) throws UnknownHostException {
		IpAddressUtils ipAddressUtils = new IpAddressUtils(host, port);
		return Boolean.TRUE.equals(forceIpv4) ? ipAddressUtils.getSocketAddressV4() : ipAddressUtils.getSocketAddress();
	}

	/**
	 * True for a dotted-quad IPv4 literal; names are not resolved.
	 */
	public static boolean isValidIpv4(String address) {
		return address != null && IPV4.matcher(address).matches();
	}

	/**
	 * True for an IPv6 literal; names are not resolved (a string with a colon is parsed only).
	 */
	public static boolean isValidIpv6(String address) {
		if (address == null || address.indexOf(':') < 0) {
			return false;
		}
		try {
			InetAddress.getByName(address);
			return true;
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * True for loopback, link-local and private (site-local) addresses.
	 */
	public static boolean isLocalAddress(InetAddress address) {
		return address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress();
	}
}
