package ch.dorlavo.speedtest.library.measurement.utils;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class used to compute percentiles.
 */
public class PercentileHelper {
    private static final Logger LOG = LogManager.getLogger(PercentileHelper.class);

    private PercentileHelper() {
        // This is a helper class with static methods only, thus private constructor.
    }

    /**
     * The method computes the percentile of a list of longs. The result is a decimal value interpolated between
     * the neighbouring ranks.
     *
     * @param allValues
     *            The list of values.
     * @param percentile
     *            Must be a integer between 0 to 100 (inclusive).
     * @return The percentile value
     */
    public static Double getValueForPercentile (List<Long> allValues, int percentile) {
        if (allValues == null) {
            return null;
        }
        if (percentile < 0 || percentile > 100) {
            LOG.warn("called getValueForPercentile with invalid `percentile` argument");
            return null;
        }

        // Sorts into a new list, so the caller's list keeps its order; a null element makes the
        // sort throw.
        final List<Long> data = allValues.stream().sorted().collect(Collectors.toList());

        // 1-based fractional rank. With 4 values and percentile 50: 0.5 * 3 + 1 = 2.5, halfway
        // between the 2nd and 3rd sorted values.
        double index = ((percentile / (double) 100) * (data.size() - 1)) + 1;
        Double value;

        int indexBeforeComma = (int) index;
        double fractalPart = index - indexBeforeComma;
        // For an empty list this index is -1 or lower, and get throws IndexOutOfBoundsException.
        long lower = data.get(indexBeforeComma - 1);

        // At percentile 100 the rank equals size and there is no upper neighbour, so the maximum
        // is returned.
        if (indexBeforeComma < data.size()) {
            long upper = data.get(indexBeforeComma);
            value = (double) lower + fractalPart * (upper - lower);
        } else {
            value = (double) lower;
        }

        return value;
    }

}
