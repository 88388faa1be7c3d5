package ch.dorlavo.speedtest.library.utils.network;

import ch.dorlavo.speedtest.library.utils.os.SystemDetection;

/**
 * Information about a single BSSID.
 */
public class BssidInformation {

    private String bssid;

    /**
     * Kept as text because it may list several channels, e.g. "132,44"; GetGeoLocation sends only
     * the first one.
     */
    private String channel;

    private String frequency;

    /**
     * Stored without a unit; which unit applies depends on the running OS, see
     * getSignalPegelWithUnit.
     */
    private String signalPegel;

    private String band;

    private WifiMode mode;

    private String radioType;

    private String rate;

    /**
     * False until setConnectedToBssid is called. The setter stores whatever Boolean it gets,
     * including null, and isConnected returns it unchanged.
     */
    private Boolean isConnected = false;

    /**
     * Implements the different WLAN modes.
     */
    public enum WifiMode {
        INFRASTRUCTURE,
        MESH,
        ADHOC,
        AP
    }


    /**
     * get the Band space
     *
     * @return band space
     */
    public String getBand() {
        return band;
    }

    /**
     * get Bssid
     *
     * @return BSSID
     */
    public String getBssid() {
        return bssid;
    }

    /**
     * get Channel
     *
     * @return Channel
     */
    public String getChannel() {
        return channel;
    }

    /**
     * get Frequency
     *
     * @return Frequency
     */
    public String getFrequency() {
        return frequency;
    }

    /**
     * get Mode
     *
     * @return WLAN infrastructure mode
     */
    public WifiMode getMode() {
        return mode;
    }

    /**
     * get WLAN Radio Type of the Network
     *
     * @return Radio Type
     */
    public String getRadioType() {
        return radioType;
    }

    /**
     * get Rate of the Network
     *
     * @return Rate
     */
    public String getRate() {
        return rate;
    }

    /**
     * get Signal pegel of the Network
     *
     * @return signalpegel
     */
    public String getSignalPegel() {
        return signalPegel;
    }

    /**
     * get Signal pegel of the Network with unit (dBm on Unix, % otherwise)
     *
     * @return signalpegel with unit
     */
    public String getSignalPegelWithUnit() {
        // Returns "" rather than null so the result can be shown directly. The unit follows the OS
        // this code runs on, not the source of the value: "70" gives "70 dBm" on Unix and "70 %"
        // elsewhere.
        if (this.getSignalPegel() == null) {
            return "";
        }
        else if (SystemDetection.isUnix()) {
            return this.getSignalPegel().concat(" dBm");
        }else {
            return this.getSignalPegel().concat(" %");
        }
    }

    /**
     * get the status if the WLAN Interface is connected to this BSSID
     *
     * @return true if the Interface is connected to the BSSID
     */
    public Boolean isConnected() {
        return isConnected;
    }

    /**
     * set WLAN Band Information
     *
     * @param band Band Space
     */
    public void setBand(String band) {
        this.band = band;
    }

    /**
     * Set BSSID
     *
     * @param bssid BSSID
     */
    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    /**
     * Set WLAN Channel Information
     *
     * @param channel Channel
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Set the Link status
     *
     * @param isConnected the status of the link
     */
    public void setConnectedToBssid(Boolean isConnected) {
        this.isConnected = isConnected;
    }

    /**
     * Set the Link (AccessPoint) Frequency
     *
     * @param frequency the frequency of the link
     */
    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    /**
     * Set the WLAN infrastructure Mode
     *
     * @param mode the WLAN Infrastructure
     */
    public void setMode(WifiMode mode) {
        this.mode = mode;
    }

    /**
     * Set the WLAN Radio Type
     *
     * @param radioType the Radio Type
     */
    public void setRadioType(String radioType) {
        this.radioType = radioType;
    }

    /**
     * Set the Rate
     *
     * @param rate the Rate
     */
    public void setRate(String rate) {
        this.rate = rate;
    }

    /**
     * Set the signal Pegel
     *
     * @param signalPegel signalPegel
     */
    public void setSignalPegel(String signalPegel) {
        this.signalPegel = signalPegel;
    }
}
