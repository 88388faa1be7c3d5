package ch.dorlavo.speedtest2.model;

import org.simpleframework.xml.Attribute;

/**
 * One local connection type entry of the connection data.
 */
public class ConnectionLocalType {

	@Attribute(required=true)
	protected String id;

	public String getId() {
		return id;
	}
}
