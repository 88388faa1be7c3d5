/*
 * Checks NetworkLimitationsBuilder by comparing the ordered list of limitation codes it returns.
 * The inputs are interface values, shaping speeds, average RTTs and ISP or reference-server data.
 * It also checks the static helpers SatelliteConnectionDetection, PercentileHelper and RandomData.
 * Interface information is built from plain key and value strings, so each case sets only the keys
 * its rule reads. Because lists are compared with equals, both the set of codes and their order
 * are part of what is tested.
 */
package ch.dorlavo.speedtest.library.measurement.limitations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitation;
import ch.dorlavo.speedtest.library.measurement.utils.NetworkLimitationCode;
import ch.dorlavo.speedtest.library.measurement.utils.PercentileHelper;
import ch.dorlavo.speedtest.library.measurement.utils.RandomData;
import ch.dorlavo.speedtest.library.measurement.utils.SatelliteConnectionDetection;
import ch.dorlavo.speedtest.library.utils.network.InterfaceInformation;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class MeasurementRulesTest {

    /**
     * Keeps the builder's order, so a change in how rules are ordered fails these assertions.
     */
    private static List<NetworkLimitationCode> codes(NetworkLimitationsBuilder builder) {
        return builder.getLimitations().stream().map(NetworkLimitation::getCode).collect(Collectors.toList());
    }

    /**
     * Takes arguments in pairs, for example nic("speed", "100") sets speed to 100. An odd count
     * throws when it reads keyValues[i + 1]. nic() gives an interface with no values.
     */
    private static InterfaceInformation nic(String... keyValues) {
        InterfaceInformation nic = new InterfaceInformation("nic-test");
        for (int i = 0; i < keyValues.length; i += 2) {
            nic.setValue(keyValues[i], keyValues[i + 1]);
        }
        return nic;
    }

    /** A 100 Mbit/s Ethernet card limits a 200 Mbit/s subscription, not a 50 Mbit/s one. */
    @Test
    public void ethernetSpeedAgainstSubscription() {
        InterfaceInformation nic = nic("speed", "100");
        // A 50,000,000 bit/s download subscription is under the card's 100 gives NL001 plus
        // NLE01005. The 200,000,000 case below is over it and gives NL003 plus NLE01105. With no
        // shaping speeds, a 1000 card gives only NLE01004.
        assertEquals(List.of(NetworkLimitationCode.NL001, NetworkLimitationCode.NLE01005),
                codes(NetworkLimitationsBuilder.analyse().withInterfaceInformation(nic).withShapingSpeeds(50_000_000L, 10_000_000L)));
        assertEquals(List.of(NetworkLimitationCode.NL003, NetworkLimitationCode.NLE01105),
                codes(NetworkLimitationsBuilder.analyse().withInterfaceInformation(nic).withShapingSpeeds(200_000_000L, 20_000_000L)));
        assertEquals(List.of(NetworkLimitationCode.NLE01004), codes(NetworkLimitationsBuilder.analyse().withInterfaceInformation(nic("speed", "1000"))));
    }

    /** Wi-Fi rate, signal bands, mobile, satellite RTTs and the ISP/reference server checks. */
    @Test
    public void wirelessMobileSatelliteAndIspRules() {
        // macAddress differs from wlanMac only in letter case. The four codes come from the rate
        // 54 and the level 15: raising them to 300 and 60 clears every code under the same
        // subscription.
        InterfaceInformation wlan = nic("macAddress", "AA:BB", "wlanMac", "aa:bb", "wlanResv", "54", "wlanSignalPegel", "15");
        assertEquals(List.of(NetworkLimitationCode.NL005, NetworkLimitationCode.NL007, NetworkLimitationCode.NLE02001, NetworkLimitationCode.NLE02003),
                codes(NetworkLimitationsBuilder.analyse().withInterfaceInformation(wlan).withShapingSpeeds(100_000_000L, 10_000_000L)));
        wlan.setValue("wlanResv", "300");
        wlan.setValue("wlanSignalPegel", "60");
        assertEquals(List.of(), codes(NetworkLimitationsBuilder.analyse().withInterfaceInformation(wlan).withShapingSpeeds(100_000_000L, 10_000_000L)));

        // Here macAddress "cc" against mobileMac "CC", with average RTTs of 5 ms and 600 ms given
        // in nanoseconds, yields NLE03001 and NLE99002.
        assertEquals(List.of(NetworkLimitationCode.NLE03001, NetworkLimitationCode.NLE99002),
                codes(NetworkLimitationsBuilder.analyse().withInterfaceInformation(nic("macAddress", "cc", "mobileMac", "CC"))
                        .withAverageRTTs(5_000_000L, 600_000_000L)));

        // A 2,000,000,000 bit/s subscription against a 1,000,000,000 reference server, from a host
        // outside isp.example, gives NLE04001 and NLE04002. At 500,000,000 from host.isp.example,
        // neither appears.
        assertEquals(List.of(NetworkLimitationCode.NLE04001, NetworkLimitationCode.NLE04002),
                codes(NetworkLimitationsBuilder.analyse().withInterfaceInformation(nic()).withShapingSpeeds(2_000_000_000L, 1L)
                        .withExternalHostname("host.other.example").withRefServerData("ref.example", 1_000_000_000L, List.of("isp.example"))));
        assertEquals(List.of(), codes(NetworkLimitationsBuilder.analyse().withInterfaceInformation(nic()).withShapingSpeeds(500_000_000L, 1L)
                .withExternalHostname("host.isp.example").withRefServerData("ref.example", 1_000_000_000L, List.of("isp.example"))));
    }

    /** GEO satellite: TCP (terminated nearby) at most 10 ms, ICMP at least 400 ms slower. */
    @Test
    public void satelliteClassification() {
        // 410 ms ICMP against 10 ms TCP is a 400 ms gap with TCP at the limit, so GEO. 300 against
        // 5 is only a 295 ms gap. 600 against 11 fails because TCP is over 10 ms.
        assertEquals(SatelliteConnectionDetection.Result.SATELLITE_GEO, SatelliteConnectionDetection.classifyRttResultsNs(410_000_000L, 10_000_000L));
        assertEquals(SatelliteConnectionDetection.Result.NOT_DETECTED, SatelliteConnectionDetection.classifyRttResultsNs(300_000_000L, 5_000_000L));
        assertEquals(SatelliteConnectionDetection.Result.NOT_DETECTED, SatelliteConnectionDetection.classifyRttResultsNs(600_000_000L, 11_000_000L));
    }

    @Test
    public void percentilesAndRandomData() {
        // The input is unsorted. Percentiles use linear interpolation over the sorted positions 0
        // to 3. For the 90th, 0.9 × 3 = 2.7, so 30 + 0.7 × 10 = 37. For the 50th, 1.5 gives 25. A
        // percentile above 100 returns null.
        List<Long> values = List.of(40L, 10L, 30L, 20L);
        assertEquals(25.0, PercentileHelper.getValueForPercentile(values, 50), 0.0);
        assertEquals(10.0, PercentileHelper.getValueForPercentile(values, 0), 0.0);
        assertEquals(40.0, PercentileHelper.getValueForPercentile(values, 100), 0.0);
        assertEquals(37.0, PercentileHelper.getValueForPercentile(values, 90), 1e-9);
        assertNull(PercentileHelper.getValueForPercentile(values, 101));

        // Each generate call replaces the buffer with a newly allocated 500,000-byte array instead
        // of refilling the old one, as assertNotSame shows.
        RandomData.generateRandomDataBytes();
        byte[] first = RandomData.getRandomDataBytes();
        assertEquals(500_000, first.length);
        RandomData.generateRandomDataBytes();
        assertNotSame(first, RandomData.getRandomDataBytes());
    }
}
