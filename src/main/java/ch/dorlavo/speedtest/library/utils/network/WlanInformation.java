/*
 * Holds one wireless network's SSID together with the access points (BSSIDs) seen for it. It
 * renders them as an indented multi-line text block, which can also be sent to a logger at debug
 * level.
 */
package ch.dorlavo.speedtest.library.utils.network;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;

import java.util.ArrayList;
import java.util.List;

public class WlanInformation {

	/**
	 * getBssidList returns this list directly, so callers fill it in place; it starts empty in
	 * both constructors.
	 */
	private List<BssidInformation> bssidList;
	private String ssid;
	
	/**
	 * Leaves the SSID null; it can be set later through setSsid.
	 */
	public WlanInformation() {
		this(null);
	}
	
	public WlanInformation(String _ssid) {
		ssid = _ssid;
		bssidList = new ArrayList<>();
	}
	
	public List<BssidInformation> getBssidList() {
		return bssidList;
	}
	
	public String getSsid() {
		return ssid;
	}
	
	public void setSsid(String _ssid) {
		ssid = _ssid;
	}
	
	/**
	 * Writes the same text that toString() builds, at debug level.
	 */
	public void toString(SpeedtestLogger _logger) {
		_logger.debug(toString());
	}
	
	@Override
	public String toString() {
		// The output starts with a newline and then the SSID line; a null SSID prints as "null",
		// and an empty BSSID list yields only that line.
		StringBuilder log = new StringBuilder();
		
		log.append("\nSSID:                       ");
		log.append(ssid);
		log.append("\n");
		
		// Each BSSID gets a tab-indented block, and its fields sit one tab further in, ending with
		// a yes/no connection flag.
		for (BssidInformation bssidInformation : bssidList) {
			log.append("\tBSSID:                      ");
			log.append(bssidInformation.getBssid());
			log.append("\n");
			
			log.append("\t\tSignal Pegel:             ");
			log.append(bssidInformation.getSignalPegelWithUnit());
			log.append("\n");

			log.append("\t\tRadio Type:               ");
			log.append(bssidInformation.getRadioType());
			log.append("\n");
			
			log.append("\t\tChannel:                  ");
			log.append(bssidInformation.getChannel());
			log.append("\n");
			
			log.append("\t\tBand:                     ");
			log.append(bssidInformation.getBand());
			log.append("\n");
			
			log.append("\t\tFrequency:                ");
			log.append(bssidInformation.getFrequency());
			log.append("\n");
			
			log.append("\t\tRate:                     ");
			log.append(bssidInformation.getRate());
			log.append("\n");
			
			log.append("\t\tMode:                     ");
			log.append(bssidInformation.getMode());
			log.append("\n");
			
			log.append("\t\tIs connected?             ");
			log.append(bssidInformation.isConnected() ? "yes" : "no");
			log.append("\n");
		}
		
		return log.toString();
	}

}
