/*
 * Launcher activity that picks the phone or tablet main activity, starts it and finishes. When no
 * test is running, it first clears the stored user location and refreshes the home-screen widgets.
 * It then measures the screen diagonal, classifies the device, and records density, diagonal and
 * soft button bar height in static fields that the static getters expose. The UI type comes from
 * preferences; when none is stored, a default chosen from the device type is saved first.
 */
package ch.dorlavo.speedtest2.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import ch.dorlavo.speedtest2.service.TestService;
import ch.dorlavo.speedtest2.ui.handler.MainWidgetProvider;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants;

import java.util.HashSet;
import java.util.Set;

public class LayoutDeciderActivity extends Activity {

	public enum DeviceTye {
		PHONE,
		TABLET_7,
		TABLET_8,
		TABLET_10,
		TABLET_GENERIC,
	}
	
	/**
	 * These statics hold -1 (and PHONE) until onCreate has run once in the process.
	 */
	private static int displayDensity = -1;
	private static double screenSize = -1;
	private static int softbuttonsbarHeight = -1;
	private static DeviceTye deviceType = DeviceTye.PHONE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (!TestService.isRunning()) {
			// clean the stored user location if no test is running
			PreferenceHelper.setUserLocation(this, "");
		    refreshWidgets();
		}
		
		super.onCreate(savedInstanceState);

		
		// check the screen size: We must decide which layout to load here 
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		
		float xDpi;
		float yDpi;
		// Below 240 dpi, the generalized densityDpi is used for both axes instead of the reported
		// xdpi and ydpi.
		if (metrics.densityDpi < 240) {
			xDpi = metrics.densityDpi;
			yDpi = metrics.densityDpi;																	
		} else {
			xDpi = metrics.xdpi;
			yDpi = metrics.ydpi;			
		}
		double widthInIn = widthPixels / xDpi;
		double heightInIn = heightPixels / yDpi;
		// Example: 1080x1920 at xdpi=ydpi=441 gives 2.45 by 4.35 in, a 4.99 in diagonal, so PHONE.
		// 800x1280 at 160 dpi gives 5 by 8 in, a 9.43 in diagonal, so TABLET_8.
		double screenSizeInIn = Math.sqrt(widthInIn*widthInIn+heightInIn*heightInIn);
		if ( screenSizeInIn >= 11 ) {
			deviceType = DeviceTye.TABLET_GENERIC;
		} else if ( screenSizeInIn >= 10 ) {
			deviceType = DeviceTye.TABLET_10;
		} else if ( screenSizeInIn >= 8 ) {
			deviceType = DeviceTye.TABLET_8;
		} else if ( screenSizeInIn >= 7 ) {
			deviceType = DeviceTye.TABLET_7;																			
		} else {
			deviceType = DeviceTye.PHONE;
		}
		displayDensity = metrics.densityDpi;
		screenSize = screenSizeInIn;
		softbuttonsbarHeight = computeSoftbuttonsBarHeight(metrics);
		
		// These values come from the resources' display metrics.
		Log.e(getClass().getName(), "softbuttonsbarHeight="+softbuttonsbarHeight);
		Log.e(getClass().getName(), "density="+metrics.densityDpi
				+" density[X/Y]="+metrics.xdpi+"/"+metrics.ydpi);
		Log.e(getClass().getName(), "screenSize="+screenSizeInIn);
		
		Intent i = null;
		String uiType = PreferenceHelper.getAppUI(this);
		if (uiType == null || uiType.isEmpty()) {
			switch (deviceType) {
			case PHONE: {
				uiType = SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue(); 
				break;
			}
			case TABLET_7:
			case TABLET_8:
			case TABLET_10:								
			case TABLET_GENERIC: {
				uiType = SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue();
				break;
			}
			default: {
				uiType = SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue();
				break;
			}
			} 
			PreferenceHelper.setAppUI(this, uiType);
		} 
		// A stored value other than the phone, tablet or tablet-portrait value starts no activity,
		// and this activity still finishes.
		if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(uiType)) {
			i = new Intent(this, PhoneMainActivity.class);
		} else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(uiType) 
				|| SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(uiType)) {
			i = new Intent(this, TabletMainActivity.class);					
		} 
		if (i != null) {
			// Incoming extras are copied so the chosen main activity sees the same launch data.
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				i.putExtras(extras);
			}
			startActivity(i);							
		} 
		finish();				
	}
	
	public static int getDisplayDensity() {
		return displayDensity;
	}
	
	public static double getScreenSize() {
		return screenSize;
	}

	public static int getSoftbuttonsbarHeight() {
		return softbuttonsbarHeight;
	}
	
	public static DeviceTye getDeviceTye() {
		return deviceType;
	}
	
	private void refreshWidgets() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        Set<Integer> widgetIds = new HashSet<Integer>();
        int[] widgetIdArray = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), MainWidgetProvider.class));
        for (int aI : widgetIdArray) {
            widgetIds.add(aI);
        }
        // Updates every MainWidgetProvider instance collected above, passing the fixed value 1376
        // and an empty string.
        MainWidgetProvider.updateWidgetViews(this, AppWidgetManager.getInstance(this), widgetIds, 1376, "");		
	}
	
	@SuppressLint("NewApi")
	private int computeSoftbuttonsBarHeight(DisplayMetrics metrics) {
		int result = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int usableHeight = metrics.heightPixels;
			getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			int realHeight = metrics.heightPixels;
			// Example: a real height of 1920 and a usable height of 1794 give 126 pixels. Before
			// API 17 the result is always 0.
			if (realHeight > usableHeight) {
				result = realHeight - usableHeight;
			} else {
				result = 0;
			}
		} 
		return result;
	}

}
