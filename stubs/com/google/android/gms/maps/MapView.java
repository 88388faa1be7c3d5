// Stand-in for the Google Maps Android SDK's MapView: the view that a SupportMapFragment shows. It
// draws no map; a tap on it (down and up at about the same place) goes to its GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);
    private float downX, downY;

    public MapView(Context context) {
        super(context);
        setClickable(true);
    }

    GoogleMap getMap() {
        return map;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - downX, event.getY() - downY) < 8 * getResources().getDisplayMetrics().density) {
            map.tap(event.getX(), event.getY());
        }
        return true;
    }
}
