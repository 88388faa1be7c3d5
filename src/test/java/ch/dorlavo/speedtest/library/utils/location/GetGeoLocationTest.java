/*
 * Tests GetGeoLocation by answering its geolocation request from a local ReferenceServer over TLS,
 * with geolocate as the handler. The handler keeps every parsed request body in requests, so the
 * test can check both the position the client parsed and the JSON it sent.
 */
package ch.dorlavo.speedtest.library.utils.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ch.dorlavo.speedtest.library.utils.UpcServiceTriggerTest;
import ch.dorlavo.speedtest.library.utils.network.BssidInformation;
import ch.dorlavo.speedtest.library.utils.network.WlanInformation;
import ch.dorlavo.stub.server.ReferenceServer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GetGeoLocationTest {

    /** Positions of the access points that the geolocation stand-in knows. */
    private static final Map<String, double[]> KNOWN = Map.of(
            "a0:b1:c2:d3:e4:f5", new double[] {47.3769, 8.5417},
            "a0:b1:c2:d3:e4:f6", new double[] {47.3771, 8.5421});
    /**
     * geolocate appends one body per request in arrival order, and the test reads entry 0.
     */
    private final List<JsonNode> requests = new ArrayList<>();

    /**
     * Stand-in of the geolocation web endpoint (www.googleapis.com, on this machine through the JVM
     * hosts file): the mean position of the known access points in the request, or the service's
     * 404 error when it knows none.
     */
    private void geolocate(ReferenceServer.Request request, OutputStream out) throws java.io.IOException {
        JsonNode body = new ObjectMapper().readTree(request.body());
        requests.add(body);
        double lat = 0;
        double lng = 0;
        int known = 0;
        // MAC addresses not in KNOWN add nothing to the sums or the count.
        for (JsonNode accessPoint : body.get("wifiAccessPoints")) {
            double[] position = KNOWN.get(accessPoint.get("macAddress").asText());
            if (position != null) {
                lat += position[0];
                lng += position[1];
                known++;
            }
        }
        if (known == 0) {
            ReferenceServer.respond(out, 404, "application/json", "{\"error\": {\"errors\": [{\"domain\": \"geolocation\","
                    + " \"reason\": \"notFound\", \"message\": \"Not Found\"}], \"code\": 404, \"message\": \"Not Found\"}}");
        } else {
            // Accuracy is 40 divided by the number of known points. Locale.ROOT keeps a dot as the
            // decimal separator so the JSON stays valid.
            ReferenceServer.respond(out, 200, "application/json", String.format(java.util.Locale.ROOT,
                    "{\"location\": {\"lat\": %f, \"lng\": %f}, \"accuracy\": %f}", lat / known, lng / known, 40.0 / known));
        }
    }

    /**
     * The arguments after the SSID come in BSSID and channel pairs, each pair becoming one
     * BssidInformation in the list.
     */
    private static WlanInformation wlan(String ssid, String... bssidAndChannel) {
        WlanInformation wlan = new WlanInformation(ssid);
        for (int i = 0; i < bssidAndChannel.length; i += 2) {
            BssidInformation bssid = new BssidInformation();
            bssid.setBssid(bssidAndChannel[i]);
            bssid.setChannel(bssidAndChannel[i + 1]);
            wlan.getBssidList().add(bssid);
        }
        return wlan;
    }

    @Test
    public void postsTheAccessPointsAndParsesTheReply() throws Exception {
        try (ReferenceServer server = new ReferenceServer(80).handle("/geolocation/v1/geolocate", this::geolocate)
                .startTls(443, UpcServiceTriggerTest.testServerContext())) {
            // HomeNet lists a second BSSID that is empty. The request carries only two access
            // points, so that entry is left out, and the channel string 132,44 is sent as 132.
            GeoLocation location = new GetGeoLocation(List.of(wlan("HomeNet", "a0:b1:c2:d3:e4:f5", "132,44", "", "1"),
                    wlan("Other", "a0:b1:c2:d3:e4:f6", "6"))).getGeoLocation(false);
            // Both known points are averaged: (47.3769 + 47.3771) / 2 = 47.3770 and (8.5417 +
            // 8.5421) / 2 = 8.5419, while accuracy is 40 / 2 = 20.
            assertEquals(47.3770, location.getLocation().getLat(), 1e-6);
            assertEquals(8.5419, location.getLocation().getLng(), 1e-6);
            assertEquals(20.0, location.getAccuracy(), 1e-6);
            JsonNode sent = requests.get(0);
            // The request sets considerIp to true.
            assertEquals("true", sent.get("considerIp").asText());
            assertEquals(2, sent.get("wifiAccessPoints").size());
            assertEquals(132, sent.get("wifiAccessPoints").get(0).get("channel").asInt());

            // A lone unknown access point gets the 404 reply, which getGeoLocation turns into
            // null.
            assertNull(new GetGeoLocation(List.of(wlan("Unknown", "10:20:30:40:50:60", "11"))).getGeoLocation(false));
        }
    }
}
