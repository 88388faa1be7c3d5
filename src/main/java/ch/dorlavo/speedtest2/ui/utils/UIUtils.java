/*
 * Restyles a dialog at runtime by finding its title divider, top panel and button panel through
 * system resource ids looked up by name. When the top panel exists, the stock title divider is
 * replaced with an inflated separator; otherwise the divider only gets a new background. The
 * button panel is then given a minimum height.
 */
package ch.dorlavo.speedtest2.ui.utils;

import android.app.Dialog;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ch.dorlavo.speedtest.R;

/**
 * Utils used for style (colors, drawables, styles,...) changes at runtime.
 */
public class UIUtils {

    /**
     * Replaces the title divider of the given dialog and adjusts its button panel.
     *
     * @param dialog
     *            dialog to style
     */
    public static void styleDialogDividers( final Dialog dialog ) {
        // first the separator between title and item
        int element = Resources.getSystem().getIdentifier("titleDivider", "id", "");
        // Each id is first resolved with an empty package and, if no view is found, resolved again
        // in the "android" package.
        View titleDivider = dialog.findViewById(element);
        if (null == titleDivider) {
            element = Resources.getSystem().getIdentifier("titleDivider", "id", "android");
            titleDivider = dialog.findViewById(element);
        }

        element = Resources.getSystem().getIdentifier("topPanel", "id", "");
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(element);
        if (null == linearLayout) {
            element = Resources.getSystem().getIdentifier("topPanel", "id", "android");
            linearLayout = (LinearLayout) dialog.findViewById(element);
        }
        if (null != linearLayout) {
            if (null != titleDivider) {
                linearLayout.removeView(titleDivider);
            }
            // The separator is inflated against the panel to get its layout params, then added
            // explicitly after the panel's existing children.
            View dividerLayout = LayoutInflater.from(dialog.getContext()).inflate(R.layout.simple_separator_item, linearLayout, false);
            linearLayout.addView(dividerLayout);
            linearLayout.requestLayout();
        } else {
            if (null != titleDivider) {
                // Without the top panel, the divider stays in place and only its background
                // changes.
                titleDivider.setBackgroundResource(R.drawable.separator_shape);
            }
        }

        // now buttons separator
        element = Resources.getSystem().getIdentifier("buttonPanel", "id", "");
        View buttonPanel = dialog.findViewById(element);
        if (null == buttonPanel) {
            element = Resources.getSystem().getIdentifier("buttonPanel", "id", "android");
            buttonPanel = dialog.findViewById(element);
        }
        if (null != buttonPanel) {
            // The minimum height is 20 converted to pixels by the commons helper.
            buttonPanel.setMinimumHeight(ch.dorlavo.android.commons.utils.UIUtils.toPixels(dialog.getContext(), 20.0f, 1));
        }

    }
}
