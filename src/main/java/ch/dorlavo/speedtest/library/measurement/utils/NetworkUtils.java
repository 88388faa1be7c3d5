/*
 * Looks up the local network interface that owns a given host address and returns its hardware
 * address as colon-separated uppercase hex, or null when the lookup fails.
 */
package ch.dorlavo.speedtest.library.measurement.utils;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Utils to get information about network
 *
 * 
 */

public class NetworkUtils {
	private static final SpeedtestLogger logger = SpeedtestLoggerFactory
			.getLogger(NetworkUtils.class.getName());
	/**
	 * Get mac address for given host address.
	 * 
	 */
	public static String getMacAddressForHost(String hostAddress) {
		try {
			NetworkInterface iface = NetworkInterface
					.getByInetAddress(Inet4Address.getByName(hostAddress));
			byte[] addr = iface.getHardwareAddress();
			StringBuilder builder = new StringBuilder();
			for (byte aByte : addr) {
				// Each byte becomes two hex digits and a colon, negative bytes included, so {0x0A,
				// (byte)0xFF} builds "0A:FF:", and the trailing colon is then dropped to give
				// "0A:FF".
				builder.append(String.format("%02X:", aByte));
			}
			// remove last ':'
			builder.deleteCharAt(builder.length() - 1);
			return builder.toString();
		} catch (SocketException e) {
			logger.error(e.getMessage(),e);
		} catch (UnknownHostException e) {
			logger.error(e.getMessage(),e);
		} catch (NullPointerException e) {
            // Reached when no local interface owns the address or the interface reports no
            // hardware address; the error is logged and null is returned.
            logger.error(e.getMessage(),e);
        }
		return null;
	}

}
