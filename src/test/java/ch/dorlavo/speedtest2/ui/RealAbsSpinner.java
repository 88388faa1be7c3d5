package ch.dorlavo.speedtest2.ui;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Robolectric's own AbsSpinner shadow calls the item-selected listener on every setSelection, even
 * for the item already selected, where a device reports only a change after layout; the settings'
 * two duration spinners then select each other endlessly. This shadow implements nothing: the real
 * AbsSpinner runs (robolectric.properties names it).
 */
@Implements(AbsSpinner.class)
public class RealAbsSpinner extends ShadowAdapterView {
}
