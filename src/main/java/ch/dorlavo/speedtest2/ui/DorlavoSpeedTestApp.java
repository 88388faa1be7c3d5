/*
 * Application class: when the class loads, it sets a system property that names the logger
 * implementation and starts a logcat process that writes to a file. It also hands out analytics
 * trackers that are created on first request and cached per TrackerName.
 */
package ch.dorlavo.speedtest2.ui;

import android.app.Application;

import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.utils.SpeedtestLoggerImpl;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.HashMap;

public class DorlavoSpeedTestApp extends Application {
    
	public static int activeCount = 0;

    static {
        // Set in the static block, so the property is in place before any instance of the
        // application exists.
        System.setProperty("ch.dorlavo.speedtest.library.utils.SpeedtestLoggerInterface", SpeedtestLoggerImpl.class.getName());

        // logcat writes to the file given after -f, with time-stamped lines (-v time), keeping
        // ActivityManager at warning level and above and speedtest at verbose.
        final String[] cmd = new String[]{"logcat", "-f", "/sdcard/dorlavoSpeedTest/logcat.log", "-v", "time", "ActivityManager:W", "speedtest:V"};
        try {
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            // The exception is only printed, so a failure to start logcat does not stop the class
            // from loading.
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

    private HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized, so concurrent callers build at most one tracker per name, and later calls
     * return the cached one.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            Tracker t;
            // APP_TRACKER is created from a tracking-id string, GLOBAL_TRACKER from its XML
            // configuration, and any other name from the ecommerce XML.
            if(trackerId == TrackerName.APP_TRACKER) {
            	t = analytics.newTracker("UA-XXXXXXX-XX");
            } else if(trackerId == TrackerName.GLOBAL_TRACKER) {
            	t = analytics.newTracker(R.xml.global_tracker);
            } else {
            	t =analytics.newTracker(R.xml.ecommerce_tracker);
            }
            // Advertising-id collection is switched on for every newly created tracker before it
            // is cached.
            t.enableAdvertisingIdCollection(true);
            trackers.put(trackerId, t);

        }

        return trackers.get(trackerId);
    }
}
