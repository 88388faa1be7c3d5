package ch.dorlavo.speedtest.library.data.model;

import B.PropertyOrder;

import M.CustomDeserialize;
import M.CustomSerialize;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import h0.ElementName;

import java.util.ArrayList;
import java.util.List;

/**
 * Model object that represents a traceroute with a list of traceHops.
 */

@PropertyOrder({"testStartTime", "valid", "hopCount", "traceHopList", "startLocation", "endLocation"})
public class Traceroute {

    // Field names must match the PropertyOrder entries above the class, which fix the output
    // order. Renaming a field means renaming its entry there too.
    @ElementName(localName = "TestStartTime")
    @CustomSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @CustomDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String testStartTime;

    // Held as a plain int rather than a boolean. It defaults to 0 and is passed through unchanged
    // by setValid and getValid.
    @ElementName(localName = "Valid")
    protected int valid;

    // hopCount is stored independently of traceHopList. Nothing in this class keeps it equal to
    // the list size, so the two can disagree.
    @ElementName(localName = "HopCount")
    protected Long hopCount;

    // Starts as an empty list and has no setter, so this class never reassigns the field and never
    // leaves it null.
    @ElementName(localName = "TraceHop")
    protected List<TraceHop> traceHopList = new ArrayList<TraceHop>();

    @ElementName(localName = "StartLocation")
    @CustomSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @CustomDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String startLocation;

    @ElementName(localName = "EndLocation")
    @CustomSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @CustomDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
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
