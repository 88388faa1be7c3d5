/*
 * Models one test server for Simple XML export: host name, port and active flag are required
 * attributes, while name, logo, city, country and country code are optional elements. Identity
 * rests on host name and port alone, so hashCode and equals treat two entries for the same
 * endpoint as equal even when their names or flags differ.
 */
package ch.dorlavo.speedtest2.db.model;

import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Transient;

/**
 * A test server as exported; host name and port identify it.
 */
public class Server {

	@Element(required = false)
	private String name;

	@Attribute(name = "hostname", required = true)
	private String hostName;

	@Attribute(required = true)
	private int port;

	@Attribute(required = true)
	private boolean active;

	@Element(required = false)
	private String logo;

	@Element(required = false)
	private String city;

	@Element(required = false)
	private String country;

	@Element(name = "country-code", required = false)
	private String countryCode;

	/**
	 * Kept out of the XML by the Transient mark; it stays -1 until setAndroidId gives it a value.
	 */
	@Transient
	private long androidId = -1;

	public long getAndroidId() {
		return androidId;
	}

	public void setAndroidId(long androidId) {
		this.androidId = androidId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * Uses the same fields as equals so equal servers hash alike; a null host name counts as 0, so
	 * host null and port 80 gives 80.
	 */
	@Override
	public int hashCode() {
		return 31 * (hostName == null ? 0 : hostName.hashCode()) + port;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof also returns false for null, so no separate null check is needed.
		if (!(obj instanceof Server)) {
			return false;
		}
		Server other = (Server) obj;
		return port == other.port && (hostName == null ? other.hostName == null : hostName.equals(other.hostName));
	}

	@Override
	public String toString() {
		// The fixed English locale keeps the port digits and the boolean text the same whatever
		// the device language is.
		return String.format(Locale.ENGLISH, "Server -> [%s] %s:%d active=%b", name, hostName, port, active);
	}
}
