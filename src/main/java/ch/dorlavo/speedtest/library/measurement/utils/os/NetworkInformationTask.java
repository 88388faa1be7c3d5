/*
 * Gathers the local network interface details for the running operating system and turns them into
 * limitation and information flags. All the work happens during construction: the private
 * constructor stores the subscription maxima and connection type, picks a Windows, macOS or Linux
 * collector by OS name, and takes its InterfaceInformation. It then calls evaluateResults, which
 * clears and refills that object's limit and info lists and logs a summary. Callers read the
 * outcome through getInterfaceInformation, while the TCP result fields are only held and returned.
 */
package ch.dorlavo.speedtest.library.measurement.utils.os;

import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkInformation;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitations;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.util.Locale;

public class NetworkInformationTask {
	private TcpDownloadResult testDownResult;
	private TcpRttResult testRttResult;
	private TcpUploadResult testUpResult;

	private Boolean measurementDone = false;

	private final SpeedtestLogger logger = SpeedtestLoggerFactory.getLogger(NetworkInformationTask.class.getName());

	/**
	 * Compared directly with the truncated interface speed and with half the WLAN transmit rate,
	 * so these maxima must use the same unit as those values.
	 */
	private Long subscriptionDownMax;
	private Long subscriptionUpMax;
	private String connectionType;
	private InterfaceInformation interfaceInformation;
	/**
	 * Its hasOsAccess flag decides whether the macOS collector runs here and whether
	 * evaluateResults does any checks at all.
	 */
	private CheckOsAccess osAccess;

	private NetworkInformationTask(Long subscriptionDownMax, Long subscriptionUpMax, String connectionType) {
		this.subscriptionDownMax = subscriptionDownMax;
		this.subscriptionUpMax = subscriptionUpMax;
		this.connectionType = connectionType;
		// Default object kept when no collector runs, so evaluateResults still has lists to clear
		// and fill.
		interfaceInformation = new InterfaceInformation("default");
		logger.debug("Run OS specific tasks with subsciptionDownMax-" + subscriptionDownMax + ", subsciptionUpMax-"
				+ subscriptionUpMax + ", connectionType-" + connectionType);

		osAccess = new CheckOsAccess();

		logger.debug("Detect System OS ...");
		// Windows is tested before macOS and Linux, so the first matching name wins; the macOS
		// collector runs only with OS access, while the Windows and Linux collectors run
		// regardless.
		if (SystemDetection.isWindows()) {
			logger.debug("Analyse Windows ...");
			InterfaceInformationTaskWindows taskWindows = new InterfaceInformationTaskWindows();
			taskWindows.collect();
			interfaceInformation = taskWindows.getInterfaceInformation();
		} else if (SystemDetection.isMac()) {
			logger.debug("Analyse MacOs ...");
			if (!osAccess.hasOsAccess) {
				logger.debug("No acces to system ...");
			} else {
				InterfaceInformationTaskMacOs taskMacOs = new InterfaceInformationTaskMacOs();
				taskMacOs.collect();
				interfaceInformation = taskMacOs.getInterfaceInformation();
			}
		} else if (SystemDetection.isLinux()) {
			logger.debug("Analyse Linux ...");
			InterfaceInformationTaskLinux taskLinux = new InterfaceInformationTaskLinux();
			// The Linux collector is driven through collectNetworkInfo rather than collect.
			taskLinux.collectNetworkInfo();
			interfaceInformation = taskLinux.getInterfaceInformation();
		}
		// Must run after collection so the checks see the collected speeds, WLAN values and MAC
		// matches.
		evaluateResults();
	}

	/**
	 * Both maxima are 0 and the connection type is empty, so a 10 or 100 interface speed always
	 * counts as above the subscription and the satellite check never matches.
	 */
	public NetworkInformationTask() {
		this(0L, 0L, "");
	}

	//@formatter:off
	private void evaluateResults() {
		StringBuilder msgLimit = null, msgInfo = null;
		// Emptied first so both lists hold only what this evaluation adds.
		interfaceInformation.getLimit().clear();
		interfaceInformation.getInfo().clear();
		// Without OS access no checks or logging run, and the else branch adds only NI002.
		if (osAccess.hasOsAccess) {
			// check windos and macos system
			if (SystemDetection.isWindows()) {
				// compareVersion is positive when the given version sorts above the system
				// version, so NI003 is added only on Windows older than 6.1 or macOS older than
				// 10.8.
				if (SystemDetection.compareVersion("6.1") > 0)
					interfaceInformation.addInfo(NetworkInformation.NI003);
			} else if (SystemDetection.isMac()) {
				if (SystemDetection.compareVersion("10.8") > 0)
					interfaceInformation.addInfo(NetworkInformation.NI003);
			}
			// read physical interface speed
			try {
				// The speed string is parsed as a double and truncated, so "100.0" becomes 100;
				// only exactly 10 or 100 adds a limit, and a non-numeric or missing value is
				// swallowed below, leaving no speed limit.
				int phyDouble = Double.valueOf(interfaceInformation.getSpeed()).intValue();
				switch (phyDouble) {
				case 10:
					// Example with the default maxima 0 and 0: 100 exceeds both, giving NL001;
					// with a down maximum of 200 the test fails and NL003 is added instead, and 10
					// likewise picks NL002 or NL004.
					if(phyDouble > subscriptionDownMax &&  phyDouble > subscriptionUpMax)
						interfaceInformation.addLimit(NetworkLimitations.NL002);
					else
						interfaceInformation.addLimit(NetworkLimitations.NL004);
					break;
				case 100:
					if(phyDouble > subscriptionDownMax &&  phyDouble > subscriptionUpMax)
						interfaceInformation.addLimit(NetworkLimitations.NL001);
					else
						interfaceInformation.addLimit(NetworkLimitations.NL003);
					break;
				default:
					break;
				}
			} catch (NumberFormatException e) {
			} catch (Exception e) {
			}

			// the measurement runs over WLAN: check its transmit rate and signal level
			if (interfaceInformation.hasWlanMac() && interfaceInformation.isMacSameAsWlan()) {
				try {
					// Half the reported transmit rate is taken as the usable WLAN speed: a rate of
					// 144 gives 72, which adds NL005 if either subscription maximum is 72 or more.
					int speedWLAN = Double.valueOf(interfaceInformation.getWlanTrans()).intValue() / 2;
					int sigPegel = Double.valueOf(interfaceInformation.getWlanSignalPegel()).intValue();
					if (speedWLAN <= subscriptionDownMax || speedWLAN <= subscriptionUpMax)
						interfaceInformation.addLimit(NetworkLimitations.NL005);

					// Signal bands are tested from worst upward, adding at most one flag: up to 10
					// gives NL008, 11 to 20 NL007, 21 to 50 NL006, and above 50 nothing.
					if (sigPegel <= 10)
						interfaceInformation.addLimit(NetworkLimitations.NL008);
					else if (sigPegel <= 20)
						interfaceInformation.addLimit(NetworkLimitations.NL007);
					else if (sigPegel <= 50)
						interfaceInformation.addLimit(NetworkLimitations.NL006);
				} catch (NumberFormatException e) {
					// A non-numeric rate or signal value ends the WLAN checks for this evaluation.
					logger.warn("error in limitation detection", e);
				}
			}

			// check Roundtrip time for Sat connection
			if (connectionType.toLowerCase(Locale.ROOT).contains("sat")) {
				// Applies only when the connection type contains "sat" in any letter case, an RTT
				// result is present and its average is below 400000000.
				if (testRttResult != null)
					if(testRttResult.getRttAvg()<400000000L)
						interfaceInformation.addInfo(NetworkInformation.NI001);
			}

			measurementDone = true;
			// WLAN wins over mobile when both MACs match; any other case is logged as LAN.
			final String conType = interfaceInformation.isMacSameAsWlan() ? "WLAN"
					: interfaceInformation.isMacSameAsMobile() ? "MOBILE" : "LAN";

			logger.debug(new StringBuilder().append("Measurement over:           ").append(conType).toString());

			logger.debug("Detect gateway:             " + interfaceInformation.getDefaultGateway());
			logger.debug("Detect gateway MAC:         " + interfaceInformation.getDefaultGatewayMac());
			logger.debug("Detect IP:                  " + interfaceInformation.getIpv4Address());
			logger.debug("Detect MAC:                 " + interfaceInformation.getMacAddress());
			logger.debug("Detect NIC Speed:           " + interfaceInformation.getPhySpeedWithUnit());
			logger.debug("Detect DNS with Server:     " + interfaceInformation.getDnsTestServer());
			logger.debug("Detect DNS Server Name:     " + interfaceInformation.getDnsServerName());
			logger.debug("Detect DNS Server IP:       " + interfaceInformation.getDnsServerIpAddress());

			logger.debug(new StringBuilder().append("Has System WLAN:            ")
					.append(interfaceInformation.hasWlanMac() ? "YES" : "NO").toString());
			logger.debug("Detect wlan chip:           " + interfaceInformation.getWlanChip());
			logger.debug("Detect wlan mac:            " + interfaceInformation.getWlanMac());
			logger.debug("Detect wlan router mac:     " + interfaceInformation.getWlanRouterMac());
			logger.debug("Detect wlan radio type:     " + interfaceInformation.getWlanRadioType());
			logger.debug("Detect wlan channel:        " + interfaceInformation.getWlanChannel());
			logger.debug("Detect wlan receive rate:   " + interfaceInformation.getWlanResvWithUnit());
			logger.debug("Detect wlan transmit rate:  " + interfaceInformation.getWlanTranWithUnit());
			logger.debug("Detect wlan signal pegel:   " + interfaceInformation.getWlanSignalWithUnit());

			logger.debug(new StringBuilder().append("Has System MOBILE:          ")
					.append(interfaceInformation.hasMobileMac() ? "YES" : "NO").toString());
			logger.debug("Detect mobile chip:         " + interfaceInformation.getMobileChip());
			logger.debug("Detect mobile mac:          " + interfaceInformation.getMobileMac());
			logger.debug("Detect mobile class:        " + interfaceInformation.getMobileClass());
			logger.debug("Detect mobile provider:     " + interfaceInformation.getMobileProvider());
			logger.debug("Detect mobile MCC:          " + interfaceInformation.getMobileMcc());
			logger.debug("Detect mobile MNC:          " + interfaceInformation.getMobileMnc());
			logger.debug("Detect mobile ConnType:     " + interfaceInformation.getMobileConnectionType());
			logger.debug("Detect mobile signal pegel: " + interfaceInformation.getMobileSignalWithUnit());
			logger.debug("Detect mobile RSSI:         " + interfaceInformation.getMobileRssiWithUnit());
			logger.debug("Detect mobile RSCP:         " + interfaceInformation.getMobileRscpWithUnit());
			
			// Descriptions are joined with ", " and the last two characters cut when logging, so
			// two limits log as "a, b"; an empty list leaves the builder null and "none" is
			// logged.
			if (!interfaceInformation.getLimit().isEmpty()) {
				msgLimit = new StringBuilder();
				for (NetworkLimitations limit : interfaceInformation.getLimit()) {
					msgLimit.append(limit.description).append(", ");
				}
			}
			logger.debug(new StringBuilder().append("Detected Limitations: ")
					.append(msgLimit == null ? "none"
							: msgLimit.substring(0, msgLimit.length() - 2).toString())
					.toString());
			if (!interfaceInformation.getInfo().isEmpty()) {
				msgInfo = new StringBuilder();
				for (NetworkInformation inf : interfaceInformation.getInfo()) {
					msgInfo.append(inf.description).append(", ");
				}
			}
			logger.debug(new StringBuilder().append("Measurement Information: ")
					.append(msgInfo == null ? "none" : msgInfo.substring(0, msgInfo.length() - 2).toString())
					.toString());

			// Each scanned network logs its own SSID block with all its BSSIDs.
			if (!interfaceInformation.getWlanInfo().isEmpty()) {
				logger.debug("WLAN Information for available Networks");
				for (WlanInformation wlanInfo : interfaceInformation.getWlanInfo()) {
					wlanInfo.printInformation(logger);
				}
			}
		} else {
			// The only flag set when the operating system cannot be accessed.
			interfaceInformation.addInfo(NetworkInformation.NI002);
		}
	}
	//@formatter:on

	public InterfaceInformation getInterfaceInformation() {
		return interfaceInformation;
	}

	public TcpDownloadResult getTestDownResult() {
		return testDownResult;
	}

	public TcpRttResult getTestRttResult() {
		return testRttResult;
	}

	public TcpUploadResult getTestUpResult() {
		return testUpResult;
	}

	/**
	 * Only stores the value; evaluateResults already ran in the constructor, so setting results
	 * here does not change the flags already held by getInterfaceInformation.
	 */
	public void setTestDownResult(TcpDownloadResult testDownResult) {
		this.testDownResult = testDownResult;
	}

	public void setTestRttResult(TcpRttResult testRttResult) {
		this.testRttResult = testRttResult;
	}

	public void setTestUpResult(TcpUploadResult testUpResult) {
		this.testUpResult = testUpResult;
	}
}
