/*
 * Simple XML converter for Integer fields. Missing text reads as null, any other text goes through
 * Integer.parseInt, and a null value writes no text on the node.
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
public class EmptyIntegerConverter implements Converter<Integer> {
    @Override
    public Integer read(InputNode node) throws Exception {
        String stringValue = node.getValue();
        if(stringValue == null){
            // Only null text is tolerated. Empty, non-numeric or out-of-range text such as
            // "2147483648" (one past Integer.MAX_VALUE) throws NumberFormatException.
            return null;
        }

        return Integer.parseInt(stringValue);
    }

    @Override
    public void write(OutputNode node, Integer integer) {
        if(integer != null){
            node.setValue(integer.toString());
        }
    }
}
