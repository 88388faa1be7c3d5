package ch.dorlavo.speedtest.library.measurement;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/** Starts a server program from Debian's packages on the loopback for a test. */
public final class LocalPeers {

    private LocalPeers() {
    }

    /** Starts the command and waits until it has bound the UDP port on 127.0.0.1. */
    public static Process startUdpServer(int udpPort, String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "lib-meas-" + new File(command[0]).getName() + ".log")).start();
        // a closed UDP port answers with ICMP port unreachable; a bound one stays silent (or answers)
        for (int i = 0; i < 100 && process.isAlive(); i++) {
            try (DatagramSocket probe = new DatagramSocket()) {
                probe.connect(InetAddress.getLoopbackAddress(), udpPort);
                probe.setSoTimeout(100);
                probe.send(new DatagramPacket(new byte[1], 1));
                probe.receive(new DatagramPacket(new byte[512], 512));
                return process;
            } catch (SocketTimeoutException bound) {
                return process;
            } catch (PortUnreachableException notYet) {
                Thread.sleep(50);
            }
        }
        process.destroyForcibly();
        throw new IOException("server did not start: " + String.join(" ", command));
    }

    /** A UDP port that is free now. */
    public static int freeUdpPort() throws SocketException {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
