package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Object representation of a test result.
 *
 * Mapping between the java objects and XML entities is configured using annotations.
 */

@JsonPropertyOrder({
        "testID", "seriesID", "scheduleInfo", "testServer",
        "clientTime", "clientRetryTime", "serverTime", "publicIP", "domain",
        "importPublicIP", "importDomain",
        "download", "upload",  "responseTime", "icmpTime", "dnsTime",
        "traceroute", "firstConnectTime", "tls",
})

public class TestResult {

    // The output order of elements follows the PropertyOrder list above the class, which names
    // fields by their Java names. Renaming a field means renaming its entry there too. testID is a
    // primitive, so an unset ID is written as 0 rather than left out.
    @JacksonXmlProperty(localName = "TestID")
    protected long testID;

    @JacksonXmlProperty(localName = "SeriesID")
    protected long seriesID;

    // Each String field here carries both the EmptyDataHandler serializer and deserializer. A new
    // String field should carry both to match.
    @JacksonXmlProperty(localName = "ScheduleInfo")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String scheduleInfo;

    @JacksonXmlProperty(localName = "TestServer")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String testServer;

    // Primitive long, unlike clientRetryTime below. It defaults to 0 and has no empty-value
    // handler pair.
    @JacksonXmlProperty(localName = "ClientTime")
    protected long clientTime;

    // Boxed Long so it can stay null until set. It is the only numeric field in this class routed
    // through the Long variants of EmptyDataHandler.
    @JacksonXmlProperty(localName = "ClientRetryTime")
    @JsonSerialize(using = EmptyDataHandler.EmptyLongSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyLongDeserializer.class)
    protected Long clientRetryTime;

    @JacksonXmlProperty(localName = "ServerTime")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String serverTime;

    @JacksonXmlProperty(localName = "PublicIP")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String publicIP;

    @JacksonXmlProperty(localName = "Domain")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String domain;

    @JacksonXmlProperty(localName = "ImportPublicIP")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String importPublicIP;

    @JacksonXmlProperty(localName = "ImportDomain")
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    protected String importDomain;

    // Nested result blocks default to null, and nothing in this class creates them. Readers should
    // expect null for any block that was never set or read.
    @JacksonXmlProperty(localName = "Download")
    protected Download download;

    @JacksonXmlProperty(localName = "Upload")
    protected Upload upload;

    @JacksonXmlProperty(localName = "ResponseTime")
    protected ResponseTime responseTime;

    @JacksonXmlProperty(localName = "IcmpTime")
    protected IcmpTime icmpTime;

    @JacksonXmlProperty(localName = "DnsTime")
    protected DnsTime dnsTime;

    @JacksonXmlProperty(localName = "Traceroute")
    protected Traceroute traceroute;

    @JacksonXmlProperty(localName = "FirstConnectTime")
    protected FirstConnectTime firstConnectTime;

    // The element name is lowercase "tls", unlike the others, and must match exactly. The flag is
    // held as an int, and setTLS writes only 1 or 0.
    @JacksonXmlProperty(localName = "tls")
    protected int tls;

    /**
     * Gets the value of the clientRetryTime property.
     *
     */
    public long getClientRetryTime() {
        // Returns 0 if no retry time was ever set or read, like the primitive fields default to.
        return clientRetryTime == null ? 0L : clientRetryTime;
    }

    /**
     * Gets the value of the clientTime property.
     *
     */
    public long getClientTime() {
        return clientTime;
    }

    /**
     * Sets the value of the clientRetryTime property.
     *
     */
    public void setClientRetryTime(long value) {
        this.clientRetryTime = value;
    }

    /**
     * Sets the value of the clientTime property.
     *
     */
    public void setClientTime(long value) {
        this.clientTime = value;
    }

    /**
     * Gets the value of the dnsTime property.
     *
     * @return
     *     possible object is
     *     {@link DnsTime }
     *
     */
    public DnsTime getDnsTime() {
        return dnsTime;
    }

    /**
     * Get device's domain.
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Sets the value of the dnsTime property.
     *
     * @param value
     *     allowed object is
     *     {@link DnsTime }
     *
     */
    public void setDnsTime(DnsTime value) {
        this.dnsTime = value;
    }

    /**
     * Set device's domain.
     *
     */
    public void setDomain(String value) {
        this.domain = value;
    }

    /**
     * Gets the value of the download property.
     *
     * @return
     *     possible object is
     *     {@link Download }
     *
     */
    public Download getDownload() {
        return download;
    }

    /**
     * Sets the value of the download property.
     *
     * @param value
     *     allowed object is
     *     {@link Download }
     *
     */
    public void setDownload(Download value) {
        this.download = value;
    }

    /**
     * Gets the value of the firstConnectTime property.
     *
     * @return
     *     possible object is
     *     {@link FirstConnectTime }
     *
     */
    public FirstConnectTime getFirstConnectTime() {
        return firstConnectTime;
    }

    /**
     * Sets the value of the firstConnectTime property.
     *
     * @param value
     *     allowed object is
     *     {@link FirstConnectTime }
     *
     */
    public void setFirstConnectTime(FirstConnectTime value) {
        this.firstConnectTime = value;
    }

    /**
     * Gets the value of the icmpTime property.
     *
     * @return
     *     possible object is
     *     {@link IcmpTime }
     *
     */
    public IcmpTime getIcmpTime() {
        return icmpTime;
    }

    /**
     * Sets the value of the icmpTime property.
     *
     * @param value
     *     allowed object is
     *     {@link IcmpTime }
     *
     */
    public void setIcmpTime(IcmpTime value) {
        this.icmpTime = value;
    }

    /**
     * Gets the value of the importDomain property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getImportDomain() {
        return importDomain;
    }

    /**
     * Gets the value of the importPublicIP property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getImportPublicIP() {
        return importPublicIP;
    }

    /**
     * Get device's public IP.
     */
    public String getPublicIP() {
        return publicIP;
    }

    /**
     * Sets the value of the importDomain property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setImportDomain(String value) {
        this.importDomain = value;
    }

    /**
     * Sets the value of the importPublicIP property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setImportPublicIP(String value) {
        this.importPublicIP = value;
    }

    /**
     * Set device's public IP.
     */
    public void setPublicIP(String value) {
        this.publicIP = value;
    }

    /**
     * Gets the value of the responseTime property.
     *
     * @return
     *     possible object is
     *     {@link ResponseTime }
     *
     */
    public ResponseTime getResponseTime() {
        return responseTime;
    }

    /**
     * Sets the value of the responseTime property.
     *
     * @param value
     *     allowed object is
     *     {@link ResponseTime }
     *
     */
    public void setResponseTime(ResponseTime value) {
        this.responseTime = value;
    }

    /**
     * Gets the value of the scheduleInfo property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getScheduleInfo() {
        return scheduleInfo;
    }

    /**
     * Gets the value of the seriesID property.
     *
     */
    public long getSeriesID() {
        return seriesID;
    }

    /**
     * Sets the value of the scheduleInfo property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setScheduleInfo(String value) {
        this.scheduleInfo = value;
    }

    /**
     * Sets the value of the seriesID property.
     *
     */
    public void setSeriesID(long value) {
        this.seriesID = value;
    }

    /**
     * Gets the value of the serverTime property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getServerTime() {
        return serverTime;
    }

    /**
     * Gets the value of the testID property.
     *
     */
    public long getTestID() {
        return testID;
    }

    /**
     * Gets the value of the testServer property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getTestServer() {
        return testServer;
    }

    /**
     * Sets the value of the serverTime property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setServerTime(String value) {
        this.serverTime = value;
    }

    // Only exactly 1 counts as true. Any other stored value, such as 2 read from input, yields
    // false.
    public boolean isTLS() {
        return tls == 1;
    }

    /**
     * Sets the value of the testID property.
     *
     */
    public void setTestID(long value) {
        this.testID = value;
    }

    /**
     * Sets the value of the testServer property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setTestServer(String value) {
        this.testServer = value;
    }

    /**
     * Gets the value of the traceroute property.
     *
     * @return
     *     possible object is
     *     {@link Traceroute }
     *
     */
    public Traceroute getTraceroute() {
        return traceroute;
    }

    /**
     * Sets the value of the traceroute property.
     *
     * @param value
     *     allowed object is
     *     {@link Traceroute }
     *
     */
    public void setTraceroute(Traceroute value) {
        this.traceroute = value;
    }

    /**
     * Gets the value of the upload property.
     *
     * @return
     *     possible object is
     *     {@link Upload }
     *
     */
    public Upload getUpload() {
        return upload;
    }

    /**
     * Sets the value of the upload property.
     *
     * @param value
     *     allowed object is
     *     {@link Upload }
     *
     */
    public void setUpload(Upload value) {
        this.upload = value;
    }

    // Writes 1 for true and 0 for false, so a value set here reads back unchanged through isTLS.
    public void setTLS(boolean value) {
        this.tls = value ? 1 : 0;
    }

}
