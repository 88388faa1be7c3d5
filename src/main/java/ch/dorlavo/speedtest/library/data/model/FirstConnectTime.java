/*
 * Holds one first-connect-time result: a start time and two locations as text, a validity flag and
 * the measured value. The three text fields go through the EmptyDataHandler string handlers when
 * read and written; valid and fct use Jackson's default mapping. Each field has one getter and one
 * setter that store and return it unchanged.
 */
package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonPropertyOrder({"testStartTime", "valid", "fct", "startLocation", "endLocation"})
public class FirstConnectTime
{
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "TestStartTime")
    protected String testStartTime;
    // valid is an int, not a boolean, and the class stores any number it is given.
    @JacksonXmlProperty(localName = "Valid")
    protected int valid;
    // Primitive long, so an absent FCT element leaves 0, which cannot be told apart from a
    // measured 0.
    @JacksonXmlProperty(localName = "FCT")
    protected long fct;
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "StartLocation")
    protected String startLocation;
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "EndLocation")
    protected String endLocation;

    public String getEndLocation()
    {
        return endLocation;
    }

    public long getFCT()
    {
        return fct;
    }

    public String getStartLocation()
    {
        return startLocation;
    }

    public String getTestStartTime()
    {
        return testStartTime;
    }

    public int getValid()
    {
        return valid;
    }

    public void setEndLocation(String value)
    {
        this.endLocation = value;
    }

    public void setFCT(long value)
    {
        this.fct = value;
    }

    public void setStartLocation(String value)
    {
        this.startLocation = value;
    }

    public void setTestStartTime(String value)
    {
        this.testStartTime = value;
    }

    public void setValid(int value)
    {
        this.valid = value;
    }
}
