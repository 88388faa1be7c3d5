/*
 * Summarizes the round-trip times of one bufferbloat phase, built from either an IcmpResult or a
 * TcpRttResult. The static factory from copies the jitter figures from the source, then computes
 * mean, median, max and three fixed percentiles over its sample list, and keeps the source as
 * rawResult. getPercentile later reads the sample list back out of rawResult, so other percentiles
 * can be asked for after construction. All statistics are filled once inside from and nothing
 * afterwards changes them.
 */
package ch.dorlavo.speedtest.library.data.bufferbloat;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.ResultType;
import ch.dorlavo.speedtest.library.data.icmp.IcmpResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.measurement.utils.PercentileHelper;

import java.util.Optional;

import java.util.List;
import java.util.stream.Collectors;

public class BufferBloatPhaseResult extends Result {

    /**
     * Middle element of the sorted samples; like every statistic here it stays null when the
     * source result was invalid.
     */
    private Long median;
    private Long max;
    private Double mean;
    private Double percentile25;
    private Double percentile75;
    private Double percentile99;
    private Long jitterMin;
    private Long jitterAvg;
    private Long jitterMax;
    /**
     * The source result; set on every object that from returns, including invalid ones, and read
     * again by getPercentile.
     */
    private Result rawResult = null;

    /**
     * Generates a {@link BufferBloatPhaseResult} from an {@link IcmpResult} or a {@link TcpRttResult}
     *
     * @param rawResult The result to inspect
     * @return A {@link BufferBloatPhaseResult} with the values from the provided results
     */
    public static BufferBloatPhaseResult from(Result rawResult) {
        // A null input gives a null result rather than an empty phase.
        if (rawResult == null) return null;

        BufferBloatPhaseResult result = new BufferBloatPhaseResult();
        List<Long> rtts;

        if (rawResult instanceof IcmpResult) {
            var icmpResult = (IcmpResult) rawResult;
            // An invalid source still yields a phase that holds only rawResult, leaving every
            // statistic and jitter field null.
            if (!icmpResult.isValid()) {
                result.rawResult = rawResult;
                return result;
            }
            rtts = icmpResult.getIcmpList();

            result.jitterMin = icmpResult.getJitterMin();
            result.jitterAvg = icmpResult.getJitterAvg();
            result.jitterMax = icmpResult.getJitterMax();
        } else if (rawResult instanceof TcpRttResult) {
            var tcpRttResult = (TcpRttResult) rawResult;

            if (!tcpRttResult.isValid()) {
                result.rawResult = rawResult;
                return result;
            }

            rtts = tcpRttResult.getRttList();

            result.jitterMin = tcpRttResult.getJitterMin();
            result.jitterAvg = tcpRttResult.getJitterAvg();
            result.jitterMax = tcpRttResult.getJitterMax();
        } else {
            // Any Result type other than the two handled above yields null.
            return null;
        }

        // The sorted copy is used only for the median; mean, max and the percentiles are computed
        // from the unsorted list.
        List<Long> sortedRttValues = rtts.stream()
                .sorted()
                .collect(Collectors.toList());

        result.rawResult = rawResult;

        // Sums as long and divides as double, e.g. samples 10, 20, 30, 40 give 100 / 4.0 = 25.0.
        result.mean = rtts.stream().mapToLong(x -> x).sum() / (double) rtts.size();
        // Takes index size/2 without averaging, so for 10, 20, 30, 40 it picks index 2, giving 30,
        // the upper of the two middle values.
        result.median = sortedRttValues.get(sortedRttValues.size() / 2);
        // The -1 fallback applies only when the sample list is empty.
        result.max = rtts.stream().max(Long::compareTo).orElse((long) -1);

        result.percentile25 = PercentileHelper.getValueForPercentile(rtts, 25);
        result.percentile75 = PercentileHelper.getValueForPercentile(rtts, 75);
        result.percentile99 = PercentileHelper.getValueForPercentile(rtts, 99);

        return result;
    }

    public Long getJitterAvg() {
        return jitterAvg;
    }

    public Long getJitterMax() {
        return jitterMax;
    }

    public Long getJitterMin() {
        return jitterMin;
    }

    public Long getMax() {
        return max;
    }

    public Double getMean() {
        return mean;
    }

    public Long getMedian() {
        return median;
    }

    /**
     * Gets a percentile of the phase samples
     *
     * @param percentile The percentile to calculate
     * @return An empty optional if the percentile is not in range or the phase did not contain data. Else the calculated percentile value.
     */
    public Optional<Double> getPercentile(int percentile) {
        // Accepts 1 to 100 inclusive; 0 or 101 return empty before the samples are touched.
        if (percentile < 1 || percentile > 100) return Optional.empty();

        List<Long> rtts;
        // Samples are re-read from rawResult on every call, so nothing is cached; a rawResult of
        // any other type returns empty.
        if (rawResult instanceof IcmpResult) {
            rtts = ((IcmpResult) rawResult).getIcmpList();
        } else if (rawResult instanceof TcpRttResult) {
            rtts = ((TcpRttResult) rawResult).getRttList();
        } else {
            return Optional.empty();
        }

        return Optional.of(PercentileHelper.getValueForPercentile(rtts, percentile));
    }

    public Double getPercentile25() {
        return percentile25;
    }

    public Double getPercentile75() {
        return percentile75;
    }

    public Double getPercentile99() {
        return percentile99;
    }

    /**
     * Gets the raw result that was used to create the phase result.
     */
    public Result getRawResult() {
        return rawResult;
    }

    @Override
    public ResultType getResultType() {
        return ResultType.BUFFERBLOAT_PHASE_RESULT;
    }

    /**
     * Does nothing; every value is set once inside from.
     */
    @Override
    public void recalculateResult() {

    }

    /**
     * Prints the computed figures only, leaving out rawResult and its sample list.
     */
    @Override
    public String toString() {
        return "BufferBloatPhaseResult{" +
                "median=" + median +
                ", max=" + max +
                ", mean=" + mean +
                ", percentile25=" + percentile25 +
                ", percentile75=" + percentile75 +
                ", percentile99=" + percentile99 +
                ", jitterMin=" + jitterMin +
                ", jitterAvg=" + jitterAvg +
                ", jitterMax=" + jitterMax +
                '}';
    }
}
