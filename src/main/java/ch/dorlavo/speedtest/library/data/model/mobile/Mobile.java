package ch.dorlavo.speedtest.library.data.model.mobile;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Each name here matches a Java field below (e.g. "cellIDs", "networkCountryISO"), not the
 * upper-case local name; rename field and entry together.
 */
@JsonPropertyOrder({
            "uuid",
            "platform",
            "model",
            "manufacturer",
            "location",
            "network",
            "mnc",
            "mcc",
            "networkCountryISO",
            "networkSpecial",
            "sim",
            "lac",
            "cellIDs",
            "locationPath",
            "log"
        })
public class Mobile {

    // MNC and MCC are text, so a value such as "01" keeps its leading zero, which an int would
    // drop, making it equal to "1".
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "MNC")
    protected String mnc;
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "MCC")
    protected String mcc;
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "Manufacturer")
    protected String manufacturer;
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "Model")
    protected String model;
    // Every String field carrying the EmptyString pair reads as "" rather than null when the text
    // is null, so a read Mobile can hold "" in any of them.
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "UUID")
    protected String uuid;
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "Platform")
    protected String platform;
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "Location")
    protected String location;
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "Network")
    protected String network;

    // LAC is text here but an int in NeighboringCell; moving a value across needs
    // Integer.parseInt, which throws on "" and on non-digits, and "01" becomes 1.
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "LAC")
    protected String lac;

    // Sim has no handler pair and stays null until setSim is called.
    @JacksonXmlProperty(localName = "Sim")
    protected Sim sim;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "NetworkCountryISO")
    protected String networkCountryISO;
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "NetworkSpecial")
    protected String networkSpecial;
    // A single String, not a list; nothing here checks its content.
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "CellIDs")
    protected String cellIDs;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "LocationPath")
    protected String locationPath;

    // Unlike Log.getLogEntry(), getLog() creates nothing: it returns null until setLog is called.
    @JacksonXmlProperty(localName = "Log")
    protected Log log;

    /**
     * Gets the value of the cellIDs property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getCellIDs() {
        return this.cellIDs;
    }

    /**
     * Gets the value of the lac property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getLAC() {
        // Accessors use upper-case names (getLAC, getMCC, getMNC, getUUID) while MobileDescription
        // uses getLac, getMcc, getMnc, getUuid, so copying between the two is done field by field.
        return this.lac;
    }

    /**
     * Gets the value of the location property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getLocation() {
        return this.location;
    }

    /**
     * Gets the value of the locationPath property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getLocationPath() {
        return this.locationPath;
    }

    /**
     * Gets the value of the log property.
     *
     * @return
     *         possible object is
     *         {@link Log }
     *
     */
    public Log getLog() {
        return this.log;
    }

    /**
     * Gets the value of the mcc property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getMCC() {
        return this.mcc;
    }

    /**
     * Gets the value of the mnc property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getMNC() {
        return this.mnc;
    }

    /**
     * Gets the value of the manufacturer property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getManufacturer() {
        return this.manufacturer;
    }

    /**
     * Gets the value of the model property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getModel() {
        return this.model;
    }

    /**
     * Gets the value of the network property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getNetwork() {
        return this.network;
    }

    /**
     * Gets the value of the networkCountryISO property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getNetworkCountryISO() {
        return this.networkCountryISO;
    }

    /**
     * Gets the value of the networkSpecial property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getNetworkSpecial() {
        return this.networkSpecial;
    }

    /**
     * Gets the value of the platform property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getPlatform() {
        return this.platform;
    }

    /**
     * Gets the value of the sim property.
     *
     * @return
     *         possible object is
     *         {@link Sim }
     *
     */
    public Sim getSim() {
        return this.sim;
    }

    /**
     * Gets the value of the uuid property.
     *
     * @return
     *         possible object is
     *         {@link String }
     *
     */
    public String getUUID() {
        return this.uuid;
    }

    /**
     * Sets the value of the cellIDs property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setCellIDs(final String value) {
        // Setters store any value, including null, without the "" substitution that reading
        // through EmptyStringDeserializer applies.
        this.cellIDs = value;
    }

    /**
     * Sets the value of the lac property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setLAC(final String value) {
        this.lac = value;
    }

    /**
     * Sets the value of the location property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setLocation(final String value) {
        this.location = value;
    }

    /**
     * Sets the value of the locationPath property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setLocationPath(final String value) {
        this.locationPath = value;
    }

    /**
     * Sets the value of the log property.
     *
     * @param value
     *            allowed object is
     *            {@link Log }
     *
     */
    public void setLog(final Log value) {
        // The given Log is kept by reference, so later additions to its entry list show through
        // getLog().
        this.log = value;
    }

    /**
     * Sets the value of the mcc property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setMCC(final String value) {
        this.mcc = value;
    }

    /**
     * Sets the value of the mnc property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setMNC(final String value) {
        this.mnc = value;
    }

    /**
     * Sets the value of the manufacturer property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setManufacturer(final String value) {
        this.manufacturer = value;
    }

    /**
     * Sets the value of the model property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setModel(final String value) {
        this.model = value;
    }

    /**
     * Sets the value of the network property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setNetwork(final String value) {
        this.network = value;
    }

    /**
     * Sets the value of the networkCountryISO property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setNetworkCountryISO(final String value) {
        this.networkCountryISO = value;
    }

    /**
     * Sets the value of the networkSpecial property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setNetworkSpecial(final String value) {
        this.networkSpecial = value;
    }

    /**
     * Sets the value of the platform property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setPlatform(final String value) {
        this.platform = value;
    }

    /**
     * Sets the value of the sim property.
     *
     * @param value
     *            allowed object is
     *            {@link Sim }
     *
     */
    public void setSim(final Sim value) {
        // Kept by reference, not copied.
        this.sim = value;
    }

    /**
     * Sets the value of the uuid property.
     *
     * @param value
     *            allowed object is
     *            {@link String }
     *
     */
    public void setUUID(final String value) {
        this.uuid = value;
    }

}
