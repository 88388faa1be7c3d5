/*
 * Fetches subscription information for a public IP from the reference server over plain HTTP and
 * keeps the parsed result. requestMobileSubscription builds the URL from a
 * SubscriptionConfiguration, reads the whole response body, parses it as JSON into
 * MobileSubscriptionData and stores it for getMobileSubscriptionData; the boolean result tells
 * whether this succeeded.
 */
package ch.dorlavo.speedtest.library.subscription.mobile;

import ch.dorlavo.speedtest.library.utils.JsonParser;

import ch.dorlavo.speedtest.library.data.subscription.mobile.MobileSubscriptionData;
import ch.dorlavo.speedtest.library.subscription.configuration.SubscriptionConfiguration;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Used to fetch information about a Mobile Subscription used by the App
 */
public class MobileSubscriptionSwisscom {
    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(MobileSubscriptionSwisscom.class.getName());

    private MobileSubscriptionData subscriptionData;

    /**
     * Null until a request has parsed a response, and null again after a parse failure.
     */
    public MobileSubscriptionData getMobileSubscriptionData() {
        return subscriptionData;
    }

    public boolean requestMobileSubscription(SubscriptionConfiguration subscriptionConfiguration) {
        URL url = null;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("http://")
                .append(subscriptionConfiguration.getReferenceServer()).append("/")
                .append(subscriptionConfiguration.getCgiPath())
                .append(subscriptionConfiguration.getMobileSubscriptionFilename())
                .append("?")
                .append("ip").append("=")
                .append(subscriptionConfiguration.getPublicIp());
        try {
            url = new URL(stringBuilder.toString());
            LOGGER.debug("Swisscom Mobile Subscription request URL:" + url);
        } catch (MalformedURLException e) {
            LOGGER.warn("Could not create URL " + e.getLocalizedMessage(), e);
            return false;

        }
        BufferedReader bufferedReader = null;
        try {
            URLConnection urlConnection =  url.openConnection();
            // Both connecting and reading give up after 10 seconds with an IOException, which the
            // outer catch turns into false.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setDoOutput(true);
            urlConnection.addRequestProperty("Connection", "close");
            bufferedReader
                    = new BufferedReader(
                            new InputStreamReader(
                                    urlConnection.getInputStream()));
            StringBuilder serverResponse = new StringBuilder();
            String currentLine;
            // readLine drops line terminators, so the lines are joined with nothing between them
            // before parsing.
            do {
                currentLine = bufferedReader.readLine();
                if (currentLine != null) {
                    serverResponse.append(currentLine);
                }
            } while (currentLine != null);

            String returnedString = serverResponse.toString();
            JsonParser jsonParser = new JsonParser();
            // Cleared before parsing so a failed parse never leaves data from an earlier request;
            // failures before this point keep the earlier data.
            subscriptionData = null;
            try {
                if (returnedString != null) {
                    subscriptionData = jsonParser.fromJson(returnedString, MobileSubscriptionData.class);
                }
            } catch (IOException ioException) {
                subscriptionData = null;
                LOGGER.error("Exception while parsing the data from JSON: "
                        + returnedString, ioException.fillInStackTrace());
                return false;
            }
        } catch (IOException | NumberFormatException fileNotFoundException) {
            LOGGER.warn("Could not read Server Response " + fileNotFoundException.getLocalizedMessage(), fileNotFoundException);
            return false;
        } finally {
            // Runs on every exit path, including the early returns above, so the reader opened on
            // the connection's stream is closed.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException closeException) {
                    LOGGER.warn("Could not close Server Response " + closeException.getLocalizedMessage(), closeException);
                }
            }
        }

        // Reached only when the body was read and the parser threw no exception.
        return true;
    }
}
