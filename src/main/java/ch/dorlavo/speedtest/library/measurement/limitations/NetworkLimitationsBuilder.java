/*
 * Derives a list of network limitation findings for one measurement from inputs supplied through
 * chained with-methods. A caller obtains an instance from analyse(), sets the interface
 * information, shaping speeds, average RTTs, external hostname and reference-server data, then
 * calls getLimitations. That method runs each check in a fixed order, and every check reads the
 * builder's fields and appends NetworkLimitation entries to one shared list. A null boxed speed or
 * two zero RTTs make the checks that depend on them skip. Entries appear in the list in the order
 * the checks run.
 */
package ch.dorlavo.speedtest.library.measurement.limitations;

import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitation;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitationCode;
import ch.dorlavo.speedtest.library.measurement.utils.SatelliteConnectionDetection;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.network.InterfaceInformation;
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils;
import ch.dorlavo.speedtest.library.utils.network.WirelessRadioTypeUtils;
import ch.dorlavo.speedtest.library.utils.network.speeds.NetworkCardSpeeds;
import ch.dorlavo.speedtest.library.utils.os.SystemDetection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class NetworkLimitationsBuilder {

	private final static SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(NetworkLimitationsBuilder.class.getName());

	private String externalHostname;
	private List<String> ispDomainNames;
	private String refServerFQDN;
	/**
	 * Boxed so that null means the value was never supplied; the checks test for null before
	 * comparing.
	 */
	private Long ispAccessSpeedDownBps;
	private Long ispAccessSpeedUpBps;
	private Long ispShapingSpeedDownBps;
	private Long ispShapingSpeedUpBps;
	private Long refServerMaxDownloadSpeedBps;
	/**
	 * Primitive, so it defaults to 0; checkSATConnection treats both RTTs being 0 as "not
	 * supplied".
	 */
	private long avgRttTcpNs;
	private long avgRttIcmpNs;
	/**
	 * Must be set before getLimitations, because checkEthernet, checkWireless and checkMobile
	 * dereference it without a null test.
	 */
	private InterfaceInformation interfaceInformation;

	/**
	 * Private, so instances are created only through analyse().
	 */
	private NetworkLimitationsBuilder() {
		super();
	}

	public static NetworkLimitationsBuilder analyse() {
		return new NetworkLimitationsBuilder();
	}
	
	/**
	 * Classifies the link speed of a wired measurement and compares it with the card's fastest
	 * supported speed; WLAN measurements are handled by checkWireless instead.
	 */
	private void checkEthernet(ArrayList<NetworkLimitation> missingCaseIds) {
		if (interfaceInformation.isWlanMeasurement()) {
			// Pure Ethernet measurement only for this case
			return;
		}

		boolean limitedByInterface = false;
		if (interfaceInformation.getSpeed() != null) {
			// The speed is truncated to whole Mbit/s, for example 100.0 becomes 100, so only exact
			// values hit the switch cases below.
			int interfaceSpeed = Double.valueOf(interfaceInformation.getSpeed()).intValue();
			
			// The interface is the limit if its speed (Mbit/s) does not exceed one of the shaping
			// speeds (bps)
			if (this.ispShapingSpeedDownBps != null &&
				this.ispShapingSpeedUpBps != null &&
				(interfaceSpeed * 1_000_000L <= this.ispShapingSpeedDownBps ||
				interfaceSpeed * 1_000_000L <= this.ispShapingSpeedUpBps)) {
				limitedByInterface = true;
			}
			
			// Only 10 and 100 Mbit/s depend on limitedByInterface; speeds not listed here add
			// nothing. Example: 100 and limited gives NL003 plus NLE01105.
			switch(interfaceSpeed) {
				case 10:
					if (limitedByInterface) {
						missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NL004));
						missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NLE01106));
					}
					else {
						missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NL002));
						missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NLE01006));
					}
					break;
				case 100:
					if (limitedByInterface) {
						missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NL003));
						missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NLE01105));
					}
					else {
						missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NL001));
						missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NLE01005));
					}
					break;
				case 1000:
					missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NLE01004));
					break;
				case 2500:
					missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NLE01003));
					break;
				case 5000:
					missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NLE01002));
					break;
				case 10000:
					missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NLE01001));
					break;
			}

			// The device id is preferred over the interface name as the lookup key for the card's
			// supported speeds.
			String nicName = interfaceInformation.getValue("networkDeviceId");
			if (nicName == null) {
				// Fall back to the interface name
				nicName = interfaceInformation.getInterfaceName();
			}
			if (nicName != null) {
				NetworkCardSpeeds theNetworkCardSpeeds = NetworkCardSpeeds.getInstance();
				if (theNetworkCardSpeeds != null) {
					List<Integer> supportedSpeeds = theNetworkCardSpeeds.getSupportedSpeedsInMbpsForName(nicName);
		
					if (supportedSpeeds != null) {
						// Null entries are ignored; an empty list yields an empty Optional and
						// adds no finding. Example: current 100 with supported [10, 100, 1000]
						// gives a maximum of 1000, so NLE01201 is added carrying all three values
						// as metadata.
						Optional<Integer> oMaximumSpeedInMbps = supportedSpeeds.stream().filter(Objects::nonNull).max(Integer::compareTo);
						if (oMaximumSpeedInMbps.isPresent()) {
							if (interfaceSpeed < oMaximumSpeedInMbps.get()) {
								NetworkLimitation limitation = NetworkLimitation.of(NetworkLimitationCode.NLE01201);
								limitation.getMetaData().put("currentSpeed", interfaceSpeed);
		        				limitation.getMetaData().put("maximumSpeed", oMaximumSpeedInMbps.get());
								limitation.getMetaData().put("supportedSpeeds", supportedSpeeds);
								missingCaseIds.add(limitation);
							}
						}
					}
				}
			}
		}
		else {
			LOGGER.warn("interface speed was null, cannot determine limitations");
		}
	}

	/**
	 * Runs only after withRefServerData, which sets the maximum download speed; a null domain list
	 * skips both the hostname check and the speed check.
	 */
	private void checkISPRefServerSpeeds(ArrayList<NetworkLimitation> missingCaseIds) {
		if (this.refServerMaxDownloadSpeedBps != null) {
			// No ref server data then don't check
			if (this.ispDomainNames != null) {
				// can only check if we have FQDNs
				
				// check host name
				if (this.externalHostname != null) {
					// IP literals are skipped, because only a hostname can carry an ISP domain
					// suffix.
					if (!NetworkUtils.isValidIpv4(this.externalHostname) &&
						!NetworkUtils.isValidIpv6(this.externalHostname)) {
						// try to match the domain names
						final String externalHostname = this.externalHostname;
						// True when no known domain is a suffix. Example: "host.example.net" with
						// ["example.net"] gives endsWith true, noneMatch false, so no limitation
						// is added.
						boolean matched = this.ispDomainNames.stream().noneMatch(name -> externalHostname.endsWith(name));
						if (matched) {
							// Cannot match this hostname with known ISP domainNames
							missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NLE04001));
						}
					}
				}

				if (this.ispShapingSpeedDownBps != null) {
					// Example: shaping down of 1_000_000_000 against a reference maximum of
					// 500_000_000 adds NLE04002.
					if (this.ispShapingSpeedDownBps > this.refServerMaxDownloadSpeedBps) {
						// The REF server can not handle the shaped speed
						missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NLE04002));
					}
				}
			}
			else {
				LOGGER.info("can't check ISP ref server speeds since we can't do the mapping.");
			}
		}
	}

	private void checkMobile(ArrayList<NetworkLimitation> missingCaseIds) {
        if (this.interfaceInformation.isMobileMeasurement()) {
            missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NLE03001));
        }
	}

	private void checkOSVersion(ArrayList<NetworkLimitation> missingCaseIds) {
		// Adds NLE05001 only on Windows when compareSystemVersion against "10" returns a positive
		// result.
		if (SystemDetection.isWindows() && SystemDetection.compareSystemVersion("10") > 0) {
			missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NLE05001));
		}
	}

	private void checkSATConnection(ArrayList<NetworkLimitation> missingCaseIds) {
		// Only both values being 0 counts as missing; a single zero RTT is still passed to the
		// classifier.
		if (this.avgRttIcmpNs == 0 && this.avgRttTcpNs == 0) {
			LOGGER.warn("unable to checkSATConnection, pass them to NetworkLimitationsBuilder using withAverageRTTs");
		}
		else {
			// The classifier's result is stored in the metadata next to both RTTs, so consumers
			// can see why the connection was classified as satellite.
			final SatelliteConnectionDetection.Result result = SatelliteConnectionDetection.classifyRttResultsNs(avgRttIcmpNs, avgRttTcpNs);
			if (result.isSatellite()) {
				// This is a Satellite connection
				NetworkLimitation limitation = NetworkLimitation.of(NetworkLimitationCode.NLE99002);
				limitation.getMetaData().put("avgRttTcpNs", this.avgRttTcpNs);
				limitation.getMetaData().put("avgRttIcmpNs", this.avgRttIcmpNs);
				limitation.getMetaData().put("satelliteType", result);
				missingCaseIds.add(limitation);
			}
		}
	}

	private void checkUSBEthernet(ArrayList<NetworkLimitation> missingCaseIds) {
		// No USB Ethernet check is done
	}

	/**
	 * Checks receive rate, signal level and radio type, but only for measurements taken over WLAN.
	 */
	private void checkWireless(ArrayList<NetworkLimitation> missingCaseIds) {
		if (!this.interfaceInformation.hasWlan()) {
			return;
		}
		
        if (this.interfaceInformation.isWlanMeasurement()) {
            try {
                // Non-numeric values throw NumberFormatException, which is caught below; that
                // skips the remaining rate and signal checks, while the radio type check still
                // runs.
                int rxrate = Double.valueOf(this.interfaceInformation.getWlanResv()).intValue();
                int signalPegel = Double.valueOf(this.interfaceInformation.getWlanSignalPegel()).intValue();

    			// the rate is in Mbit/s, the shaping speeds in bps
    			if (this.ispShapingSpeedDownBps != null &&
    				this.ispShapingSpeedUpBps != null &&
    				(rxrate * 1_000_000L <= this.ispShapingSpeedDownBps ||
    				rxrate * 1_000_000L <= this.ispShapingSpeedUpBps)) {
                    missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NL005));
    			}

                // The tiers are exclusive, so at most one of NL008, NL007 or NL006 is added.
                // Example: signal 15 gives NL007, and the check below also adds NLE02001.
                if (signalPegel <= 10) {
                    missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NL008));
                }
                else if (signalPegel <= 20) {
                    missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NL007));
                }
                else if (signalPegel <= 50) {
                    missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NL006));
                }

    			if (signalPegel <= 50) {
                    // magic value for unsatisfactory wireless signal quality
                    missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NLE02001));
                }

                // Example: a receive rate of 54 Mbit/s adds NLE02003 whatever the shaping speeds
                // are.
                if (rxrate < 100) {
                    missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NLE02003));
                }
            } catch (NumberFormatException e) {
                LOGGER.warn("error in limitation detection", e);
            }

            String currentWirelessRadioType = this.interfaceInformation.getWlanRadioType();
            List<String> listOfSupportedRadioTypes = this.interfaceInformation.getSupportedRadioTypes();

            // Requires a non-empty list of supported types; an empty Optional from the utility
            // adds nothing.
            if (currentWirelessRadioType != null && listOfSupportedRadioTypes != null && listOfSupportedRadioTypes.size() > 0) {
            	WirelessRadioTypeUtils.isBestSupportedWirelessRadioType(listOfSupportedRadioTypes, currentWirelessRadioType).ifPresent(isBest -> {
            		if (!isBest.booleanValue()) {
            			// The current radio type is not the best available
                        missingCaseIds.add(NetworkLimitation.of(NetworkLimitationCode.NLE02002));
            		}
            	});
            }
        }
        else {
        	LOGGER.info("The interface has WLAN but measurement was not WLAN?");
        }
	}

	/**
	 * Builds a new list on each call and leaves the builder's fields unchanged, so it can be
	 * called more than once.
	 */
	public List<NetworkLimitation> getLimitations() {
		ArrayList<NetworkLimitation> limitations = new ArrayList<>();
		
		checkEthernet(limitations);
		checkWireless(limitations);
		checkMobile(limitations);
		checkUSBEthernet(limitations);
		checkSATConnection(limitations);
		checkISPRefServerSpeeds(limitations);
		checkOSVersion(limitations);
		
		return limitations;
	}

	public NetworkLimitationsBuilder withAccessSpeeds(long downBps, long upBps) {
		this.ispAccessSpeedDownBps = downBps;
		this.ispAccessSpeedUpBps = upBps;
		return this;
	}

	/**
	 * Argument order is TCP first, then ICMP; passing 0 for both makes checkSATConnection log a
	 * warning and skip.
	 */
	public NetworkLimitationsBuilder withAverageRTTs(long tcpAvgRttNs, long icmpAvgRttNs) {
		this.avgRttTcpNs = tcpAvgRttNs;
		this.avgRttIcmpNs = icmpAvgRttNs;
		return this;
	}

	/**
	 * A null hostname or an IP literal skips the ISP domain suffix match in
	 * checkISPRefServerSpeeds.
	 */
	public NetworkLimitationsBuilder withExternalHostname(String externalHostname) {
		this.externalHostname = externalHostname;
		return this;
	}

	public NetworkLimitationsBuilder withInterfaceInformation(InterfaceInformation interfaceInformation) {
		this.interfaceInformation = interfaceInformation;
		return this;
	}

	/**
	 * Stores the reference server's maximum download speed as non-null, which enables
	 * checkISPRefServerSpeeds.
	 */
	public NetworkLimitationsBuilder withRefServerData(String refServerFQDN, long refServerDownloadSpeedBps, List<String> ispDomainNames) {
		this.refServerFQDN = refServerFQDN;
		this.refServerMaxDownloadSpeedBps = refServerDownloadSpeedBps;
		this.ispDomainNames = ispDomainNames;
		return this;
	}

	/**
	 * Read by the Ethernet, wireless and reference-server checks; the interface and rate tests
	 * need both directions set.
	 */
	public NetworkLimitationsBuilder withShapingSpeeds(long downBps, long upBps) {
		this.ispShapingSpeedDownBps = downBps;
		this.ispShapingSpeedUpBps = upBps;
		return this;
	}
}
