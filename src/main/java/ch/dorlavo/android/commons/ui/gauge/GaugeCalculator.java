/*
 * Maps a speed, taken relative to a gauge maximum, onto a pointer angle in degrees, and produces
 * the matching tick values, number labels and unit caption. The two shared presets use the same
 * angles and differ only in scale shape: linear, or piecewise with an expanded low range.
 * scaleValues feeds scaleLabels, scaleUnitLabel and scaleUnit, which all take one unit from the
 * smallest tick so that the numbers and the caption agree.
 */
package ch.dorlavo.android.commons.ui.gauge;

import android.content.Context;

import ch.dorlavo.android.commons.format.SpeedFormatter;

public class GaugeCalculator {

    public static final GaugeCalculator LINEAR_GAUGE =
            new GaugeCalculator(
                    true, 50.0d, 70.0d, -70.0d + 360.0d, 11, 65.0d, -65.0d + 360.0d);
    public static final GaugeCalculator NONLINEAR_GAUGE =
            new GaugeCalculator(
                    false, 50.0d, 70.0d, -70.0d + 360.0d, 11, 65.0d, -65.0d + 360.0d);

    private final boolean linear;

    private final int steps;

    /**
     * In degrees
     */
    private final double minAngle;
    private final double maxAngle;
    private final double angleStep;
    private final double zeroPercentAngle;
    private final double tenPercentAngle;
    private final double onetwentyPercentAngle;

    /**
     * constructor
     *
     * @param isLinear                 whether the scale is linear
     * @param zeroPercentAngleDegrees  angle at 0 %
     * @param tenPercentAngleDegrees   angle at 10 %
     * @param onetwentyPercentDegrees  angle at 120 %
     * @param scalePoints              number of scale steps
     * @param minAngleDegrees          smallest pointer angle
     * @param maxAngleDegrees          largest pointer angle
     */
    public GaugeCalculator(
            boolean isLinear,
            double zeroPercentAngleDegrees,
            double tenPercentAngleDegrees,
            double onetwentyPercentDegrees,
            int scalePoints,
            double minAngleDegrees,
            double maxAngleDegrees)
    {
        linear = isLinear;
        tenPercentAngle = tenPercentAngleDegrees;
        onetwentyPercentAngle = onetwentyPercentDegrees;
        zeroPercentAngle = zeroPercentAngleDegrees;
        steps = scalePoints;
        minAngle = minAngleDegrees;
        maxAngle = maxAngleDegrees;
        // Divides the span between the 10 % and 120 % angles into steps × 10 parts. For the
        // presets that is (290 - 70) / 11 / 10 = 2 degrees, one part per percent of the maximum,
        // which is how angleForSpeed uses it.
        angleStep
                = (onetwentyPercentAngle - tenPercentAngle) / (double) steps / 10.0d;
    }

    public double getZeroPercentAngle() {
        return zeroPercentAngle;
    }

    public double getTenPercentAngle() {
        return tenPercentAngle;
    }

    public double getOnetwentyPercentAngle() {
        return onetwentyPercentAngle;
    }

    public double getMinAngle() {
        return minAngle;
    }

    public double getMaxAngle() {
        return maxAngle;
    }

    public double getAngleStep() {
        return angleStep;
    }

    /** Returns the pointer angle for the speed gV on a gauge whose maximum is gMax. */
    public double angleForSpeed(double gMax, long gV) {
        // calculate pointer start angle as leftmost point
        double startAngle = this.minAngle;

        // A gMax of zero makes the ratio infinite for a positive speed, which gives maxAngle. For
        // zero speed it makes the ratio NaN, which fails every comparison and returns NaN.
        double ratio = (double) gV / gMax;

        if(linear) {
            if(ratio < 0.1d) {
                startAngle = this.minAngle;
            }
            else if(ratio > 1.2d) {
                startAngle = this.maxAngle;
            }
            else {
                // On the presets, ratio 0.5 gives 50 + 50 × 2 = 150 degrees, ratio 0.1 gives the
                // 70-degree mark and ratio 1.2 gives the 290-degree mark.
                startAngle = this.zeroPercentAngle + ratio * 1.0e2d * this.angleStep;
            }
        }
        else { // piecewise nonlinear
            if(ratio < 0.025d) {
                startAngle = minAngle;
            }
            else if(ratio > 1.2d) {
                startAngle = maxAngle;
            }
            else if(ratio < 0.1d) {
                // Below 10 %, each percent moves three angle steps, so on the presets 2.5 % gives
                // 85 degrees and just under 10 % gives nearly 130.
                double bumper = ratio * 1.0e2d;
                startAngle = this.tenPercentAngle + bumper * (3.0d * angleStep);
            }
            else if(ratio < 0.8d) {
                // change k to change scale-steepness in this part
                double k = 4.0d;
                // From 10 % to 80 %, the slope is k times the per-step span divided by 70. On the
                // presets that is 4 × 20 / 70 ≈ 1.14 degrees per percent, so 50 % gives about
                // 175.7 and 80 % gives 210. The linear formula below also gives 210 at 80 %, so
                // the segments meet.
                double extraBumper = (gV - gMax * 1.0e-1d) / gMax * 1.0e2d * (k *
                        ((onetwentyPercentAngle - tenPercentAngle) / steps) / 70.0d);
                startAngle = this.tenPercentAngle + 30.0d * angleStep + extraBumper;
            }
            else {
                startAngle = zeroPercentAngle + ratio * 1.0e2d * angleStep;
            }
        }

        return startAngle;
    }

    /**
     * All values in bit/s
     */
    public Double[] scaleValues(double maxValue) {
        Double[] scaleValues = new Double[6];

        if(linear == true) {
            // Adds 20 % per tick, giving six ticks at 20, 40, 60, 80, 100 and 120 % of maxValue,
            // with floating-point rounding from the repeated addition.
            double pct = 1.0d / 5.0d;
            for(int i = 0; i < scaleValues.length; i++) {
                scaleValues[i] = new Double(maxValue * pct);
                pct += 1.0d / 5.0d;
            }
        }
        else {
            scaleValues[0] = 0.05d * maxValue;
            scaleValues[1] = 0.1d * maxValue;
            scaleValues[2] = 0.35d * maxValue;
            scaleValues[3] = 0.8d * maxValue;
            scaleValues[4] = 1.0d * maxValue;
            scaleValues[5] = maxValue * 1.2d;
        }

        return scaleValues;
    }

    /**
     * Returns the numbers of the scale labels, all in the unit of the smallest scale value.
     *
     * gMax is the maximum speed in bits.sec⁻¹
     */
    public String[] scaleLabels(Context context, double gMax) {
        String[] labels = new String[6];
        Double[] scaleValues = scaleValues(gMax);

        // The smallest tick picks the unit for every label. For example, gMax 100,000,000 in
        // nonlinear mode starts at 5,000,000, which is unit 2, so the labels are 5, 10, 35, 80,
        // 100 and 120.
        int unit = SpeedFormatter.unitIndex(scaleValues[0].longValue());

        for(int i = 0; i < labels.length; i++) {
            String formattedSpeed = SpeedFormatter.format(
                    context, scaleValues[i].longValue(), unit, false);
            // Keeps only the number before the first space, dropping the unit text that format
            // always appends.
            labels[i] = formattedSpeed.split("[ ]")[0];
        }

        return labels;
    }

    /**
     * Uses the same smallest-tick unit as scaleLabels; a smallest tick below 1 bit/s gives "--".
     */
    public String scaleUnitLabel(Context context, double gMax) {
        return SpeedFormatter.unitName(
                context, SpeedFormatter.unitIndex(scaleValues(gMax)[0].longValue()));
    }

    public int scaleUnit(double gMax) {
        return SpeedFormatter.unitIndex(scaleValues(gMax)[0].longValue());
    }

}
