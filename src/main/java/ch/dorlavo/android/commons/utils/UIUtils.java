package ch.dorlavo.android.commons.utils;

import android.content.Context;
import android.util.TypedValue;

public class UIUtils {

    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Like dpToPx, but gives -1 when the context has no resources.
     */
    public static int dipToPixels(Context context, float dp) {
        if (context == null || context.getResources() == null) {
            return -1;
        }
        return dpToPx(context, dp);
    }

    /**
     * The value in the given TypedValue unit (e.g. 1 = COMPLEX_UNIT_DIP) in pixels.
     */
    public static int toPixels(Context context, float value, int unit) {
        return (int) TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
    }
}
