/*
 * A preference whose value is the element's text content; createPreference builds one from a typed
 * Java value, recording the class name as the type and the value as text.
 */
package ch.dorlavo.speedtest2.db.model;

import java.util.Locale;

import org.simpleframework.xml.Text;

public class Preference extends BasePreference {

	@Text(empty = "", required = false)
	protected String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH,"Preference -> Key.Type=[%s:%s] - Value=[%s]",this.key,this.type,this.value);
	}
	
	/**
	 * Boolean, Integer, Long, Float and String values become text, e.g. ("k", Integer.class, 42)
	 * gives type "java.lang.Integer" and value "42"; a null value or any other class leaves value
	 * as "", and a value not matching clazz throws ClassCastException.
	 */
	public static Preference createPreference(String key, Class<? extends Object> clazz, Object value) {
		Preference obj = new Preference();
		obj.key = key;
		obj.type = clazz.getName();
		obj.value = "";
		if(value == null) {
			return obj;
		}
		if(Boolean.class.isAssignableFrom(clazz)) {
			obj.value = Boolean.toString(((Boolean) value).booleanValue());
		} else if(Integer.class.isAssignableFrom(clazz)) {
			obj.value = Integer.toString(((Integer) value).intValue());
		} else if(Long.class.isAssignableFrom(clazz)) {
			obj.value = Long.toString(((Long) value).longValue());
		} else if(Float.class.isAssignableFrom(clazz)) {
			obj.value = Float.toString(((Float) value).floatValue());
		} else if(String.class.isAssignableFrom(clazz)) {
			obj.value = (String)value;
		}
		return obj;
	}
}
