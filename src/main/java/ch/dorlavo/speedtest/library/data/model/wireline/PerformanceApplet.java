package ch.dorlavo.speedtest.library.data.model.wireline;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ch.dorlavo.speedtest.library.data.model.AccessInfo;
import ch.dorlavo.speedtest.library.data.model.ServerDataDownload;
import ch.dorlavo.speedtest.library.data.model.ServerDataUpload;
import ch.dorlavo.speedtest.library.data.model.TCPParameter;
import ch.dorlavo.speedtest.library.data.model.TestResult;
import ch.dorlavo.speedtest.library.data.model.UserData;
import ch.dorlavo.speedtest.library.data.model.UserInstallation;
import ch.dorlavo.speedtest.library.data.model.WifiInformation;
import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Each PropOrder entry is a field name, not an element or getter name: "tcpParameter" here,
 * "TCPParameter" on the getter and element. Keep these strings in step when renaming a field. Hash
 * is the one field left out of the list and the one marked isAttribute.
 */
@JacksonXmlRootElement(localName = "PerformanceApplet")
@JsonPropertyOrder(value = {"userData", "userInstallation", "testResult", "tcpParameter", "serverDataDownload", "serverDataUpload", "javaConsoleOutput", "wifiInformation", "accessInfo"})
public class PerformanceApplet {

    @JacksonXmlProperty(localName = "AccessInfo")
    protected AccessInfo accessInfo;
    // The two String fields, hash and javaConsoleOutput, go through the EmptyDataHandler string
    // converters in both directions.
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(isAttribute = true, localName = "Hash")
    protected String hash;
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    @JacksonXmlProperty(localName = "JavaConsoleOutput")
    protected String javaConsoleOutput;
    // The two List fields have no setter. They may stay null until their getter is first called.
    @JacksonXmlProperty(localName = "ServerDataDownload")
    protected List<ServerDataDownload> serverDataDownload;
    @JacksonXmlProperty(localName = "ServerDataUpload")
    protected List<ServerDataUpload> serverDataUpload;
    @JacksonXmlProperty(localName = "TCPParameter")
    protected TCPParameter tcpParameter;
    @JacksonXmlProperty(localName = "TestResult")
    protected TestResult testResult;
    @JacksonXmlProperty(localName = "UserData")
    protected UserData userData;
    @JacksonXmlProperty(localName = "UserInstallation")
    protected UserInstallation userInstallation;
    @JacksonXmlProperty(localName = "WifiInformation")
    protected WifiInformation wifiInformation;

    /**
     * Gets the value of the accessInfo property.
     * 
     * @return
     *     possible object is
     *     {@link AccessInfo }
     *     
     */
    public AccessInfo getAccessInfo() {
        // May return null. Only the list getters create a value on demand.
        return accessInfo;
    }

    /**
     * Gets the value of the hash property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHash() {
        return hash;
    }

    /**
     * Gets the value of the javaConsoleOutput property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getJavaConsoleOutput() {
        return javaConsoleOutput;
    }

    /**
     * Gets the value of the serverDataDownload property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * There is no <CODE>set</CODE> method for the serverDataDownload property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getServerDataDownload().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ServerDataDownload }
     * 
     * 
     */
    public List<ServerDataDownload> getServerDataDownload() {
        // This getter never returns null. A missing list is replaced by an empty ArrayList on the
        // first call. Later calls return that same instance, so items added through it are kept.
        if (serverDataDownload == null) {
            serverDataDownload = new ArrayList<ServerDataDownload>();
        }
        return this.serverDataDownload;
    }

    /**
     * Gets the value of the serverDataUpload property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * There is no <CODE>set</CODE> method for the serverDataUpload property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getServerDataUpload().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ServerDataUpload }
     * 
     * 
     */
    public List<ServerDataUpload> getServerDataUpload() {
        // Same lazy creation as the download list: never null, and every call returns the one
        // stored instance.
        if (serverDataUpload == null) {
            serverDataUpload = new ArrayList<ServerDataUpload>();
        }
        return this.serverDataUpload;
    }

    /**
     * Gets the value of the tcpParameter property.
     * 
     * @return
     *     possible object is
     *     {@link TCPParameter }
     *     
     */
    public TCPParameter getTCPParameter() {
        return tcpParameter;
    }

    /**
     * Gets the value of the testResult property.
     * 
     * @return
     *     possible object is
     *     {@link TestResult }
     *     
     */
    public TestResult getTestResult() {
        return testResult;
    }

    /**
     * Gets the value of the userData property.
     * 
     * @return
     *     possible object is
     *     {@link UserData }
     *     
     */
    public UserData getUserData() {
        return userData;
    }

    /**
     * Gets the value of the userInstallation property.
     * 
     * @return
     *     possible object is
     *     {@link UserInstallation }
     *     
     */
    public UserInstallation getUserInstallation() {
        return userInstallation;
    }

    /**
     * Gets the value of the wifiInformation property.
     * 
     * @return
     *     possible object is
     *     {@link WifiInformation }
     *     
     */
    public WifiInformation getWifiInformation() {
        return wifiInformation;
    }

    /**
     * Sets the value of the accessInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link AccessInfo }
     *     
     */
    public void setAccessInfo(AccessInfo value) {
        this.accessInfo = value;
    }

    /**
     * Sets the value of the hash property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHash(String value) {
        this.hash = value;
    }

    /**
     * Sets the value of the javaConsoleOutput property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setJavaConsoleOutput(String value) {
        this.javaConsoleOutput = value;
    }

    /**
     * Sets the value of the tcpParameter property.
     * 
     * @param value
     *     allowed object is
     *     {@link TCPParameter }
     *     
     */
    public void setTCPParameter(TCPParameter value) {
        this.tcpParameter = value;
    }

    /**
     * Sets the value of the testResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link TestResult }
     *     
     */
    public void setTestResult(TestResult value) {
        this.testResult = value;
    }

    /**
     * Sets the value of the userData property.
     * 
     * @param value
     *     allowed object is
     *     {@link UserData }
     *     
     */
    public void setUserData(UserData value) {
        this.userData = value;
    }

    /**
     * Sets the value of the userInstallation property.
     * 
     * @param value
     *     allowed object is
     *     {@link UserInstallation }
     *     
     */
    public void setUserInstallation(UserInstallation value) {
        this.userInstallation = value;
    }

    /**
     * Sets the value of the wifiInformation property.
     * 
     * @param value
     *     allowed object is
     *     {@link WifiInformation }
     *     
     */
    public void setWifiInformation(WifiInformation value) {
        this.wifiInformation = value;
    }

}
