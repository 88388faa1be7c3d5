/*
 * A typed key/value detail attached to a Result: key and type are attributes, and one of three
 * optional elements holds the value as a string, a long or a double. Identity rests only on key
 * and type, so equals and hashCode treat two details with the same key and type as equal even when
 * their values differ.
 */
package ch.dorlavo.speedtest2.db.model;

import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.convert.Convert;

@Order(attributes = { "key","type" }, elements = { "string-value", "long-value", "double-value" })
public class ResultDetail {

	@Attribute(required = true)
	private String key;

	@Attribute(required = true)
	private String type;
	
	@Element(name = "string-value", required = false)
	@Convert(EmptyStringConverter.class)
	private String _string;

	// Optional, so an absent long-value leaves 0, and an absent double-value likewise leaves 0.0.
	@Element(name = "long-value", required = false)
	private long _long;

	@Element(name = "double-value", required = false)
	private double _double;
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getString() {
		return _string;
	}

	public void setString(String val) {
		this._string = val;
	}

	public long getLong() {
		return _long;
	}

	public void setLong(long val) {
		this._long = val;
	}

	public double getDouble() {
		return _double;
	}

	public void setDouble(double val) {
		this._double = val;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((type != null) ? type.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ResultDetail other = (ResultDetail) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}

	@Override
	public String toString() {
		String value = "";
		// Type "s" shows the string value, "l" the long and "f" the double, while any other type,
		// including null, shows an empty value. Example: type "l" with _long 42 prints Value=[42].
		if("s".equals(type)) {
			value = _string;
		} else if("l".equals(type)) {
			value = Long.toString(_long);
		} else if("f".equals(type)) {
			value = Double.toString(_double);
		}
		return String.format(Locale.ENGLISH,"Result-Detail -> Key.Type=[%s:%s] - Value=[%s]",this.key,this.type,value);
	}
	
}
