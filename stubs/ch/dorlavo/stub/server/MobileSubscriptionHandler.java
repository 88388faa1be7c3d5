/*
 * STAND-IN, part of the reference server stand-in (ReferenceServer): getMobileSubscriptionInfo.php,
 * which the library's MobileSubscriptionSwisscom asks for the mobile subscription behind a public
 * IP. Own code, written from that caller: the subscriptions it knows are registered by IP with put(),
 * the "ip" parameter picks one, and the answer is its JSON object with the fields of
 * MobileSubscriptionData (bit rates in kBit/s). An IP it doesn't know gets 404, no ip parameter 400.
 */
package ch.dorlavo.stub.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MobileSubscriptionHandler implements ReferenceServer.Handler {

    private final Map<String, Map<String, Object>> subscriptions = new ConcurrentHashMap<>();

    /** Registers (or replaces) the subscription of a public IP. */
    public MobileSubscriptionHandler put(String ip, String radioAccessTechnology, String throttlingStatus,
            String roamingStatus, String paymentType, int maximumBitRateUpload, int maximumBitRateDownload) {
        Map<String, Object> subscription = new LinkedHashMap<>();
        subscription.put("radioAccessTechnology", radioAccessTechnology);
        subscription.put("throttlingStatus", throttlingStatus);
        subscription.put("roamingStatus", roamingStatus);
        subscription.put("paymentType", paymentType);
        subscription.put("maximumBitRateUpload", maximumBitRateUpload);
        subscription.put("maximumBitRateDownload", maximumBitRateDownload);
        subscriptions.put(ip, subscription);
        return this;
    }

    @Override
    public void handle(ReferenceServer.Request request, OutputStream out) throws IOException {
        String ip = request.query.get("ip");
        Map<String, Object> subscription = ip == null ? null : subscriptions.get(ip);
        if (subscription == null) {
            ReferenceServer.respond(out, ip == null ? 400 : 404, "text/plain", ip == null ? "ip missing" : "Not Found");
            return;
        }
        ReferenceServer.respond(out, 200, "application/json", new ObjectMapper().writeValueAsString(subscription));
    }
}
