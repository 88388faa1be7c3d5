/*
 * One Robolectric test in two phases. While a local ReferenceServer answers on port 80 and on 443
 * with TLS, the main activity gets the client address and a non-internal connection model from it,
 * and a connectionData.xml file appears in the cache directory. After the server is closed, a
 * second main activity still gets a connection model, now marked internal and read from that
 * cache, but no client address.
 */
package ch.dorlavo.speedtest2.ui;

import static ch.dorlavo.speedtest2.ui.UiTestSupport.start;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ch.dorlavo.speedtest.library.utils.UpcServiceTriggerTest;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.stub.server.ReferenceServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 8: the main screen fetches the client address and the connection types from the server. */
@RunWith(RobolectricTestRunner.class)
public class FetchConnectionDataTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mainScreenGetsTheConnectionDataAndFallsBackToItsCache() throws Exception {
        // Points the app at this host name, which the ReferenceServer below is expected to answer
        // for.
        PreferenceHelper.setServer(app, "speedtest-server.example");
        try (ReferenceServer server = new ReferenceServer(80).startTls(443, UpcServiceTriggerTest.testServerContext())) {
            BaseMainActivity main = (BaseMainActivity) start();
            // Both values arrive asynchronously after start, so the test waits for both before
            // asserting.
            waitUntil(() -> main.getClientAddressInfoRoot() != null && main.getConnectionModel() != null);
            assertEquals("127.0.0.1", main.getClientAddressInfoRoot().getClientAddressInfo().getExternalIp());
            assertEquals("Reference server stand-in", main.getConnectionModel().getConnectionProvider().get(0).getProvider());
            assertFalse(main.getConnectionModel().isInternalModel());
            assertTrue(new File(app.getCacheDir(), "connectionData.xml").isFile());
        }

        // Without the server the next main screen has no address, and the connection types from the cache.
        BaseMainActivity main = (BaseMainActivity) start();
        // Only the connection model is awaited, since the client address is expected to stay null.
        waitUntil(() -> main.getConnectionModel() != null);
        assertTrue(main.getConnectionModel().isInternalModel());
        // The cached model carries the connection type id "fiber" for its first provider.
        assertEquals("fiber", main.getConnectionModel().getConnectionProvider().get(0).getConnectionType().get(0).getId());
        assertNull(main.getClientAddressInfoRoot());
    }
}
