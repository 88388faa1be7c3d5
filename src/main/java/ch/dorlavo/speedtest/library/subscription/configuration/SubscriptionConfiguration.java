/*
 * Settings for the mobile subscription request: the path, script name and port are fixed
 * constants, while the public IP and reference server are set by callers and start as null.
 */
package ch.dorlavo.speedtest.library.subscription.configuration;

/**
 * Holds the configuration required for the system's Subscription Information mechanism.
 */
public class SubscriptionConfiguration {
    private static final String CGI_PATH = "speedtest/";
    private static final String MOBILE_SUBSCRIPTION_FILENAME = "getMobileSubscriptionInfo.php";
    private static final int TEST_PORT = 80;

    private String publicIp;
    private String referenceServer;

    public String getCgiPath() {
        return CGI_PATH;
    }

    /**
     * Typed as Object, yet StringBuilder.append still renders it as the file name through
     * toString.
     */
    public Object getMobileSubscriptionFilename() {
        return MOBILE_SUBSCRIPTION_FILENAME;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public String getReferenceServer() {
        return referenceServer;
    }

    public int getTestPort() {
        return TEST_PORT;
    }

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    public void setReferenceServer(String referenceServer) {
        this.referenceServer = referenceServer;
    }
}
