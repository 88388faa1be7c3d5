package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

/**
 * The bytes of one stream per import interval, as element text: a comma list.
 */
public class StreamBytes {

    @JacksonXmlText
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
