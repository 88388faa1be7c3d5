/*
 * Holds one scanned network: its SSID and the access points seen for it, which callers fill
 * through the live list returned by getBssidList.
 */
package ch.dorlavo.speedtest.library.measurement.utils.os;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;

import java.util.ArrayList;
import java.util.List;

public class WlanInformation {
	private List<BssidInformation> bssidList = new ArrayList<>();
	private String ssid;

	/**
	 * Builds one block with an SSID line followed by five indented lines per BSSID, then logs it
	 * in a single debug call.
	 */
	public final void printInformation(SpeedtestLogger logger) {
		StringBuilder sb = new StringBuilder();
		sb.append("\nSSID:                       " + ssid + "\n");
		for (BssidInformation bssidInf : bssidList) {
			sb.append("  BSSID:                    " + bssidInf.getBssid() + "\n");
			sb.append("  Signal Pegel:             " + bssidInf.getSignalPegelWithUnit() + "\n");
			sb.append("  Radio Type:               " + bssidInf.getRadioType() + "\n");
			sb.append("  Channel:                  " + bssidInf.getChannel() + "\n");
			sb.append("  Is connected?             ");
			if (bssidInf.isConnectedToBssid)
				sb.append("yes\n");
			else
				sb.append("no\n");
		}
		logger.debug(sb.toString());
	}

	public List<BssidInformation> getBssidList() {
		return bssidList;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
}
