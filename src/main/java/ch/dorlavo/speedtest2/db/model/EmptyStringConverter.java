/*
 * Reads element text as a String, turning a present but empty element into "" instead of null;
 * writing stores the string unchanged.
 */
package ch.dorlavo.speedtest2.db.model;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;
import org.xmlpull.v1.XmlPullParserException;

public class EmptyStringConverter implements Converter<String> {

	@Override
	public String read(InputNode node) throws IOException,
			XMLStreamException, XmlPullParserException, Exception {
		String value = node.getValue();
		if (value == null) {
			value = "";
		}
		return value;
	}
	
	@Override
	public void write(OutputNode node, String value) {
		node.setValue(value);
	}

}
