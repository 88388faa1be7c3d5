/*
 * Drives MobileSubscriptionSwisscom against a local ReferenceServer. A record is registered for
 * one public IP, then the test requests that IP, an IP without a record, and a broken reply.
 * Together these show that the call returns true only when it parsed a subscription.
 */
package ch.dorlavo.speedtest.library.subscription.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.dorlavo.speedtest.library.data.subscription.mobile.MobileSubscriptionData;
import ch.dorlavo.speedtest.library.subscription.configuration.SubscriptionConfiguration;
import ch.dorlavo.stub.server.ReferenceServer;

import org.junit.Test;

/** The subscription of a mobile IP, asked from the reference server stand-in. */
public class MobileSubscriptionSwisscomTest {

    @Test
    public void readsTheSubscriptionOfTheIpAndFailsWithoutOne() throws Exception {
        try (ReferenceServer server = new ReferenceServer(80).start()) {
            // Going by the assertions below, the values give, in order, the radio access
            // technology, a value the test does not check, the roaming status, the payment type,
            // and the upload and download maximum bit rates.
            server.mobileSubscriptions.put("198.51.100.7", "LTE", "none", "home", "postpaid", 50000, 150000);
            SubscriptionConfiguration configuration = new SubscriptionConfiguration();
            configuration.setReferenceServer("speedtest-server.example");
            configuration.setPublicIp("198.51.100.7");
            MobileSubscriptionSwisscom subscription = new MobileSubscriptionSwisscom();

            assertTrue(subscription.requestMobileSubscription(configuration));
            MobileSubscriptionData data = subscription.getMobileSubscriptionData();
            assertEquals("LTE", data.getRadioAccessTechnology());
            assertEquals("home", data.getRoamingStatus());
            assertEquals("postpaid", data.getPaymentType());
            assertEquals(50000, data.getMaximumBitRateUpload());
            assertEquals(150000, data.getMaximumBitRateDownload());

            // An IP without a registered record makes the request return false.
            configuration.setPublicIp("198.51.100.8");
            assertFalse(subscription.requestMobileSubscription(configuration));

            // The new handler sends a JSON body cut off after its first key, so parsing fails. The
            // data is then null, so a failed request does not keep the earlier result.
            server.handle("/speedtest/getMobileSubscriptionInfo.php",
                    (request, out) -> ReferenceServer.respond(out, 200, "application/json", "{\"radioAccessTechnology\":"));
            assertFalse(subscription.requestMobileSubscription(configuration));
            assertNull(subscription.getMobileSubscriptionData());
        }
    }
}
