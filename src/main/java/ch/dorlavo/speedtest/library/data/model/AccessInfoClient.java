package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

/**
 * The client's AccessInfo: element text only, the placeholder that the server replaces.
 */
public class AccessInfoClient implements AccessInfo {

    @JacksonXmlText
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
