/*
 * Collects network details on macOS by running command-line tools and merging their output into
 * one InterfaceInformation. execute runs route for the IPv4 and IPv6 default routes, then
 * ifconfig, system_profiler in JSON mode, arp, the airport scanner and nslookup, in that order. It
 * skips any tool that cannot be found and stores the result in the list the getters read. The
 * system_profiler JSON goes both to parseNetworkAdapter, which builds adapters from location
 * services and enriches them from the network and Ethernet sections, and to parseWlanData for the
 * current Wi-Fi link. Later steps read values set by earlier ones, so the call order inside
 * execute matters.
 */
package ch.dorlavo.speedtest.library.utils.network;

import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.utils.JsonParser;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.Tokenizer;
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InterfaceInformationTaskMacOs extends InterfaceInformationTaskShared {
	private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory
			.getLogger(InterfaceInformationTaskMacOs.class.getName());

	/**
	 * Holds the result of the latest execute; it is cleared at the start of each run and gets
	 * exactly one element at its end.
	 */
	private final List<InterfaceInformation> interfaceInformation = new ArrayList<>();

	public InterfaceInformationTaskMacOs(final Boolean refSerIpv6) {
		super();
		// isRefSerIpv6 is inherited from the shared base class and is only stored here.
		isRefSerIpv6 = refSerIpv6;
	}

	/**
	 * Calculate an approximated signal pegel from the RSSI value
	 */
	private String calculateSignalPegel(final String strRssi) {
		// The scanner's RSSI group holds only the digits after the minus sign, so negating
		// restores dBm: "67" becomes -67.
		final int rssi = Integer.valueOf(strRssi) * -1;

		// Piecewise linear map from dBm to a 0..100 percentage. For example, -67 gives 75, -50
		// gives round(17*0.6756757+75)=86, and -75 gives round(5*2.5+25)=38. Anything below -90
		// stays 0.
		int signalStrength = 0;
		if (rssi >= -30) {
			signalStrength = 100;
		} else if (rssi >= -67 && rssi < -30) {
			signalStrength = Math.round((-67.0f - rssi) * (-0.6756757f) + 75.0f);
		} else if (rssi >= -70 && rssi < -67) {
			signalStrength = Math.round((-70.0f - rssi) * (-8.333333f) + 50.0f);
		} else if (rssi >= -80 && rssi < -70) {
			signalStrength = Math.round((-80.0f - rssi) * (-2.5f) + 25.0f);
		} else if (rssi >= -90 && rssi < -80) {
			signalStrength = Math.round((-90.0f - rssi) * (-2.5f) + 0.0f);
		}

		return String.valueOf(signalStrength);
	}

	/**
	 * Returns the given group of the first match, or null when the pattern has no capturing groups
	 * or nothing matches.
	 */
	private String find(final String data, final Pattern pattern, final int group) {
		final var textMatcher = pattern.matcher(data);
		if (textMatcher.groupCount() == 0) {
			return null;
		} else if (textMatcher.find()) {
			return textMatcher.group(group);
		}
		return null;
	}

	/**
	 * Parses the WLAN Network info
	 *
	 */
	private void parseWlanData(final String wlandata, final InterfaceInformation information) {
		// Walks SPAirPortDataType, then each entry's spairport_airport_interfaces, and hands every
		// non-empty interface map to processWlanInterfaceData. Missing keys just end the walk
		// without changes.
		try {
			final JsonParser parser = new JsonParser();
			final Map<String, Object> data = parser.parse(wlandata,
					new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() {
					});
			((Consumer<Map<String, Object>>) interfaces -> {
				final List<Map<String, Object>> infos;
				if (interfaces.containsKey("SPAirPortDataType")) {
					infos = (List<Map<String, Object>>) interfaces.get("SPAirPortDataType");
				} else {
					infos = Collections.emptyList();
				}

				if (infos.isEmpty()) {
					return;
				}

				for (final var bssidList : infos) {
					if (bssidList.containsKey("spairport_airport_interfaces")) {
						final var interfaceData = (List<Map<String, Object>>) bssidList
								.get("spairport_airport_interfaces");
						for (final var interfaceInfo : interfaceData) {
							if (interfaceInfo.isEmpty()) {
								continue;
							}

							processWlanInterfaceData(information, interfaceInfo);
						}
					}
				}
			}).accept(data);
		} catch (final JsonProcessingException err) {
			// Malformed JSON is logged and leaves information untouched, so execute continues with
			// the remaining tools.
			LOGGER.error(err.getMessage(), err);
		}
	}

	/**
	 * Processes ethernet data types from system profiler
	 */
	private void processEthDataType(final List<NetworkAdapter> adapters,
			final List<Map<String, Object>> ethernetData) {
		// Enriches adapters already built from location services. Entries are matched by BSD
		// device name, such as en0, against adapter names, and the first adapter with that name
		// wins.
		for (final var data : ethernetData) {
			final var deviceName = (String) data.get("spethernet_BSD_Device_Name");
			if (deviceName == null) {
				LOGGER.warn("Couldn't find name for ethernet data!");
				continue;
			}

			final var adapter = adapters.stream().filter(ad -> deviceName.equals(ad.getName())).findFirst()
					.orElse(null);

			if (adapter == null) {
				LOGGER.warn("Couldn't find adapter for ethernet data with name '" + deviceName + "'!");
				continue;
			}

			// Adding data
			if (data.containsKey("_name")) {
				// Overwrites the device name taken earlier from the location service's _name for
				// the same adapter.
				adapter.setDeviceName((String) data.get("_name"));
			}
			if (data.containsKey("spethernet_driver")) {
				adapter.setDeviceDriver((String) data.get("spethernet_driver"));
			}
			if (data.containsKey("spethernet_revision-id")) {
				adapter.setDeviceDriverVersion((String) data.get("spethernet_revision-id"));
			}
			if (data.containsKey("spethernet_vendor-id")) {
				adapter.setDeviceVendor((String) data.get("spethernet_vendor-id"));
			}

			// Setting unused data to null
			adapter.setDeviceFirmware(null);
		}
	}

	/**
	 * Process network data types from system profiler
	 */
	private void processNwDataType(final List<NetworkAdapter> adapters,
			final List<Map<String, Object>> networkData) {

		// For each adapter, picks the first network entry whose "interface" equals the adapter
		// name. Only WLAN adapters take the "hardware" value as driver, and it becomes null if
		// that key is absent.
		for (final var adapter : adapters) {
			final var info = networkData.stream().filter(data -> data.containsKey("interface")
					&& data.get("interface").equals(adapter.getName())).findFirst().orElse(null);

			if (info == null) {
				LOGGER.warn("Couldn't find network data for adapter " + adapter.getName() + "(" + adapter.getMac()
						+ ")!");
				continue;
			}

			if (adapter.getType() == NetworkAdapterType.WLAN) {
				adapter.setDeviceDriver((String) info.getOrDefault("hardware", null));
			}
		}
	}

	/**
	 * Process network location services from system profiler
	 *
	 * @return a new {@link NetworkAdapter} object with updated data
	 */
	private NetworkAdapter processNwLocationService(final Map<String, Object> serviceData) {

		// Returns a fresh adapter whose fields stay unset when the keys are missing. Callers drop
		// it when the name is null or empty.
		final NetworkAdapter adapter = new NetworkAdapter();

		// Set device name
		if (serviceData.containsKey("bsd_device_name")) {
			adapter.setName((String) serviceData.get("bsd_device_name"));
		}

		// Set mac
		if (serviceData.containsKey("hardware_address")) {
			adapter.setMac((String) serviceData.get("hardware_address"));
		}

		// Set type
		if (serviceData.containsKey("type")) {
			final String type = (String) serviceData.get("type");
			// Type strings other than Ethernet, Bridge or ones containing IEEE80211 map to
			// UNKNOWN. With no "type" key the type is never set at all.
			NetworkAdapterType adapterType = NetworkAdapterType.UNKNOWN;
			if (type.equalsIgnoreCase("Ethernet")) {
				adapterType = NetworkAdapterType.ETHERNET;
			} else if (type.equalsIgnoreCase("Bridge")) {
				adapterType = NetworkAdapterType.BRIDGE;
			} else if (type.contains("IEEE80211")) {
				adapterType = NetworkAdapterType.WLAN;
			}

			adapter.setType(adapterType);
		}

		if (serviceData.containsKey("_name")) {
			adapter.setDeviceName((String) serviceData.get("_name"));
		}

		return adapter;
	}

	/**
	 * Processes wlan interface details from system profiler
	 */
	private void processWlanInterfaceData(final InterfaceInformation information,
			final Map<String, Object> interfaceInfo) {
		// Add data
		Optional.ofNullable(interfaceInfo.get("_name")).map(Object::toString)
				.ifPresent((v) -> information.setValue("interfaceName", v));
		Optional.ofNullable(interfaceInfo.get("spairport_wireless_card_type")).map(Object::toString)
				.ifPresent((v) -> information.setValue("wlanChip", v));
		Optional.ofNullable(interfaceInfo.get("spairport_wireless_mac_address")).map(Object::toString)
				.ifPresent((v) -> information.setValue("wlanMac", v));

		if (interfaceInfo.containsKey("spairport_current_network_information")) {
			final var currentNetwork = (Map<String, Object>) interfaceInfo
					.get("spairport_current_network_information");
			// Values come from the currently joined network only, so these keys stay unset when
			// the interface is not associated.
			Optional.ofNullable(currentNetwork.get("_name")).map(Object::toString)
					.ifPresent((v) -> information.setValue("wlanConnectedSSID", v));
			Optional.ofNullable(currentNetwork.get("spairport_network_phymode")).map(Object::toString)
					.ifPresent((v) -> information.setValue("wlanRadioType", v));
			Optional.ofNullable(currentNetwork.get("spairport_network_channel")).map(Object::toString)
					.ifPresent((v) -> {
						// A channel such as "36 (5GHz, 80MHz)" splits into ["36", "(5GHz,",
						// "80MHz)"], giving channel "36" and width "80MHz" once the closing
						// parenthesis is cut. Shorter strings set only the channel.
						final String[] channelData = v.split(" ");

						information.setValue("wlanChannel", channelData[0]);
						if (channelData.length > 2) {
							final String channelWidth;
							if (channelData[2].endsWith(")")) {
								channelWidth = channelData[2].substring(0, channelData[2].length() - 1);
							} else {
								channelWidth = channelData[2];
							}
							information.setValue("wlanChannelWidth", channelWidth);
						}
					});
			Optional.ofNullable(currentNetwork.get("spairport_network_rate")).map(Object::toString)
					.ifPresent((v) -> {
						// The single link rate is written as both receive and transmit rate.
						information.setValue("wlanResv", v);
						information.setValue("wlanTran", v);
					});
			Optional.ofNullable(currentNetwork.get("spairport_signal_noise")).map(Object::toString).ifPresent((v) -> {
				// A value like "-55 dBm / -90 dBm" yields pegel "-55" and noise "-90". The raw dBm
				// pegel is later turned into a percentage bucket in execute.
				final String[] signalData = v.trim().split(" / ");

				information.setValue("wlanSignalPegel", signalData[0].trim().split(" ")[0]);
				if (signalData.length > 1) {
					information.setValue("wlanSignalNoise", signalData[1].trim().split(" ")[0]);
				}
			});
		}
	}

	@Override
	public void execute() {
		// Clearing first keeps the list at one entry even when execute is called repeatedly.
		interfaceInformation.clear();
		final InterfaceInformation information = new InterfaceInformation("");

		final Pattern ipv4pattern = Pattern.compile("inet ((\\d{1,3}\\.){3}\\d{1,3})");
		final Pattern ipv6pattern = Pattern.compile("inet6 ([0-9a-f:]+) prefixlen");
		// Captures the digits before "baseT", for example 1000 from "1000baseT".
		final Pattern speedpattern = Pattern.compile("((\\d{1,5}))baseT");

		String interfaceName = "";

		var netstatCommand = OsCommandTask.findUnixCommand("route");
		if (netstatCommand.isPresent()) {
			// Asks for the route to a public IPv4 address, which reveals the default gateway and
			// outgoing interface. LANG is forced so the labels are English.
			OsCommandTask task = new OsCommandTask(netstatCommand.get(), "-n", "get", "8.8.8.8");
			task.getEnvironment().put("LANG", "EN");
			task.execute();

			List<String> stdoutLines;
			try {
				stdoutLines = task.getStdoutLines();
			} catch (final PerformanceException ex) {
				LOGGER.error(ex.getMessage(), ex);
				stdoutLines = new ArrayList<>();
			}

			for (final String row : stdoutLines) {
				// IPv4 route lines are split on the colon, so the keys appear without it. The IPv6
				// pass below splits on spaces instead and therefore compares against "gateway:"
				// and "interface:".
				final String[] tmp = Tokenizer.parse(row.trim(), ':', true, true);
				if ("gateway".equals(tmp[0])) {
					information.setValue("defaultGatewayIpv4", tmp[1]);
				} else if ("interface".equals(tmp[0])) {
					interfaceName = tmp[1];
				}
			}

			task = new OsCommandTask("route", "-n", "get", "-inet6", "2001:4860:4860::8888");
			task.getEnvironment().put("LANG", "EN");
			task.execute();

			try {
				stdoutLines = task.getStdoutLines();
			} catch (final PerformanceException ex) {
				LOGGER.error(ex.getMessage(), ex);
				stdoutLines = new ArrayList<>();
			}

			for (final String row : stdoutLines) {
				final String[] tmp = Tokenizer.parse(row.trim(), ' ', true, true);
				if ("gateway:".equals(tmp[0])) {
					final String address = tmp[1];
					final int indexOfZoneId = address.indexOf("%");
					// Strips the zone suffix, so "fe80::1%en0" becomes "fe80::1", while the raw
					// form keeps "%en0".
					information.setValue("defaultGatewayIpv6",
							indexOfZoneId >= 0 ? address.substring(0, indexOfZoneId) : address);
					information.setValue("defaultGatewayIpv6Raw", tmp[1]);
				} else if ("interface:".equals(tmp[0])) {
					// An interface from the IPv6 route replaces the one found for IPv4 when both
					// are reported.
					interfaceName = tmp[1];
				}
			}

			information.setValue("networkDeviceId", interfaceName);
		}

		// Get interface data from output
		final var ifconfigCommand = OsCommandTask.findUnixCommand("ifconfig");
		if (ifconfigCommand.isPresent()) {
			// Uses the interface name found by route. If route was missing or reported none, the
			// name is still the empty string.
			final OsCommandTask task = new OsCommandTask(ifconfigCommand.get(), interfaceName);
			task.getEnvironment().put("LANG", "EN");
			task.execute();

			List<String> stdoutLines;
			try {
				stdoutLines = task.getStdoutLines();
			} catch (final PerformanceException ex) {
				LOGGER.error(ex.getMessage(), ex);
				stdoutLines = new ArrayList<>();
			}

			// Every matching line calls setValue again with the same key, so each address or speed
			// found on a later line is written after those found on earlier lines.
			for (final String row : stdoutLines) {
				final String tmp = row.trim();

				Matcher matcher;

				matcher = ipv4pattern.matcher(tmp);
				if (matcher.find()) {
					information.setValue("ipv4Address", matcher.group(1));
				}

				matcher = ipv6pattern.matcher(tmp);
				if (matcher.find()) {
					information.setValue("ipv6Address", matcher.group(1));
				}

				matcher = speedpattern.matcher(tmp);
				if (matcher.find()) {
					try {
						information.setValue("speed", matcher.group(1));
					} catch (NumberFormatException e) {
						LOGGER.debug("Could not get Speed from ifconfig, ...");
					}
				}
			}
		}

		// Must run before parseNetworkAdapter, which compares each adapter's MAC with
		// information's MAC to mark the connected one.
		updateMacAddress(information);

		final var spCommand = OsCommandTask.findUnixCommand("system_profiler");
		if (spCommand.isPresent()) {
			final OsCommandTask task = new OsCommandTask("system_profiler", "-json", "-detailLevel", "full",
					"SPNetworkLocationDataType", "SPNetworkDataType", "SPNetworkVolumeDataType", "SPEthernetDataType",
					"SPAirPortDataType");
			task.getEnvironment().put("LANG", "EN");
			task.execute();

			List<String> stdoutLines;
			try {
				stdoutLines = task.getStdoutLines();
			} catch (final PerformanceException ex) {
				LOGGER.error(ex.getMessage(), ex);
				stdoutLines = new ArrayList<>();
			}

			// The output lines are joined back into one JSON document, and both parsers read that
			// same text.
			final var procResult = String.join("\n", stdoutLines);
			parseNetworkAdapter(procResult, information);
			parseWlanData(procResult, information);
		}

		final var gwiCommand = OsCommandTask.findUnixCommand("arp");
		if (gwiCommand.isPresent()) {
			final OsCommandTask task = new OsCommandTask(gwiCommand.get(), "-a");
			task.getEnvironment().put("LANG", "EN");
			task.execute();

			List<String> stdoutLines;
			try {
				stdoutLines = task.getStdoutLines();
			} catch (final PerformanceException ex) {
				LOGGER.error(ex.getMessage(), ex);
				stdoutLines = new ArrayList<>();
			}

			for (final String row : stdoutLines) {
				final String[] tmp = Tokenizer.parse(row.trim(), ' ', true, true);
				if (tmp.length < 4) {
					continue;
				}
				// Relies on the IPv4 gateway set by the route step. Without it, the comparison is
				// against the text "(null)".
				if (tmp[1].equals("(" + information.getDefaultGatewayIpv4() + ")")) {
					information.setValue("defaultGatewayMac", tmp[3]);
				}
			}
		}

		if (information.isWlanMeasurement()) {
			try {
				// Converts the dBm value from system_profiler into a coarse bucket: -55 is below
				// -50 but at least -67, so it becomes "80". A missing or non-numeric value is
				// logged and left unchanged.
				final int signalPegel = Integer.parseInt(information.getWlanSignalPegel());

				information.setValue(
						"wlanSignalPegel",
						signalPegel >= -50 ? "100" : signalPegel >= -67 ? "80" : signalPegel >= -70 ? "60"
								: signalPegel >= -80 ? "40" : signalPegel >= -90 ? "20" : "0");
			} catch (final NumberFormatException | NullPointerException e) {
				LOGGER.debug("Could not get wlanSignalPegel, ...");
			}
		}

		final var airport = OsCommandTask
				.findUnixFile(
						"/System/Library/PrivateFrameworks/Apple80211.framework/Versions/A/Resources/airport")
				.isPresent();
		if (airport) {
			final OsCommandTask task = new OsCommandTask(
					"/System/Library/PrivateFrameworks/Apple80211.framework/Versions/A/Resources/airport", "-s");
			task.getEnvironment().put("LANG", "EN");
			task.execute();

			List<String> stdoutLines;
			try {
				stdoutLines = task.getStdoutLines();
			} catch (final PerformanceException ex) {
				LOGGER.error(ex.getMessage(), ex);
				stdoutLines = new ArrayList<>();
			}

			// Groups are 1 SSID, 2 optional BSSID (group 3 is its repeated octet), 4 RSSI digits
			// after the minus sign, and 5 channel such as "36,+1". Lines that do not match are
			// ignored.
			final Pattern pattern = Pattern.compile(
					"(.*)\\s"/* SSID */ + "((\\p{XDigit}{2}:){5}\\p{XDigit}{2})?\\s-"/* OPTIONAL BSSID */ + "(\\d*)\\s"/* RSSI */
							+ "*(\\d*(?:,[-+]?\\d+)?)\\s+"/* CHANNEL */ + "[A-Z]");
			for (final String row : stdoutLines) {
				final Matcher matcher = pattern.matcher(row);
				if (!matcher.find()) {
					continue;
				}

				final String ssid = matcher.group(1).trim();
				// Reuses an existing WlanInformation with the same SSID, so several BSSIDs of one
				// network collect in a single entry.
				final var wlanInfo = information.getWlanInfo().stream().filter((v) -> v.getSsid().equals(ssid))
						.findFirst();

				final WlanInformation info = wlanInfo.orElseGet(() -> {
					WlanInformation w = new WlanInformation();
					w.setSsid(ssid);
					return w;
				});

				final BssidInformation bssid = new BssidInformation();
				if (matcher.group(2) != null) {// if first OPTIONAL is null then BSSID is null
					bssid.setBssid(matcher.group(2).trim());
				}

				// A BSSID counts as connected when it equals the router MAC or when its SSID
				// equals the connected SSID. In the second case every BSSID of that SSID is
				// marked.
				if ((bssid.getBssid() != null && bssid.getBssid().equals(information.getWlanRouterMac())) || info
						.getSsid().equals(information.getValue("wlanConnectedSSID"))) {
					bssid.setConnectedToBssid(true);
				}
				bssid.setSignalPegel(calculateSignalPegel(matcher.group(4).trim()));
				bssid.setRadioType("");
				bssid.setChannel(matcher.group(5).trim());
				info.getBssidList().add(bssid);
				// New entries are added only after their first BSSID is attached. Reused ones are
				// already in the list.
				if (!wlanInfo.isPresent()) {
					information.addWlanInfo(info);
				}
			}

			if (information.isWlanMeasurement()) {
				// For WLAN measurements the speed from ifconfig is replaced by the receive rate
				// read from system_profiler.
				information.setValue("speed", information.getWlanResv());
			}
		}

		final var nslCommand = OsCommandTask.findUnixCommand("nslookup");
		if (nslCommand.isPresent()) {
			information.setValue("dnsTestServer", "google.com");

			final OsCommandTask task = new OsCommandTask(nslCommand.get(), information.getDnsTestServer());
			task.getEnvironment().put("LANG", "EN");
			task.execute();

			List<String> stdoutLines;
			try {
				stdoutLines = task.getStdoutLines();
			} catch (final PerformanceException ex) {
				LOGGER.error(ex.getMessage(), ex);
				stdoutLines = new ArrayList<>();
			}

			try {
				information.setValue("dnsServerName", Tokenizer.parse(stdoutLines.get(0).trim(), '\t', true, true)[1]);
			} catch (IndexOutOfBoundsException | NullPointerException e) {
				LOGGER.debug("Could not get dnsServerName, ...");
			}
			try {
				final String address = Tokenizer.parse(stdoutLines.get(1).trim(), '\t', true, true)[1];
				final int indexOfZoneId = address.indexOf("#");
				information.setValue("dnsServerIpAddress", address.substring(0, indexOfZoneId));
			} catch (IndexOutOfBoundsException | NullPointerException e) {
				LOGGER.debug("Could not get dnsServerIpAddress, ...");
			}

		}

		interfaceInformation.add(information);
	}

	@Override
	public InterfaceInformation getInterfaceInformation() {
		// Returns null until execute has run, and otherwise the single stored entry.
		if (interfaceInformation.isEmpty()) {
			return null;
		} else {
			return interfaceInformation.get(0);
		}
	}

	@Override
	public List<InterfaceInformation> getInterfaceInformations() {
		// Returns the live internal list rather than a copy.
		return interfaceInformation;
	}

	/**
	 * Parses the network adapter and adds to information object
	 */
	public void parseNetworkAdapter(String data, InterfaceInformation information) {
		// Builds adapters only from SPNetworkLocationDataType services that have a non-empty name,
		// then enriches them from SPNetworkDataType and SPEthernetDataType. It runs ifconfig per
		// adapter for status, keeps only adapters that have a MAC, and appends them to
		// information's adapter list.
		try {
			final JsonParser parser = new JsonParser();

			final var command = OsCommandTask.findUnixCommand("ifconfig");

			final Function<Map<String, Object>, List<NetworkAdapter>> adapterExtractor = json -> {
				// Adapter list
				final var result = new ArrayList<NetworkAdapter>();

				// Map to lists
				final var adapters = json.containsKey("SPEthernetDataType")
						? (List<Map<String, Object>>) json.get("SPEthernetDataType")
						: Collections.<Map<String, Object>>emptyList();
				final var netInfo = json.containsKey("SPNetworkDataType")
						? (List<Map<String, Object>>) json.get("SPNetworkDataType")
						: Collections.<Map<String, Object>>emptyList();
				final var services = json.containsKey("SPNetworkLocationDataType")
						? (List<Map<String, Object>>) json.get("SPNetworkLocationDataType")
						: Collections.<Map<String, Object>>emptyList();

				for (final Map<String, Object> serviceBlock : services) {
					if (!serviceBlock.containsKey("spnetworklocation_services")) {
						continue;
					}

					for (final var serviceData : (List<Map<String, Object>>) serviceBlock
							.get("spnetworklocation_services")) {
						if (serviceData.isEmpty()) {
							continue;
						}

						final var adapter = processNwLocationService(serviceData);
						if (adapter.getName() != null && !adapter.getName().isEmpty()) {
							result.add(adapter);
						}
					}
				}

				// Get details from network data
				processNwDataType(result, netInfo);

				// Get details from Ethernet data
				processEthDataType(result, adapters);

				if (command.isPresent()) {
					// Check adapter for status
					for (final var adapter : result) {
						// An adapter counts as up when the first ifconfig line contains "UP". If
						// the command fails, the up flag is left as it was and only an error is
						// logged.
						final OsCommandTask task = new OsCommandTask("ifconfig", adapter.getName());
						boolean connected = false;

						try {
							task.getEnvironment().put("LANG", "EN");
							task.execute();

							final var stdoutLines = task.getStdoutLines();
							adapter.setUp(!stdoutLines.isEmpty() && stdoutLines.get(0).contains("UP"));
						} catch (final Exception ex) {
							LOGGER.error("Couldn't check status for '" + adapter.getName() + "': " + ex.getMessage(),
									ex);
						}

						// Check adapter if it's the connected one
						if (adapter.getMac() != null) {
							// The MAC comparison ignores case. An adapter without a MAC stays
							// unconnected and is dropped by the final filter anyway.
							connected = adapter.getMac().equalsIgnoreCase(information.getMacAddress());
						}

						adapter.setConnected(connected);
					}
				}

				// The connected and up flags are set only when ifconfig exists, but the MAC filter
				// applies in every case.
				return result.stream()
						.filter(r -> r.getMac() != null).collect(Collectors.toList());
			};

			final var json = parser.parse(data,
					new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() {
					});
			information.getNetworkAdapterList().addAll(adapterExtractor.apply(json));
		} catch (final JsonProcessingException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Pairs a compiled regular expression with the capture group to read from it. The group
	 * defaults to 1, and an invalid expression fails with PatternSyntaxException when the
	 * descriptor is constructed.
	 */
	public static class ParsingDescriptor {
		private final Pattern pattern;
		private final int group;

		public ParsingDescriptor(final String search) {
			this(search, 1);
		}

		public ParsingDescriptor(final String search, final int group) {
			this.pattern = Pattern.compile(search);
			this.group = group;
		}

		public int getGroup() {
			return group;
		}

		public Pattern getPattern() {
			return pattern;
		}
	}
}
