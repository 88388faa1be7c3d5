package ch.dorlavo.speedtest.library.data.model.mobile;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Names match the Java fields (e.g. "lac", "rssi"), not the capitalised local names; rename field
 * and entry together.
 */
@JsonPropertyOrder({
            "cellID",
            "lac",
            "networkType",
            "rssi",
            "psc"
        })
public class NeighboringCell {

    // rssi, psc, lac and cellID are primitives: unset values read as 0, and no range is checked,
    // so negative values pass through as they are.
    @JacksonXmlProperty(localName = "Rssi")
    protected int rssi;
    @JacksonXmlProperty(localName = "Psc")
    protected int psc;
    // LAC is an int here but a String in Mobile, so a value such as "01" from Mobile becomes 1
    // once converted, and "" cannot be converted at all.
    @JacksonXmlProperty(localName = "LAC")
    protected int lac;
    // Read through EmptyStringDeserializer, a null text becomes ""; the field is still null until
    // set, and setNetworkType accepts null.
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "NetworkType")
    protected String networkType;
    @JacksonXmlProperty(localName = "CellID")
    protected int cellID;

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
     * Gets the value of the lac property.
     * 
     * @return
     *         possible object is
     *         {@link int }
     * 
     */
    public int getLAC() {
        return this.lac;
    }

    /**
     * Gets the value of the networkType property.
     * 
     * @return
     *         possible object is
     *         {@link String }
     * 
     */
    public String getNetworkType() {
        return this.networkType;
    }

    /**
     * Gets the value of the psc property.
     * 
     * @return
     *         possible object is
     *         {@link int }
     * 
     */
    public int getPsc() {
        return this.psc;
    }

    /**
     * Gets the value of the rssi property.
     * 
     * @return
     *         possible object is
     *         {@link int }
     * 
     */
    public int getRssi() {
        return this.rssi;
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
     * Sets the value of the lac property.
     * 
     * @param value
     *            allowed object is
     *            {@link int }
     * 
     */
    public void setLAC(final int value) {
        this.lac = value;
    }

    /**
     * Sets the value of the networkType property.
     * 
     * @param value
     *            allowed object is
     *            {@link String }
     * 
     */
    public void setNetworkType(final String value) {
        this.networkType = value;
    }

    /**
     * Sets the value of the psc property.
     * 
     * @param value
     *            allowed object is
     *            {@link int }
     * 
     */
    public void setPsc(final int value) {
        this.psc = value;
    }

    /**
     * Sets the value of the rssi property.
     * 
     * @param value
     *            allowed object is
     *            {@link int }
     * 
     */
    public void setRssi(final int value) {
        this.rssi = value;
    }

}
