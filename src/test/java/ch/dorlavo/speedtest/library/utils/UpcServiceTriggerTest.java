/*
 * Runs UpcServiceTrigger against a local ReferenceServer that serves TLS with the test
 * certificate. The server records each trigger under the user, test series and test IDs joined by
 * slashes, together with the boolean the trigger carried. A 503 reply makes the call return false.
 */
package ch.dorlavo.speedtest.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.stub.server.ReferenceServer;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

public class UpcServiceTriggerTest {

    /** The TLS context of the test certificate (src/test/resources/tls), which the test JVM trusts. */
    public static SSLContext testServerContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = UpcServiceTriggerTest.class.getResourceAsStream("/tls/keystore.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are supplied. Passing null trust managers and a null random source
        // makes SSLContext use the platform defaults.
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    @Test
    public void triggersTheRemoteMeasurementOverTls() throws Exception {
        MeasurementConfiguration config = new MeasurementConfiguration();
        config.setReferenceServer("upc.speedtest.example");
        config.setUserId(7);
        config.setTestSeriesId(8);
        config.setTestId(9);
        try (ReferenceServer server = new ReferenceServer(80).startTls(443, testServerContext())) {
            assertTrue(UpcServiceTrigger.triggerRemoteMeasurement(config, true));
            // The key 7/8/9 is built from user ID 7, test series ID 8 and test ID 9 set above.
            assertEquals(Boolean.TRUE, server.upcTriggers.get("7/8/9"));
            assertTrue(UpcServiceTrigger.triggerRemoteMeasurement(config, false));
            // Sending false overwrites the same entry, so the latest trigger's value is what the
            // server holds.
            assertEquals(Boolean.FALSE, server.upcTriggers.get("7/8/9"));

            // From here on the endpoint answers 503 with a plain-text body, and the trigger
            // reports failure.
            server.handle("/speedtest/triggerUpcServices.php", (request, out) -> ReferenceServer.respond(out, 503, "text/plain", "busy"));
            assertFalse(UpcServiceTrigger.triggerRemoteMeasurement(config, true));
        }
    }
}
