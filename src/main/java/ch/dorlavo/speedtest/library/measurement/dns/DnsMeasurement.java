/*
 * Measures how long resolving a fixed host name takes. It resolves the name twice in a row and
 * times each attempt with System.nanoTime, giving one time with the DNS request and one with a
 * cached answer. prepareMeasurement must run first. It resolves the configured reference server
 * and stores the chosen address in the shared configuration. runMeasurement reads that address to
 * decide whether the test host is resolved as IPv6 or IPv4. The outcome is kept in a field for
 * getResult.
 */
package ch.dorlavo.speedtest.library.measurement.dns;

import ch.dorlavo.speedtest.library.data.dns.DnsResult;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.Measurement;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.network.IpAddressUtils;

import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.util.Date;

public class DnsMeasurement implements Measurement<Long> {

	private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(DnsMeasurement.class.getName());

	private static final String DNS_REF_ERROR = "Could not resolve Reference System IP ";
	private static final String DNS_ERROR = "Could not resolve DNS Test Server ";

	/**
	 * Host resolved in both timed attempts and named in the result.
	 */
	private static final String DNS_TEST_SERVER = "www.google.com";

	/**
	 * Kept so the error at the null check can report the reference server's IPv4 and IPv6
	 * addresses.
	 */
	private IpAddressUtils refServer;
	/**
	 * Replaced by each attempt; the second attempt's instance supplies the address stored in the
	 * result.
	 */
	private IpAddressUtils dnsServer;

	private DnsResult dnsResult;
	private MeasurementConfiguration config;

	public DnsMeasurement(MeasurementConfiguration config) {
		this.config = config;
	}

	@Override
	public void prepareMeasurement() throws PerformanceException {
		try {
			this.refServer = new IpAddressUtils(this.config.getReferenceServer());
			// With forceIpv4 only an IPv4 address is accepted; otherwise getIPAddress decides, and
			// it may return either family.
			this.config.setReferenceServerIp(
					this.config.isForceIpv4() ? this.refServer.getIPv4Address() : this.refServer.getIPAddress());
			LOGGER.info("Using IP: " + this.config.getReferenceServerIp());
		} catch (UnknownHostException e) {
			LOGGER.fatal(DNS_REF_ERROR + this.config.getReferenceServer(), e);
			throw new PerformanceException(DNS_REF_ERROR + this.config.getReferenceServer() +"\n"+ e.getLocalizedMessage(), e.fillInStackTrace());
		}

		// A lookup can succeed yet give no address of the wanted family, for example forceIpv4 on
		// a host with only IPv6. That yields null here, and this turns it into a
		// PerformanceException before runMeasurement reads the address.
		if (this.config.getReferenceServerIp() == null) {
			throw new PerformanceException("DnsMeasurement with invalid reference server ip: " + this.config.getReferenceServer() + ", forceV4="
					+ this.config.isForceIpv4() + ", refServerV4=" + (this.refServer != null ? this.refServer.getIPv4Address() : "--") + ", refServerV6="
					+ (this.refServer != null ? this.refServer.getIPv6Address() : "--"));
		}
	}

	@Override
	public void runMeasurement() throws PerformanceException {
		LOGGER.info("Start DNS Measurement");
		long resolveTime;

		Date begin = new Date();

		// Resolving the dns server twice:
		// - One measurement includes the dns request
		// - Second measurement while DNS is cached
		long startDns = System.nanoTime();

		// instanceof is false for null, so without a prepared IPv6 address the IPv4 branch runs.
		if (this.config.getReferenceServerIp() instanceof Inet6Address) {
			try {
				this.dnsServer = new IpAddressUtils(DNS_TEST_SERVER);
				this.dnsServer.getIPv6Address();
			} catch (UnknownHostException e1) {
				LOGGER.fatal(DNS_ERROR + DNS_TEST_SERVER, e1);
				throw new PerformanceException(DNS_ERROR + DNS_TEST_SERVER +"\n"+ e1.getLocalizedMessage(), e1.fillInStackTrace());
			}
		} else {
			try {
				this.dnsServer = new IpAddressUtils(DNS_TEST_SERVER);
				this.dnsServer.getIPv4Address();
			} catch (UnknownHostException e1) {
				LOGGER.fatal(DNS_ERROR + DNS_TEST_SERVER, e1);
				throw new PerformanceException(DNS_ERROR + DNS_TEST_SERVER +"\n"+ e1.getLocalizedMessage(), e1.fillInStackTrace());
			}
		}

		// Nanoseconds, e.g. 12,000,000 ns is 12 ms.
		long resolveTimeWithoutCache = System.nanoTime() - startDns;

		// Restarting the clock keeps the second time separate from the first; the steps are
		// identical.
		startDns = System.nanoTime();

		if (this.config.getReferenceServerIp() instanceof Inet6Address) {
			try {
				this.dnsServer = new IpAddressUtils(DNS_TEST_SERVER);
				this.dnsServer.getIPv6Address();
			} catch (UnknownHostException e1) {
				LOGGER.fatal(DNS_ERROR + DNS_TEST_SERVER, e1);
				throw new PerformanceException(DNS_ERROR + DNS_TEST_SERVER +"\n"+ e1.getLocalizedMessage(), e1.fillInStackTrace());
			}
		} else {
			try {
				this.dnsServer = new IpAddressUtils(DNS_TEST_SERVER);
				this.dnsServer.getIPv4Address();
			} catch (UnknownHostException e1) {
				LOGGER.fatal(DNS_ERROR + DNS_TEST_SERVER, e1);
				throw new PerformanceException(DNS_ERROR + DNS_TEST_SERVER +"\n"+ e1.getLocalizedMessage(), e1.fillInStackTrace());
			}
		}

		resolveTime = System.nanoTime() - startDns;

		// begin is the wall-clock time before both lookups, and both durations stay in
		// nanoseconds.
		this.dnsResult = new DnsResult(begin, resolveTimeWithoutCache, resolveTime, DNS_TEST_SERVER,
				(this.config.getReferenceServerIp() instanceof Inet6Address) ? this.dnsServer.getIPv6Address() : this.dnsServer.getIPv4Address());
		LOGGER.trace(this.dnsResult.toString());
		LOGGER.info("END of DNS Measurement");
	}

	@Override
	public void notifyListener() {
	}

	@Override
	public Long getCurrentResult() {
		// No intermediate value exists for this measurement, so callers get null.
		return null;
	}

	@Override
	public DnsResult getResult() {
		return this.dnsResult;
	}

}
