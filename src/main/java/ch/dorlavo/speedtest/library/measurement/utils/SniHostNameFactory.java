/*
 * Wraps a host name for TLS SNI; the JDK constructor rejects null or malformed names.
 */
package ch.dorlavo.speedtest.library.measurement.utils;

import javax.net.ssl.SNIHostName;

/**
 * Creates SNIHostName instances.
 */
public abstract class SniHostNameFactory {
	public static SNIHostName createSniHostName(String hostAddress) { 
		return new SNIHostName(hostAddress);
	}
}
