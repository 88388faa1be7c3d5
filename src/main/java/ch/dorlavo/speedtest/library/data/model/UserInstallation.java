/*
 * Holds one client's installation and connection details as a flat bean that Jackson binds to and
 * from XML, with one property per field and no logic beyond plain getters and setters. The
 * class-level order list fixes the sequence in which properties are written, while each field's
 * XML annotation supplies the capitalised element name. Most String properties, and the Integer
 * proxy, route reading and writing through the paired serializer and deserializer classes nested
 * in EmptyDataHandler; the two Boolean measure flags use Jackson's default handling. Callers or a
 * mapper may set any subset of properties in any order, and unset ones stay null.
 */
package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Jackson writes the properties in exactly this sequence, which differs from the alphabetical
 * order of the field declarations below, so moving a field has no effect on output. Entries are
 * Java property names taken from the getters and setters, not XML element names: appletVersion
 * here is the AppletVersion element. All 33 properties are listed; a property added later but left
 * out of this list would be written after the listed ones rather than at a chosen position.
 */
@JsonPropertyOrder({
    "appletVersion",
    "javaVersion",
    "javaVendor",
    "browser",
    "os",
    "proxy",
    "clientIpv4",
    "clientIpv6",
    "clientDefaultGatewayIpv4",
    "clientDefaultGatewayIpv6",
    "clientMacAddress",
    "clientDefaultGatewayMacAddress",
    "clientPhyNicSpeed",
    "clientWlanMeasure",
    "clientWlanChip",
    "clientWlanMacAddress",
    "clientWlanRouterMacAddress",
    "clientWlanRadioType",
    "clientWlanChannel",
    "clientWlanResvRate",
    "clientWlanTransRate",
    "clientWlanSignalPegel",
    "clientMobileMeasure",
    "clientMobileMacAddress",
    "clientMobileClass",
    "clientMobileChip",
    "clientMobileProvider",
    "clientMobileSignalPegel",
    "clientMobileRssi",
    "clientMobileRscp",
    "clientMobileMcc",
    "clientMobileMnc",
    "clientMobileConnectionType"
})
public class UserInstallation {

    // Every String field uses this same pattern: the EmptyDataHandler String deserializer and
    // serializer convert the value in each direction, and localName gives the element its
    // capitalised name, here AppletVersion instead of appletVersion. The annotations sit on a
    // protected field, but Jackson merges them with the public getter and setter of the same name
    // into one property, so keep the field name and the accessor names matching when renaming.
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "AppletVersion")
    protected String appletVersion;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "Browser")
    protected String browser;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientDefaultGatewayIpv4")
    protected String clientDefaultGatewayIpv4;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientDefaultGatewayIpv6")
    protected String clientDefaultGatewayIpv6;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientDefaultGatewayMacAddress")
    protected String clientDefaultGatewayMacAddress;

    // Addresses are plain Strings with no format check here, so an IPv6 text placed in an IPv4
    // property, or a malformed address, is accepted and written out unchanged.
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientIpv4")
    protected String clientIpv4;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientIpv6")
    protected String clientIpv6;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientMacAddress")
    protected String clientMacAddress;

    // The mobile fields are declared alphabetically but written in the order list's sequence,
    // which starts with clientMobileMeasure and ends with clientMobileConnectionType.
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientMobileChip")
    protected String clientMobileChip;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientMobileClass")
    protected String clientMobileClass;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientMobileConnectionType")
    protected String clientMobileConnectionType;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientMobileMacAddress")
    protected String clientMobileMacAddress;

    // Kept as a String, so text such as 01 is stored exactly as written instead of as a number
    // that would lose the leading zero; the same holds for clientMobileMnc.
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientMobileMcc")
    protected String clientMobileMcc;

    // One of only two properties without custom handlers, so Jackson's default Boolean handling
    // applies. Being a wrapper type, it stays null when the element is absent, whereas a primitive
    // boolean would silently default to false.
    @JacksonXmlProperty(localName = "ClientMobileMeasure")
    protected Boolean clientMobileMeasure;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientMobileMnc")
    protected String clientMobileMnc;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientMobileProvider")
    protected String clientMobileProvider;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientMobileRscp")
    protected String clientMobileRscp;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientMobileRssi")
    protected String clientMobileRssi;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientMobileSignalPegel")
    protected String clientMobileSignalPegel;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientPhyNicSpeed")
    protected String clientPhyNicSpeed;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientWlanChannel")
    protected String clientWlanChannel;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientWlanChip")
    protected String clientWlanChip;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientWlanMacAddress")
    protected String clientWlanMacAddress;

    // Like clientMobileMeasure, a nullable Boolean with default handling; the order list places it
    // first among the WLAN properties even though it is declared in the middle of them.
    @JacksonXmlProperty(localName = "ClientWlanMeasure")
    protected Boolean clientWlanMeasure;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientWlanRadioType")
    protected String clientWlanRadioType;

    // The WLAN rate and level values are held as Strings rather than numbers, so they pass through
    // the EmptyDataHandler String pair and are stored exactly as that deserializer returns them; a
    // caller needing arithmetic must parse the text and handle null or non-numeric values itself.
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientWlanResvRate")
    protected String clientWlanResvRate;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientWlanRouterMacAddress")
    protected String clientWlanRouterMacAddress;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientWlanSignalPegel")
    protected String clientWlanSignalPegel;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "ClientWlanTransRate")
    protected String clientWlanTransRate;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "JavaVendor")
    protected String javaVendor;

    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "JavaVersion")
    protected String javaVersion;

    // The localName is all capitals, so the element is OS rather than Os; the accessors and the
    // order list still use the property name os.
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "OS")
    protected String os;

    // The only Integer property and the only one using the EmptyDataHandler Integer pair instead
    // of the String pair. The handler classes are chosen to match the field's type, so changing
    // the type of proxy means changing both annotations along with it.
    @JsonDeserialize(using = EmptyDataHandler.EmptyIntegerDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyIntegerSerializer.class)
    @JacksonXmlProperty(localName = "Proxy")
    protected Integer proxy;

    // Getters return the stored reference as is. Jackson's serializer reaches each property
    // through these public methods, and their names, with the get prefix dropped and the first
    // letter lowered, are the property names used in the order list.
    public String getAppletVersion() {
        return appletVersion;
    }

    public String getBrowser() {
        return browser;
    }

    public String getClientDefaultGatewayIpv4() {
        return clientDefaultGatewayIpv4;
    }

    public String getClientDefaultGatewayIpv6() {
        return clientDefaultGatewayIpv6;
    }

    public String getClientDefaultGatewayMacAddress() {
        return clientDefaultGatewayMacAddress;
    }

    public String getClientIpv4() {
        return clientIpv4;
    }

    public String getClientIpv6() {
        return clientIpv6;
    }

    public String getClientMacAddress() {
        return clientMacAddress;
    }

    public String getClientMobileChip() {
        return clientMobileChip;
    }

    public String getClientMobileClass() {
        return clientMobileClass;
    }

    public String getClientMobileConnectionType() {
        return clientMobileConnectionType;
    }

    public String getClientMobileMacAddress() {
        return clientMobileMacAddress;
    }

    public String getClientMobileMcc() {
        return clientMobileMcc;
    }

    // Returns the wrapper, so unboxing it into a boolean throws NullPointerException when the
    // value was never set.
    public Boolean getClientMobileMeasure() {
        return clientMobileMeasure;
    }

    public String getClientMobileMnc() {
        return clientMobileMnc;
    }

    public String getClientMobileProvider() {
        return clientMobileProvider;
    }

    public String getClientMobileRscp() {
        return clientMobileRscp;
    }

    public String getClientMobileRssi() {
        return clientMobileRssi;
    }

    public String getClientMobileSignalPegel() {
        return clientMobileSignalPegel;
    }

    public String getClientPhyNicSpeed() {
        return clientPhyNicSpeed;
    }

    public String getClientWlanChannel() {
        return clientWlanChannel;
    }

    public String getClientWlanChip() {
        return clientWlanChip;
    }

    public String getClientWlanMacAddress() {
        return clientWlanMacAddress;
    }

    // Null when never set, exactly as with getClientMobileMeasure.
    public Boolean getClientWlanMeasure() {
        return clientWlanMeasure;
    }

    public String getClientWlanRadioType() {
        return clientWlanRadioType;
    }

    public String getClientWlanResvRate() {
        return clientWlanResvRate;
    }

    public String getClientWlanRouterMacAddress() {
        return clientWlanRouterMacAddress;
    }

    public String getClientWlanSignalPegel() {
        return clientWlanSignalPegel;
    }

    public String getClientWlanTransRate() {
        return clientWlanTransRate;
    }

    public String getJavaVendor() {
        return javaVendor;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public String getOs() {
        return os;
    }

    // May be null when unset; unboxing into an int without a check throws NullPointerException.
    public Integer getProxy() {
        return proxy;
    }

    // Setters store the argument unchanged, with no validation, trimming or copying, and null is
    // accepted and clears the property. During reading, Jackson calls these with whatever the
    // EmptyDataHandler deserializer produced, so that result is exactly what ends up in the field.
    public void setAppletVersion(String appletVersion) {
        this.appletVersion = appletVersion;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public void setClientDefaultGatewayIpv4(String clientDefaultGatewayIpv4) {
        this.clientDefaultGatewayIpv4 = clientDefaultGatewayIpv4;
    }

    public void setClientDefaultGatewayIpv6(String clientDefaultGatewayIpv6) {
        this.clientDefaultGatewayIpv6 = clientDefaultGatewayIpv6;
    }

    public void setClientDefaultGatewayMacAddress(String clientDefaultGatewayMacAddress) {
        this.clientDefaultGatewayMacAddress = clientDefaultGatewayMacAddress;
    }

    public void setClientIpv4(String clientIpv4) {
        this.clientIpv4 = clientIpv4;
    }

    public void setClientIpv6(String clientIpv6) {
        this.clientIpv6 = clientIpv6;
    }

    public void setClientMacAddress(String clientMacAddress) {
        this.clientMacAddress = clientMacAddress;
    }

    public void setClientMobileChip(String clientMobileChip) {
        this.clientMobileChip = clientMobileChip;
    }

    public void setClientMobileClass(String clientMobileClass) {
        this.clientMobileClass = clientMobileClass;
    }

    public void setClientMobileConnectionType(String clientMobileConnectionType) {
        this.clientMobileConnectionType = clientMobileConnectionType;
    }

    public void setClientMobileMacAddress(String clientMobileMacAddress) {
        this.clientMobileMacAddress = clientMobileMacAddress;
    }

    public void setClientMobileMcc(String clientMobileMcc) {
        this.clientMobileMcc = clientMobileMcc;
    }

    public void setClientMobileMeasure(Boolean clientMobileMeasure) {
        this.clientMobileMeasure = clientMobileMeasure;
    }

    public void setClientMobileMnc(String clientMobileMnc) {
        this.clientMobileMnc = clientMobileMnc;
    }

    public void setClientMobileProvider(String clientMobileProvider) {
        this.clientMobileProvider = clientMobileProvider;
    }

    public void setClientMobileRscp(String clientMobileRscp) {
        this.clientMobileRscp = clientMobileRscp;
    }

    public void setClientMobileRssi(String clientMobileRssi) {
        this.clientMobileRssi = clientMobileRssi;
    }

    public void setClientMobileSignalPegel(String clientMobileSignalPegel) {
        this.clientMobileSignalPegel = clientMobileSignalPegel;
    }

    public void setClientPhyNicSpeed(String clientPhyNicSpeed) {
        this.clientPhyNicSpeed = clientPhyNicSpeed;
    }

    public void setClientWlanChannel(String clientWlanChannel) {
        this.clientWlanChannel = clientWlanChannel;
    }

    public void setClientWlanChip(String clientWlanChip) {
        this.clientWlanChip = clientWlanChip;
    }

    public void setClientWlanMacAddress(String clientWlanMacAddress) {
        this.clientWlanMacAddress = clientWlanMacAddress;
    }

    public void setClientWlanMeasure(Boolean clientWlanMeasure) {
        this.clientWlanMeasure = clientWlanMeasure;
    }

    public void setClientWlanRadioType(String clientWlanRadioType) {
        this.clientWlanRadioType = clientWlanRadioType;
    }

    public void setClientWlanResvRate(String clientWlanResvRate) {
        this.clientWlanResvRate = clientWlanResvRate;
    }

    public void setClientWlanRouterMacAddress(String clientWlanRouterMacAddress) {
        this.clientWlanRouterMacAddress = clientWlanRouterMacAddress;
    }

    public void setClientWlanSignalPegel(String clientWlanSignalPegel) {
        this.clientWlanSignalPegel = clientWlanSignalPegel;
    }

    public void setClientWlanTransRate(String clientWlanTransRate) {
        this.clientWlanTransRate = clientWlanTransRate;
    }

    public void setJavaVendor(String javaVendor) {
        this.javaVendor = javaVendor;
    }

    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setProxy(Integer proxy) {
        this.proxy = proxy;
    }
}
