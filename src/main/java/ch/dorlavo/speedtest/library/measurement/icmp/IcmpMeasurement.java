package ch.dorlavo.speedtest.library.measurement.icmp;

import ch.dorlavo.speedtest.library.data.icmp.IcmpResult;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.Measurement;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.network.IpAddressUtils;
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils;
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask;
import ch.dorlavo.speedtest.library.utils.os.SystemDetection;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a series of ICMP Echo Requests to the reference system using the
 * system's ping command and extracts the results from its output.
 */
public class IcmpMeasurement implements Measurement<Long> {

	private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(IcmpMeasurement.class.getName());

	private static final String PING_REGEX_WIN_IPv6 = "[=<](\\d+)ms";
	private static final String PING_REGEX_WIN_IPv4 = ".+=(\\d+)\\s\\w+[=<]??(\\d+)\\s?ms\\s\\w+=(\\d+).*";
	private static final String PING_REGEX_UNIX = ".+=(\\d+)\\s\\w+=(\\d+)\\s\\w+=(\\d+.\\d+).*";
	private static final String PING_PACKET_LOSS_WIN = "\\s*\\w+: \\w+ = (\\d+), \\w+ = (\\d+), \\w+ = (\\d+).*";
	private static final String PING_PACKET_LOSS_UNIX = "(\\d+) [\\w\\s]+, (\\d+) [\\w\\s]+,.*";
	private static final int CONNECTION_TIMEOUT = 2000;
	private static final int WAIT_BETWEEN_TESTS = 200;
	private static final int NUMBER_OF_TESTS = 5;
	private IcmpResult icmpResult;
	private String pingTarget;
	private MeasurementConfiguration config;
	private Listener listener;

	/**
	 * Counts, timeouts and intervals that are zero or negative are replaced with defaults. The
	 * defaults are written into the given configuration itself, so other users of the same
	 * configuration see them.
	 */
	public IcmpMeasurement(MeasurementConfiguration measurementConfiguration) {
		this.config = measurementConfiguration;
		if (this.config.getNumberOfIcmpResponseTimeTests() <= 0) {
			LOGGER.debug("No number of response time tests set, set default number of test to "+NUMBER_OF_TESTS+".");
			this.config.setNumberOfIcmpResponseTimeTests(NUMBER_OF_TESTS);
		}
		if (this.config.getIcmpRttConnectTimeoutMs() <= 0) {
			LOGGER.debug("No valid response time connect timeout set, set default to "+CONNECTION_TIMEOUT+" ms.");
			this.config.setIcmpRttConnectTimeoutMs(CONNECTION_TIMEOUT);
		}
		if (this.config.getIcmpRttIntervalMs() <= 0) {
			LOGGER.debug("No valid response time interval set, set default to "+WAIT_BETWEEN_TESTS+" ms.");
			this.config.setIcmpRttIntervalMs(WAIT_BETWEEN_TESTS);
		}
	}
	
	/**
	 * Check if the ping response contains information about packet loss and its count
	 * @param pingPacketLossPattern
	 * @param pingResponseLine
	 * @return true if packet loss found, else false
	 */
	private boolean checkPacketLoss(Pattern pingPacketLossPattern, String pingResponseLine) {
		boolean packetLossFound = false;
		
		int packetsSent = -1;
		int packetsReceived = -1;
		int packetLossCount = -1;
		int errors;

		Matcher packetLossMatcher = pingPacketLossPattern.matcher(pingResponseLine);
		if (packetLossMatcher.find()) {

			try {
				// Type - Windows
				if (SystemDetection.isWindows()) {
					// On Windows only group 3, the lost count, is read. The sent and received
					// counts stay -1.
					packetLossCount = Integer.parseInt(packetLossMatcher.group(3));
				} else if (SystemDetection.isUnix() || SystemDetection.isMac()) {
					packetsSent = Integer.parseInt(packetLossMatcher.group(1));
					packetsReceived = Integer.parseInt(packetLossMatcher.group(2));
				}
			} catch (NumberFormatException e) {
				LOGGER.debug("Failed to parse send or received packet count: " + e.getMessage(), e);
			}
			

			// Type - Windows
			if (SystemDetection.isWindows()) {
				return (packetLossCount > 0);
			} else if (SystemDetection.isUnix() || SystemDetection.isMac()){
				// A value of -1 means a count was missing or could not be parsed, and then no loss
				// is reported. Any OS other than Windows, Unix or Mac never reports loss.
				if (packetsSent != -1 && packetsReceived != -1) {
					errors = packetsSent - packetsReceived;
					// Packets were lost
					if (errors != 0) {
						packetLossFound = true;
						return packetLossFound;
					}
				}
			}
		}
		
		return packetLossFound;
		
	}


	@Override
	public void prepareMeasurement() {
	}

	/**
	 * Pings the target the configured number of times and collects response
	 * times, TTL values, jitter and packet loss.
	 * 
	 * For Windows and Unix based systems
	 */
	private void internalMeasurement() throws PerformanceException {
		LOGGER.info("Using IP: " + this.pingTarget);

		Date begin = new Date();

		Pattern pingPatternLatency;
		Pattern pingPacketLossPattern;
		OsCommandTask commandTask;

		List<Long> responseTimeList = new ArrayList<>();
		List<Long> ttl = new ArrayList<>();
		List<Long> jitter = new ArrayList<>();
		
		long packetLoss = 0;
		boolean packetlossFound = false;
		
		// Set the correct regex to match ping results and set required ping
		// options for ping command on Windows based systems
		if (SystemDetection.isUnix() || SystemDetection.isMac()) {
			pingPatternLatency = Pattern.compile(PING_REGEX_UNIX);
			pingPacketLossPattern = Pattern.compile(PING_PACKET_LOSS_UNIX);
			// Plain ping is used when IPv4 is forced or the target is not a valid IPv6 address.
			// That includes host names.
			if (this.config.isForceIpv4() || !NetworkUtils.isValidIpv6(this.pingTarget)) {
				Optional<String> pingCommand = OsCommandTask.findUnixCommand("ping");
				String command = pingCommand.orElseThrow(() -> new PerformanceException("The command 'ping' is not installed on this system."));
				// The -W value is passed in milliseconds on macOS and in whole seconds elsewhere.
				// For example, 2000 ms gives 2, and anything under 1000 ms is rounded up to 1.
				commandTask = new OsCommandTask(command, "-c", String.valueOf(1), "-W",
						String.valueOf(SystemDetection.isMac() ? this.config.getIcmpRttConnectTimeoutMs() : (this.config.getIcmpRttConnectTimeoutMs() + 999) / 1000),
						this.pingTarget);
			} else {
				Optional<String> ping6Command = OsCommandTask.findUnixCommand("ping6");
				String command = ping6Command.orElseThrow(() -> new PerformanceException("The command 'ping6' is not installed on this system."));
				List<String> arguments = new ArrayList<>(Arrays.asList("-c", String.valueOf(1)));
				// ping6 on macOS gets no -W argument at all.
				if (!SystemDetection.isMac()) {
					List<String> otherArguments = Arrays.asList(
						"-W", String.valueOf(SystemDetection.isMac() ? this.config.getIcmpRttConnectTimeoutMs() : (this.config.getIcmpRttConnectTimeoutMs() + 999) / 1000)
					);
					arguments.addAll(otherArguments);
				}
				arguments.add(this.pingTarget);
				commandTask = new OsCommandTask(command, arguments.toArray(new String[0]));
			}
		} else if (SystemDetection.isWindows()) {
			pingPatternLatency = Pattern.compile(PING_REGEX_WIN_IPv4);
			pingPacketLossPattern = Pattern.compile(PING_PACKET_LOSS_WIN);
			
			if (!this.config.isForceIpv4() && NetworkUtils.isValidIpv6(this.pingTarget)) {
				pingPatternLatency = Pattern.compile(PING_REGEX_WIN_IPv6);
				// The Windows -w timeout is passed in milliseconds, unchanged.
				commandTask = new OsCommandTask("ping", "-6", this.pingTarget, "-w",
						String.valueOf(this.config.getIcmpRttConnectTimeoutMs()), "-n", String.valueOf(1));
			} else {
				commandTask = new OsCommandTask("ping", this.pingTarget, "-w",
						String.valueOf(this.config.getIcmpRttConnectTimeoutMs()), "-n", String.valueOf(1));
			}
		} else {
			LOGGER.debug("Could not detect OS, skip test.");
			throw new PerformanceException("Could not detect OS.");
		}

		LOGGER.info("ICMP Measurement - Run " + this.config.getNumberOfIcmpResponseTimeTests() + " Tests");
		Matcher pingLatencyMatcher;

		// Force English ping output, the patterns expect it
		commandTask.getEnvironment().put("LANG", "EN");

		startMeasurement: {
			for (int i = 0; i < this.config.getNumberOfIcmpResponseTimeTests(); i++) {
				try {
					// The pause also runs before the first test.
					Thread.sleep(this.config.getIcmpRttIntervalMs());
				} catch (InterruptedException e) {
					LOGGER.warn("Could not Sleep between RTT Tests.", e);
					// This restores the interrupt flag, but the loop still continues. Every later
					// sleep then throws at once, so the remaining tests run without a pause.
					Thread.currentThread().interrupt();
				}

				boolean rttResponseFound = false;
			
				// Run RTT ping requests
				commandTask.execute();

				// Get the ping result
				List<String> pingResultLines = commandTask.getStdoutLines();
				List<String> errResultLines = commandTask.getStderrLines();

				// Use this print statement to debug whether any ping is
				// executed
				LOGGER.debug("ICMP Measurement - response " + pingResultLines.toString());
				LOGGER.debug("ICMP Measurement - error " + errResultLines.toString());

				if (SystemDetection.isUnix() || SystemDetection.isMac()) {
					// Create a matcher for every line and mark it as result of
					// this Icmp Echo Request
					for (String line : pingResultLines) {
						pingLatencyMatcher = pingPatternLatency.matcher(line);
						if (pingLatencyMatcher.find()) {
							// Group 2 holds the TTL, group 3 the response time in ms
							responseTimeList.add(Math
									.round(Double.parseDouble(pingLatencyMatcher.group(3)) * 1000 * 1000));
							ttl.add(Long.parseLong(pingLatencyMatcher.group(2)));
							rttResponseFound = true;

							LOGGER.info("ICMP Measurement - " + pingLatencyMatcher.group(3) + " ms and TTL "
									+ pingLatencyMatcher.group(2));
						}
						
						// Count the lines reporting packet loss
						if (checkPacketLoss(pingPacketLossPattern, line)) {
							// Each run sends one packet, so this counts the lines reporting loss
							// across runs, not a total from a single summary.
							packetLoss++;
							packetlossFound = true;
						}
					}
				} else if (SystemDetection.isWindows()) {
					for (String line : pingResultLines) {
						pingLatencyMatcher = pingPatternLatency.matcher(line);
						if (pingLatencyMatcher.find()) {
							// Different group than OS because ping
							// output is different
							if (NetworkUtils.isValidIpv6(this.pingTarget)) { // for
																			// IPv6
								responseTimeList
										.add(Math.round(Double.parseDouble(pingLatencyMatcher.group(1)) * 1000 * 1000));
								// The Windows IPv6 pattern captures only the time, so the TTL is
								// stored as -1.
								ttl.add((long) -1);
							} else { // for IPv4
								responseTimeList
										.add(Math.round(Double.parseDouble(pingLatencyMatcher.group(2)) * 1000 * 1000));
								ttl.add(Long.parseLong(pingLatencyMatcher.group(3)));
							}

							rttResponseFound = true;

							if (NetworkUtils.isValidIpv6(this.pingTarget)) { // for
																			// IPv6
								LOGGER.info("ICMP Measurement - " + (pingLatencyMatcher.group(1)) + " ms");
							} else { // for IPv4
								LOGGER.info("ICMP Measurement - " + (pingLatencyMatcher.group(2)) + " ms and TTL "
										+ (pingLatencyMatcher.group(3)));
							}
						}
						// Count the lines reporting packet loss
						if (checkPacketLoss(pingPacketLossPattern, line)) {
							packetLoss++;
							packetlossFound = true;
						}
					}
				} else {
					LOGGER.debug("Could not detect OS, skip test.");
					throw new PerformanceException("Could not detect OS.");
				}
				
				if (!rttResponseFound) {
					// The -1 placeholders make a test without a reply still add one entry to both
					// lists.
					responseTimeList.add((long) -1);
					ttl.add((long) -1);
				}

				int responseTimeListSize = responseTimeList.size();
				// calculate jitter, if we have more than one entry
				if (responseTimeListSize > 1) {
					// Jitter is the absolute difference between the newest time and the closest
					// earlier non-negative time. It is -1 when the newest test has no reply or no
					// earlier reply is found. For example, 12000000 then 15000000 gives 3000000.
					// The first test adds no jitter entry.
					long prev_i = responseTimeList.get(responseTimeListSize - 1);
					long prev = -1;

					// check if time for current measurement is greater than no
					// result (-1)
					if (prev_i >= 0) {
						// search for a previous measurement
						// that has a real result (>= 0)
						int j = 2;
						do {
							prev = responseTimeList.get(responseTimeListSize - j);
							j++;
						} while (responseTimeListSize - j >= 0 && prev < 0);
						// add result (== -1) or difference to last
						jitter.add((prev < 0) ? (long) -1 : Math.abs(prev_i - prev));
					} else {
						jitter.add((long) -1);
					}
				}

				if (this.listener != null) {
					// The lists are copied and the counters snapshotted because the notifier runs
					// on its own thread while this loop keeps changing them. Since each
					// notification gets a separate thread, notifications may arrive out of order.
					List<Long> testSetList = new ArrayList<>(responseTimeList);
					List<Long> ttlSetList = new ArrayList<>(ttl);
					List<Long> jitterSetList = new ArrayList<>(jitter);
					int currentCount = i + 1;
					boolean currentPacketLossFound = packetlossFound;
					long currentPacketLoss = packetLoss;
					Runnable notifier = () -> deliverListenerResult(this, currentCount, begin, testSetList, ttlSetList,
							jitterSetList, currentPacketLossFound, currentPacketLoss);
					new Thread(notifier).start();
				}
			}
			// The test count comes from the configuration, not from the list sizes.
			this.icmpResult = new IcmpResult(begin, responseTimeList, ttl, jitter,
					this.config.getNumberOfIcmpResponseTimeTests(), packetlossFound, packetLoss);
			LOGGER.trace(this.icmpResult.toString());
		}
		LOGGER.info("END of ICMP Measurement");
	}

	/**
	 * The listener is called on a newly started thread, not the measuring one. The number passed
	 * is the count of tests finished so far.
	 */
	public static interface Listener {
		public void notify(long number, IcmpResult result);
	}

	/**
	 * Delivers an intermediate result to the listener of the given measurement.
	 * 
	 * @param tested measurement instance
	 * @param currentCount current test count
	 * @param beginIcmpTest time of this particular tests start
	 * @param intermediateList list of measurements
	 * @param intermediar list of ttl measurements
	 * @param jitterList list of jitter measurements
	 * @param packetLossFound true if packet loss has been determined
	 * @param packetLoss packet loss count
	 */
	public static void deliverListenerResult(IcmpMeasurement tested, int currentCount, Date beginIcmpTest,
			List<Long> intermediateList, List<Long> intermediar, List<Long> jitterList, boolean packetLossFound, long packetLoss) {
		tested.notifyListenerResult(currentCount, beginIcmpTest, intermediateList, intermediar, jitterList, packetLossFound, packetLoss);
	}

	/**
	 * Creates an ICMP result and notifies the Listener
	 * 
	 * @param currentCount
	 *            current count
	 * @param begin
	 *            time
	 * @param intermediateList
	 *            list with response time values
	 * @param intermediar
	 *            list with ttl values
	 * @param jitterList
	 *            list with jitter values
	 * @param packetLossFound
	 *            true if there were packet losses 
	 * @param packetLoss
	 * 			  number of packet losses 
	 */
	private void notifyListenerResult(int currentCount, Date begin, List<Long> intermediateList, List<Long> intermediar,
			List<Long> jitterList, boolean packetLossFound, long packetLoss) {
		// The result is built with currentCount as its test count, so it covers only the tests
		// done so far.
		this.listener.notify(currentCount,
				new IcmpResult(begin, intermediateList, intermediar, jitterList, currentCount, packetLossFound, packetLoss));
	}

	@Override
	public void runMeasurement() throws PerformanceException {
		LOGGER.info("Start ICMP Measurement");

		IpAddressUtils ipAddressUtils = null;
		// Resolution happens only when no IP is stored yet. A stored IP is used as is, and
		// forceIpv4 is not applied to it.
		if (this.config.getReferenceServerIp() == null) {
			try {
				ipAddressUtils = new IpAddressUtils(this.config.getReferenceServer());
				this.config.setReferenceServerIp(
						this.config.isForceIpv4() ? ipAddressUtils.getIPv4Address() : ipAddressUtils.getIPAddress());
			}
			catch (UnknownHostException e) {
				LOGGER.fatal("Could not get IP Address of Reference Server " + this.config.getReferenceServer(), e);
				throw new PerformanceException("Could not get IP Address of Reference System " + this.config.getReferenceServer() +"\n"+ e.getLocalizedMessage(), e.fillInStackTrace());
			}
		}

		if (this.config.getReferenceServerIp() == null) {
			throw new PerformanceException("IcmpMeasurement with invalid reference server ip: " + this.config.getReferenceServer() + ", forceV4="
					+ this.config.isForceIpv4() + ", refServerV4=" + (ipAddressUtils != null ? ipAddressUtils.getIPv4Address() : "--") + ", refServerV6="
					+ (ipAddressUtils != null ? ipAddressUtils.getIPv6Address() : "--"));
		}
		// Set the RTT measurement target for this system
		this.pingTarget = this.config.getReferenceServerIp().getHostAddress();

		// Run the main RTT measurement
		this.internalMeasurement();

	}

	/**
	 * Run ping using a raw host name or address
	 * 
	 * @throws PerformanceException failed to ping the reference server address
	 */
	public void runMeasurementRaw() throws PerformanceException {
		// A configured name takes precedence over a stored IP, and it is passed to ping exactly as
		// given.
		if (this.config.getReferenceServer() != null && !this.config.getReferenceServer().isEmpty()) {
			// Use the configured reference server name or address directly as ping target
			this.pingTarget = this.config.getReferenceServer();
			// Run the main RTT measurement
			this.internalMeasurement();
		} else if (this.config.getReferenceServerIp() != null) {
			// Run the main RTT measurement
			runMeasurement();
		} else {
			throw new PerformanceException("ICMPMeasurement.runMeasurementRaw() called without any reference server information.");
		}
	}

	@Override
	public void notifyListener() {
	}

	@Override
	public IcmpResult getResult() {
		return this.icmpResult;
	}

	@Override
	public Long getCurrentResult() {
		// This is only valid after a measurement has finished; before that, icmpResult is null.
		return this.icmpResult.getIcmpAvg();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
}
