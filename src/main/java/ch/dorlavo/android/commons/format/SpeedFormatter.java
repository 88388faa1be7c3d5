/*
 * Turns a bit-per-second value into display text with 1000-based prefixes, either picking the unit
 * itself or using a forced unit index from 0 to 3. unitIndex returns the index that the automatic
 * choice would pick, and both format and unitName accept that index. A caller can therefore print
 * several values in one unit and show the unit name separately.
 */
package ch.dorlavo.android.commons.format;

import android.content.Context;

import java.util.Locale;

/**
 * This class uses SI prefixes of 1000.
 * All input values are to be given in bit / s
 */
public class SpeedFormatter {

    public static String format(Context context, long bps, int unit, boolean appendUnit) {
        if(context == null) {
            throw new IllegalArgumentException("Missing context!");
        }

        // Any index outside 0 to 3 becomes -1, the automatic mode, which takes the first unit
        // whose whole-number count is below 1000, up to GBit/s.
        unit = unit >= 0 && unit <= 3 ? unit : -1;

        if(bps <= 0) {
            return placeholder();
        }
        else if(0 == unit || (-1 == unit && bps < 1000L)) {
            return String.format(Locale.getDefault(), "%,d %s", bps, "Bit/s");
        }
        else {
            // The truncated whole counts choose the unit, and the doubles are what gets printed.
            // Example: 2,500,000 with unit -1 gives kbpsWhole 2500 and mbpsWhole 2, so "2.5
            // MBit/s". A forced unit can print zero: 500 with unit 1 gives "0 kBit/s".
            long kbpsWhole = bps / 1000L;
            double kbps = bps / 1000.0;
            if(1 == unit || (-1 == unit && kbpsWhole < 1000L)) {
                return String.format(Locale.getDefault(), "%,d %s", kbpsWhole, "kBit/s");
            }
            else {
                long mbpsWhole = kbpsWhole / 1000L;
                double mbps = kbps / 1000.0;
                if(2 == unit || (-1 == unit && mbpsWhole < 1000L)) {
                    // appendUnit only chooses between one decimal place and none; the unit text is
                    // added either way.
                    return String.format(Locale.getDefault(), appendUnit ? ("%,.1f %s") : ("%,.0f %s"), mbps, "MBit/s");
                }
                else {
                    long gbpsWhole = mbpsWhole / 1000L;
                    double gbps = mbps / 1000.0;
                    // Reached for unit 3, or for unit -1 once the whole megabit count is 1000 or
                    // more.
                    if(3 != unit && gbpsWhole >= 1000L) {
                        return String.format(Locale.getDefault(), appendUnit ? ("%,.1f %s") : ("%,.0f %s"), gbps, "GBit/s");
                    }
                    return String.format(Locale.getDefault(), appendUnit ? ("%,.1f %s") : ("%,.0f %s"), gbps, "GBit/s");
                }
            }
        }
    }

    public static String format(Context context, long bps) {
        return format(context, bps, -1, true);
    }

    /** Returns the unit to be used for the passed-in value. */
    public static int unitIndex(long bps) {
        // Follows format's automatic choice; for example, 999,999 gives kbps 999 and so 1, and
        // non-positive input gives -1.
        int unit = -1;

        if(bps <= 0L) {
            unit = -1;
        }
        else if(bps < 1000L) {
            unit = 0;
        }
        else {
            long kbps = bps / 1000L;
            if(kbps < 1000L) {
                unit = 1;
            }
            else {
                long mbps = kbps / 1000L;
                if(mbps < 1000L) {
                    unit = 2;
                }
                else {
                    long gbps = mbps / 1000L;
                    if(gbps < 1000L) {
                        unit = 3;
                    }
                    else {
                        unit = 3;
                    }
                }
            }
        }

        return unit;
    }

    /** Returns the name of the passed-in unit (supposedly retrieved as unitIndex(bps) when creating the value */
    public static String unitName(Context context, int unit) {
        switch(unit) {
            case 0:
                return "Bit/s";
            case 1:
                return "kBit/s";
            case 2:
                return "MBit/s";
            case 3:
                return "GBit/s";
            default:
                return placeholder();
        }
    }

    public static String placeholder() {
        return "--";
    }
}
