package ch.dorlavo.speedtest2.model;

import org.simpleframework.xml.Attribute;

/**
 * One connection type entry of the connection data; "Default" is the id ConnectionDefault looks up.
 */
public class ConnectionType {

	@Attribute(required=true)
	protected String id;
	@Attribute(required=false)
	protected boolean visible = true;

	public String getId() {
		return id;
	}

	public boolean isVisible() {
		return visible;
	}
}
