/*
 * Simple XML converter for Long fields. Missing text reads as null, any other text goes through
 * Long.parseLong, and a null value writes no text on the node.
 */
package ch.dorlavo.speedtest.library.data.model.converter;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Converter that returns null for a missing value instead of failing.
 */
public class EmptyLongConverter implements Converter<Long> {
    @Override
    public Long read(InputNode node) throws Exception {
        String stringValue = node.getValue();
        if(stringValue == null){
            // Only null text is tolerated. Empty, non-numeric or overflowing text such as
            // "9223372036854775808" throws NumberFormatException.
            return null;
        }

        return Long.parseLong(stringValue);
    }

    @Override
    public void write(OutputNode node, Long value) {
        if(value != null){
            node.setValue(value.toString());
        }
    }
}
