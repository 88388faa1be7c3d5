/*
 * Holds TCP connection parameters: three local address strings, the values web100Output, MSS,
 * RWIN, window scale, SACK and timestamps, and a boxed rwinUsed. The address strings and rwinUsed
 * go through the EmptyDataHandler handlers, while the other numbers use Jackson's default mapping
 * and read 0 when their element is absent. All accessors store and return values unchanged.
 * rwinUsed is the only number whose getter and setter use a boxed type, so it alone can be null to
 * callers.
 */
package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonPropertyOrder({"localIP", "localIP80", "localIPv6", "web100Output", "mss", "rwin", "wScale", "rwinUsed", "timestamps", "sack"})
public class TCPParameter
{

    // The three address fields are plain strings with no format check, so any text is stored as
    // given.
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "LocalIP")
    protected String localIP;
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "LocalIP80")
    protected String localIP80;
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "LocalIPv6")
    protected String localIPv6;
    @JacksonXmlProperty(localName = "Web100Output")
    protected int web100Output;
    @JacksonXmlProperty(localName = "MSS")
    protected int mss;
    @JacksonXmlProperty(localName = "RWIN")
    protected int rwin;
    @JacksonXmlProperty(localName = "WScale")
    protected int wScale;
    // Boxed Integer whose getter and setter are also boxed, so null passes straight through and
    // callers must check it before unboxing into an int.
    @JsonDeserialize(using = EmptyDataHandler.EmptyIntegerDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyIntegerSerializer.class)
    @JacksonXmlProperty(localName = "RWIN_Used")
    protected Integer rwinUsed;
    // timestamps is a long, while sack and web100Output are ints, so keep that width when copying
    // it.
    @JacksonXmlProperty(localName = "Timestamps")
    protected long timestamps;
    @JacksonXmlProperty(localName = "SACK")
    protected int sack;

    public String getLocalIP()
    {
        return localIP;
    }

    public String getLocalIP80()
    {
        return localIP80;
    }

    public String getLocalIPv6()
    {
        return localIPv6;
    }

    public int getMSS()
    {
        return mss;
    }

    public int getRWIN()
    {
        return rwin;
    }

    // Returns the Integer as stored, possibly null, rather than falling back to 0 as
    // ResponseTime.getLimited does.
    public Integer getRwinUsed()
    {
        return rwinUsed;
    }

    public int getSACK()
    {
        return sack;
    }

    public long getTimestamps()
    {
        return timestamps;
    }

    public int getWScale()
    {
        return wScale;
    }

    public int getWeb100Output()
    {
        return web100Output;
    }

    public void setLocalIP(String value)
    {
        this.localIP = value;
    }

    public void setLocalIP80(String value)
    {
        this.localIP80 = value;
    }

    public void setLocalIPv6(String value)
    {
        this.localIPv6 = value;
    }

    public void setMSS(int value)
    {
        this.mss = value;
    }

    public void setRWIN(int value)
    {
        this.rwin = value;
    }

    public void setRwinUsed(Integer value)
    {
        this.rwinUsed = value;
    }

    public void setSACK(int value)
    {
        this.sack = value;
    }

    public void setTimestamps(long value)
    {
        this.timestamps = value;
    }

    public void setWScale(int value)
    {
        this.wScale = value;
    }

    public void setWeb100Output(int value)
    {
        this.web100Output = value;
    }
}
