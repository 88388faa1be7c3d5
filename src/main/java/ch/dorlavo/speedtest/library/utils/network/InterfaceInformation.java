package ch.dorlavo.speedtest.library.utils.network;

import ch.dorlavo.speedtest.library.measurement.utils.LimitationLevel;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkInformation;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The measured interface basic information.
 */
public class InterfaceInformation {

    /**
     * Most values live in this map under fixed string keys, which setValue and the getters must
     * spell alike. A getter returns null, or -1 for numbers, when its key was never set. Keys do
     * not always match getter names: getLinkState reads "linkDetected" and getWlanTrans reads
     * "wlanTran".
     */
    private final Map<String, String> keyValues = new HashMap<>();
    /**
     * The getters hand out these lists themselves, so a caller that adds or removes entries
     * changes this object.
     */
    private final List<NetworkLimitation> limitList = new ArrayList<>();
    private final List<NetworkInformation> infoList = new ArrayList<>();
    private final List<WlanInformation> wlanList = new ArrayList<>();
    private final List<NetworkAdapter> networkAdapterList = new ArrayList<>();
    /**
     * Set only by the constructor; there is no setter.
     */
    private String interfaceName;
    private String wlanInterfaceName;
    private String manufacturer;
    private String pciId;

    /**
     * default constructor
     *
     * @param interfaceName unique interface name
     */
    public InterfaceInformation(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    /**
     * add a info
     *
     * @param information Information
     */
    public void addInfo(NetworkInformation information) {
        infoList.add(information);
    }

    /**
     * add a limit
     *
     * @param limitation Limitation
     */
    public void addLimit(NetworkLimitation limitation) {
        limitList.add(limitation);
    }

    /**
     * add a NetworkAdapter
     *
     * @param adapter adapter
     */
    public void addNetworkAdapter(NetworkAdapter adapter){
        this.networkAdapterList.add(adapter);
    }

    /**
     * add a WLAN Information
     *
     * @param wlan wlan
     */
    public void addWlanInfo(WlanInformation wlan) {
        wlanList.add(wlan);
    }

    /**
     * get broadcast address
     *
     * @return broadcast
     */
    public String getBroadcastAddress() {
        return keyValues.get("broadcastAddress");
    }

    /**
     * get the number of collisions
     *
     * @return number collisions
     */
    public long getCollisions() {
        String amount = keyValues.get("collisions");
        // -1 marks a missing value. A stored value that is not a whole number makes parseLong
        // throw NumberFormatException. rxBytes, txBytes and txQueueLength follow the same rule.
        return (amount == null) ? -1 : Long.parseLong(amount);
    }

    /**
     * get the default gateway ip address (ipv4)
     *
     * @return ipv4 default gateway address
     */
    public String getDefaultGatewayIpv4() {
        return keyValues.get("defaultGatewayIpv4");
    }

    /**
     * get the default gateway ip address (ipv6)
     *
     * @return ipv6 default gateway address
     */
    public String getDefaultGatewayIpv6() {
        return keyValues.get("defaultGatewayIpv6");
    }

    /**
     * get the default gateway mac address
     *
     * @return mac address of default gateway
     */
    public String getDefaultGatewayMac() {
        return keyValues.get("defaultGatewayMac");
    }

    /**
     * get DNS server ip address
     *
     * @return ip of DNS
     */
    public String getDnsServerIpAddress() {
        return keyValues.get("dnsServerIpAddress");
    }

    /**
     * get the DNS server name
     *
     * @return name of DNS
     */
    public String getDnsServerName() {
        return keyValues.get("dnsServerName");
    }

    /**
     * get test DNS name (test lookup domain)
     *
     * @return DNSTest
     */
    public String getDnsTestServer() {
        return keyValues.get("dnsTestServer");
    }

    /**
     * get a list of information (e.g. default gateway measurements).
     *
     * @return list of information
     */
    public List<NetworkInformation> getInfo() {
        return infoList;
    }

    /**
     * get the interface name
     *
     * @return interface name
     */
    public String getInterfaceName() {
        return this.interfaceName;
    }

    /**
     * get the ip address (ipv4)
     *
     * @return ipv4 address
     */
    public String getIpv4Address() {
        return keyValues.get("ipv4Address");
    }

    /**
     * get the ip address (ipv6)
     *
     * @return ipv6 address
     */
    public String getIpv6Address() {
        return keyValues.get("ipv6Address");
    }

    /**
     * get a list of NetworkLimitations
     *
     * @return list of limitations
     */
    public List<NetworkLimitation> getLimit() {
        return limitList;
    }

    /**
     * get the link state
     *
     * @return link state
     */
    public String getLinkState() {
        return keyValues.get("linkDetected");
    }

    /**
     * get the mac address
     *
     * @return mac address
     */
    public String getMacAddress() {
        return keyValues.get("macAddress");
    }

    /**
     * get the manufacturer of the NIC
     *
     * @return manufacturer
     */
    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * get the memory size of the device
     *
     * @return memory size
     */
    public String getMemory() {
        return keyValues.get("memory");
    }

    /**
     * get the mobile chip
     *
     * @return mobile chip
     */
    public String getMobileChip() {
        return keyValues.get("mobileChip");
    }

    /**
     * get mobile connection class.
     *
     * @return mobile connection mode
     */
    public String getMobileClass() {
        return keyValues.get("mobileClass");
    }

    /**
     * get mobile connection name
     *
     * @return mobile connection name
     */
    public String getMobileConnectionName() {
        return keyValues.get("mobileConnectionName");
    }

    /**
     * get the mobile connection type (e.g. 4G)
     *
     * @return mobile connection type (e.g. 4G)
     */
    public String getMobileConnectionType() {
        return keyValues.get("mobileConnectionType");
    }

    /**
     * get the mac address of the mobile interface
     *
     * @return mac address of mobile
     */
    public String getMobileMac() {
        return keyValues.get("mobileMac");
    }

    /**
     * get MCC (Mobile Country Code) for the current mobile provider.
     *
     * @return MCC
     */
    public String getMobileMcc() {
        return keyValues.get("mobileMcc");
    }

    /**
     * get MNC (Mobile Network Code) for the current mobile provider.
     *
     * @return MNC
     */
    public String getMobileMnc() {
        return keyValues.get("mobileMnc");
    }

    /**
     * get the current mobile provider.
     *
     * @return mobile provider name
     */
    public String getMobileProvider() {
        return keyValues.get("mobileProvider");
    }

    /**
     * get the rscp power of the mobile
     *
     * @return RSCP in dBm
     */
    public String getMobileRscp() {
        return keyValues.get("mobileRscp");
    }

    /**
     * get mobile RSCP
     * @return rscp or empty string
     */
    public String getMobileRscpWithUnit() {
        if (this.getMobileRscp() == null) {
            return "";
        }
        else {
            // Appends " dBm", e.g. "-85" gives "-85 dBm"; "" when no RSCP is stored.
            return this.getMobileRscp().concat(" dBm");
        }
    }

    /**
     * get the rssi power of the mobile
     *
     * @return RSSI in dBm
     */
    public String getMobileRssi() {
        return keyValues.get("mobileRssi");
    }

    /**
     * Appends " dBm" to the stored RSSI, e.g. "-70" gives "-70 dBm", or returns "" when none is
     * stored.
     */
    public String getMobileRssiWithUnit() {
        if (this.getMobileRssi() == null) {
            return "";
        }
        else {
            return this.getMobileRssi().concat(" dBm");
        }
    }

    /**
     * get signal pegel power of the mobile
     *
     * @return signal pegel
     */
    public String getMobileSignalPegel() {
        return keyValues.get("mobileSignalPegel");
    }

    /**
     * get mobile signal with unit
     *
     * @return signal
     */
    public String getMobileSignalWithUnit() {
        String signal = this.getMobileSignalPegel();
        if (signal == null) {
            return "";
        } else {
            // Always shown in percent whatever the OS, unlike the signal in BssidInformation.
            return signal.concat(" %");
        }
    }

    /**
     * get the mtu
     *
     * @return mtu
     */
    public int getMtu() {
        String mtu = keyValues.get("mtu");
        // Parsed as int, so text beyond the int range throws just like non-numeric text; -1 when
        // absent.
        return (mtu == null) ? -1 : Integer.parseInt(mtu);
    }

    /**
     * get the net mask
     *
     * @return net mask
     */
    public String getNetmask() {
        return keyValues.get("netmask");
    }

    public List<NetworkAdapter> getNetworkAdapterList() {
        return networkAdapterList;
    }

    /**
     * get the PCI ID
     *
     * @return pci id
     */
    public String getPciId() {
        return pciId;
    }

    /**
     * get the speed with unit
     *
     * @return speed
     */
    public String getPhySpeedWithUnit() {
        if (this.getSpeed() == null) {
            return "";
        }else {
            // e.g. "1000" gives "1000 MBit/s"; "" when no speed is stored.
            return this.getSpeed().concat(" MBit/s");
        }
    }

    /**
     * get the number of rx Bytes
     *
     * @return number rx bytes
     */
    public long getRxBytes() {
        String bytes = keyValues.get("rxBytes");
        return (bytes == null) ? -1 : Long.parseLong(bytes);
    }

    /**
     * get the linkspeed
     *
     * @return linkspeed in Mbps
     */
    public String getSpeed() {
        return keyValues.get("speed");
    }

    /**
     * get supported WLAN radio type
     *
     * @return supported WLAN radio type
     */
    public List<String> getSupportedRadioTypes() {
        String wifiSupportedRadioTypes = keyValues.get("wlanSupportedRadioTypes");
        if (wifiSupportedRadioTypes != null) {
            // Split on commas without trimming: "802.11a,802.11n" gives two entries, but "a, b"
            // keeps the leading space in " b". The result is fixed-size. It is null, not empty,
            // when the key is absent.
            return Arrays.asList(wifiSupportedRadioTypes.split(","));
        } else {
            return null;
        }
    }

    /**
     * get the number of tx bytes
     *
     * @return number tx bytes
     */
    public long getTxBytes() {
        String bytes = keyValues.get("txBytes");
        return (bytes == null) ? -1 : Long.parseLong(bytes);
    }

    /**
     * get the txQueueLength
     *
     * @return txQueueLength
     */
    public long getTxQueueLength() {
        String length = keyValues.get("txQueueLength");
        return (length == null) ? -1 : Long.parseLong(length);
    }

    /**
     * get value from key
     *
     * @param key key
     * @return value
     */
    public String getValue(String key) {
        return keyValues.get(key);
    }

    /**
     * get the WLAN channel
     *
     * @return WLAN channel
     */
    public String getWlanChannel() {
        return keyValues.get("wlanChannel");
    }

    /**
     * get the WLAN chip
     *
     * @return WLAN chip
     */
    public String getWlanChip() {
        return keyValues.get("wlanChip");
    }

    /**
     * get WLAN information included in list of access points
     *
     * @return list of access points
     */
    public List<WlanInformation> getWlanInfo() {
        return this.wlanList;
    }

    /**
     * get the WLAN interface name
     *
     * @return WLAN interface name
     */
    public String getWlanInterfaceName() {
        return wlanInterfaceName;
    }

    /**
     * get the mac address of the WLAN interface
     *
     * @return WLAN mac address
     */
    public String getWlanMac() {
        return keyValues.get("wlanMac");
    }

    /**
     * get number of neighbor channels (channels around the active WLAN channel)
     */
    public String getWlanNumberOfNeighborChannel() {
        // Read from the key "neighborChannel" and returned as text, not parsed.
        return keyValues.get("neighborChannel");
    }

    /**
     * get the total number of WLAN networks
     *
     * @return total number of WLAN networks
     */
    public String getWlanNumberOfNetworks() {
        // Read from the key "numberOfWlan" and returned as text, not parsed.
        return keyValues.get("numberOfWlan");
    }


    /**
     * get number of different measured networks that are on the same channel
     */
    public String getWlanNumberOfSameChannel() {
        return keyValues.get("sameChannel");
    }

    /**
     * get Radio type of the modem in 802.11 standard (e.g., "802.11g")
     *
     * @return radio type
     */
    public String getWlanRadioType() {
        return keyValues.get("wlanRadioType");
    }

    /**
     * get max achieved link speed
     *
     * @return max link speed
     */
    public String getWlanResv() {
        return keyValues.get("wlanResv");
    }

    /**
     * get max achieved link speed with unit
     *
     * @return str, max link speed
     */
    public String getWlanResvWithUnit() {
        if (this.getWlanResv() == null) {
            return "";
        }
        else {
            // e.g. "300" gives "300 MBit/s"; "" when absent.
            return this.getWlanResv().concat(" MBit/s");
        }

    }

    /**
     * get MAC address of router
     *
     * @return MAC address of router
     */
    public String getWlanRouterMac() {
        return keyValues.get("wlanRouterMac");
    }

    /**
     * get the signal noise
     *
     * @return signal noise
     */
    public String getWlanSignalNoise() {
        return keyValues.get("wlanSignalNoise");
    }

    /**
     * get the signal pegel of the WLAN interface
     *
     * @return signal pegel
     */
    public String getWlanSignalPegel() {
        return keyValues.get("wlanSignalPegel");
    }

    /**
     * get WLAN signal with unit
     * @return signal
     */
    public String getWlanSignalWithUnit() {
        String signal = this.getWlanSignalPegel();
        if (signal == null) {
            return "";
        } else {
            return signal.concat(" %");
        }
    }

    /**
     * get the current link speed
     *
     * @return current link speed in Mbit/s
     */
    public String getWlanTrans() {
        // The key is "wlanTran", without the trailing s of the method name.
        return keyValues.get("wlanTran");
    }

    /**
     * get the current link speed with unit
     *
     * @return str, current link speed
     */
    public String getWlanTranWithUnit() {
        if (this.getWlanTrans() == null) {
            return "";
        } else {
            return this.getWlanTrans().concat(" MBit/s");
        }
    }



    /**
     * check if mobile measurement is present
     *
     * @return true, mobile measurement is present
     */
    public boolean hasMobile() {
        // Tests only that the key exists. A "mobileMac" stored as null still counts as present
        // while getMobileMac returns null.
        return this.keyValues.containsKey("mobileMac");
    }

    /**
     * check if wlan measurement is present
     *
     * @return true, wlan measurement is present
     */
    public boolean hasWlan() {
        // Key presence only, as in hasMobile: a null "wlanMac" still gives true.
        return this.keyValues.containsKey("wlanMac");
    }

    /**
     * check if restricted limits exists
     *
     * @return true, at least one restricted/legacy limit exist
     */
    public boolean haveRestrictedLimits() {
        // An empty list gives false. Only the Legacy and Restriction levels count.
        return this.limitList.stream()
                .anyMatch(k -> k.getCode().level == LimitationLevel.Legacy
                        || k.getCode().level == LimitationLevel.Restriction);
    }

    /**
     * check if IPv6 is on the NIC present
     *
     * @return true if default gateway ipv6 is available
     */
    public boolean isIpv6Detected(){
        // IPv6 counts as present only through a default gateway; an IPv6 address alone is not
        // enough.
        if(this.getDefaultGatewayIpv6() != null){
            return true;
        }
        return false;
    }

    /**
     * check if this interface is used for mobile measurement
     *
     * @return true, if mac of mobile is the same to interface mac
     */
    public boolean isMobileMeasurement() {
        if (this.getMacAddress() == null) {
            return false;
        } else if (this.getMobileMac() == null) {
            return false;
        } else {
            // Both MACs must be set, and they are compared ignoring case, so "AA:BB:CC:DD:EE:FF"
            // matches "aa:bb:cc:dd:ee:ff".
            return this.getMacAddress().equalsIgnoreCase(this.getMobileMac());
        }
    }

    /**
     * is interface up?
     *
     * @return indicator if interface is up
     */
    public boolean isUp() {
        // Only the exact lowercase text "yes" means up; "Yes" or "true" count as down.
        return keyValues.get("linkDetected") != null && "yes".equals(keyValues.get("linkDetected"));
    }

    /**
     * check if this interface is used for wlan measurement
     *
     * @return true, if mac of wlan is the same to interface mac
     */
    public boolean isWlanMeasurement() {
        if (this.getMacAddress() == null) {
            return false;
        } else if (this.getWlanMac() == null) {
            return false;
        } else {
            // Same rule as isMobileMeasurement: either MAC null gives false, and case is ignored.
            return this.getMacAddress().equalsIgnoreCase(this.getWlanMac());
        }
    }

    /**
     * set the NIC manufacturer
     *
     * @param manufacturer manufacturer
     */
    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * set the pci id
     *
     * @param pciId pci id
     */
    public void setPciId(String pciId) {
        this.pciId = pciId;
    }

    /**
     * set key value pairs
     *
     * @param key   key
     * @param value value
     */
    public void setValue(String key, String value) {
        // An existing key is overwritten. Null values are stored as well, which makes hasMobile or
        // hasWlan true while the matching getter returns null.
        this.keyValues.put(key, value);
    }

    /**
     * set the WLAN interface name
     *
     * @param wlanInterfaceName interface name
     */
    public void setWlanInterfaceName(String wlanInterfaceName) {
        this.wlanInterfaceName = wlanInterfaceName;
    }

    /**
     * Print (debug) all information
     *
     * @return String
     */
    @Override
    public String toString() {
        // Prints only the key-value map, not the lists, the interface names, the manufacturer or
        // the PCI ID.
        return this.keyValues.toString();
    }
}
