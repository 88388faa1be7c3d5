/*
 * Turns the BSSIDs from a list of WLAN scans into a Wi-Fi geolocation request, posts it as JSON to
 * the Google Geolocation API with OkHttp, and maps the reply onto a GeoLocation. The constructor
 * only stores the list, and getGeoLocation does the rest in one synchronous pass: build
 * WifiAccessPoint entries, wrap them in a GeoLocationRequest, serialize them with Jackson, send,
 * read the body into a string and parse it. Serialization, network, non-success and parse failures
 * are logged and give null, but a channel that is not a number escapes as a NumberFormatException.
 */
package ch.dorlavo.speedtest.library.utils.location;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.network.BssidInformation;
import ch.dorlavo.speedtest.library.utils.network.WlanInformation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Get the GeoLocation from the provided WLAN information
 */
public class GetGeoLocation {

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(GetGeoLocation.class.getName());
    /**
     * Everything after '?' is the key query parameter, and the debug log below prints only the
     * part before it.
     */
    private static final String URL = "https://www.googleapis.com/geolocation/v1/geolocate?key=YOUR_API_KEY";
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Kept by reference, so BSSIDs added to these entries before getGeoLocation runs are included.
     */
    private List<WlanInformation> wlanList;

    /**
     * Implements a WLAN Information list. Contains all BSSIDs around the device.
     *
     * @param wlanList list of WLAN Information
     */
    public GetGeoLocation(List<WlanInformation> wlanList) {
        this.wlanList = wlanList;
    }

    /**
     * try to get geo location from network information
     *
     * @return the geo location, null in case of an error
     */
    public GeoLocation getGeoLocation(boolean ipv6) {
        LOGGER.debug("Generate POST request from Client information.");

        // add linked wlan information
        List<WifiAccessPoint> accessPointList = new ArrayList<>();
        // Every BSSID of every WLAN becomes one access point; null or empty BSSIDs are skipped and
        // duplicates are not removed.
        for (WlanInformation wifi : wlanList) {
            List<BssidInformation> bssidList = wifi.getBssidList();
            for (BssidInformation bssidInformation : bssidList) {
                if ((bssidInformation.getBssid() != null) && (!bssidInformation.getBssid().isEmpty())) {
                    WifiAccessPoint wifiAccessPoint = new WifiAccessPoint();
                    wifiAccessPoint.setMacAddress(bssidInformation.getBssid());
                    String source = bssidInformation.getChannel();
                    try {
                        // Only the first channel of a list is sent: "132,44" splits into ["132",
                        // "44"] and gives 132, while "36" parses straight to 36.
                        if (source.contains(",")) { // e.g. channel information 132,44
                            wifiAccessPoint.setChannel(Long.parseLong(source.split(",")[0]));
                        } else {
                            wifiAccessPoint.setChannel(Long.parseLong(source));
                        }

                    } catch (NumberFormatException e) {
                        // Rethrown with the raw channel text appended so the message shows which
                        // value failed; nothing below catches it, so it leaves the method instead
                        // of yielding null.
                        throw new NumberFormatException(
                                e.getMessage() + ", Source was: " + source);
                    }
                    accessPointList.add(wifiAccessPoint);
                }
            }
        }

        GeoLocationRequest request = new GeoLocationRequest();
        request.setConsiderIp("true");
        request.setWifiAccessPoints(accessPointList);

        ObjectMapper parser = new ObjectMapper();
        String requestJSON;
        try {
            requestJSON = parser.writeValueAsString(request);
        } catch (IOException e) {
            LOGGER.error("Could not create POST message from client information", e);
            return null;
        }
        LOGGER.debug("JSON from Client Information: " + requestJSON);

        // A new client is built for each call; a connect over 2 s or a read over 5 s makes execute
        // throw an IOException, which returns null.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(2000, TimeUnit.MILLISECONDS)
                .readTimeout(5000, TimeUnit.MILLISECONDS)
                .build();

        // log the URL without its key
        LOGGER.debug("Fetch the geo location from URL: " + URL.substring(0, URL.indexOf('?')));
        RequestBody body = RequestBody.create(JSON, requestJSON);
        Request request1 = new Request.Builder()
                .url(URL)
                .post(body)
                .build();

        Response response;
        try {
            response = client.newCall(request1).execute();
        } catch (IOException e) {
            LOGGER.error("Problem during fetching the geo location.", e);
            return null;
        }

        // On a non-2xx status the body is closed to release the connection before giving up.
        if (!response.isSuccessful()) {
            LOGGER.error("Problem during fetching the geo location, request not successful");
            response.body().close();
            return null;
        }

        StringBuilder builder = new StringBuilder();
        try (ResponseBody body1 = response.body()) {
            // readLine drops line breaks, so lines are joined directly; JSON tolerates this
            // because raw newlines can only appear as whitespace between tokens.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(body1.byteStream()), 4096)) {
                String str;
                while ((str = reader.readLine()) != null) {
                    builder.append(str);
                }
            }
        } catch (Exception e) {
            // A read failure is only logged, and parsing below then runs on whatever text was
            // collected.
            LOGGER.error("Problem during fetching the geo location.", e);
        } finally {
            response.body().close();
        }

        LOGGER.debug("Generate Java Object from JSON response: " + builder.toString());
        try {
            return parser.readValue(builder.toString(), GeoLocation.class);
        } catch (IOException ex) {
            // catch error message and try to read out the error message from Google
            LOGGER.error("Could not create Java object from JSON response, try to get error meassage.", ex);
            try {
                // Second try: read the same text as a GeoLocationError so the service's error code
                // and message reach the debug log.
                GeoLocationError locationResponse = parser.readValue(builder.toString(), GeoLocationError.class);
                // extract the error and show
                LOGGER.debug("Could not get geo location. Reported Error.");
                LOGGER.debug(locationResponse.getError().getCode() + " / " + locationResponse.getError().getMessage());
            } catch (IOException e) {
                LOGGER.error("Could not create Java object from JSON error response", e);
                return null;
            }
        }
        // Reached when the error body was decoded, so a reported error also ends in null.
        return null;
    }
}
