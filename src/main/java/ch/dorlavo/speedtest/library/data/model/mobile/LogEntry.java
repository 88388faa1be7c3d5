package ch.dorlavo.speedtest.library.data.model.mobile;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Each name here matches a Java field below (e.g. "rtt", not the "RTT" local name); rename field
 * and entry together.
 */
@JsonPropertyOrder({
            "logId",
            "timestamp",
            "phase",
            "position",
            "rtt",
            "connectionType",
            "signalStrength",
            "cellID",
            "neighboringCells"
        })
public class LogEntry {

    @JacksonXmlProperty(localName = "Position")
    protected Position position;
    // rtt, signalStrength, cellID, logId and timestamp are primitives, so a value never set reads
    // as 0 and cannot be told apart from a real 0.
    @JacksonXmlProperty(localName = "RTT")
    protected long rtt;
    // When read through EmptyStringDeserializer a null text becomes "", yet the field is null
    // until set and setConnectionType accepts null, so readers should check for both.
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ConnectionType")
    protected String connectionType;
    @JacksonXmlProperty(localName = "SignalStrength")
    protected int signalStrength;
    @JacksonXmlProperty(localName = "CellID")
    protected int cellID;
    // May be null; only NeighboringCells.getNeighboringCell() creates something on demand, this
    // reference is never filled in here.
    @JacksonXmlProperty(localName = "NeighboringCells")
    protected NeighboringCells neighboringCells;

    @JacksonXmlProperty(localName = "LogId")
    protected int logId;

    // Same rule as connectionType: "" after reading a null text, but null when never set.
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "Phase")
    protected String phase;

    // Held as a long, so values above the int range, e.g. 2147483648, fit without overflow.
    @JacksonXmlProperty(localName = "Timestamp")
    protected long timestamp;

    /**
     * Gets the value of the cellID property.
     * 
     * @return
     *         possible object is
     *         {@link int }
     * 
     */
    public int getCellID() {
        return this.cellID;
    }

    /**
     * Gets the value of the connectionType property.
     * 
     * @return
     *         possible object is
     *         {@link String }
     * 
     */
    public String getConnectionType() {
        return this.connectionType;
    }

    /**
     * Gets the value of the logId property.
     * 
     * @return
     *         possible object is
     *         {@link int }
     * 
     */
    public int getLogId() {
        return this.logId;
    }

    /**
     * Gets the value of the neighboringCells property.
     * 
     * @return
     *         possible object is
     *         {@link NeighboringCells }
     * 
     */
    public NeighboringCells getNeighboringCells() {
        return this.neighboringCells;
    }

    /**
     * Gets the value of the phase property.
     * 
     * @return
     *         possible object is
     *         {@link String }
     * 
     */
    public String getPhase() {
        return this.phase;
    }

    /**
     * Gets the value of the position property.
     * 
     * @return
     *         possible object is
     *         {@link Position }
     * 
     */
    public Position getPosition() {
        return this.position;
    }

    /**
     * Gets the value of the rtt property.
     * 
     * @return
     *         possible object is
     *         {@link long }
     * 
     */
    public long getRTT() {
        return this.rtt;
    }

    /**
     * Gets the value of the signalStrength property.
     * 
     * @return
     *         possible object is
     *         {@link int }
     * 
     */
    public int getSignalStrength() {
        return this.signalStrength;
    }

    /**
     * Gets the value of the timestamp property.
     * 
     * @return
     *         possible object is
     *         {@link long }
     * 
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Sets the value of the cellID property.
     * 
     * @param value
     *            allowed object is
     *            {@link int }
     * 
     */
    public void setCellID(final int value) {
        this.cellID = value;
    }

    /**
     * Sets the value of the connectionType property.
     * 
     * @param value
     *            allowed object is
     *            {@link String }
     * 
     */
    public void setConnectionType(final String value) {
        // Stores null or "" as given; the "" substitution applies only when the value comes
        // through EmptyStringDeserializer.
        this.connectionType = value;
    }

    /**
     * Sets the value of the logId property.
     * 
     * @param value
     *            allowed object is
     *            {@link int }
     * 
     */
    public void setLogId(final int value) {
        this.logId = value;
    }

    /**
     * Sets the value of the neighboringCells property.
     * 
     * @param value
     *            allowed object is
     *            {@link NeighboringCells }
     * 
     */
    public void setNeighboringCells(final NeighboringCells value) {
        this.neighboringCells = value;
    }

    /**
     * Sets the value of the phase property.
     * 
     * @param value
     *            allowed object is
     *            {@link String }
     * 
     */
    public void setPhase(final String value) {
        this.phase = value;
    }

    /**
     * Sets the value of the position property.
     * 
     * @param value
     *            allowed object is
     *            {@link Position }
     * 
     */
    public void setPosition(final Position value) {
        this.position = value;
    }

    /**
     * Sets the value of the rtt property.
     * 
     * @param value
     *            allowed object is
     *            {@link long }
     * 
     */
    public void setRTT(final long value) {
        this.rtt = value;
    }

    /**
     * Sets the value of the signalStrength property.
     * 
     * @param value
     *            allowed object is
     *            {@link int }
     * 
     */
    public void setSignalStrength(final int value) {
        this.signalStrength = value;
    }

    /**
     * Sets the value of the timestamp property.
     * 
     * @param value
     *            allowed object is
     *            {@link long }
     * 
     */
    public void setTimestamp(final long value) {
        this.timestamp = value;
    }

}
