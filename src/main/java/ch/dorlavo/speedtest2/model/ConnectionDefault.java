/*
 * Holds the connectionType entries of the default section of the XML configuration and offers
 * filtered views of them; each getter first replaces a missing list with an empty one.
 */
package ch.dorlavo.speedtest2.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

@Order(elements="connectionType")
public class ConnectionDefault {

	/**
	 * Inline, so each connectionType element sits directly under the parent.
	 */
	@ElementList(inline=true, required=true, name="connectionType")
	protected List<ConnectionType> connectionType;

	/**
	 * Gets the value of the connectionType property.
	 * 
	 */
	public List<ConnectionType> getConnectionType() {
		if (connectionType == null) {
			connectionType = new ArrayList<ConnectionType>();
		}
		return this.connectionType;
	}
	
	/**
	 * Returns a new list of the visible entries, so changing it leaves the stored list untouched.
	 */
	public List<ConnectionType> getVisibleConnectionType() {
		if (connectionType == null) {
			connectionType = new ArrayList<ConnectionType>();
		}
		
		List<ConnectionType> visibleCT = new ArrayList<ConnectionType>();
		
		for(ConnectionType ct : connectionType) {
			if (ct.isVisible()) {
				visibleCT.add(ct);
			}
		}
		
		return visibleCT;
	}
	
	/**
	 * Returns the first entry whose id equals "Default" exactly, or null if none does.
	 */
	public ConnectionType getDefaultConnectionType() {
		if (connectionType == null) {
			connectionType = new ArrayList<ConnectionType>();
		}

		for (ConnectionType ct : connectionType) {
			if ("Default".equals(ct.getId())) {
				return ct;
			}
		}

		return null;
	}

}
