package ch.dorlavo.speedtest.library.data.model;

import B.PropertyOrder;

import h0.ElementName;

@PropertyOrder({"Bytes"})
public class Stream
{

    // Holds a StreamInternalBytes object, not the String that Download.bytes uses.
    @ElementName(localName = "Bytes")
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
