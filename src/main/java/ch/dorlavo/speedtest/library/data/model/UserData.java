package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Model object for user data.
 */

@JsonPropertyOrder({
        "userID", "connectionType", "connectionTypeDetail", "connectionLocal",
        "postalCode", "city", "country", "language", "browserGeoLocationData", "rating"
})
public class UserData {

    // The PropertyOrder list above names these fields by their Java names and fixes the output
    // order. Renaming a field means renaming its entry there. userID is a primitive, so an unset
    // ID is written as 0.
    @JacksonXmlProperty(localName = "UserID")
    protected long userID;

    // Every String field in this class carries the EmptyDataHandler serializer and deserializer
    // pair. A new String field should carry both to match.
    @JacksonXmlProperty(localName = "ConnectionType")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String connectionType;

    @JacksonXmlProperty(localName = "ConnectionTypeDetail")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String connectionTypeDetail;

    @JacksonXmlProperty(localName = "ConnectionLocal")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String connectionLocal;

    @JacksonXmlProperty(localName = "PostalCode")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String postalCode;

    @JacksonXmlProperty(localName = "City")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String city;

    @JacksonXmlProperty(localName = "Country")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String country;

    @JacksonXmlProperty(localName = "Language")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String language;

    // The only field in this class marked @JacksonXmlCData. The two EmptyDataHandler annotations still apply
    // alongside it.
    @JacksonXmlProperty(localName = "BrowserGeoLocationData")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JacksonXmlCData
    protected String browserGeoLocationData;

    // The rating is held as a String, not a number. No range or format is checked here, and
    // whatever text is set is stored as given.
    @JacksonXmlProperty(localName = "Rating")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String rating;

    /**
     * Gets the value of the browserGeoLocationData property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getBrowserGeoLocationData() {
        return browserGeoLocationData;
    }

    /**
     * Gets the value of the city property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getCity() {
        return city;
    }

    /**
     * Gets the value of the connectionLocal property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getConnectionLocal() {
        return connectionLocal;
    }

    /**
     * Gets the value of the connectionType property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getConnectionType() {
        return connectionType;
    }

    /**
     * Gets the value of the connectionTypeDetail property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getConnectionTypeDetail() {
        return connectionTypeDetail;
    }

    /**
     * Gets the value of the country property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getCountry() {
        return country;
    }
    /**
     * Gets the value of the language property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getLanguage() {
        return language;
    }
    /**
     * Gets the value of the postalCode property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Gets the value of the rating property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getRating() {
        return rating;
    }

    /**
     * Gets the value of the userID property.
     *
     */
    public long getUserID() {
        return userID;
    }

    /**
     * Sets the value of the browserGeoLocationData property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setBrowserGeoLocationData(String value) {
        this.browserGeoLocationData = value;
    }

    /**
     * Sets the value of the city property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setCity(String value) {
        this.city = value;
    }

    /**
     * Sets the value of the connectionLocal property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setConnectionLocal(String value) {
        this.connectionLocal = value;
    }

    /**
     * Sets the value of the connectionType property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setConnectionType(String value) {
        this.connectionType = value;
    }

    /**
     * Sets the value of the connectionTypeDetail property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setConnectionTypeDetail(String value) {
        this.connectionTypeDetail = value;
    }

    /**
     * Sets the value of the country property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setCountry(String value) {
        this.country = value;
    }

    /**
     * Sets the value of the language property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setLanguage(String value) {
        this.language = value;
    }
    /**
     * Sets the value of the postalCode property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setPostalCode(String value) {
        this.postalCode = value;
    }

    /**
     * Sets the value of the rating property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setRating(String value) {
        this.rating = value;
    }

    /**
     * Sets the value of the userID property.
     *
     */
    public void setUserID(long value) {
        this.userID = value;
    }

}
