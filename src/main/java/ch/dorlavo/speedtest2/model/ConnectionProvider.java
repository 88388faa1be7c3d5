package ch.dorlavo.speedtest2.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

/**
 * Maps one provider. The provider attribute and at least one inline connectionType element are
 * required when reading.
 */
@Order(elements="connectionType")
public class ConnectionProvider {
	
	@Attribute(required=true)
	protected String provider;
	@ElementList(inline=true, required=true, name="connectionType")
	protected List<ConnectionType> connectionType;

	/**
	 * Gets the value of the provider property.
	 * 
	 */
	public String getProvider() {
		return provider;
	}

	/**
	 * Sets the value of the provider property.
	 * 
	 */
	public void setProvider(String value) {
		this.provider = value;
	}

	/**
	 * Gets the value of the connectionType property.
	 * 
	 */
	public List<ConnectionType> getConnectionType() {
		// The list is created on first access, and the live list is returned, so changes to it
		// change the provider.
		if (connectionType == null) {
			connectionType = new ArrayList<ConnectionType>();
		}
		return this.connectionType;
	}

}
