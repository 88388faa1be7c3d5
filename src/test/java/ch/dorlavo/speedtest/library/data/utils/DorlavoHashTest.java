/*
 * Checks DorlavoHash.getHashString against digests built here with MessageDigest over the exact
 * text the hash is expected to cover. The first argument picks the algorithm: true gives MD5 and
 * false gives SHA1. The two texts differ only in how the RTT sample appears. With all results
 * null, the text shrinks to the configuration part. With no configuration, no digest is made at
 * all.
 */
package ch.dorlavo.speedtest.library.data.utils;

import static org.junit.Assert.assertEquals;

import ch.dorlavo.speedtest.library.data.model.builder.ResultBuilderTest;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.junit.Test;

/** The result hash: user id and salt, server, test ids and the valid results' rates. */
public class DorlavoHashTest {

    /**
     * Encodes the raw digest of the text's default-charset bytes as Base64, the same form
     * getHashString returns, so the strings can be compared directly.
     */
    private static String expected(String algorithm, String text) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(text.getBytes()));
    }

    @Test
    public void md5AndSha1OverTheResult() throws Exception {
        MeasurementConfiguration config = ResultBuilderTest.config();
        TcpDownloadResult download = ResultBuilderTest.download(config, new Date(1_000_000));
        TcpUploadResult upload = ResultBuilderTest.upload(config, new Date(1_000_000));
        // This server-side upload average is the 11000000 that appears in both expected texts.
        upload.setDataRateAvgServer(11_000_000);
        // The RTT result has a single sample of 13000. The MD5 text carries it as 13000 and the
        // SHA1 text as 13, which is a factor of 1000 between the two paths.
        TcpRttResult rtt = new TcpRttResult(new Date(), 500, 80, Arrays.asList(13000L), Arrays.asList(1L), 1, false, 0, "");

        // The expected text is split before 4711 to show that the trailing part comes after the
        // result values. Dropping all three results removes the 120000001100000013000 run in the
        // middle.
        assertEquals(expected("MD5", "4716reference.example78120000001100000013000" + "4711"),
                DorlavoHash.getHashString(true, config, download, upload, rtt));
        assertEquals(expected("SHA1", "4716reference.example781200000011000000134711"),
                DorlavoHash.getHashString(false, config, download, upload, rtt));
        // Missing results add nothing; a missing configuration gives no hash.
        assertEquals(expected("MD5", "4716reference.example784711"), DorlavoHash.getHashString(true, config, null, null, null));
        // With a null configuration, the method returns this fixed marker instead of a digest,
        // even when all results are present.
        assertEquals("#No Hash#", DorlavoHash.getHashString(true, null, download, upload, rtt));
    }
}
