/*
 * Builds TCP download and upload results from one stream with a known byte map, checks the rates
 * they derive, and writes mobile and wireline result models to XML. The mobile model is written
 * through a Base64 stream, decoded, read back, and must match what went in. The wireline model is
 * written to a string, checked for its elements and read back. MobileXmlResult and
 * WirelineXmlResult build their XML as text and are checked by substring. The static helpers give
 * every test the same configuration, byte map and results.
 */
package ch.dorlavo.speedtest.library.data.model.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.dorlavo.speedtest.library.data.dns.DnsResult;
import ch.dorlavo.speedtest.library.data.icmp.IcmpResult;
import ch.dorlavo.speedtest.library.data.model.AccessInfoClient;
import ch.dorlavo.speedtest.library.data.model.TestResult;
import ch.dorlavo.speedtest.library.data.model.TraceHop;
import ch.dorlavo.speedtest.library.data.model.mobile.LogEntry;
import ch.dorlavo.speedtest.library.data.model.mobile.MobileDescription;
import ch.dorlavo.speedtest.library.data.model.mobile.NeighboringCell;
import ch.dorlavo.speedtest.library.data.model.mobile.NeighboringCells;
import ch.dorlavo.speedtest.library.data.model.mobile.PerformanceMobile;
import ch.dorlavo.speedtest.library.data.model.mobile.Position;
import ch.dorlavo.speedtest.library.data.model.mobile.UploadMobile;
import ch.dorlavo.speedtest.library.data.model.wireline.WirelineDescription;
import ch.dorlavo.speedtest.library.data.subscription.wireline.WirelineSubscriptionData;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadStreamResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpFirstConnectResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadStreamResult;
import ch.dorlavo.speedtest.library.data.traceroute.TraceHopData;
import ch.dorlavo.speedtest.library.data.traceroute.TraceRouteResult;
import ch.dorlavo.speedtest.library.data.utils.DoubleLocation;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import net.iharder.Base64;

import org.junit.Test;

/** The mobile and wireline result builders and the XML they write. */
public class ResultBuilderTest {

    /**
     * The configuration is fixed: user 5, test 7, series 8, import interval 1000, port 80 and one
     * stream each way. User 5 is what later reads back from UserData.
     */
    public static MeasurementConfiguration config() {
        MeasurementConfiguration config = new MeasurementConfiguration();
        config.setUserId(5);
        config.setReferenceServer("reference.example");
        config.setTestId(7);
        config.setTestSeriesId(8);
        config.setImportInterval(1000);
        config.setNumberOfParallelDownloadStreams(1);
        config.setNumberOfParallelUploadStreams(1);
        config.setTestPort(80);
        return config;
    }

    /** One stream: 1 MB in the first second, 2 MB in the second. */
    public static TreeMap<Long, Long> bytes() {
        // Keys are interval ends, and each value counts only that interval's bytes: 2 000 000
        // bytes × 8 over one interval gives the rate of 16 000 000 at 2000.
        TreeMap<Long, Long> bytes = new TreeMap<>();
        bytes.put(1000L, 1_000_000L);
        bytes.put(2000L, 2_000_000L);
        return bytes;
    }

    public static TcpDownloadResult download(MeasurementConfiguration config, Date start) {
        // 3_000_000 is the sum of the byte map, and BytesTotal later shows this figure.
        return new TcpDownloadResult(start, 3, Collections.singletonList(
                new TcpDownloadStreamResult(start, 4, 2000, 2000, 3_000_000, bytes(), 50000)), config);
    }

    public static TcpUploadResult upload(MeasurementConfiguration config, Date start) {
        // The upload stream uses the same byte map, so its rates match the download's.
        return new TcpUploadResult(start, 3, Collections.singletonList(
                new TcpUploadStreamResult(start, 3, 2000, 2000, 3_000_000, bytes(), 50001)), config);
    }

    public static TcpRttResult rtt() {
        // The samples 12000 and 14000 average 13000; written to XML and read back, that average
        // becomes 13.
        return new TcpRttResult(new Date(), 500, 80, Arrays.asList(12000L, 14000L), Arrays.asList(2000L), 2, false, 0, "127.0.0.1");
    }

    @Test
    public void tcpAggregatesMergeStreamsIntoRatesPerInterval() {
        TcpDownloadResult dl = download(config(), new Date(1_000_000));
        // Each interval's rate is its bytes × 8: 1 000 000 gives 8 000 000 at 1000 and 2 000 000
        // gives 16 000 000 at 2000. So the min is 8 000 000, the max 16 000 000 and the average 12
        // 000 000.
        assertEquals(2000, dl.getTestDuration());
        assertEquals(Long.valueOf(1_000_000), dl.getDownloadByteToTimeMap().get(1000L));
        assertEquals(Long.valueOf(16_000_000), dl.getDownloadRateToTimeMap().get(2000L));
        assertEquals(8_000_000, dl.getDataRateMin());
        assertEquals(16_000_000, dl.getDataRateMax());
        assertEquals(12_000_000, dl.getDataRateAvg());
        TcpUploadResult ul = upload(config(), new Date(1_000_000));
        assertEquals(12_000_000, ul.getDataRateAvg());
        assertEquals(16_000_000, ul.getDataRateMax());
    }

    @Test
    public void mobileResultStoredBase64WrappedReadsBackWithTheSameValues() throws Exception {
        MeasurementConfiguration config = config();
        Date start = new Date(1_000_000);
        MobileDescription description = new MobileDescription();
        description.setConnectionType("LTE");
        description.setAppVersion("2.1");
        description.setAppRevision("345");
        description.setAndroidVersion("14");
        description.setMcc("228");
        description.setMnc("01");
        description.setSimOperator("Operator");
        description.setCellIds("1,2");
        DoubleLocation location = new DoubleLocation();
        location.setTime(42);
        location.setLatitude(47.5);
        location.setLongitude(8.25);
        description.setDownloadLocationStart(location);
        LogEntry entry = new LogEntry();
        Position position = new Position();
        position.setLatitude(47.5);
        position.setGPSLock(1);
        entry.setPosition(position);
        entry.setPhase("download");
        entry.setSignalStrength(-90);
        NeighboringCell cell = new NeighboringCell();
        cell.setCellID(99);
        cell.setNetworkType("UMTS");
        NeighboringCells cells = new NeighboringCells();
        cells.getNeighboringCell().add(cell);
        entry.setNeighboringCells(cells);

        // createMobileResultModel gathers the configuration, all four results, the description and
        // the log entries into one PerformanceMobile.
        PerformanceMobile model = new MobileResult(config, download(config, start), upload(config, start), rtt(),
                new TcpFirstConnectResult(30, start, "127.0.0.1"), description, Collections.singletonList(entry))
                .createMobileResultModel();
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // The XML goes through a Base64 encoding stream, so the bytes in sink must be decoded
        // before they can be searched or parsed.
        MobileResult.storeMobileResultAsXml(model, new Base64.OutputStream(sink, Base64.ENCODE));

        String xml = new String(Base64.decode(sink.toByteArray()), "UTF-8");
        assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
        // Server data and access info are written as placeholders: ###SERVER_DOWNLOADFILE0###
        // inside CDATA and ###SERVER_ACCESSINFO### as plain text. Both read back unchanged.
        assertTrue(xml, xml.contains("<ServerDataDownload><![CDATA[###SERVER_DOWNLOADFILE0###]]></ServerDataDownload>"));
        assertTrue(xml, xml.contains("<AccessInfo>###SERVER_ACCESSINFO###</AccessInfo>"));

        PerformanceMobile read = MobileResult.readMobileResultFromXml(new ByteArrayInputStream(Base64.decode(sink.toByteArray())));
        // The hash survives the round trip. appletVersion joins app version and revision with a
        // space, giving "2.1 345".
        assertEquals(model.getHash(), read.getHash());
        assertEquals(5, read.getUserData().getUserID());
        assertEquals("2.1 345", read.getUserInstallation().getAppletVersion());
        assertEquals(12_000_000, read.getTestResult().getDownload().getAvg());
        assertEquals("1000000", read.getTestResult().getDownload().getStreamBytes().get(0).getValue());
        // The start location reads back as time, latitude, longitude and a fourth value, 0.0,
        // which was not set on the location.
        assertEquals("42 47.5 8.25 0.0", read.getTestResult().getDownload().getStartLocation());
        assertEquals(12_000_000, ((UploadMobile) read.getTestResult().getUpload()).getClientAvg());
        // The 12000 and 14000 samples come back as an average of 13.
        assertEquals(13, read.getTestResult().getResponseTime().getAvg());
        assertEquals(30L, read.getTestResult().getFirstConnectTime().getFCT());
        assertEquals("228", read.getMobile().getMCC());
        assertEquals("Operator", read.getMobile().getSim().getOperator());
        LogEntry readEntry = read.getMobile().getLog().getLogEntry().get(0);
        assertEquals(-90, readEntry.getSignalStrength());
        assertEquals(1, readEntry.getPosition().getGPSLock());
        assertEquals("UMTS", readEntry.getNeighboringCells().getNeighboringCell().get(0).getNetworkType());
        assertEquals("###SERVER_UPLOADFILE0###", read.getServerDataUpload().get(0).getValue());
        assertEquals("###SERVER_ACCESSINFO###", ((AccessInfoClient) read.getAccessInfo()).getValue());
    }

    @Test
    public void wirelineResultWritesTheAnnotatedElements() throws Exception {
        MeasurementConfiguration config = config();
        WirelineDescription description = new WirelineDescription();
        description.setConnectionType("DSL");
        IcmpResult icmp = new IcmpResult(new Date(), Arrays.asList(100L, 300L), Arrays.asList(64L), Arrays.asList(200L), 2, false, 0);
        // The download is null, so only upload, RTT, ICMP, DNS and traceroute data are given; the
        // second hop has no host name.
        WirelineResult builder = new WirelineResult(config, null, upload(config, new Date()), rtt(), icmp,
                new DnsResult(new Date(), 5, 6, "dns.example", null), new TraceRouteResult(new Date(), Arrays.asList(hop(1, 2000, "127.0.0.2", "gw.example"), hop(2, 5999, "127.0.0.3", null))),
                null, description, null);
        StringWriter out = new StringWriter();
        WirelineResult.storeAppletResultAsXml(builder.createAppletResultModel(), out);
        String xml = out.toString();
        // The DOCTYPE declaration and the Hash attribute on the root element are part of what
        // storeAppletResultAsXml writes.
        assertTrue(xml, xml.contains("<!DOCTYPE PerformanceApplet SYSTEM \"http://performance.example/services/HSI-PAB.dtd\">"));
        assertTrue(xml, xml.contains("<PerformanceApplet Hash=\""));
        assertTrue(xml, xml.contains("<ConnectionType>DSL</ConnectionType>"));
        assertTrue(xml, xml.contains("<MaxPause>0</MaxPause>"));
        assertTrue(xml, xml.contains("<IcmpTime>"));
        assertTrue(xml, xml.contains("<DnsTime>"));
        assertTrue(xml, xml.contains("<Traceroute>"));
        // The upload's per-interval bytes are joined with commas in one Bytes element.
        assertTrue(xml, xml.contains("<Bytes>1000000,2000000</Bytes>"));
        TestResult read = WirelineResult.readAppletResultFromXml(new java.io.StringReader(xml)).getTestResult();
        assertEquals(13, read.getResponseTime().getAvg());
        List<TraceHop> hops = read.getTraceroute().getTraceHopList();
        // Hop minimum times are divided by 1000 and truncated: 2000 gives 2, and 5999 gives 5, not
        // 6. A null host name reads back as null.
        assertEquals(Arrays.asList(1L, 2L, 2L, 5L, "127.0.0.2", "127.0.0.3", "gw.example", null), Arrays.asList(hops.get(0).getHop(),
                hops.get(1).getHop(), hops.get(0).getMinIcmp(), hops.get(1).getMinIcmp(), hops.get(0).getHopIp(), hops.get(1).getHopIp(),
                hops.get(0).getHopHostName(), hops.get(1).getHopHostName()));
    }

    /**
     * Builds one traceroute hop. Its minIcmp is what the written XML divides by 1000, so 2000
     * becomes 2.
     */
    private static TraceHopData hop(long number, long minIcmp, String ip, String hostName) {
        TraceHopData hop = new TraceHopData();
        hop.setHop(number);
        hop.setMinIcmp(minIcmp);
        hop.setHopIp(ip);
        hop.setHopHostName(hostName);
        return hop;
    }

    @Test
    public void handBuiltXmlResults() throws Exception {
        MeasurementConfiguration config = config();
        Date start = new Date(1_000_000);
        MobileDescription description = new MobileDescription();
        description.setConnectionType("LTE");
        // MobileXmlResult puts element content on lines of its own, so the checks include the
        // newlines; BytesTotal stays on one line.
        String mobile = new MobileXmlResult(download(config, start), upload(config, start), rtt(),
                new TcpFirstConnectResult(30, start, "127.0.0.1"), description).getXmlString();
        assertTrue(mobile, mobile.contains("<ServerDataDownload>\n<![CDATA[\n###SERVER_DOWNLOADFILE0###\n]]>\n</ServerDataDownload>"));
        assertTrue(mobile, mobile.contains("<StreamBytes>\n1000000\n</StreamBytes>"));
        assertTrue(mobile, mobile.contains("<BytesTotal>3000000</BytesTotal>"));

        // The wireline text result gets null as its fourth argument and empty subscription data,
        // and still reports Valid as 1.
        String wireline = new WirelineXmlResult(download(config, start), upload(config, start), rtt(), null,
                new WirelineSubscriptionData()).getXml().toString();
        assertTrue(wireline, wireline.startsWith("<?xml"));
        assertTrue(wireline, wireline.contains("<MaxPause>"));
        assertTrue(wireline, wireline.contains("<Valid>1</Valid>"));
    }
}
