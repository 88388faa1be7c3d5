/*
 * Holds one ICMP round-trip result: start time and two locations as text, a validity flag, and
 * boxed min, avg and max values. The text fields pass through the EmptyDataHandler string
 * handlers, while the three numbers use Jackson's default mapping into Long. Unlike Download and
 * ResponseTime, these getters hand back the Long itself rather than unboxing it, so a null reaches
 * callers.
 */
package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonPropertyOrder({"testStartTime", "valid", "min", "avg", "max", "startLocation", "endLocation"})
public class IcmpTime
{

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "TestStartTime")
    protected String testStartTime;
    // valid is a primitive int and stays 0 when its element is absent.
    @JacksonXmlProperty(localName = "Valid")
    protected int valid;
    // min, avg and max are boxed and have no null fallback, so a missing element leaves null, and
    // assigning getAvg() to a long on such an object throws NullPointerException.
    @JacksonXmlProperty(localName = "Min")
    protected Long min;
    @JacksonXmlProperty(localName = "Avg")
    protected Long avg;
    @JacksonXmlProperty(localName = "Max")
    protected Long max;
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "StartLocation")
    protected String startLocation;
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "EndLocation")
    protected String endLocation;

    public Long getAvg()
    {
        return avg;
    }

    public String getEndLocation()
    {
        return endLocation;
    }

    public Long getMax()
    {
        return max;
    }

    public Long getMin()
    {
        return min;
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

    // The numeric setters take Long, so passing null clears a value.
    public void setAvg(Long value)
    {
        this.avg = value;
    }

    public void setEndLocation(String value)
    {
        this.endLocation = value;
    }

    public void setMax(Long value)
    {
        this.max = value;
    }

    public void setMin(Long value)
    {
        this.min = value;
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
