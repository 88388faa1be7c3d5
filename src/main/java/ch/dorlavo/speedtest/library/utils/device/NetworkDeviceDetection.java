/*
 * Probes the local network for known routers and boxes by resolving a fixed list of host names
 * through the system resolver. All work happens in the constructor: each known entry is copied,
 * its name is looked up, and the copy is kept only if at least one returned IPv4 address passes
 * NetworkUtils.isLocalAddress. Names that do not resolve are logged at trace level and skipped.
 * The result list keeps the order of the known list and does not change after construction, so a
 * new instance is needed to probe again.
 */
package ch.dorlavo.speedtest.library.utils.device;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//Well-known router host names, resolved to find devices in the local network

public class NetworkDeviceDetection {

    private static final SpeedtestLogger LOGGER =  SpeedtestLoggerFactory.getLogger(NetworkDeviceDetection.class.getName());

    /**
     * Arrays.asList gives a fixed-size list, so add and remove throw. Each detection run sets
     * addresses on its own copies of these NetworkDevice objects, not on the shared ones.
     * Several host names share one display name, so one box can be detected more than once.
     */
    private static List<NetworkDevice> networkDeviceList = Arrays.asList(new NetworkDevice("internetbox.home","Swisscom Internetbox"),
            new NetworkDevice("internetbox-nas.home","Swisscom Internetbox NAS"),
            new NetworkDevice("centrobusiness","Swisscom Centro Business"),
            new NetworkDevice("sky.manage","SES Satellite Modem"),
            new NetworkDevice("dsldevice.home","Swisscom Centro Grande"),
            new NetworkDevice("swisscom.router","Swisscom Router"),
            new NetworkDevice("swisscom.mobile","Swisscom Mobile Router"),
            new NetworkDevice("tv-box.home","Swisscom TV Box"),
            new NetworkDevice("tv-box-1.home","Swisscom TV Box"),
            new NetworkDevice("tv-box-2.home","Swisscom TV Box"),
            new NetworkDevice("tv-box-3.home","Swisscom TV Box"),
            new NetworkDevice("winbox.home","M-Budget WLAN Router"),
            new NetworkDevice("compalhub.home","UPC Connectbox"),
            new NetworkDevice("hitronhub.home","UPC Business Hitron"),
            new NetworkDevice("sunrise.box","Sunrise Internetbox"),
            new NetworkDevice("speedport.ip","Deutsche Telekom Router"),
            new NetworkDevice("easy.box","Vodafone Router"),
            new NetworkDevice("easy.box.local","Vodafone Router"),
            new NetworkDevice("o2.box","O2 Router"),
            new NetworkDevice("livebox","FR Orange Router"),
            new NetworkDevice("livebox.home","FR Orange Router"),
            new NetworkDevice("fritz.box","Fritzbox"),
            new NetworkDevice("dlinkrouter","D-Link Router"),
            new NetworkDevice("router.dlink.com","D-Link Router"),
            new NetworkDevice("router.asus.com","Asus Router"),
            new NetworkDevice("netgear.aircard","Netgear Mobile Hotspot"),
            new NetworkDevice("routerlogin.net","Netgear Router"),
            new NetworkDevice("routerlogin.com","Netgear Router"),
            new NetworkDevice("homerouter.cpe","Huawei Router"),
            new NetworkDevice("zyxel.home","Zyxel Router"),
            new NetworkDevice("sphairon.box","Zyxel Router"),
            new NetworkDevice("zyxel.setup","Zyxel Repeater"),
            new NetworkDevice("zyxelsetup","Zyxel Repeater"),
            new NetworkDevice("vigor.router","DrayTek Vigor Router"),
            new NetworkDevice("dsldevice.lan","Thomson Router"),
            new NetworkDevice("tplinklogin.net","TP Link Router"));

    /**
     * Filled once by analyseNetwork; holds the copies that carry resolved addresses, never the
     * shared known entries.
     */
    private List<NetworkDevice> detectedNetworkDeviceList;

    /**
     * Blocks until every host name has been looked up one after another, so construction can take
     * as long as all the lookups added together.
     */
    public NetworkDeviceDetection() {
        analyseNetwork();
    }

    private void analyseNetwork(){
        InetAddress[] deviceAddressList;
        detectedNetworkDeviceList = new ArrayList();

        for (NetworkDevice knownDevice:networkDeviceList) {
            NetworkDevice device = new NetworkDevice(knownDevice.getDeviceUrl(), knownDevice.getDeviceName());
            try {
                // Throws UnknownHostException when the name cannot be resolved, which is the
                // normal not-detected path handled by the catch below.
                deviceAddressList =  java.net.InetAddress.getAllByName(device.getDeviceUrl());
                Boolean isPrivate = false;
                // Logged as soon as the name resolves, before the local-address check, so this
                // trace also appears for names that end up not counted.
                LOGGER.trace("Device detected: " + device.getDeviceName());
                if(deviceAddressList != null && deviceAddressList.length > 0){
                    for(int i=0; i<deviceAddressList.length;i++){
                        LOGGER.trace("Address: " + deviceAddressList[i].getHostAddress());
                        // Every IPv6 address is kept without a locality check, and each one
                        // overwrites the one before, so the last IPv6 address in the reply is the
                        // one stored.
                        if(deviceAddressList[i] instanceof Inet6Address){
                            device.setDeviceIpv6Address((Inet6Address) deviceAddressList[i]);
                        }else if(deviceAddressList[i] instanceof Inet4Address){
                            // IPv4 addresses not classed as local are dropped, and if several are
                            // local the last one wins. For example, a reply of one non-local and
                            // one local IPv4 address sets isPrivate and stores only the local one.
                            if(NetworkUtils.isLocalAddress(deviceAddressList[i])){
                                isPrivate = true;
                                device.setDeviceIpv4Address((Inet4Address) deviceAddressList[i]);
                            }
                        }
                    }
                    //Only devices with a local IPv4 address count as detected
                    if(isPrivate){
                        detectedNetworkDeviceList.add(device);
                    }
                }
            } catch (UnknownHostException e) {
                // Only lookup failures reach this branch; a name that resolves without any local
                // IPv4 address leaves no "not detected" trace.
                LOGGER.trace("Device not detected: " + device.getDeviceName());
            }
        }
    }

    /**
     * Returns the shared static list itself; changing an entry's fields through it changes the
     * names that every later detection copies.
     */
    public static List<NetworkDevice> getNetworkDeviceList() {
        return networkDeviceList;
    }

    /**
     * Returns the list built during construction, not a copy, so a caller's changes are seen by
     * every other holder of this instance. Empty when no name resolved to a local IPv4 address.
     */
    public List<NetworkDevice> getDetectedNetworkDeviceList() {
        return detectedNetworkDeviceList;
    }
}
