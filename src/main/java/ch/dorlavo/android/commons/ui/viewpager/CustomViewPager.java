package ch.dorlavo.android.commons.ui.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extension of {@link ViewPager} class. This overwrites method 
 * {@link CustomViewPager#canScroll(View, boolean, int, int, int)} so it can
 * recognize when there is an element that also requires horizontal scrolling, such as Google maps.
 */
public class CustomViewPager extends ViewPager {

	/**
	 * Construct a new CustomViewPager
	 * @param context Context to be used
	 */
	public CustomViewPager(Context context) {
		super(context);
	}
	
	/**
	 * Construct a new CustomViewPager
	 * @param context Context to be used
	 * @param attrs Attribute set to apply
	 */
	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager#canScroll(android.view.View, boolean, int, int, int)
	 */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		
		// Map views handle horizontal scrolling themselves
		if (v instanceof com.google.android.gms.maps.MapView) {
            // Returning true tells ViewPager the child consumes the horizontal drag, so the pager
            // does not switch pages.
            return true;
        }
		
		// Views of the maps implementation, recognised by their class name
		if (v.getClass().getName().startsWith("maps.")) {
            // Matches any view whose class lives in a package starting with "maps.".
            return true;
        }
		
		// All other views keep ViewPager's default scroll check.
		return super.canScroll(v, checkV, dx, x, y);
	}
	
}
