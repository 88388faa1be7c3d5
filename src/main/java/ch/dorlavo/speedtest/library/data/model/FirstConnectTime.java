package ch.dorlavo.speedtest.library.data.model;

import B.PropertyOrder;

import M.JsonDeserialize;
import M.JsonSerialize;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import h0.ElementName;

/**
 * The order listed here puts fct between valid and the locations. Each name matches a field below.
 */
@PropertyOrder({"testStartTime", "valid", "fct", "startLocation", "endLocation"})
public class FirstConnectTime
{
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @ElementName(localName = "TestStartTime")
    protected String testStartTime;
    // Kept as an int, not a boolean, so any integer value is carried through.
    @ElementName(localName = "Valid")
    protected int valid;
    // Primitive long, so an unset value reads as 0.
    @ElementName(localName = "FCT")
    protected long fct;
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @ElementName(localName = "StartLocation")
    protected String startLocation;
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @ElementName(localName = "EndLocation")
    protected String endLocation;

    public String getEndLocation()
    {
        return endLocation;
    }

    // Accessors are named getFCT/setFCT after the element name FCT, not after the field name fct.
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
