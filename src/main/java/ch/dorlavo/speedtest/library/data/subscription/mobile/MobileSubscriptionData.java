/*
 * Keeps four text fields and two integer bitrates in kBit/s as a mutable bean whose setters store
 * values unchecked, and renders them as a framed multi-line report in toString. The string fields
 * stay null and the bitrates 0 until set.
 */
package ch.dorlavo.speedtest.library.data.subscription.mobile;

public class MobileSubscriptionData {

	// Radio Access Technology
	private String radioAccessTechnology;

	// Throttling status
	private String throttlingStatus;

	// Roaming status
	private String roamingStatus;

	// Kind of subscription
	private String paymentType;

	// Bitrate subscribed for the upload path [kBit/s]
	private int maximumBitRateUpload;

	// Bitrate subscribed for the download path [kBit/s]
	private int maximumBitRateDownload;

	public int getMaximumBitRateDownload() {
		return maximumBitRateDownload;
	}

	public int getMaximumBitRateUpload() {
		return maximumBitRateUpload;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public String getRadioAccessTechnology() {
		return radioAccessTechnology;
	}

	public String getRoamingStatus() {
		return roamingStatus;
	}

	public String getThrottlingStatus() {
		return throttlingStatus;
	}

	public void setMaximumBitRateDownload(int maximumBitRateDownload) {
		this.maximumBitRateDownload = maximumBitRateDownload;
	}

	public void setMaximumBitRateUpload(int maximumBitRateUpload) {
		this.maximumBitRateUpload = maximumBitRateUpload;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	public void setRadioAccessTechnology(String radioAccessTechnology) {
		this.radioAccessTechnology = radioAccessTechnology;
	}

	public void setRoamingStatus(String roamingStatus) {
		this.roamingStatus = roamingStatus;
	}

	public void setThrottlingStatus(String throttlingStatus) {
		this.throttlingStatus = throttlingStatus;
	}

	/**
	 * Builds the report by concatenating one labelled line per field, padded so the colons line
	 * up, after a first line holding the fully qualified class name.
	 */
	@Override
	public String toString() {
		String desc = MobileSubscriptionData.class.getName() + ": \n";
		desc += "radioAccessTechnology  : " + radioAccessTechnology + "\n";
		desc += "throttlingStatus       : " + throttlingStatus + "\n";
		desc += "roamingStatus          : " + roamingStatus + "\n";
		desc += "paymentType            : " + paymentType + "\n";
		// Only the two bitrate lines get a unit suffix, so an unset bitrate prints as
		// "maximumBitRateUpload   : 0 kBit/s", while an unset string field prints as the word
		// null.
		desc += "maximumBitRateUpload   : " + maximumBitRateUpload
				+ " kBit/s\n";
		desc += "maximumBitRateDownload : " + maximumBitRateDownload
				+ " kBit/s\n";
		// The 80-dash rules are added around the finished body, one line above the class name and
		// one after the last field.
		desc = "--------------------------------------------------------------------------------\n"
				+ desc
				+ "--------------------------------------------------------------------------------\n";
		return desc;
	}

}
