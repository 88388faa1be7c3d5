package ch.dorlavo.speedtest.library.data.model.wireline;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ch.dorlavo.speedtest.library.data.model.Stream;
import ch.dorlavo.speedtest.library.data.model.Upload;
import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * As in PerformanceApplet, the PropOrder entries are field names, and several differ from their
 * element names. For example, clientAvg is written as "AvgClient" and maxPauseClient as
 * "MaxPauseClient". A renamed field must also be renamed here.
 */
@JsonPropertyOrder(value = {"valid", "limited", "testport", "duration", "interval", "min", "avg", "max", "maxPause", "bytes", "bytesTotal", "clientMin", "clientAvg", "clientMax", "maxPauseClient", "bytesTotalClient", "numberOfStreams", "stream"})
public class UploadWireline
    implements Upload
{
    @JacksonXmlProperty(localName = "Avg")
    protected long avg;
    // This is the only String field in the class. It uses the EmptyDataHandler converters, unlike
    // bytesTotal and bytesTotalClient, which are plain longs.
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "Bytes")
    protected String bytes;
    @JacksonXmlProperty(localName = "BytesTotal")
    protected long bytesTotal;
    @JacksonXmlProperty(localName = "BytesTotalClient")
    protected long bytesTotalClient;
    // The field is named clientAvg, but its element name is "AvgClient". Client min and max follow
    // the same pattern.
    @JacksonXmlProperty(localName = "AvgClient")
    protected long clientAvg;
    @JacksonXmlProperty(localName = "MaxClient")
    protected long clientMax;
    @JacksonXmlProperty(localName = "MinClient")
    protected long clientMin;
    @JacksonXmlProperty(localName = "Duration")
    protected long duration;
    @JacksonXmlProperty(localName = "Interval")
    protected long interval;
    // Limited and valid are stored as ints, not booleans. The getters and setters pass the value
    // through unchanged.
    @JacksonXmlProperty(localName = "Limited")
    protected int limited;
    @JacksonXmlProperty(localName = "Max")
    protected long max;
    @JacksonXmlProperty(localName = "MaxPause")
    protected long maxPause;
    @JacksonXmlProperty(localName = "MaxPauseClient")
    protected long maxPauseClient;
    @JacksonXmlProperty(localName = "Min")
    protected long min;
    // Nothing in this class ties numberOfStreams to the size of the stream list. Setting one
    // leaves the other unchanged.
    @JacksonXmlProperty(localName = "NumberOfStreams")
    protected int numberOfStreams;
    @JacksonXmlProperty(localName = "Stream")
    protected List<Stream> stream;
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
     * Gets the value of the bytesTotalClient property.
     * 
     */
    public long getBytesTotalClient() {
        return bytesTotalClient;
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
     * Gets the value of the duration property.
     * 
     */
    public long getDuration() {
        return duration;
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
     * Gets the value of the maxPauseClient property.
     * 
     */
    public long getMaxPauseClient() {
        return maxPauseClient;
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
     * Gets the value of the stream property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * There is no <CODE>set</CODE> method for the stream property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStream().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Stream }
     * 
     * 
     */
    public List<Stream> getStream() {
        // Never returns null. The first call creates an empty list, and later calls return that
        // same list. This is the only way to add Stream entries.
        if (stream == null) {
            stream = new ArrayList<Stream>();
        }
        return this.stream;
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
     * Sets the value of the bytesTotalClient property.
     * 
     */
    public void setBytesTotalClient(long value) {
        this.bytesTotalClient = value;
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
     * Sets the value of the duration property.
     * 
     */
    public void setDuration(long value) {
        this.duration = value;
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
     * Sets the value of the maxPauseClient property.
     * 
     */
    public void setMaxPauseClient(long value) {
        this.maxPauseClient = value;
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
