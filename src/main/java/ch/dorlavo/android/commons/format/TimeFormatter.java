/*
 * Formats a millisecond duration as whole milliseconds below one second and as seconds with one
 * decimal from one second up, with "--" for non-positive input.
 */
package ch.dorlavo.android.commons.format;

import android.content.Context;

import java.util.Locale;

/**
 * This class uses SI prefixes of 1000.
 * All input values are to be given in milliseconds
 */
public class TimeFormatter {

    @Deprecated
    public static String format(Context context, long ms, int unit) {
        if(context == null) {
            throw new IllegalArgumentException("Missing context!");
        }

        unit = unit >= 0 && unit <= 3 ? unit : -1;

        if(ms <= 0) {
            return placeholder();
        }
        else if(1 == unit || ms < 1000L) {
            return String.format(Locale.getDefault(), "%,d %s", ms, "ms");
        }
        else {
            double s = ms / 1000.0;
            if(0 != unit && ms / 1000L >= 1000L) {
                return String.format(Locale.getDefault(), "%,.1f %s", s, "s");
            }
            else {
                return String.format(Locale.getDefault(), "%,.1f %s", s, "s");
            }
        }
    }

    @Deprecated
    public static String format(Context context, long ms) {
        return format(context, ms, -1);
    }

    public static String placeholder() {
        return "--";
    }
}
