package ch.dorlavo.android.commons.ui.viewpager;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list and finds the TabWidget only in an
 * activity's content view, so a TabHost inflated in a fragment (CustomViewPagerFragment) has none.
 * These shadows implement nothing: the real TabHost and TabSpec run (robolectric.properties names them).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
