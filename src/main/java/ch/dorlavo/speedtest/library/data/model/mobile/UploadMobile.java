package ch.dorlavo.speedtest.library.data.model.mobile;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ch.dorlavo.speedtest.library.data.model.StreamBytes;
import ch.dorlavo.speedtest.library.data.model.Upload;
import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * All 23 fields are elements, so every field appears in this PropOrder list, in an order unlike
 * the alphabetical declarations. A new field must be added here too.
 */
@JsonPropertyOrder({
    "testStartTime",
    "valid",
    "limited",
    "testport",
    "tcpResponseTime",
    "dataWriteWaitTime",
    "duration",
    "initWaitTime",
    "maxPauseTime",
    "interval",
    "min",
    "avg",
    "max",
    "clientMin",
    "clientAvg",
    "clientMax",
    "maxPause",
    "startLocation",
    "endLocation",
    "bytes",
    "bytesTotal",
    "numberOfStreams",
    "streamBytes"
})
public class UploadMobile implements Upload {

    // Numeric fields are primitives, so an unset value reads as 0 and cannot be told apart from a
    // measured 0. Nothing here keeps min no greater than avg or avg no greater than max.
    @JacksonXmlProperty(localName = "Avg")
    protected long avg;
    // Bytes is a String while BytesTotal is a long. No code here parses one or checks it against
    // the other.
    @JacksonXmlProperty(localName = "Bytes")
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    protected String bytes;
    @JacksonXmlProperty(localName = "BytesTotal")
    protected long bytesTotal;
    // The client min, avg and max values are separate fields from min, avg and max. No relation
    // between the two sets is enforced.
    @JacksonXmlProperty(localName = "ClientAvg")
    protected long clientAvg;
    @JacksonXmlProperty(localName = "ClientMax")
    protected long clientMax;
    @JacksonXmlProperty(localName = "ClientMin")
    protected long clientMin;
    @JacksonXmlProperty(localName = "DataWriteWaitTime")
    protected long dataWriteWaitTime;
    @JacksonXmlProperty(localName = "Duration")
    protected long duration;
    // Start and end locations are plain Strings, with no parsing or format check here.
    @JacksonXmlProperty(localName = "EndLocation")
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    protected String endLocation;
    @JacksonXmlProperty(localName = "InitWaitTime")
    protected long initWaitTime;
    @JacksonXmlProperty(localName = "Interval")
    protected long interval;
    // Limited and valid are ints rather than booleans, and any int value is accepted.
    @JacksonXmlProperty(localName = "Limited")
    protected int limited;
    @JacksonXmlProperty(localName = "Max")
    protected long max;
    // MaxPause and MaxPauseTime are separate elements with separate fields. Their names are close,
    // so take care not to swap them.
    @JacksonXmlProperty(localName = "MaxPause")
    protected long maxPause;
    @JacksonXmlProperty(localName = "MaxPauseTime")
    protected long maxPauseTime;
    @JacksonXmlProperty(localName = "Min")
    protected long min;
    // NumberOfStreams is stored on its own. No code here ties it to the size of the streamBytes
    // list.
    @JacksonXmlProperty(localName = "NumberOfStreams")
    protected int numberOfStreams;
    @JacksonXmlProperty(localName = "StartLocation")
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    protected String startLocation;
    // The class has no setter for this list; entries go in through the list that getStreamBytes
    // returns.
    @JacksonXmlProperty(localName = "StreamBytes")
    protected List<StreamBytes> streamBytes;
    @JacksonXmlProperty(localName = "TcpResponseTime")
    protected long tcpResponseTime;
    @JacksonXmlProperty(localName = "TestStartTime")
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    protected String testStartTime;
    // The element name is spelled Testport, with a lower-case p, matching getTestport. Changing
    // the spelling of localName changes the element name itself.
    @JacksonXmlProperty(localName = "Testport")
    protected int testport;
    @JacksonXmlProperty(localName = "Valid")
    protected int valid;

    /**
     * Gets the value of the avg property.
     *
     */
    public long getAvg() {
        return avg;
    }

    /**
     * Gets the value of the bytes property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getBytes() {
        return bytes;
    }

    /**
     * Gets the value of the bytesTotal property.
     *
     */
    public long getBytesTotal() {
        return bytesTotal;
    }

    /**
     * Gets the value of the clientAvg property.
     *
     */
    public long getClientAvg() {
        return clientAvg;
    }

    /**
     * Gets the value of the clientMax property.
     *
     */
    public long getClientMax() {
        return clientMax;
    }

    /**
     * Gets the value of the clientMin property.
     *
     */
    public long getClientMin() {
        return clientMin;
    }

    /**
     * Gets the value of the dataWriteWaitTime property.
     *
     */
    public long getDataWriteWaitTime() {
        return dataWriteWaitTime;
    }

    /**
     * Gets the value of the duration property.
     *
     */
    public long getDuration() {
        return duration;
    }

    /**
     * Gets the value of the endLocation property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getEndLocation() {
        return endLocation;
    }

    /**
     * Gets the value of the initWaitTime property.
     *
     */
    public long getInitWaitTime() {
        return initWaitTime;
    }

    /**
     * Gets the value of the interval property.
     *
     */
    public long getInterval() {
        return interval;
    }

    /**
     * Gets the value of the limited property.
     *
     */
    public int getLimited() {
        return limited;
    }

    /**
     * Gets the value of the max property.
     *
     */
    public long getMax() {
        return max;
    }

    /**
     * Gets the value of the maxPause property.
     *
     */
    public long getMaxPause() {
        return maxPause;
    }

    /**
     * Gets the value of the maxPauseTime property.
     *
     */
    public long getMaxPauseTime() {
        return maxPauseTime;
    }

    /**
     * Gets the value of the min property.
     *
     */
    public long getMin() {
        return min;
    }

    /**
     * Gets the value of the numberOfStreams property.
     *
     */
    public int getNumberOfStreams() {
        return numberOfStreams;
    }

    /**
     * Gets the value of the startLocation property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getStartLocation() {
        return startLocation;
    }

    /**
     * Gets the streamBytes list, creating an empty one if it is not set.
     *
     * @return
     *     the live list of {@link StreamBytes } entries
     *
     */
    public List<StreamBytes> getStreamBytes() {
        // The getter never returns null. A first read replaces a null field with an empty
        // ArrayList.
        if (streamBytes == null) {
            streamBytes = new ArrayList<>();
        }
        // Returns the live field, not a copy. Changes the caller makes land directly in this
        // object.
        return this.streamBytes;
    }

    /**
     * Gets the value of the tcpResponseTime property.
     *
     */
    public long getTcpResponseTime() {
        return tcpResponseTime;
    }

    /**
     * Gets the value of the testStartTime property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getTestStartTime() {
        return testStartTime;
    }

    /**
     * Gets the value of the testport property.
     *
     */
    public int getTestport() {
        return testport;
    }

    /**
     * Gets the value of the valid property.
     *
     */
    public int getValid() {
        return valid;
    }

    /**
     * Sets the value of the avg property.
     *
     */
    public void setAvg(long value) {
        // Setters store values unchecked: negative counts or times are accepted as given.
        this.avg = value;
    }

    /**
     * Sets the value of the bytes property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setBytes(String value) {
        this.bytes = value;
    }

    /**
     * Sets the value of the bytesTotal property.
     *
     */
    public void setBytesTotal(long value) {
        this.bytesTotal = value;
    }

    /**
     * Sets the value of the clientAvg property.
     *
     */
    public void setClientAvg(long value) {
        this.clientAvg = value;
    }

    /**
     * Sets the value of the clientMax property.
     *
     */
    public void setClientMax(long value) {
        this.clientMax = value;
    }

    /**
     * Sets the value of the clientMin property.
     *
     */
    public void setClientMin(long value) {
        this.clientMin = value;
    }

    /**
     * Sets the value of the dataWriteWaitTime property.
     *
     */
    public void setDataWriteWaitTime(long value) {
        this.dataWriteWaitTime = value;
    }

    /**
     * Sets the value of the duration property.
     *
     */
    public void setDuration(long value) {
        this.duration = value;
    }

    /**
     * Sets the value of the endLocation property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setEndLocation(String value) {
        this.endLocation = value;
    }

    /**
     * Sets the value of the initWaitTime property.
     *
     */
    public void setInitWaitTime(long value) {
        this.initWaitTime = value;
    }

    /**
     * Sets the value of the interval property.
     *
     */
    public void setInterval(long value) {
        this.interval = value;
    }

    /**
     * Sets the value of the limited property.
     *
     */
    public void setLimited(int value) {
        this.limited = value;
    }

    /**
     * Sets the value of the max property.
     *
     */
    public void setMax(long value) {
        this.max = value;
    }

    /**
     * Sets the value of the maxPause property.
     *
     */
    public void setMaxPause(long value) {
        this.maxPause = value;
    }

    /**
     * Sets the value of the maxPauseTime property.
     *
     */
    public void setMaxPauseTime(long value) {
        this.maxPauseTime = value;
    }

    /**
     * Sets the value of the min property.
     *
     */
    public void setMin(long value) {
        this.min = value;
    }

    /**
     * Sets the value of the numberOfStreams property.
     *
     */
    public void setNumberOfStreams(int value) {
        this.numberOfStreams = value;
    }

    /**
     * Sets the value of the startLocation property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setStartLocation(String value) {
        this.startLocation = value;
    }

    /**
     * Sets the value of the tcpResponseTime property.
     *
     */
    public void setTcpResponseTime(long value) {
        this.tcpResponseTime = value;
    }

    /**
     * Sets the value of the testStartTime property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setTestStartTime(String value) {
        this.testStartTime = value;
    }

    /**
     * Sets the value of the testport property.
     *
     */
    public void setTestport(int value) {
        this.testport = value;
    }

    /**
     * Sets the value of the valid property.
     *
     */
    public void setValid(int value) {
        this.valid = value;
    }
}
