/*
 * Guesses whether a host is reached over a geostationary satellite link by measuring it with both
 * ICMP and TCP round trips and comparing the averages. check builds a configuration, runs the ICMP
 * measurement and then the TCP one, and passes both results to the classifiers, which return one
 * of the Result values.
 */
package ch.dorlavo.speedtest.library.measurement.utils;

import ch.dorlavo.speedtest.library.data.icmp.IcmpResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.measurement.icmp.IcmpMeasurement;
import ch.dorlavo.speedtest.library.measurement.tcp.TcpResponseTimeMeasurement;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

/**
 * <p>
 * The logic tries to identify if the connection is using a satellite network by comparing the ICMP and TCP pings.
 * </p>
 */
public class SatelliteConnectionDetection {
    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(
    		SatelliteConnectionDetection.class.getName());

    /**
     * Only SATELLITE_GEO reports isSatellite as true; UNKNOWN means no classification could be
     * made.
     */
    public enum Result {
        UNKNOWN(false),
        NOT_DETECTED(false),
        SATELLITE_GEO(true); 

        private final boolean isSatellite;

        private Result(boolean isSatellite) {
            this.isSatellite = isSatellite;
        }

        public boolean isSatellite() {
            return isSatellite;
        }
    }

    private SatelliteConnectionDetection() {

    }

    /**
     * Returns UNKNOWN when either result is invalid or a PerformanceException is thrown; otherwise
     * the classification decides between NOT_DETECTED and SATELLITE_GEO.
     */
    public static Result check(String ipAddress, int numberOfTests) {
        Result result = Result.UNKNOWN;
        final MeasurementConfiguration config = createFakeConfiguration(ipAddress, numberOfTests);


        try {
            final IcmpMeasurement icmpMeasurement = new IcmpMeasurement(config);
            icmpMeasurement.prepareMeasurement();
            icmpMeasurement.runMeasurement();

            final TcpResponseTimeMeasurement tcpRttMeasurement = new TcpResponseTimeMeasurement(config);
            tcpRttMeasurement.prepareMeasurement();
            tcpRttMeasurement.runMeasurement();

            final IcmpResult icmpResult = icmpMeasurement.getResult();
            final TcpRttResult tcpRttResult = tcpRttMeasurement.getResult();

            if (icmpResult.isValid() && tcpRttResult.isValid()) {
                result = classifyRttResults(icmpResult, tcpRttResult);
            }

        } catch (PerformanceException e) {
            LOGGER.error("failed to check for satellite connection", e);
        }

        return result;
    }

    public static Result classifyRttResults(IcmpResult icmpRtt, TcpRttResult tcpRtt) {
        return classifyRttResultsNs(icmpRtt.getIcmpAvg(), tcpRtt.getRttAvg());
    }

    /**
     * Averages are treated as nanoseconds. A geostationary hit needs a TCP average of at most 10
     * ms and a gap of at least 400 ms: ICMP 600 ms against TCP 5 ms gives a 595 ms gap and
     * SATELLITE_GEO, while TCP 12 ms gives NOT_DETECTED whatever the ICMP value.
     */
    public static Result classifyRttResultsNs(long icmpRttAvg, long tcpRttAvg) {
        boolean isGeoSatellite = tcpRttAvg <= millisecondsToNs(10) 
                && Math.abs(icmpRttAvg - tcpRttAvg) >= millisecondsToNs(400);
        return isGeoSatellite ? Result.SATELLITE_GEO : Result.NOT_DETECTED;
    }

    private static MeasurementConfiguration createFakeConfiguration(String ipAddr, int numberOfTests) {
        MeasurementConfiguration config = new MeasurementConfiguration();
        config.setReferenceServer(ipAddr);
        config.setTestPort(80); // TCP ping test port
        config.setNumberOfTcpResponseTimeTests(numberOfTests);
        config.setNumberOfIcmpResponseTimeTests(numberOfTests);
        return config;
    }

    /**
     * The long literal makes the multiplication long, so 400 ms becomes 400,000,000 ns without int
     * arithmetic.
     */
    private static long millisecondsToNs(int ms) {
        return ms * 1000000L;
    }
}
