/*
 * Sends one request over a secure connection to the configured reference server on port 443, at
 * /speedtest/triggerUpcServices.php. The user, series and test ids and a 0/1 trace flag go along
 * as query parameters. It returns whether the reply counted as successful; any exception is logged
 * as a warning and gives false.
 */
package ch.dorlavo.speedtest.library.utils;

import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.utils.http.SimpleHttp11Client;
import ch.dorlavo.speedtest.library.utils.network.NetworkUtils;

import kotlin.Pair;

public class UpcServiceTrigger {
  private static final SpeedtestLogger LOGGER =
      SpeedtestLoggerFactory.getLogger(UpcServiceTrigger.class.getName());


  private UpcServiceTrigger() {
    // private constructor
  }

  public static boolean triggerRemoteMeasurement(final MeasurementConfiguration measurementConfig, final boolean trace) {
    boolean success = false;

    try {
      SimpleHttp11Client client = new SimpleHttp11Client();
      // The server address is resolved with the configuration's IPv4-only option, and reads give
      // up after a 10-second socket timeout.
      success = client.call(new SimpleHttp11Client.RequestBuilder()
              .connectToInetSocketAddress(
                      NetworkUtils.getSocketAddress(
                              measurementConfig.getReferenceServer(),
                              Integer.parseInt(Constants.HTTPS_PORT),
                              measurementConfig.isForceIpv4()))
              .withPath("/speedtest/" + Constants.HTTP_UPC_TRIGGER)
              .useSecureConnection(true)
              // The reply is read until the server closes the connection.
              .addHeaders(new Pair<>("Connection", "Close"))
              .addQueryParameters(
                      new Pair<>(Constants.HTTP_TEST_USER_ID, String.valueOf(measurementConfig.getUserId())),
                      new Pair<>(Constants.HTTP_SERIES_ID, String.valueOf(measurementConfig.getTestSeriesId())),
                      new Pair<>(Constants.HTTP_TEST_ID, String.valueOf(measurementConfig.getTestId())),
                      new Pair<>(Constants.HTTP_TRACE, trace ? "1" : "0"))
              .withSoTimeoutSeconds(10)
              .build())
              .isSuccessful();
    } catch (final Exception e) {
      // Catches every exception raised while resolving, building, sending or reading, so callers
      // only ever see a boolean.
      LOGGER.warn(e.getMessage(), e);
    }

    return success;
  }
}
