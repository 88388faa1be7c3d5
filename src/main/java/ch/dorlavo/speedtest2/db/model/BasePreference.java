package ch.dorlavo.speedtest2.db.model;

import org.simpleframework.xml.Attribute;

/**
 * Key and Java type name of an exported preference. Lists of it are written with a class
 * attribute naming the sub-class.
 */
public abstract class BasePreference {

	@Attribute(required = true)
	protected String key;

	@Attribute(required = true)
	protected String type;

	public String getKey() {
		return key;
	}

	public String getType() {
		return type;
	}
}
