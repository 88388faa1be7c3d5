/*
 * Holds one download measurement as a Jackson-mapped bean, with each field bound to its own XML
 * element by annotation: timing figures, min/avg/max values, start and end locations, a byte total
 * and two per-stream lists. Some text and Long fields are read and written through the
 * EmptyDataHandler classes instead of Jackson's default handling. Those Long fields are boxed, and
 * their getters unbox them to 0. The two list getters create their lists on first call, so callers
 * can add entries without a setter. Every other value moves through a plain getter/setter pair
 * with no checks or conversions.
 */
package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

@JsonPropertyOrder({"testStartTime", "valid", "limited", "testport", "tcpResponseTime", "httpGetResponseTime", "duration", "initWaitTime", "maxPauseTime", "interval", "min", "avg", "max", "maxPause", "startLocation", "endLocation", "bytes", "bytesTotal", "numberOfStreams", "streamBytes", "stream"})
public class Download
{
    // testStartTime is kept as raw text, not parsed into a date, and passes through the
    // EmptyDataHandler string handlers in both directions.
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "TestStartTime")
    protected String testStartTime;
    @JacksonXmlProperty(localName = "Valid")
    protected int valid;
    @JacksonXmlProperty(localName = "Limited")
    protected int limited;
    @JacksonXmlProperty(localName = "Testport")
    protected int testport;
    // Boxed, so it can hold null, unlike duration or interval; getTcpResponseTime hides that null
    // from callers as 0.
    @JsonDeserialize(using = EmptyDataHandler.EmptyLongDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyLongSerializer.class)
    @JacksonXmlProperty(localName = "TcpResponseTime")
    protected Long tcpResponseTime;
    @JsonDeserialize(using = EmptyDataHandler.EmptyLongDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyLongSerializer.class)
    @JacksonXmlProperty(localName = "HttpGetResponseTime")
    protected Long httpGetResponseTime;
    // duration, interval and min/avg/max are primitives with default mapping, so when their
    // element is absent they stay at 0, which looks the same as a measured 0.
    @JacksonXmlProperty(localName = "Duration")
    protected long duration;
    @JsonDeserialize(using = EmptyDataHandler.EmptyLongDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyLongSerializer.class)
    @JacksonXmlProperty(localName = "InitWaitTime")
    protected Long initWaitTime;
    @JsonDeserialize(using = EmptyDataHandler.EmptyLongDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyLongSerializer.class)
    @JacksonXmlProperty(localName = "MaxPauseTime")
    protected Long maxPauseTime;
    @JacksonXmlProperty(localName = "Interval")
    protected long interval;
    @JacksonXmlProperty(localName = "Min")
    protected long min;
    @JacksonXmlProperty(localName = "Avg")
    protected long avg;
    @JacksonXmlProperty(localName = "Max")
    protected long max;
    // maxPause is text even though maxPauseTime is a number, and unlike the location fields it
    // uses the default string mapping.
    @JacksonXmlProperty(localName = "MaxPause")
    protected String maxPause;
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "StartLocation")
    protected String startLocation;
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "EndLocation")
    protected String endLocation;
    // bytes is kept as text, separate from the numeric bytesTotal; nothing here keeps the two
    // consistent.
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "Bytes")
    protected String bytes;
    @JacksonXmlProperty(localName = "BytesTotal")
    protected long bytesTotal;
    @JacksonXmlProperty(localName = "NumberOfStreams")
    protected int numberOfStreams;
    // Both lists stay null until their getter first runs or deserialization sets them.
    @JacksonXmlProperty(localName = "StreamBytes")
    protected List<StreamBytes> streamBytes;
    @JacksonXmlProperty(localName = "Stream")
    protected List<Stream> stream;

    public long getAvg()
    {
        return avg;
    }

    public String getBytes()
    {
        return bytes;
    }

    public long getBytesTotal()
    {
        return bytesTotal;
    }

    public long getDuration()
    {
        return duration;
    }

    public String getEndLocation()
    {
        return endLocation;
    }

    // Unboxes a Long field. If httpGetResponseTime is null this returns 0.
    public long getHttpGetResponseTime()
    {
        // The null check is needed because unboxing a null Long throws NullPointerException; the
        // cost is that an absent value and a real 0 look the same to callers.
        return httpGetResponseTime == null ? 0L : httpGetResponseTime;
    }

    // Unboxes initWaitTime. A null field returns 0 here.
    public long getInitWaitTime()
    {
        return initWaitTime == null ? 0L : initWaitTime;
    }

    public long getInterval()
    {
        return interval;
    }

    public int getLimited()
    {
        return limited;
    }

    public long getMax()
    {
        return max;
    }

    public String getMaxPause()
    {
        return maxPause;
    }

    // Unboxes maxPauseTime. A null field returns 0 here.
    public long getMaxPauseTime()
    {
        return maxPauseTime == null ? 0L : maxPauseTime;
    }

    public long getMin()
    {
        return min;
    }

    public int getNumberOfStreams()
    {
        return numberOfStreams;
    }

    public String getStartLocation()
    {
        return startLocation;
    }

    // Creates and stores an empty list on the first call, so the result is never null and later
    // calls return that same list. Changes to it change this object, and since there is no setter,
    // this is the only way to fill it.
    public List<Stream> getStream()
    {
        if (stream == null)
        {
            stream = new ArrayList<Stream>();
        }
        return stream;
    }

    // Same lazy creation as getStream, here for the streamBytes list.
    public List<StreamBytes> getStreamBytes()
    {
        if (streamBytes == null)
        {
            streamBytes = new ArrayList<StreamBytes>();
        }
        return streamBytes;
    }

    // Unboxes tcpResponseTime. A null field returns 0 here.
    public long getTcpResponseTime()
    {
        return tcpResponseTime == null ? 0L : tcpResponseTime;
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

    public void setBytes(String value)
    {
        this.bytes = value;
    }

    public void setBytesTotal(long value)
    {
        this.bytesTotal = value;
    }

    public void setDuration(long value)
    {
        this.duration = value;
    }

    public void setEndLocation(String value)
    {
        this.endLocation = value;
    }

    // The long argument is autoboxed into the Long field, so after this call the field is non-null
    // and the getter's 0 fallback no longer applies. None of the setters can put a boxed field
    // back to null; setInitWaitTime, setMaxPauseTime and setTcpResponseTime behave the same way.
    public void setHttpGetResponseTime(long value)
    {
        this.httpGetResponseTime = value;
    }

    public void setInitWaitTime(long value)
    {
        this.initWaitTime = value;
    }

    public void setInterval(long value)
    {
        this.interval = value;
    }

    public void setLimited(int value)
    {
        this.limited = value;
    }

    public void setMax(long value)
    {
        this.max = value;
    }

    public void setMaxPause(String value)
    {
        this.maxPause = value;
    }

    public void setMaxPauseTime(long value)
    {
        this.maxPauseTime = value;
    }

    public void setMin(long value)
    {
        this.min = value;
    }

    public void setNumberOfStreams(int value)
    {
        this.numberOfStreams = value;
    }

    public void setStartLocation(String value)
    {
        this.startLocation = value;
    }

    public void setTcpResponseTime(long value)
    {
        this.tcpResponseTime = value;
    }

    public void setTestStartTime(String value)
    {
        this.testStartTime = value;
    }

    // Stores the value as given; like every setter here, it checks no range, so a negative port or
    // count is kept.
    public void setTestport(int value)
    {
        this.testport = value;
    }

    public void setValid(int value)
    {
        this.valid = value;
    }
}
