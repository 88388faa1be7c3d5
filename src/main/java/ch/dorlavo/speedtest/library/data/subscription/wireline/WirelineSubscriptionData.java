/*
 * Holds a wireline client's descriptive properties as plain mutable state: thirteen String fields
 * and one int, each read and written through its own getter and setter, with no validation,
 * conversion or derived values.
 */
package ch.dorlavo.speedtest.library.data.subscription.wireline;

/**
 * Suppresses every compiler warning for the whole class, so a new warning added here will not show
 * up in the build.
 */
@SuppressWarnings("all")
public class WirelineSubscriptionData {

    /**
     * Each String property stays null until its setter is called, and its getter then returns null
     * rather than an empty string.
     */
    private String appletVersion;
    private String browser;
    private String browserGeoLocationData;
    private String city;
    private String connectionLocal;
    private String connectionType;
    private String connectionTypeDetail;
    private String country;
    private String javaVendor;
    private String javaVersion;
    private String language;
    private String os;
    private String postalCode;
    /**
     * proxy is a primitive int, so an unset value reads as 0 and cannot be told apart from an
     * explicitly set 0.
     */
    private int proxy;

    /**
     * Getters return the stored reference as is, with no defaulting or copying, so callers must
     * handle null themselves.
     */
    public String getAppletVersion() {
        return appletVersion;
    }

    public String getBrowser() {
        return browser;
    }

    public String getBrowserGeoLocationData() {
        return browserGeoLocationData;
    }

    public String getCity() {
        return city;
    }

    public String getConnectionLocal() {
        return connectionLocal;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public String getConnectionTypeDetail() {
        return connectionTypeDetail;
    }

    public String getCountry() {
        return country;
    }

    public String getJavaVendor() {
        return javaVendor;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public String getLanguage() {
        return language;
    }

    public String getOs() {
        return os;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public int getProxy() {
        return proxy;
    }

    /**
     * Setters store the argument unchanged, whether it is null, empty or a repeat of the current
     * value, and touch no other field.
     */
    public void setAppletVersion(String appletVersion) {
        this.appletVersion = appletVersion;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public void setBrowserGeoLocationData(String browserGeoLocationData) {
        this.browserGeoLocationData = browserGeoLocationData;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setConnectionLocal(String connectionLocal) {
        this.connectionLocal = connectionLocal;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public void setConnectionTypeDetail(String connectionTypeDetail) {
        this.connectionTypeDetail = connectionTypeDetail;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setJavaVendor(String javaVendor) {
        this.javaVendor = javaVendor;
    }

    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setProxy(int proxy) {
        this.proxy = proxy;
    }


}
