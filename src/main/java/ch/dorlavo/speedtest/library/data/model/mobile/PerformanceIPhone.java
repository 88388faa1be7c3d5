package ch.dorlavo.speedtest.library.data.model.mobile;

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
import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * The PropOrder list, not the alphabetical field declarations below, gives the order of the child
 * elements. It names every element field but leaves out hash, which is an attribute. A new element
 * field should be added to this list as well, in its intended place.
 */
@JacksonXmlRootElement(localName = "PerformanceIPhone")
@JsonPropertyOrder({
    "userData",
    "userInstallation",
    "testResult",
    "tcpParameter",
    "mobile",
    "serverDataDownload",
    "serverDataUpload",
    "javaConsoleOutput",
    "accessInfo"
})
public class PerformanceIPhone {

    // Fields are declared alphabetically by element name. Reordering them is not a way to change
    // the element order; that order comes from the PropOrder list above.
    @JacksonXmlProperty(localName = "AccessInfo")
    protected AccessInfo accessInfo;
    // Hash is an attribute of the PerformanceIPhone element rather than a child element, so it has
    // no place in PropOrder. Like every String field here, it carries the EmptyDataHandler pair on
    // both the read side and the write side, and the two should stay together.
    @JacksonXmlProperty(isAttribute = true, localName = "Hash")
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    protected String hash;
    @JacksonXmlProperty(localName = "JavaConsoleOutput")
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    protected String javaConsoleOutput;
    // Mobile is the only child type here from this package; the other child types come from the
    // shared model package.
    @JacksonXmlProperty(localName = "Mobile")
    protected Mobile mobile;
    // Download and upload data are single objects in this class. PerformanceMobile uses the same
    // element names but holds lists, so the two classes cannot stand in for each other.
    @JacksonXmlProperty(localName = "ServerDataDownload")
    protected ServerDataDownload serverDataDownload;
    @JacksonXmlProperty(localName = "ServerDataUpload")
    protected ServerDataUpload serverDataUpload;
    // The getter and setter are spelled TCPParameter while the field is tcpParameter. The element
    // name comes from localName, so renaming the methods does not change it.
    @JacksonXmlProperty(localName = "TCPParameter")
    protected TCPParameter tcpParameter;
    @JacksonXmlProperty(localName = "TestResult")
    protected TestResult testResult;
    @JacksonXmlProperty(localName = "UserData")
    protected UserData userData;
    @JacksonXmlProperty(localName = "UserInstallation")
    protected UserInstallation userInstallation;

    /**
     * Gets the value of the accessInfo property.
     * 
     * @return
     *     possible object is
     *     {@link AccessInfo }
     *     
     */
    public AccessInfo getAccessInfo() {
        // Returns null until the field is set or read in. Unlike the list getters in
        // PerformanceMobile, no getter here creates a default object.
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
     * Gets the value of the mobile property.
     * 
     * @return
     *     possible object is
     *     {@link Mobile }
     *     
     */
    public Mobile getMobile() {
        return mobile;
    }

    /**
     * Gets the value of the serverDataDownload property.
     * 
     * @return
     *     possible object is
     *     {@link ServerDataDownload }
     *     
     */
    public ServerDataDownload getServerDataDownload() {
        return serverDataDownload;
    }

    /**
     * Gets the value of the serverDataUpload property.
     * 
     * @return
     *     possible object is
     *     {@link ServerDataUpload }
     *     
     */
    public ServerDataUpload getServerDataUpload() {
        return serverDataUpload;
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
     * Sets the value of the accessInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link AccessInfo }
     *     
     */
    public void setAccessInfo(AccessInfo value) {
        // Stores the reference exactly as given, null included. Later changes to the passed object
        // show through this getter.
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
     * Sets the value of the mobile property.
     * 
     * @param value
     *     allowed object is
     *     {@link Mobile }
     *     
     */
    public void setMobile(Mobile value) {
        this.mobile = value;
    }

    /**
     * Sets the value of the serverDataDownload property.
     * 
     * @param value
     *     allowed object is
     *     {@link ServerDataDownload }
     *     
     */
    public void setServerDataDownload(ServerDataDownload value) {
        this.serverDataDownload = value;
    }

    /**
     * Sets the value of the serverDataUpload property.
     * 
     * @param value
     *     allowed object is
     *     {@link ServerDataUpload }
     *     
     */
    public void setServerDataUpload(ServerDataUpload value) {
        this.serverDataUpload = value;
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
}
