package ch.dorlavo.speedtest2.ui;

import android.app.Application;

import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.utils.SpeedtestLoggerImpl;

import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.h;

import java.io.IOException;
import java.util.HashMap;

/**
 * Application class. Its static block runs once, when the class is loaded.
 */
public class DorlavoSpeedTestApp extends Application {
    
	public static int activeCount = 0;

    static {
        // The logger implementation is published by class name under this system property key.
        System.setProperty("ch.dorlavo.speedtest.library.utils.SpeedtestLoggerInterface", SpeedtestLoggerImpl.class.getName());

        final String[] cmd = new String[]{"logcat", "-f", "/sdcard/dorlavoSpeedTest/logcat.log", "-v", "time", "ActivityManager:W", "speedtest:V"};
        try {
            // Starts a separate logcat process that writes to a file. If exec throws an
            // IOException, it is only printed.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Identifies the tracker to be used for tracking. Trackers are created once
     * and cached per application instance.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    private HashMap<TrackerName, h> trackers = new HashMap<TrackerName, h>();

    /**
     * Builds one tracker per name the first time it is asked for, then returns the cached one.
     * synchronized stops concurrent callers from building two. Every name other than APP_TRACKER
     * and GLOBAL_TRACKER gets the ecommerce configuration.
     */
    synchronized public h getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {

            d analytics = d.a(this);
            analytics.f().a(0);
            h t;
            if(trackerId == TrackerName.APP_TRACKER) {
            	t = analytics.a("UA-XXXXXXX-XX");
            } else if(trackerId == TrackerName.GLOBAL_TRACKER) {
            	t = analytics.a(R.xml.global_tracker);
            } else {
            	t =analytics.a(R.xml.ecommerce_tracker);
            }
            t.c(true);
            trackers.put(trackerId, t);

        }

        return trackers.get(trackerId);
    }
}
