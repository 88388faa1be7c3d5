package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

/**
 * A ServerDataDownload element: CDATA text, the placeholder that the server replaces with its data.
 */
public class ServerDataDownload {

    @JacksonXmlText
    @JacksonXmlCData
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
