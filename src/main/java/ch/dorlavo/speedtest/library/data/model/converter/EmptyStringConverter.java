package ch.dorlavo.speedtest.library.data.model.converter;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Converter that guarantees that an empty string is returned when there is no string
 * found when parsing an empty element. In this way we can make sure that we always
 * deal with a string and not NULL.
 */
public class EmptyStringConverter implements Converter<String> {
    /**
     * A missing element value is read as an empty string rather than null, so a field mapped with
     * this converter never holds null after parsing.
     */
    @Override
    public String read(InputNode node) throws Exception {
        String stringValue = node.getValue();
        if(stringValue == null){
            stringValue = "";
        }
        return stringValue;
    }

    @Override
    public void write(OutputNode node, String value) {
        node.setValue(value);
    }
}
