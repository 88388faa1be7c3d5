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

import java.util.ArrayList;
import java.util.List;

/**
 * Same child element names and PropOrder as PerformanceIPhone, but with its own type name, and
 * with download and upload data held as lists. Hash is again an attribute and is left out of
 * PropOrder.
 */
@JacksonXmlRootElement(localName = "PerformanceMobile")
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
public class PerformanceMobile {

    // Fields are declared alphabetically; the element order is set by the PropOrder list, not by
    // this declaration order.
    @JacksonXmlProperty(localName = "AccessInfo")
    protected AccessInfo accessInfo;
    // The String fields carry the EmptyDataHandler pair for both directions; keep the deserializer
    // and serializer together on any new String field.
    @JacksonXmlProperty(isAttribute = true, localName = "Hash")
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    protected String hash;
    @JacksonXmlProperty(localName = "JavaConsoleOutput")
    @JsonDeserialize(using = EmptyDataHandler.EmptyStringDeserializer.class)
    @JsonSerialize(using = EmptyDataHandler.EmptyStringSerializer.class)
    protected String javaConsoleOutput;
    @JacksonXmlProperty(localName = "Mobile")
    protected Mobile mobile;
    // Holds any number of entries, all under the one element name ServerDataDownload. An empty
    // list and a null field both read as empty through the getter.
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

    /**
     * Gets the value of the accessInfo property.
     *
     * @return
     *     possible object is
     *     {@link AccessInfo }
     *
     */
    public AccessInfo getAccessInfo() {
        // Object fields other than the two lists stay null until they are set or read in.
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
     * Gets the serverDataDownload list, creating an empty one if it is not set.
     *
     * @return
     *     the live list of {@link ServerDataDownload } entries
     *
     */
    public List<ServerDataDownload> getServerDataDownload() {
        // Lazy creation: the getter never returns null. Even a read-only call turns a null field
        // into an empty list, so calling it changes the object's state.
        if (serverDataDownload == null) {
            serverDataDownload = new ArrayList<>();
        }
        // Returns the field itself, not a copy. The class has no setter for this list, so entries
        // are added and removed through this returned list.
        return this.serverDataDownload;
    }

    /**
     * Gets the serverDataUpload list, creating an empty one if it is not set.
     *
     * @return
     *     the live list of {@link ServerDataUpload } entries
     *
     */
    public List<ServerDataUpload> getServerDataUpload() {
        // Same lazy creation as the download list. After the first call, the upload list is never
        // null again.
        if (serverDataUpload == null) {
            serverDataUpload = new ArrayList<>();
        }
        // This is the live list; callers changing it change this object directly.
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
     * Sets the value of the accessInfo property.
     *
     * @param value
     *     allowed object is
     *     {@link AccessInfo }
     *
     */
    public void setAccessInfo(AccessInfo value) {
        // Stores the given reference as is, null included. No copy or check is made.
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
