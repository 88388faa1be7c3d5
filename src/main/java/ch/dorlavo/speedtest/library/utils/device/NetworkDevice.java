/*
 * Holds one network device's host name, display name and the IPv4 and IPv6 addresses found for it,
 * and renders them as text. The constructor fills only the two names; both address fields stay
 * null until their setters are called, and every text form prints "none" for a null address. The
 * same four facts can be joined into one string or sent as separate debug messages through either
 * logger type.
 */
package ch.dorlavo.speedtest.library.utils.device;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import org.apache.logging.log4j.Logger;

public class NetworkDevice {

    private String deviceName;
    private String deviceUrl;
    private Inet4Address deviceIpv4Address;
    private Inet6Address deviceIpv6Address;

    @Override
    public String toString() {
        return "Network Device: " + deviceName + "\n" +
        "Network URL   : " + deviceUrl + "\n" +
        "Network IPv4  : " + ((deviceIpv4Address != null) ? deviceIpv4Address.getHostAddress() : "none") + "\n" +
        "Network IPv6  : " + ((deviceIpv6Address != null) ? deviceIpv6Address.getHostAddress() : "none") + "\n";
    }

    /**
     * Writes the same data as toString() as four separate debug calls, indenting the detail lines
     * with a tab instead of joining them with newlines.
     */
    public void toString(Logger logger){
        logger.debug("Network Device: " + deviceName);
        logger.debug("\tNetwork URL   : " + deviceUrl);
        logger.debug("\tNetwork IPv4  : " + ((deviceIpv4Address != null) ? deviceIpv4Address.getHostAddress() : "none"));
        logger.debug("\tNetwork IPv6  : " + ((deviceIpv6Address != null) ? deviceIpv6Address.getHostAddress() : "none"));
    }

    /**
     * Mirrors the Logger overload line for line, for the project's own logger type.
     */
    public void toString(SpeedtestLogger logger){
        logger.debug("Network Device: " + deviceName);
        logger.debug("\tNetwork URL   : " + deviceUrl);
        logger.debug("\tNetwork IPv4  : " + ((deviceIpv4Address != null) ? deviceIpv4Address.getHostAddress() : "none"));
        logger.debug("\tNetwork IPv6  : " + ((deviceIpv6Address != null) ? deviceIpv6Address.getHostAddress() : "none"));
    }

    /**
     * Takes the URL first and the name second, the reverse of how the fields are declared;
     * swapping the arguments silently mislabels the device.
     */
    public NetworkDevice(String deviceUrl, String deviceName) {
        this.deviceName = deviceName;
        this.deviceUrl = deviceUrl;
    }

    /**
     * Returns the general InetAddress type even though the setters accept only the IPv4 and IPv6
     * subclasses; null until set.
     */
    public InetAddress getDeviceIpv4Address() {
        return deviceIpv4Address;
    }

    public InetAddress getDeviceIpv6Address() {
        return deviceIpv6Address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceUrl() {
        return deviceUrl;
    }

    public void setDeviceIpv4Address(Inet4Address deviceIpv4Address) {
        this.deviceIpv4Address = deviceIpv4Address;
    }

    public void setDeviceIpv6Address(Inet6Address deviceIpv6Address) {
        this.deviceIpv6Address = deviceIpv6Address;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceUrl(String deviceUrl) {
        this.deviceUrl = deviceUrl;
    }
}
