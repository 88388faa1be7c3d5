/*
 * Holds one stream's byte data as a single StreamInternalBytes object bound to the Bytes element;
 * the getter returns null until a value is set or read.
 */
package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonPropertyOrder({"Bytes"})
public class Stream
{

    @JacksonXmlProperty(localName = "Bytes")
    protected StreamInternalBytes bytes;

    public StreamInternalBytes getBytes()
    {
        return bytes;
    }

    public void setBytes(StreamInternalBytes value)
    {
        this.bytes = value;
    }
}
