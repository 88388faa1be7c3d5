/*
 * Holds one response-time measurement: start time and locations as text, validity, a limited flag,
 * a test port, a duration and min/avg/max values. limited and duration are boxed and pass through
 * the EmptyDataHandler integer and long handlers, and their getters turn null into 0. The text
 * fields use the string handlers, and the rest use default mapping. Setters take primitives, so
 * they cannot store null in the boxed fields.
 */
package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonPropertyOrder({"testStartTime", "valid", "limited", "testport", "duration", "min", "avg", "max", "StartLocation", "endLocation"})
public class ResponseTime
{
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "TestStartTime")
    protected String testStartTime;
    @JacksonXmlProperty(localName = "Valid")
    protected int valid;
    // Boxed Integer, so it can hold null; getLimited reports that null as 0, so a caller cannot
    // tell an absent value from a 0.
    @JsonDeserialize(using = EmptyDataHandler.EmptyIntegerDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyIntegerSerializer.class)
    @JacksonXmlProperty(localName = "Limited")
    protected Integer limited;
    @JacksonXmlProperty(localName = "Testport")
    protected int testport;
    // Works like limited: if no duration was read, getDuration returns 0 while the field itself
    // stays null.
    @JsonDeserialize(using = EmptyDataHandler.EmptyLongDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyLongSerializer.class)
    @JacksonXmlProperty(localName = "Duration")
    protected Long duration;
    // min, avg and max are primitive, so unlike the boxed trio in IcmpTime, they read 0 rather
    // than null when absent.
    @JacksonXmlProperty(localName = "Min")
    protected long min;
    @JacksonXmlProperty(localName = "Avg")
    protected long avg;
    @JacksonXmlProperty(localName = "Max")
    protected long max;
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "StartLocation")
    protected String startLocation;
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "EndLocation")
    protected String endLocation;

    public long getAvg()
    {
        return avg;
    }

    // Unboxes duration. If the field is null this returns 0; serialization uses the field.
    public long getDuration()
    {
        return duration == null ? 0L : duration;
    }

    public String getEndLocation()
    {
        return endLocation;
    }

    // Unboxes limited. If the field is null this returns 0; serialization uses the field.
    public int getLimited()
    {
        // The null test is needed because unboxing a null Integer throws NullPointerException.
        return limited == null ? 0 : limited;
    }

    public long getMax()
    {
        return max;
    }

    public long getMin()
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

    public int getTestport()
    {
        return testport;
    }

    public int getValid()
    {
        return valid;
    }

    public void setAvg(long value)
    {
        this.avg = value;
    }

    public void setDuration(long value)
    {
        this.duration = value;
    }

    public void setEndLocation(String value)
    {
        this.endLocation = value;
    }

    // Autoboxes into the Integer field, so once set, the field cannot go back to null through this
    // class.
    public void setLimited(int value)
    {
        this.limited = value;
    }

    public void setMax(long value)
    {
        this.max = value;
    }

    public void setMin(long value)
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

    public void setTestport(int value)
    {
        this.testport = value;
    }

    public void setValid(int value)
    {
        this.valid = value;
    }
}
