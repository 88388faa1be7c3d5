package ch.dorlavo.speedtest.library.measurement.ntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.dorlavo.speedtest.library.measurement.LocalPeers;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class NtpMeasurementTest {

    /** commons-net against chronyd serving its local clock on 127.0.0.1:123; no server makes the run invalid. */
    @Test
    public void ntpAgainstLocalChrony() throws Exception {
        File conf = File.createTempFile("chrony", ".conf");
        conf.deleteOnExit();
        // "local stratum 8" makes chronyd answer from this machine's own clock with no upstream
        // source. The pid file is placed next to the temporary config file.
        Files.writeString(conf.toPath(), "bindaddress 127.0.0.1\nport 123\nallow 127.0.0.1\nlocal stratum 8\ncmdport 0\npidfile "
                + conf.getPath() + ".pid\n");
        // -d keeps chronyd in the foreground so the Process can stop it, and -x keeps it from
        // adjusting the system clock.
        Process chronyd = LocalPeers.startUdpServer(123, "chronyd", "-d", "-x", "-u", "root", "-f", conf.getPath());
        try {
            // The 2 is the number of queries, which matches the two response times asserted below.
            NtpMeasurement measurement = new NtpMeasurement(new NtpMeasurementConfig("127.0.0.1", 2, 5));
            measurement.prepareMeasurement();
            measurement.runMeasurement();
            NtpResult result = measurement.getResult();
            assertTrue(result.isValid());
            assertEquals(2, result.getResponseTimesMs().size());
            NtpMetaData meta = result.getMetaData().get(0);
            // chronyd serves this machine's clock, so its time must be within 5 s of
            // currentTimeMillis.
            assertTrue(Math.abs(meta.getServerTime() - System.currentTimeMillis()) < 5000);
            assertTrue(meta.getNetworkLag() >= 0 && meta.getNetworkLag() < 1000);
        } finally {
            chronyd.destroy();
            chronyd.waitFor();
        }
        // The port has no server once waitFor returns, so a single query gets no answer.
        NtpMeasurement noServer = new NtpMeasurement(new NtpMeasurementConfig("127.0.0.1", 1, 1));
        noServer.prepareMeasurement();
        noServer.runMeasurement();
        assertFalse(noServer.getResult().isValid());
    }
}
