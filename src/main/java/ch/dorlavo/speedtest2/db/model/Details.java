/*
 * Holds two strings written as the required elements referenceServer and localMobileIp, in that
 * order; both go through EmptyStringConverter, so an element with no text reads back as an empty
 * string rather than null.
 */
package ch.dorlavo.speedtest2.db.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.convert.Convert;

@Order(elements = {"referenceServer", "localMobileIp" })
public class Details {
	
	@Element(name = "referenceServer",required = true)
	@Convert(EmptyStringConverter.class)
	protected String referenceServer;
	
	@Element(name = "localMobileIp",required = true)
	@Convert(EmptyStringConverter.class)
	protected String localMobileIp;

	public String getReferenceServer() {
		return referenceServer;
	}

	public void setReferenceServer(String referenceServer) {
		this.referenceServer = referenceServer;
	}

	public String getLocalMobileIp() {
		return localMobileIp;
	}

	public void setLocalMobileIp(String localMobileIp) {
		this.localMobileIp = localMobileIp;
	}
}
