/*
 * Checks Reachability against two loopback ports: one with a live listener and one freed before
 * use, so connects to it are refused. The same listener serves the plain URL check, the server
 * check by hostname, and the random test-port check once the server lists that port as its only
 * test port.
 */
package ch.dorlavo.speedtest.library.reachability;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.dorlavo.speedtest.library.data.services.Server;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * Reachability: a TCP connect to every address of the host, or to one of the server's test ports.
 */
public class ReachabilityTest {

    @Test
    public void listeningPortIsReachableAndClosedPortIsNot() throws Exception {
        // Binding port 0 lets the system pick a free port, and closing the socket at the end of
        // the block leaves nothing listening there, which makes it a known closed port.
        int closedPort;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        try (ServerSocket listening = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            int port = listening.getLocalPort();
            assertTrue(Reachability.urlIsReachable("localhost", port));
            assertFalse(Reachability.urlIsReachable("localhost", closedPort));

            Server server = new Server();
            server.setHostname("localhost");
            assertTrue(Reachability.serverIsReachable(server, port));
            server.setTestPorts(String.valueOf(port));
            assertTrue(Reachability.randomServerTestPortIsReachable(server));
            assertFalse(Reachability.randomServerTestPortIsReachable(server, true));
            // With an empty hostname the server check fails even though the port still has a
            // listener.
            server.setHostname("");
            assertFalse(Reachability.serverIsReachable(server, port));
        }
    }
}
