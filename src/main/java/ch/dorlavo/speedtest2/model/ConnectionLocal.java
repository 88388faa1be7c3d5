/*
 * Holds the optional connectionLocalType entries; since they aren't required, XML without them
 * leaves the field null until the getter replaces it with an empty list.
 */
package ch.dorlavo.speedtest2.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

@Order(elements="connectionLocalType")
public class ConnectionLocal {

	@ElementList(inline=true, required=false, name="connectionLocalType")
	protected List<ConnectionLocalType> connectionLocalType;
	

	/**
	 * Gets the value of the connectionLocalType property.
	 * 
	 */
	public List<ConnectionLocalType> getConnectionLocalType() {
		if (connectionLocalType == null) {
			connectionLocalType = new ArrayList<ConnectionLocalType>();
		}
		return this.connectionLocalType;
	}

}
