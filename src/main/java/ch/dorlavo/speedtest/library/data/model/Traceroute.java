package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Model object that represents a traceroute with a list of traceHops.
 */

@JsonPropertyOrder({"testStartTime", "valid", "hopCount", "traceHopList", "startLocation", "endLocation"})
public class Traceroute {

    // Field names must match the PropertyOrder entries above the class, which fix the output
    // order. Renaming a field means renaming its entry there too.
    @JacksonXmlProperty(localName = "TestStartTime")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String testStartTime;

    // Held as a plain int rather than a boolean. It defaults to 0 and is passed through unchanged
    // by setValid and getValid.
    @JacksonXmlProperty(localName = "Valid")
    protected int valid;

    // hopCount is stored independently of traceHopList. Nothing in this class keeps it equal to
    // the list size, so the two can disagree.
    @JacksonXmlProperty(localName = "HopCount")
    protected Long hopCount;

    // Starts as an empty list and has no setter, so this class never reassigns the field and never
    // leaves it null.
    @JacksonXmlProperty(localName = "TraceHop")
    protected List<TraceHop> traceHopList = new ArrayList<TraceHop>();

    @JacksonXmlProperty(localName = "StartLocation")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String startLocation;

    @JacksonXmlProperty(localName = "EndLocation")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String endLocation;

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
     * Gets the value of the hopCount property.
     *
     * @return
     *     possible object is
     *     {@link Long }
     *
     */
    public Long getHopCount() {
        return hopCount;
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
     * Gets the value of the traceHopList property.
     *
     */

    public List<TraceHop> getTraceHopList() {
        // Returns the internal list, not a copy. Hops added or removed by the caller change this
        // traceroute directly, and this is the only way to fill it.
        return traceHopList;
    }

    /**
     * Gets the value of the valid property.
     *
     */
    public int getValid() {
        return valid;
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
     * Sets the value of the hopCount property.
     *
     * @param value
     *     allowed object is
     *     {@link Long }
     *
     */
    public void setHopCount(Long value) {
        this.hopCount = value;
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
     * Sets the value of the valid property.
     *
     */
    public void setValid(int value) {
        this.valid = value;
    }

}
