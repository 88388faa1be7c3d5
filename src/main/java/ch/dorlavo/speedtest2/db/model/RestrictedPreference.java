/*
 * A preference that stores its value as a child element and carries an optional restriction-list
 * of further preferences. createPreference turns a typed value into text the same way Preference
 * does and appends the given restrictions in argument order, with getRestrictionList creating the
 * list on first use.
 */
package ch.dorlavo.speedtest2.db.model;

import java.util.ArrayList;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.convert.Convert;

public class RestrictedPreference extends BasePreference {

	@Element(required = false)
	@Convert(EmptyStringConverter.class)
	protected String value;
	
	/**
	 * Optional, so XML without a restriction-list reads fine and leaves the field null until
	 * getRestrictionList is called.
	 */
	@ElementList(entry = "restriction",name = "restriction-list",required = false)
	protected ArrayList<BasePreference> restrictionList;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public ArrayList<BasePreference> getRestrictionList() {
		if(restrictionList == null) {
			restrictionList = new ArrayList<BasePreference>();
		}
		return restrictionList;
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH,"Preference -> Key.Type=[%s:%s] - Value=[%s]",this.key,this.type,this.value);
	}
	
	/**
	 * A null restrictions array adds nothing, while null entries inside it are added as they are.
	 * Example: ("k", Boolean.class, true, r1, r2) gives value "true" and restriction list [r1,
	 * r2].
	 */
	public static RestrictedPreference createPreference(String key, Class<? extends Object> clazz, Object value, BasePreference... restrictions) {
		RestrictedPreference obj = new RestrictedPreference();
		obj.key = key;
		obj.type = clazz.getName();
		obj.value = "";
		// A null value keeps the empty string, but its restrictions are still added before returning.
		if(value == null) {
			if(restrictions != null) {
				for(BasePreference r : restrictions) {
					obj.getRestrictionList().add(r);
				}
			}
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
		if(restrictions != null && restrictions.length > 0) {
			for(BasePreference r : restrictions) {
				obj.getRestrictionList().add(r);
			}
		}
		return obj;
	}	
}
