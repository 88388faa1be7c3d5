/*
 * Mutable holder describing one network adapter: identity (name, MAC, type), device details (name,
 * vendor, driver, driver version, firmware) and two state flags. The three-argument constructor
 * sets only the identity fields. Every other field starts as null or false until a setter assigns
 * it, and toString prints all fields for logging.
 */
package ch.dorlavo.speedtest.library.utils.network;

public class NetworkAdapter {

	/**
	 * Primitive flags, so an adapter from either constructor reports not connected and not up
	 * until setConnected or setUp is called.
	 */
	private boolean connected;
	private String deviceDriver;
	private String deviceDriverVersion;
	private String deviceFirmware;
	private String deviceName;
	private String deviceVendor;
	private boolean up;
	private String name;
	private String mac;
	private NetworkAdapterType type;

	/**
	 * Device details stay null; toString then shows, for example, deviceName='null'.
	 */
	public NetworkAdapter(String name, String mac, NetworkAdapterType type) {
		this.name = name;
		this.mac = mac;
		this.type = type;
	}

	/**
	 * Leaves every reference field null and both flags false, so the adapter must be filled
	 * through the setters.
	 */
	public NetworkAdapter() {
	}

	public String getDeviceDriver() {
		return deviceDriver;
	}

	public String getDeviceDriverVersion() {
		return deviceDriverVersion;
	}

	public String getDeviceFirmware() {
		return deviceFirmware;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceVendor() {
		return deviceVendor;
	}

	public String getMac() {
		return mac;
	}

	public String getName() {
		return name;
	}

	public NetworkAdapterType getType() {
		return type;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isUp() {
		return up;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public void setDeviceDriver(String deviceDriver) {
		this.deviceDriver = deviceDriver;
	}

	public void setDeviceDriverVersion(String deviceDriverVersion) {
		this.deviceDriverVersion = deviceDriverVersion;
	}

	public void setDeviceFirmware(String deviceFirmware) {
		this.deviceFirmware = deviceFirmware;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDeviceVendor(String deviceVendor) {
		this.deviceVendor = deviceVendor;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(NetworkAdapterType type) {
		this.type = type;
	}

	public void setUp(boolean up) {
		this.up = up;
	}

	@Override
	public String toString() {
		// String concatenation turns null fields into the text null inside the quotes, so an unset
		// vendor appears as deviceVendor='null' rather than failing.
		return "NetworkAdapter{" + "name='" + name + '\'' + ", mac='" + mac + '\'' + ", type=" + type + ", deviceName='" + deviceName
				+ '\'' + ", deviceDriver='" + deviceDriver + '\'' + ", deviceDriverVersion='" + deviceDriverVersion + '\''
				+ ", deviceVendor='" + deviceVendor + '\'' + ", deviceFirmware='" + deviceFirmware + '\'' + ", up=" + up
				+ ", connected=" + connected + '}';
	}
}
