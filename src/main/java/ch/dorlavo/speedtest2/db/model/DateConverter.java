/*
 * Converts a Date to and from XML text as epoch milliseconds, for fields marked with
 * @Convert(DateConverter.class); an element with no text reads as the epoch itself.
 */
package ch.dorlavo.speedtest2.db.model;

import java.io.IOException;
import java.util.Date;

import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;
import org.xmlpull.v1.XmlPullParserException;

public class DateConverter implements Converter<Date> {

	@Override
	public Date read(InputNode node) throws IOException,
			XMLStreamException, XmlPullParserException, Exception {
		String value = node.getValue();
		if (value == null) {
			value = "0";
		}
		// Text "1500" gives a date 1.5 seconds after the epoch, while non-numeric text makes
		// Long.parseLong throw NumberFormatException and fails the read.
		return new Date(Long.parseLong(value));
	}
	
	@Override
	public void write(OutputNode node, Date value) {
		node.setValue(Long.toString(value.getTime()));
	}

}
