/*
 * Computes a Base64-encoded digest of a test's identifiers and main results, using MD5 when
 * hashType is true and SHA-1 otherwise. The input string joins the user id plus the salt, the
 * reference server, the test id, the test series id, the average download rate, the server-side
 * average upload rate and the average RTT (divided by 1000 for SHA-1), followed by the salt again.
 * A result that is null or invalid adds an empty string, and any change to this order or
 * formatting changes the digest.
 */
package ch.dorlavo.speedtest.library.data.utils;

import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.iharder.Base64;

public class DorlavoHash {

	private static final int MAGIC_SOLD = 4711;
	private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory
			.getLogger(DorlavoHash.class.getName());

	/**
	 * Constructor.
	 */
	private DorlavoHash() {
	}

	public static String getHashString(boolean hashType, MeasurementConfiguration configuration, TcpDownloadResult downloadResult,
			TcpUploadResult uploadResult, TcpRttResult rttResult) {

		// If the algorithm is unavailable or a NullPointerException is thrown, for example because
		// configuration is null, the method returns the fixed marker "#No Hash#" instead of
		// throwing.
		try {
			MessageDigest md = MessageDigest
					.getInstance(hashType ? "MD5" : "SHA1");

			// create string with userID & test result numbers
			String hashString = ""
					+ (configuration.getUserId() + (long) MAGIC_SOLD) +
					// append rserver
					configuration.getReferenceServer()
					+ configuration.getTestId()
					+ configuration.getTestSeriesId()
					+ ((downloadResult != null && downloadResult.isValid()) ? downloadResult.getDataRateAvg() : "")
					+
					// append upload str
					((uploadResult != null && uploadResult.isValid()) ? uploadResult.getDataRateAvgServer() : "")
					+
					// append rtt
					((rttResult != null && rttResult.isValid()) ? (hashType ? rttResult.getRttAvg() : rttResult
							.getRttAvg() / 1000) : "")
					+
					// append salt
					MAGIC_SOLD;
			// The digest below is taken over hashString.getBytes(), which uses the platform
			// default charset, so non-ASCII input can hash differently on different hosts.
			LOGGER.debug(hashString);
			// return test string
			return Base64.encodeBytes(md.digest(hashString.getBytes()));
		} catch (NoSuchAlgorithmException e) {
			return "#No Hash#";
		} catch (NullPointerException e) {
			return "#No Hash#";
		}
	}
}
