/*
 * Runs network speed tests inside an Android service and reports progress to bound clients, app
 * widgets and one notification. Clients bind to get the service's Messenger, register their own
 * reply Messenger, and send command codes (register, start, stop, ids, user location, power) that
 * ServiceMessageHandler handles on the main thread. A start reloads preferences, picks a test
 * server from the database and launches a MeasurementThread, which runs a single test or a
 * scheduled series of tests. Each test runs first-connect, download, upload and round-trip
 * measurements in that order, recording locations and connection types around each phase. It then
 * builds an XML result, uploads it or writes it to a failed-upload directory, and stores the
 * result and its details in the database. The static flags running, stopRequested and currentLoop
 * and the static currentInstance are shared between the test thread, the handler and outside
 * callers.
 */
package ch.dorlavo.speedtest2.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import ch.dorlavo.android.commons.format.SpeedFormatter;
import ch.dorlavo.android.commons.format.TimeFormatter;
import ch.dorlavo.android.commons.network.ConnectionHelper;
import ch.dorlavo.android.commons.utils.Utils;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest.data.MobileIntervalLog;
import ch.dorlavo.speedtest.data.TestDetails;
import ch.dorlavo.speedtest.library.data.model.builder.MobileResult;
import ch.dorlavo.speedtest.library.data.model.mobile.LogEntry;
import ch.dorlavo.speedtest.library.data.model.mobile.MobileDescription;
import ch.dorlavo.speedtest.library.data.model.mobile.PerformanceMobile;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpFirstConnectResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.data.utils.DoubleLocation;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.MeasurementListener;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.measurement.tcp.TcpDownloadMeasurement;
import ch.dorlavo.speedtest.library.measurement.tcp.TcpFirstConnectMeasurement;
import ch.dorlavo.speedtest.library.measurement.tcp.TcpResponseTimeMeasurement;
import ch.dorlavo.speedtest.library.measurement.tcp.TcpUploadMeasurement;
import ch.dorlavo.speedtest.library.measurement.utils.MeasurementByType;
import ch.dorlavo.speedtest.library.utils.UpcServiceTrigger;
import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;
import ch.dorlavo.speedtest2.db.SpeedTestDBContract;
import ch.dorlavo.speedtest2.db.model.Server;
import ch.dorlavo.speedtest2.db.model.ServerUploadRoot;
import ch.dorlavo.speedtest2.ui.PhoneMainActivity;
import ch.dorlavo.speedtest2.ui.TabletMainActivity;
import ch.dorlavo.speedtest2.ui.handler.MainWidgetProvider;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.speedtest2.utils.SpeedTestConstants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class TestService extends Service {

    /**
     * Action string that stopService compares with the incoming intent's action; only an intent
     * carrying exactly this action takes the custom stop path.
     */
    public static final String SERVICE_ACTION = "ch.dorlavo.speedtest2.service.TestService";
	/**
	 * Reply messengers of bound clients, added by message 1 and removed by message 2 in
	 * ServiceMessageHandler. The handler changes the list on the main thread while the test thread
	 * iterates it in the send methods, so adds, removes and iterations are wrapped in synchronized
	 * (messengers). List order is the order in which clients receive each event.
	 */
	private final ArrayList<Messenger> messengers = new ArrayList<Messenger>();
	/**
	 * The service's own Messenger, returned from onBind so clients can send commands. Its handler
	 * is bound to the looper of the thread that constructs the service, so commands run there; the
	 * test thread also sends message 8 to it to switch power use around scheduled waits.
	 */
	private final Messenger messenger = new Messenger(new ServiceMessageHandler(this)); // messenger for interacting with activities

    /**
     * Returns the instance set by startTest, or null before any test and after stopService,
     * onDestroy or the last client unregistering has cleared it.
     */
    public static TestService getCurrentRunningTestService(){
        return currentInstance;
    }
    //////////////////////////////////////////////////////////////////////
    // Lifecycle methods /////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////

    @Override
	public void onCreate() {
		// Power, location and connection monitoring begin as soon as the service is created,
		// before any test is requested; the test itself starts only when a client sends message 3.
		// The managers are set up here because the test thread uses notificationManager and
		// appWidgetManager without null checks.
		Log.d(getClass().getName(), "onCreate was called - the test is starting");
		acquireWakeLock();
		startLocationUpdates();
		startConnectionMonitoring();
		loadAppVersion();
		initNotificationManager();
        initWidgetManager();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only reloads preferences and the selected server; it does not start a test.
		// loadPreferences also clears the running and stopRequested flags.
		Log.d(getClass().getName(), "Start Command received: " + intent + " --> flag=" + flags + " startId=" + startId);
		loadPreferences();
		// START_STICKY asks the system to recreate the service if its process is killed, which
		// runs onCreate again and restarts the wake lock, location updates and connection
		// monitoring.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
        // currentInstance is cleared first so setStopToken no longer sends events through a
        // service that is going away; location updates, connection monitoring and the wake lock
        // are released after the superclass call.
        currentInstance = null;
		super.onDestroy();
		stopLocationUpdates();
		stopConnectionMonitoring();
		releaseWakeLock();
	}

	@Override
	public boolean stopService(Intent intent) {
		// Handles a stop request made on this service object. When the action matches and a test
		// is running, it releases location and connection monitoring, raises the stop flag (which
		// also sends event 2005 while currentInstance is still set) and replaces the notification,
		// but returns true without stopping the service: the test thread notices the flag,
		// finishes its cleanup and calls stopSelf.
		Log.d(getClass().getName(), "Stop was called: " + intent);

		if (SERVICE_ACTION.equals(intent.getAction()) && isRunning()) {
			stopLocationUpdates();
			stopConnectionMonitoring();
            setStopToken(true);
            currentInstance = null;

            // The notification reflects the last recorded state: NOT_STARTED, NOT_FINISHED and
            // STOPPED all show the canceled notification (2004), while DONE shows the finished one
            // (1357).
            if (testThread != null) {
                switch (testResult) {
                    case NOT_STARTED:
                        testThread.updateNotification(2004, true, null);
                        break;
                    case NOT_FINISHED:
                        testThread.updateNotification(2004, true, null);
                        break;
                    case STOPPED:
                        testThread.updateNotification(2004, true, null);
                        break;
                    case DONE:
                        testThread.updateNotification(1357, true, null);
                        break;
                    default:
                        break;
                }
            }

            return true;
		}
		// Any other action, or a matching action while no test is running, goes to the normal
		// Context behavior.
		return super.stopService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(getClass().getName(), "Someone tried to bind itself: " + intent);
		// Every client gets the same Messenger; binding alone does not subscribe a client to
		// events, it must still send message 1 with its own replyTo.
		return messenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A configuration change whose diff is exactly 128 is ignored; any other diff, including
		// one that combines 128 with other bits, is passed to the superclass.
		if (128 == getResources().getConfiguration().diff(newConfig))
			return;
		else
			super.onConfigurationChanged(newConfig);
	}


	//////////////////////////////////////////////////////////////////////
	// Stop handling /////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////

    /**
     * Flag indicating if the test thread is running
     */
    private static boolean running = false;

    /**
     * Flag used to stop the test thread.
     */
    private static boolean stopRequested = false;

    /**
     * The current Loop index
     */
    private static int currentLoop = 1;

    public static boolean isRunning() {
        return running;
    }

    public static boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * Method which stops the test thread
     * @param stop the stop flag
     */
    public static void setStopToken(boolean stop) {
        // Writes the shared stop flag that the test thread polls after each phase, between loops
        // and once per second while waiting. When an instance is running, event 2005 goes out
        // through sendEvent, which passes empty text and so delivers an int message with value 0.
        stopRequested = stop;
        if (currentInstance != null) {
            currentInstance.sendEvent(2005);
        }
    }

    public static int getCurrentLoop() {
        // currentLoop is 1-based; the scheduled run sets it for each loop, advances it before
        // waiting and resets it to 1 afterwards. updateNotification and the MobileDescription read
        // it.
        return currentLoop;
    }

    

	//////////////////////////////////////////////////////////////////////
	// Wakelock handling /////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock = null;

    /**
     * The PowerManager is fetched once and kept; every call then replaces the wake lock through
     * setWakeLock(true).
     */
    private void acquireWakeLock() {
        if (powerManager == null) {
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        }
        setWakeLock(true);
    }

    /**
     * With acquire true, any held lock is released before a new one is created, so the field never
     * leaves an older held lock behind; with false the current lock is released if held and the
     * field keeps the released object.
     */
    @SuppressLint("Wakelock")
    private void setWakeLock(boolean acquire) {
        if (acquire) {
            if (wakeLock != null) {
                if (wakeLock.isHeld())
                    wakeLock.release();
            }

            // SCREEN_DIM_WAKE_LOCK keeps the screen on at low brightness and ACQUIRE_CAUSES_WAKEUP
            // turns it on when acquired, so the device stays awake through measurements.
            wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, TestService.class.getSimpleName());
            // Acquired without a timeout, so it stays held until setWakeLock(false) or the next
            // acquire releases it.
            wakeLock.acquire();
        } else {
            if (wakeLock != null) {
                if (wakeLock.isHeld())
                    wakeLock.release();
            }
        }
    }

    private void acquireWakeLockIfScreenOff() {
        // Called before each test and each later phase. While the screen is on the existing lock
        // is left as it is; when the screen is off a fresh lock is taken, which also turns the
        // screen on.
        if (!powerManager.isScreenOn()) {
            setWakeLock(true);
        }
    }

    private void releaseWakeLock() {
        setWakeLock(false);
    }

	//////////////////////////////////////////////////////////////////////
	// GPS/Coordinate handling ///////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////

    private LocationManager locationManager;
    private final LocationTracker locationTracker = new LocationTracker();

    private void startLocationUpdates() {
        // The LocationManager is fetched lazily, so stopLocationUpdates can tell from its null
        // value that updates were never requested.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }
        setLocationUpdates(true);
    }

    private void stopLocationUpdates() {
        // Nothing to remove when updates were never started.
        if (locationManager == null)
            return;
        setLocationUpdates(false);
    }

    private void setLocationUpdates(boolean b) {
        // Turns the shared LocationTracker on or off for both the GPS and network providers. Each
        // provider is requested in its own try block, so a missing provider or a denied permission
        // for one still lets the other deliver fixes.
        final String gps = LocationManager.GPS_PROVIDER;
        final String network = LocationManager.NETWORK_PROVIDER;

        if (b) {
            try {
                // Fixes are delivered at most once per second (1000 ms) and only after a move of
                // at least 5 m, on the looper of the calling thread.
                locationManager.requestLocationUpdates(gps, (long) (1 * 1000) /*ms*/, 5.0f /*m*/, locationTracker);
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", gps, e.getMessage()), e);
            } catch(SecurityException e) {
                Log.e(getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", gps, e.getMessage()), e);
            }

            try {
                locationManager.requestLocationUpdates(network, (long) (1 * 1000) /*ms*/, 5.0f /*m*/, locationTracker);
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", network, e.getMessage()), e);
            } catch(SecurityException e) {
                Log.e(getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", gps, e.getMessage()), e);
            }

            try {
                locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getName(), String.format("Can't fetch last location from provider=[%s]. Message: %s", network, e.getMessage()), e);
            } catch(SecurityException e) {
                Log.e(getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", gps, e.getMessage()), e);
            }
        } else {
            try {
                // removeUpdates detaches the tracker from every provider at once, so one call
                // undoes both requests above.
                locationManager.removeUpdates(locationTracker);
            } catch(SecurityException e) {
                Log.e(getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", gps, e.getMessage()), e);
            }
        }
    }

    protected Location getLastKnownLocation() {
        // Picks a fix in a fixed order: the tracker's last update, then the GPS provider's cached
        // fix, then the network provider's. Each fallback runs only while location is still null,
        // and a provider that throws is logged and skipped, so null comes back when no source has
        // a fix.
        Location location = locationTracker.getLastLocation() != null ? locationTracker.getLastLocation() : null;
        if (location == null) {
            try {
                Location locationZ = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (locationZ != null)
                    location = locationZ;
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getName(), String.format("Can't fetch last location from provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
            } catch(SecurityException e) {
                Log.e(getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
            }
        }

        if (location == null) {
            try {
                Location locationZ = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (locationZ != null)
                    location = locationZ;
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getName(), String.format("Can't fetch last location from provider=[%s]. Message: %s", LocationManager.NETWORK_PROVIDER, e.getMessage()), e);
            } catch(SecurityException e) {
                Log.e(getClass().getName(), String.format("Can't request location updates for provider=[%s]. Message: %s", LocationManager.GPS_PROVIDER, e.getMessage()), e);
            }
        }

        return location;
    }

    protected DoubleLocation getCurrentLocation() {
        Location location = getLastKnownLocation();

        // Always returns a DoubleLocation, never null; when no fix exists its fields are left
        // unset, and callers still read and format its latitude and longitude.
        DoubleLocation dl = new DoubleLocation();
        if (location != null) {
            // The stored time is the moment of this call, not the time of the fix; altitude is
            // copied only when the fix has one.
            dl.setTime(System.currentTimeMillis());
            dl.setLongitude(location.getLongitude());
            dl.setLatitude(location.getLatitude());
            if (location.hasAltitude()) {
                dl.setAltitude(location.getAltitude());
            }
            dl.setAccuracy(location.getAccuracy());
        }
        return dl;
    }

    /**
     * Listener shared by both providers. lastLocation always follows the newest update, while
     * locationHistory collects fixes only between setRecording(true) and setRecording(false);
     * runTest clears the history before a test and copies it into the result afterwards.
     */
    @SuppressWarnings("unused")
    private class LocationTracker implements LocationListener {
        private Location lastLocation = null;
        private boolean recording = false;
        private final List<Location> locationHistory = new ArrayList<Location>();

        public Location getLastLocation() {
            return lastLocation;
        }

        public void setRecording(boolean recording) {
            this.recording = recording;
        }

        public List<Location> getLocationHistory() {
            return locationHistory;
        }

        public void clearHistory() {
            locationHistory.clear();
        }

        @Override
        public void onLocationChanged(Location location) {
            // Null updates are never added to the history, but they do overwrite lastLocation
            // below.
            if (recording && location != null) {
                locationHistory.add(location);
            }
            lastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

    }

	//////////////////////////////////////////////////////////////////////
	// Connection/Network handling ///////////////////////////////////////
	//////////////////////////////////////////////////////////////////////

    private ConnectionHelper connectionHelper = null;
    /**
     * Handler registered with the ConnectionHelper; all its callbacks are empty, so the service
     * does not react to changes and instead reads the helper's current values when it needs them.
     */
    private ConnectionHelper.ChangeHandler connectionChangeHandler = new NoOpChangeHandler();

    private void startConnectionMonitoring() {
        // The helper is created and given the handler only once and is never set back to null,
        // which is why runTest calls it without null checks. Later calls, including the one in
        // message 8, only start it again.
        if (connectionHelper == null) {
            connectionHelper = new ConnectionHelper(this);
            connectionHelper.addChangeHandler(connectionChangeHandler);
        }
        connectionHelper.start();
    }

    private void stopConnectionMonitoring() {
        if (connectionHelper == null) {
            return;
        }
        // The handler is removed but the helper object is kept, so a later
        // startConnectionMonitoring restarts the same helper without adding the handler again.
        connectionHelper.removeChangeHandler(connectionChangeHandler);
        connectionHelper.stop();
    }

    //////////////////////////////////////////////////////////////////////
    // External info /////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////

    /**
     * The name of the app version
     */
    private String appVersionName = "?";

    /**
     * The revision number of the app version
     */
    private String appVersionCode = "0";

    /**
     * Method to load the app version name and revision
     */
    private void loadAppVersion() {
        // On failure the fields keep their defaults "?" and "0"; runTest parses appVersionCode
        // with Long.parseLong and uses 0 if that fails.
        try {
            PackageInfo info;
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionName = info.versionName;
            appVersionCode = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(getClass().getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * Returns the last non-loopback IPv4 address of the device's network interfaces
     */
    private String getLocalIpAddress() {
        String ipAddress = "";
        try {
            // Walks every address of every interface; a later match overwrites an earlier one, so
            // the result depends on enumeration order. An empty string comes back when nothing
            // qualifies, and a SocketException keeps whatever was found before it.
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    if (address == null || address.isLoopbackAddress() || address instanceof Inet6Address) {
                        continue;
                    }
                    // Only non-null, non-loopback IPv4 addresses reach this line; any slash in the
                    // text form is removed.
                    ipAddress = address.getHostAddress().replaceAll("/", "");
                }
            }
        } catch (SocketException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        }
        return ipAddress;
    }


	//////////////////////////////////////////////////////////////////////
	// Widget management /////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////

	private AppWidgetManager appWidgetManager;

    private void initWidgetManager() {
        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(this);
        }
    }

    private Set<Integer> getWidgetIds() {
        Set<Integer> widgetIds = new HashSet<Integer>();
        // Collects the ids of every placed MainWidgetProvider widget; the set drops duplicates
        // before they reach updateWidgetViews.
        ComponentName thisWidget = new ComponentName(getApplicationContext(), MainWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int id : appWidgetIds) {
            widgetIds.add(id);
        }
        return widgetIds;
    }

    private void notifyWidgets(int event, Object... params) {
        // Widget ids are looked up again on every call, so widgets added or removed during a test
        // are picked up. The event codes are the same ones sent to bound clients.
        MainWidgetProvider.updateWidgetViews(getApplicationContext(), appWidgetManager, getWidgetIds(), event, params);
    }

	//////////////////////////////////////////////////////////////////////
	// Notification management ///////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////

	private NotificationManager notificationManager;

    private void initNotificationManager() {
        // Fetched once; updateNotification posts through it directly.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
    }

    //////////////////////////////////////////////////////////////////////
	// The test thread ///////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////

    /**
     * Enums which describes the TestResult
     */
    public enum TestResult {
        /**
         * testResult starts as NOT_STARTED, becomes NOT_FINISHED when the test thread begins its
         * run, and ends as STOPPED or DONE; stopService and message 2 read it to choose the final
         * notification.
         */
        NOT_STARTED, NOT_FINISHED, STOPPED, DONE
    }

    /*
     * The currently running service. Other parts of the system should listen
     * to the messages to identify the actual test result state.
     * 
     * We still store the TestService itself, to stop the Thread from another
     * place.
     */
    private static TestService currentInstance;

    /**
     * The Test result status
     */
    private TestResult testResult = TestResult.NOT_STARTED;

    /**
     * Test Thread, on which is at most one Thread running
     */
    private MeasurementThread testThread = null;


    /**
     * Method which returns the test result
     *
     * @return the result of the last test
     */
    public TestResult getResult() {
        return testResult;
    }

    /**
     * Method which starts the test on a new thread
     */
    private void startTest() {
        // Preferences are reloaded before the flag is set because loadPreferences clears running;
        // in the opposite order running would stay false until the thread reaches its own
        // assignment, and a second start message in that gap would launch another thread.
        loadPreferences();
        // Set before the thread starts, so a second start command is ignored while it starts.
        running = true;
        currentInstance = this;
        // A new thread is created on every start; the field keeps only the latest one, which
        // stopService and message 2 use for notifications.
        testThread = new MeasurementThread();
        testThread.start();
    }
    

    /**
     * Runs one test or a scheduled series of tests off the main thread, reporting through client
     * messages, widgets and a single notification. Its run method ends by releasing the wake lock,
     * location updates and connection monitoring and calling stopSelf.
     */
    private class MeasurementThread extends Thread {

        private final int bufferSize = 16;
        private final int chunkSize = bufferSize;

        /**
         * Opens the main activity from every notification built by updateNotification;
         * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
         * 0.
         */
        private PendingIntent pendingIntent = null;

        /**
         * One listener reused for the download and upload phases; reset switches its phase and
         * clears its samples before each.
         */
        private final ResultListener resultListener = new ResultListener();

        private MeasurementThread() {
            // The activity is chosen from the app UI preference: the phone activity for the phone
            // value, the tablet activity for either tablet value.
            String appUI = PreferenceHelper.getAppUI(TestService.this);
            Intent mainIntent = null;
            if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_PHONE.getValue().equals(appUI)) {
                mainIntent = new Intent(TestService.this, PhoneMainActivity.class);
            } else if (SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET.getValue().equals(appUI) || SpeedTestConstants.AppUIType.PREF_DEFAULT_UI_TABLET_PORT.getValue().equals(appUI)) {
                mainIntent = new Intent(TestService.this, TabletMainActivity.class);
            }
            pendingIntent = PendingIntent.getActivity(TestService.this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        @Override
        public void run() {
            // A user id of 0 or -1 means none is known yet, so one is fetched with the device id,
            // or with an empty string when there is no connection helper.
            if (-1 == userId || 0 == userId) {
                Log.d(getClass().getName(), "Get User Id");
                userId = PreferenceHelper.fetchUserId(TestService.this, connectionHelper != null ? connectionHelper.getDeviceId() : "");
            }

            Log.d(getClass().getName(), "duration: " + schedulerDuration + " ");

            //reset measurement;
            resetResults();

            // Clients, widgets and the notification are cleared and then put into the
            // initialization state; event 1357 with false tells them the test is not finished.
            updateNotification(-1, false, null);
            notifyWidgets(1357, false);
            notifyWidgets(1367, "");
            notifyWidgets(1368, "");
            notifyWidgets(1369, "");
            // running is set again although startTest already set it, and testResult moves to
            // NOT_FINISHED, so a stop from here on shows the canceled notification.
            running = true;
            testResult = TestResult.NOT_FINISHED;
            sendBooleanEvent(1357, false);
            sendStringEvent(1347, getResources().getString(R.string.testphase_init));
            updateNotification(-1, false, null);
            notifyWidgets(1357, false);
            notifyWidgets(1347, getResources().getString(R.string.testphase_init));

            // Two one-second pauses before the first test; an interrupt only cuts the current
            // pause short.
            for (int i = 0; i < 2; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.d(getClass().getSimpleName(), e.getMessage(), e);
                }
            }


            /**
             * Multi-Run flag, which indicates if the current Test Run is planned as Multi-Run or not.
             */
            if (scheduleMode && !stopRequested) {
                // calculate multi-run interval in milliseconds
                final int sInt = schedulerDuration / numberOfLoops * 60 * 1000;
                // sInt is the spacing between loop starts in milliseconds: schedulerDuration /
                // numberOfLoops minutes, with the integer division done before scaling. For 60
                // minutes and 20 loops it is 3 * 60 * 1000 = 180000. For 60 minutes and 8 loops it
                // is 7 minutes, or 420000. numberOfLoops is at least 1 (loadPreferences).
                Log.d(getClass().getName(), "interval: " + sInt + " ");
                Log.d(getClass().getName(), "Multi-Run interval: " + sInt);

                // start multi-run tests
                long testDate;
                // Tracks which power message was sent last: true means power is on (the start
                // state, or after arg1 1), false means the off message (arg1 0) has gone out. The
                // two messages therefore alternate and never repeat.
                boolean tmpSmsSent = true;
                // Runs up to numberOfLoops tests and leaves early on a stop request; i is 1-based
                // to match currentLoop.
                for (int i = 1; i <= numberOfLoops && !stopRequested; i++) {
                    // testDate marks the start of this loop; the next loop is due sInt
                    // milliseconds later no matter how long the test took.
                    testDate = System.currentTimeMillis();
                    currentLoop = i;
                    Log.d(getClass().getName(), "Start Multi-Run at: " + testDate
                            + " loop: " + currentLoop + " loop-count:" + numberOfLoops);

                    // start test
                    boolean res = false;
                    // Clients, the notification and widgets are told a test is starting (2003
                    // true) and, after runTest, that it ended (2003 false), even when runTest
                    // threw.
                    sendBooleanEvent(2003, true);
                    updateNotification(2003, true, null);
                    notifyWidgets(2003, true);

                    // Any exception from runTest is logged and treated as an unsuccessful run, so
                    // one failing loop does not end the series.
                    try {
                        res = runTest();
                    } catch (Exception e) {
                        Log.e(getClass().getName(), "#runTest() returned with an exception!", e);
                    }

                    sendBooleanEvent(2003, false);
                    updateNotification(2003, false, null);
                    notifyWidgets(2003, false);

                    // calculate wait time
                    long startTimeInterval = testDate + sInt;
                    long dateNow = System.currentTimeMillis();
                    // Seconds left until the next loop start, truncated. For example with sInt
                    // 420000 and a test that took 40 s, startTimeInterval minus now is 380000 ms,
                    // giving 380.
                    long timeLeft = (startTimeInterval - dateNow) / 1000;

                    // With three minutes or more to wait, message 8 with arg1 0 is sent to the
                    // service's own handler, which stops location updates and releases the wake
                    // lock for the wait. In the example above 380 is at least 180, so it is sent;
                    // with sInt 180000 and a 40 s test, 140 is below 180 and power stays on.
                    if ((timeLeft >= 180) && tmpSmsSent) {
                        try {
                            Message message = new Message();
                            message.what = 8;
                            message.arg1 = 0;
                            messenger.send(message);
                            tmpSmsSent = false;
                        } catch (RemoteException e) {
                            Log.e(getClass().getName(), e.getMessage(), e);
                        }
                    }

                    // An unsuccessful test adds one extra second before the stop check and the
                    // wait.
                    if (!res) {
                        Log.e(getClass().getName(), "The last #runTest() call was not succesfull - waiting for one second...");
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.d(getClass().getSimpleName(), e.getMessage(), e);
                        }
                    }

                    // A stop request ends the series before any waiting.
                    if (stopRequested) {
                        break;
                    }

                    // No wait follows the last loop. currentLoop already holds the next loop
                    // number during the wait, so the notification subtext counts ahead.
                    if (i != numberOfLoops) {
                        currentLoop = i + 1;
                        Log.d(getClass().getName(),
                                "date: " + System.currentTimeMillis() + " start: " + testDate + " start + int: "
                                        + startTimeInterval);
                        // show wait
                        updateNotification(1347, true, getString(R.string.testphase_wait));
                        // wait
                        while (System.currentTimeMillis() < startTimeInterval) {
                            // The wait polls once per second, so a stop request ends it within
                            // about a second. If the test overran the interval, the while
                            // condition is already false and the next loop starts at once.
                            if (stopRequested) {
                                break;
                            }
                            timeLeft = (startTimeInterval - System.currentTimeMillis()) / 1000;
                            // Once 30 seconds or less remain and power was switched off, message 8
                            // with arg1 1 restarts location updates and takes a new wake lock, so
                            // positions are fresh when the next test begins.
                            if ((timeLeft <= 30) && !tmpSmsSent) {
                                try {
                                    Message message = new Message();
                                    message.what = 8;
                                    message.arg1 = 1;
                                    messenger.send(message);
                                    tmpSmsSent = true;
                                } catch (RemoteException e) {
                                    Log.e(getClass().getName(), e.getMessage(), e);
                                }
                            }
                            // The countdown text goes to clients and widgets every second; the
                            // notification keeps the fixed wait text set before the loop.
                            String msg = String.format(getResources().getString(R.string.schedulerWait), timeLeft);
                            sendStringEvent(1347, msg);
                            notifyWidgets(1347, msg);
                            Log.v(getClass().getName(), "Multi-Run wait: " + timeLeft);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Log.d(getClass().getSimpleName(), e.getMessage(), e);
                            }
                        }
                    }

                    // Event 1436 carries no content and is sent after each loop, including one
                    // that ended by a stop without waiting.
                    sendEvent(1436);
                }
                // Restores the default loop number once the series ends or breaks.
                currentLoop = 1;
            } else { // Single-Run
                // Single run: used when scheduler mode is off, and also when a stop was requested
                // before a scheduled series could begin.
                Log.d(getClass().getName(), "Start Single-Run");
                boolean res = false;
                sendBooleanEvent(2003, true);
                updateNotification(2003, true, null);
                notifyWidgets(2003, true);

                try {
                    res = runTest();
                } catch (Exception e) {
                    Log.e(getClass().getName(), "#runTest() returned with an exception!", e);
                }

                sendBooleanEvent(2003, false);
                updateNotification(2003, false, null);
                notifyWidgets(2003, false);

                if (!res) {
                    Log.e(getClass().getName(), "The last #runTest() call was not succesfull.");
                }
            }

            // The final state depends only on the stop flag, not on whether the tests succeeded: a
            // stopped run shows the canceled state, any other ends as DONE.
            if (stopRequested) {
                sendBooleanEvent(2004, true);
                updateNotification(2004, true, null);
                notifyWidgets(2004, true);
                testResult = TestResult.STOPPED;
            } else {
                updateNotification(1357, true, null);
                testResult = TestResult.DONE;
            }


            // send final events to Activity and released Wakelock
            sendFinalEvents();
            // Widgets get the finished state after the clients' final events.
            notifyWidgets(1357, true);

            // set running flag to false
            running = false;

            // With running false, message 3 can start a new test; the stop flag is cleared so
            // isStopRequested reports false once the run is over.
            stopRequested = false;

            // The wake lock, location updates and connection monitoring started in onCreate are
            // released before the service asks to stop itself.
            releaseWakeLock();
            stopLocationUpdates();
            stopConnectionMonitoring();

            stopSelf();
        }

        /**
         * Builds and posts the service's notification for an event code, using the same codes as
         * the client events: -1 initialization, 2003 test start or end, 1357 finished, 2004
         * canceled, 1347 phase text. Every variant is posted with id 69, so each call replaces the
         * previous one.
         */
        private void updateNotification(int event, boolean result, String message) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(TestService.this)
                    .setSmallIcon(R.drawable.dorlavo_notification_play)
                    .setLargeIcon(BitmapFactory.decodeResource(TestService.this.getResources(), R.drawable.icon_v3))
                    .setContentIntent(pendingIntent);

            // In scheduler mode the subtext shows loop progress, for example 3/20 for loop 3 of 20
            // runs; with 1500 or more runs the R.string.infinity text replaces the count.
            if (PreferenceHelper.getSchedulerMode(TestService.this)) {
                int loopCount = getCurrentLoop();
                int countLoops = PreferenceHelper.getSchedulerRuns(TestService.this);
                if (countLoops < 1500) {
                    builder.setSubText(String.format("%d/%d", loopCount, countLoops));
                } else {
                    builder.setSubText(String.format("%d/%s", loopCount, TestService.this.getString(R.string.infinity)));
                }
            }

            Notification notification = null;
            switch (event) {
                case -1:
                    notification = builder
                            .setContentTitle(TestService.this.getString(R.string.lastMeasurement))
                            .setContentText(TestService.this.getString(R.string.testphase_init))
                            .build();
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    break;
                case 2003:
                    if (result) {
                        // While a test runs its id is not yet stored, because runTest writes
                        // newTestId to preferences only at the end, so the title shows the stored
                        // test id plus one, which is the id the running test will get.
                        final String test = TestService.this.getString(R.string.test_format,
                                PreferenceHelper.getSeriesId(TestService.this),
                                PreferenceHelper.getTestId(TestService.this) + 1);
                        notification = builder
                                .setContentTitle(TestService.this.getString(
                                        R.string.testRunDialog_title_id, test))
                                .setContentText(TestService.this.getString(R.string.three_dots))
                                .build();
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    } else {
                        // After a test the stored id already belongs to the finished test, so no
                        // increment is added.
                        final String textId = TestService.this.getString(R.string.test_format,
                                PreferenceHelper.getSeriesId(TestService.this),
                                PreferenceHelper.getTestId(TestService.this));

                        notification = builder
                                .setSmallIcon(R.drawable.dorlavo_notification)
                                .setContentTitle(TestService.this.getString(R.string.lastMeasurement_done, textId))
                                .setContentText("")
                                .build();
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    }
                    break;
                case 1357:
                    if (result) {
                        final String textId = TestService.this.getString(R.string.test_format,
                                PreferenceHelper.getSeriesId(TestService.this),
                                PreferenceHelper.getTestId(TestService.this));

                        notification = builder
                                .setSmallIcon(R.drawable.dorlavo_notification)
                                .setContentTitle(TestService.this.getString(R.string.lastMeasurement_done, textId))
                                .setContentText("")
                                .build();
                        // Unlike the other cases the flags are assigned rather than combined, so
                        // this finished notification carries only FLAG_AUTO_CANCEL.
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                    }
                    break;
                // The canceled notification ignores result and message.
                case 2004:
                    notification = builder
                            .setSmallIcon(R.drawable.dorlavo_notification)
                            .setContentTitle(TestService.this.getString(R.string.lastMeasurement_canceled))
                            .setContentText("")
                            .build();
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    break;
                case 1347:
                    // result selects the title: true uses the finished title with the stored id
                    // (the scheduled wait uses this), false the running title with the next id
                    // (each measurement phase uses this); message becomes the body text.
                    if (result) {
                        final String textId = TestService.this.getString(R.string.test_format,
                                PreferenceHelper.getSeriesId(TestService.this),
                                PreferenceHelper.getTestId(TestService.this));

                        notification = builder
                                .setContentTitle(TestService.this.getString(R.string.lastMeasurement_done, textId))
                                .setContentText(message)
                                .build();
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    } else {
                        final String test = TestService.this.getString(R.string.test_format,
                                PreferenceHelper.getSeriesId(TestService.this),
                                PreferenceHelper.getTestId(TestService.this) + 1);
                        notification = builder
                                .setContentTitle(TestService.this.getString(R.string.testRunDialog_title_id, test))
                                .setContentText(message)
                                .build();
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    }
                    break;
                default:
                    break;
            }

            // A fixed id keeps this as one notification that is updated in place rather than a
            // growing list.
            notificationManager.notify(69, notification);
        }

        /**
         * Maps the helper's state to a short name: the mobile subtype value for a mobile
         * connection with a known subtype, the upper-cased base value for other known base types,
         * and "unknown" otherwise or when no helper or base state exists.
         */
        private String getConnectionTypeName() {
            String iConnType = "unknown";
            if (connectionHelper != null) {
                ConnectionHelper.BaseNetworkConnection baseNetworkConnection = connectionHelper.getBaseNetworkConnection();
                if (baseNetworkConnection != null) {
                    switch (baseNetworkConnection) {
                        case MOBILE:
                            ConnectionHelper.MobileNetworkConnection mobileNetworkConnection = connectionHelper.getMobileNetworkConnection();
                            if (mobileNetworkConnection != null && ConnectionHelper.MobileNetworkConnection.UNKNOWN != mobileNetworkConnection) {
                                iConnType = mobileNetworkConnection.getValue();
                            }
                            break;
                        case UNKNOWN:
                            break;
                        default:
                            // Locale.ENGLISH keeps the upper-casing independent of the device
                            // locale, which matters because runTest compares these names with
                            // "WIFI".
                            iConnType = baseNetworkConnection.getValue().toUpperCase(Locale.ENGLISH);
                    }
                }
            }
            return iConnType;
        }

        /**
         * Returns the cell id matching the mobile network generation, or -1 if unknown
         */
        private int getCellId(ConnectionHelper.MobileConnectionInfo info) {
            // The cell id comes from the raw cid according to network generation: 2G uses it
            // unchanged, 3G passes it through ConnectionHelper.getLowerWord and 4G through
            // ConnectionHelper.dropLowByte. Missing info, a null cid or any other generation gives
            // -1.
            int cellId = -1;
            if (info != null && info.getMobileNetworkConnection() != null) {
                // The detailed subtype is first reduced to a generation; a null generation also
                // gives -1.
                ConnectionHelper.SimpleMobileNetworkConnection connection = ConnectionHelper.SimpleMobileNetworkConnection.fromMobileNetworkConnection(info.getMobileNetworkConnection());
                if (connection != null) {
                    switch (connection) {
                        case _2G:
                            return info.getCid() != null ? info.getCid().intValue() : cellId;
                        case _3G:
                            return info.getCid() != null ? ConnectionHelper.getLowerWord(info.getCid().intValue()) : cellId;
                        case _4G:
                            return info.getCid() != null ? ConnectionHelper.dropLowByte(info.getCid().intValue()) : cellId;
                        default:
                            break;
                    }
                }
            }
            return -1;
        }

        /**
         * Receives intermediate data rates from the download and upload measurements, forwards
         * each to clients as event 14 or 15 with its sample index, and keeps the raw values and
         * the connection types seen for the details record.
         */
        private class ResultListener implements MeasurementListener {

            // Params
            private int testType = -1;
            /**
             * Raw sample values in arrival order, including negative ones, which are clamped only
             * in what clients receive.
             */
            private final List<Long> samples = new ArrayList<Long>();
            /**
             * Index sent with each sample; counts from 0 again after every reset.
             */
            private long sampleCount = 0;
            /**
             * A TreeSet, so names come out sorted and each appears once.
             */
            private final Set<String> connectionTypes = new TreeSet<String>();

            /**
             * Called before each measurement starts. testType 1 maps samples to event 14 and 2 to
             * event 15; any other value forwards nothing but still records samples and connection
             * types.
             */
            public void reset(int testType) {
                this.testType = testType;
                samples.clear();
                sampleCount = 0;
                connectionTypes.clear();
            }

            public Set<String> getConnectionTypes() {
                return connectionTypes;
            }

            @Override
            public void onIntermediateResult(long value) {
                Log.d(getClass().getName(),
                        "Current Result: " + SpeedFormatter.format(getApplicationContext(), value));

                switch (testType) {
                    case 1:
                        // Negative rates go out as 0; for example a third sample of -5 is sent as
                        // [2, 0].
                        sendLongEvent(14, sampleCount, value > 0 ? value : 0);
                        break;
                    case 2:
                        sendLongEvent(15, sampleCount, value > 0 ? value : 0);
                        break;
                    default:
                        break;
                }
                samples.add(value);
                sampleCount++;
                // The connection type is sampled with every rate update, so a change during the
                // measurement shows up in the set.
                if (connectionHelper != null) {
                    connectionTypes.add(getConnectionTypeName());
                }
            }

            public String getGraphData() {
                // Joins the samples with the separator resource and no trailing separator; samples
                // 10, 20, 30 with separator s give 10s20s30, and no samples give an empty string.
                String separator = getString(R.string.details_graphData_separator);
                StringBuilder graphDataBuilder = new StringBuilder();
                for (int i = 0; i < samples.size(); i++) {
                    graphDataBuilder.append(samples.get(i));
                    if (i + 1 < samples.size()) {
                        graphDataBuilder.append(separator);
                    }
                }
                return graphDataBuilder.toString();
            }
        }

        /**
         * Method which executes the test
         * First "describes" the objects, which store the results
         * Second it executes the test
         * Third it gets the networkinterfaces and describes them
         * At last it uploads the result and stores the Test-Result in the DB
         * @return false, if no client was connected or the result could not be sent
         */
        private boolean runTest() {
            // [a] describe
            final Context ctx = getApplicationContext();
            // Collects named values for the details table; it is inserted into the database at the
            // end, linked to the result row.
            TestDetails iTestDetails = new TestDetails();

            // Location and connection snapshots taken at the start and end of each phase; they
            // become the LogEntry list of the uploaded result.
            List<MobileIntervalLog> mobileIntervalLogList = new ArrayList<MobileIntervalLog>();

    		// Test ids stay below 32767: when the next id would reach it, a new series begins and
    		// the test counter restarts. For example testId 32766 gives 32767, so seriesId goes up
    		// by one and testId becomes 0, making this test's id 1. Both values are saved right
    		// away.
    		if (testId + 1 >= 32767) {
    			seriesId++;
    			testId = 0;
    			PreferenceHelper.setSeriesId(TestService.this, seriesId);
    			PreferenceHelper.setTestId(TestService.this, testId);
    		}
    		
            // Start time of the test, stored on the result; the details record later gets its own
            // end timestamp.
            final long testTimestamp = System.currentTimeMillis();
        	
    		// The id this test will carry; testId itself is advanced only after the result is
    		// stored.
    		final int newTestId = testId + 1;

            // check if messenger client is already connected. Otherwise waiting until client connection is established
            boolean messengerClientNotConnected = true;
            final int waitDuration = 100; // 100 milliseconds
            int waitLimit = 10;
            // Waits for a registered client with up to 11 checks, each after a 100 ms sleep, so
            // about 1.1 s in all. Without any client, or when a sleep is interrupted, false is
            // returned and nothing is measured or stored.
            for (int i = 0; i <= waitLimit; i++) {
                try {
                    Thread.sleep(waitDuration);
                } catch (InterruptedException e) {
                    Log.e(getClass().getName(), "Could not get messenger client ...", e);
                    return false;
                }
                if (messengers.size() > 0) {
                    messengerClientNotConnected = false;
                    break;
                }
            }
            if (messengerClientNotConnected) {
                return false;
            }

            // The wake lock is renewed before the test and before each later phase if the screen
            // went off.
            acquireWakeLockIfScreenOff();

            // init UI
            sendBooleanEvent(1357, false);
            sendStringEvent(1347, getResources().getString(R.string.testphase_init));
            updateNotification(-1, false, null);
            notifyWidgets(1357, false);
            notifyWidgets(1347, getResources().getString(R.string.testphase_init));

            // Setup Up/Down stream count
            Log.v(getClass().getName(), "Current Stream Count (Up/Down): " + downloadStreamCount + "/" + uploadStreamCount);

            // The local IPv4 address is used both for the measurement subscription and when
            // uploading or writing the result.
            String localIP = getLocalIpAddress();

            // setup configuration
            MeasurementConfiguration config = new MeasurementConfiguration();
            config.setSubscriptionIp(localIP);

            // General configuration
            config.setImportInterval(100L);
            config.setMeasurementServiceUpdates(500);
            config.setNumberOfParallelDownloadStreams(downloadStreamCount);
            config.setNumberOfParallelUploadStreams(uploadStreamCount);
            config.setReferenceServer(serverHostName);
            // Durations from preferences are in seconds and converted to milliseconds here, so the
            // default 5 becomes 5000.
            config.setDownloadDuration(downloadDuration * 1000 /*ms*/);
            config.setUploadDuration(uploadDuration * 1000 /*ms*/);
    		config.setTestId(newTestId);

            // port 8018 is not used
            ArrayList<Integer> testPortList = new ArrayList<Integer>(Arrays.asList(8008, 8009, 8010, 8011, 8012, 8013, 8014,
                    8015, 8016, 8017, 8019, 8020));
            config.setTestPortList(testPortList);
            config.setTestSeriesId(seriesId);
            config.setUserId(userId);
            config.setMeasurementByType(MeasurementByType.HOSTNAME);

            //Mobile...
            config.setServerMeasurement(true);

            // When the reference server name contains a fixed substring, UpcServiceTrigger is
            // asked to start a remote measurement (true here, false after the RTT phase to stop
            // it); a failed trigger is only logged and the test goes on.
            if (config.getReferenceServer().contains("upc")) {
                Log.v(getClass().getName(), "Start Remote Server Measurement for UPC");
                if (!UpcServiceTrigger.triggerRemoteMeasurement(config, true)) {
                    Log.v(getClass().getName(), "Could not start remote server measurement for UPC ...");
                }
            }

            // SpeedTestResult gathers the per-phase results, locations and connection types; its
            // connection type list grows by one or two entries per phase and is made unique near
            // the end.
            SpeedTestResult result = new SpeedTestResult(newTestId, seriesId);
            result.setUserLocation(userLocation);
            result.setTestServer(serverHostName);
            result.setTimestamp(testTimestamp);

            // 2. describe other information (from preferences)


            /*
             * We need the versionCode and package version information
             */
            long versionCode = 0;
            // appVersionCode holds text; a value that does not parse leaves versionCode at 0.
            try {
                versionCode = Long.parseLong(appVersionCode);
            } catch (NumberFormatException e) {
                Log.d(getClass().getSimpleName(), e.getMessage(), e);
            }

            iTestDetails.putLong("appVersionCode", versionCode);
            iTestDetails.putString("appVersion", appVersionName);
            iTestDetails.putLong("userId", userId);
            // testServerName and testServerDomain both receive the reference server name.
            iTestDetails.putString("testServerName", config.getReferenceServer());
            iTestDetails.putString("testServerDomain", config.getReferenceServer());

            iTestDetails.putLong("testTestId", newTestId);
            iTestDetails.putLong("testSeriesId", seriesId);
            // note duration is in seconds!
            iTestDetails.putLong("downloadDuration", downloadDuration);
            iTestDetails.putLong("uploadDuration", uploadDuration);

            // 3. setup the location tracker
            locationTracker.clearHistory();
            // Fixes arriving from here on are kept in the tracker's history; it was cleared just
            // before, so only this test's fixes are included.
            locationTracker.setRecording(true);

            // 4. fetch FCT value

            final String fctPhase = getResources().getString(R.string.testphase_fct);
            // Each phase follows the same pattern: announce the phase to clients, the notification
            // and widgets, log a start snapshot, run the measurement, log an end snapshot, then
            // report and store the values. A failure logs an end snapshot and marks the phase as
            // not done.
            sendStringEvent(1347, fctPhase);

            updateNotification(1347, false, fctPhase);
            notifyWidgets(1347, fctPhase);


            // Each phase flag stays true unless its block throws; the four flags are combined into
            // the success value at the end.
            boolean fctDone = true;
            try {
                // acquire decisive location...
                DoubleLocation fctLocationStart = getCurrentLocation();
                MobileIntervalLog mobileIntervalLogStart = MobileIntervalLog.create("FCTStart", getLastKnownLocation(), getConnectionTypeName(), connectionHelper.getMobileConnectionInfo());
                mobileIntervalLogList.add(mobileIntervalLogStart);
                // Log ids are 1-based positions in the list, set right after each add; in a full
                // test FCTStart gets 1, FCTEnd 2, DownloadStart 3, and so on up to RTTEnd at 8.
                mobileIntervalLogList.get(mobileIntervalLogList.size() - 1).setLogid(mobileIntervalLogList.size());

                // start measurement...
                TcpFirstConnectMeasurement fct = new TcpFirstConnectMeasurement(config);
                fct.prepareMeasurement();
                // The end location and the result are read right after runMeasurement returns, as
                // in every phase below.
                fct.runMeasurement();

                // acquire decisive location...
                DoubleLocation fctLocationEnd = getCurrentLocation();
                MobileIntervalLog mobileIntervalLogEnd = MobileIntervalLog.create("FCTEnd", getLastKnownLocation(), getConnectionTypeName(), connectionHelper.getMobileConnectionInfo());
                mobileIntervalLogList.add(mobileIntervalLogEnd);
                mobileIntervalLogList.get(mobileIntervalLogList.size() - 1).setLogid(mobileIntervalLogList.size());

                // obtain result
                TcpFirstConnectResult fctResult = fct.getResult();

                result.setFctResult(fctResult);

                result.getConnectionTypeList().add(getConnectionTypeName());
                result.setFctLocationStart(fctLocationStart);
                result.setFctLocationEnd(fctLocationEnd);

                final Context cntxt = TestService.this.getApplicationContext();
                // The first connect time is divided by 1,000,000 before it is formatted and
                // stored; the RTT values use the same factor.
                sendStringEvent(1374, TimeFormatter.format(cntxt, fctResult.getFirstConnectTime() / 1000000));

                // store FCT
                iTestDetails.putLong("fctResult", fctResult.getFirstConnectTime() / 1000000);
                // Locations are stored as latitude, the separator resource and longitude with six
                // decimals in English format; for example 47.5 and 8.25 give 47.500000, the
                // separator, then 8.250000.
                iTestDetails.putString("fctLocationStart",
                        String.format(Locale.ENGLISH, "%f%s%f", fctLocationStart.getLatitude(), getString(R.string.details_locationValue_separator), fctLocationStart.getLongitude()));

                iTestDetails.putString("fctLocationEnd",
                        String.format(Locale.ENGLISH, "%f%s%f", fctLocationEnd.getLatitude(), getString(R.string.details_locationValue_separator), fctLocationEnd.getLongitude()));

            } catch (PerformanceException e) {
                // The catch adds only an end snapshot, so an exception after the normal end
                // snapshot leaves two end entries for the phase, and one before it leaves a start
                // and one end entry.
                MobileIntervalLog mobileIntervalLogEnd = MobileIntervalLog.create("FCTEnd", getLastKnownLocation(), getConnectionTypeName(), connectionHelper.getMobileConnectionInfo());
                mobileIntervalLogList.add(mobileIntervalLogEnd);
                mobileIntervalLogList.get(mobileIntervalLogList.size() - 1).setLogid(mobileIntervalLogList.size());
                Log.e(getClass().getName(), "PerformanceException: " + e.getMessage(), e);
                fctDone = false;
            } catch (Exception e) {
                MobileIntervalLog mobileIntervalLogEnd = MobileIntervalLog.create("FCTEnd", getLastKnownLocation(), getConnectionTypeName(), connectionHelper.getMobileConnectionInfo());
                mobileIntervalLogList.add(mobileIntervalLogEnd);
                mobileIntervalLogList.get(mobileIntervalLogList.size() - 1).setLogid(mobileIntervalLogList.size());
                Log.e(getClass().getName(), "Other Exception: " + e.getMessage(), e);
                fctDone = false;
            }

            // A stop request ends the test here with true: nothing is uploaded or stored and
            // testId is not advanced. The same check follows every phase.
            if (stopRequested) {
                return true;
            }

            acquireWakeLockIfScreenOff();

            // 7. run the download test
            final String downloadPhase = getResources().getString(R.string.testphase_download);
            sendStringEvent(1347, downloadPhase);
            // 2037 tells clients the download is starting, before its samples arrive as event 14.
            sendBooleanEvent(2037, true);

            updateNotification(1347, false, downloadPhase);
            notifyWidgets(1347, downloadPhase);

            // bytes of the completed measurements, shown to the user
            long transferredBytes = 0;
            // bytes of the fully evaluated measurements, stored with the details
            long downloadedBytesTotal = 0;
            boolean downloadDone = true;

            try {
                DoubleLocation dlLocationStart = getCurrentLocation();

                MobileIntervalLog mobileIntervalLogStart = MobileIntervalLog.create("DownloadStart", getLastKnownLocation(), getConnectionTypeName(), connectionHelper.getMobileConnectionInfo());
                mobileIntervalLogList.add(mobileIntervalLogStart);
                mobileIntervalLogList.get(mobileIntervalLogList.size() - 1).setLogid(mobileIntervalLogList.size());

                result.getConnectionTypeList().add(getConnectionTypeName());
                TcpDownloadMeasurement dl = new TcpDownloadMeasurement(config);

                // Reset before attaching, so samples from an earlier test are dropped and
                // intermediate rates go out as event 14.
                resultListener.reset(1);
                dl.setDataRateListener(resultListener);

                dl.prepareMeasurement();
                dl.runMeasurement();

                DoubleLocation dlLocationEnd = getCurrentLocation();

                MobileIntervalLog mobileIntervalLogEnd = MobileIntervalLog.create("DownloadEnd", getLastKnownLocation(), getConnectionTypeName(), connectionHelper.getMobileConnectionInfo());
                mobileIntervalLogList.add(mobileIntervalLogEnd);
                mobileIntervalLogList.get(mobileIntervalLogList.size() - 1).setLogid(mobileIntervalLogList.size());

                result.getConnectionTypeList().add(getConnectionTypeName());

                // add the connection types seen while the download was running
                Set<String> connectionTypes = resultListener.getConnectionTypes();                
                // Connection types seen during the download are appended after the start and end
                // names, skipping ones already listed.
                for (String connType : connectionTypes) {
                    if (!result.getConnectionTypeList().contains(connType))                    	
                    	result.getConnectionTypeList().add(connType);
                }

                TcpDownloadResult dlResult = dl.getResult();

                result.setDownloadResult(dlResult);

                result.setDownloadLocationStart(dlLocationStart);
                result.setDownloadLocationEnd(dlLocationEnd);

                // Download bytes count toward the total shown to the user in event 1370.
                transferredBytes += dlResult.getAllTransferredBytes();

                // 1367 carries the average and 1371 the maximum, both formatted by SpeedFormatter;
                // widgets get only the average.
                sendStringEvent(1367, SpeedFormatter.format(getApplicationContext(), dlResult.getDataRateAvg()));
                sendStringEvent(1371, SpeedFormatter.format(getApplicationContext(), dlResult.getDataRateMax()));
                notifyWidgets(1367, SpeedFormatter.format(getApplicationContext(), dlResult.getDataRateAvg()));
                // store download
                iTestDetails.putLong("downloadAverage", dlResult.getDataRateAvg());
                iTestDetails.putLong("downloadMaximum", dlResult.getDataRateMax());
                iTestDetails.putLong("downloadedBytes", dlResult.getAllTransferredBytes());
                // Stream info is the number of stream results, the separator resource, then the
                // configured stream count, for example 3, the separator, then 4.
                iTestDetails.putString("downloadStreamInfo",
                        String.format(Locale.ENGLISH, "%d%s%s", dlResult.getStreamResults().size(), ctx.getString(R.string.streamInfo_separator), dlResult.getConfig().getNumberOfParallelDownloadStreams()));
                // deviceIP, externalIP and testServerIP come from the remote values of the
                // measurement configuration; the upload phase puts the same keys again with its
                // own values.
                iTestDetails.putString("deviceIP", dlResult.getConfig().getRemoteValues().getLocalIp4());
                iTestDetails.putString("externalIP", dlResult.getConfig().getRemoteValues().getPublicIp());
                iTestDetails.putString("testServerIP", dlResult.getConfig().getRemoteValues().getServerIp());
                // The graph data is read now because the listener is reset when the upload starts.
                iTestDetails.putString("downloadResults", resultListener.getGraphData());
                iTestDetails.putString("downloadLocationStart",
                        String.format(Locale.ENGLISH, "%f%s%f", dlLocationStart.getLatitude(), getString(R.string.details_locationValue_separator), dlLocationStart.getLongitude()));
                iTestDetails.putString("downloadLocationEnd",
                        String.format(Locale.ENGLISH, "%f%s%f", dlLocationEnd.getLatitude(), getString(R.string.details_locationValue_separator), dlLocationEnd.getLongitude()));

                // Log total bytes downloaded
                downloadedBytesTotal += dlResult.getAllTransferredBytes();

            } catch (PerformanceException e) {
                MobileIntervalLog mobileIntervalLogEnd = MobileIntervalLog.create("DownloadEnd", getLastKnownLocation(), getConnectionTypeName(), connectionHelper.getMobileConnectionInfo());
                mobileIntervalLogList.add(mobileIntervalLogEnd);
                mobileIntervalLogList.get(mobileIntervalLogList.size() - 1).setLogid(mobileIntervalLogList.size());
                Log.e(getClass().getName(), "PerformanceException: " + e.getMessage(), e);
                downloadDone = false;
            } catch (Exception e) {
                MobileIntervalLog mobileIntervalLogEnd = MobileIntervalLog.create("DownloadEnd", getLastKnownLocation(), getConnectionTypeName(), connectionHelper.getMobileConnectionInfo());
                mobileIntervalLogList.add(mobileIntervalLogEnd);
                mobileIntervalLogList.get(mobileIntervalLogList.size() - 1).setLogid(mobileIntervalLogList.size());
                Log.e(getClass().getName(), "Other Exception: " + e.getMessage(), e);
                downloadDone = false;
            }

            if (stopRequested) {
                return true;
            }

            acquireWakeLockIfScreenOff();

            // 8. run the upload test (separate measurements)
            final String uploadPhase = getResources().getString(R.string.testphase_upload);
            sendStringEvent(1347, uploadPhase);
            // 2038 marks the start of the upload, whose samples arrive as event 15.
            sendBooleanEvent(2038, true);

            updateNotification(1347, false, uploadPhase);
            notifyWidgets(1347, uploadPhase);

            boolean uploadDone = true;
            try {
                DoubleLocation upLocationStart = getCurrentLocation();

                MobileIntervalLog mobileIntervalLogStart = MobileIntervalLog.create("UploadStart", getLastKnownLocation(), getConnectionTypeName(), connectionHelper.getMobileConnectionInfo());
                mobileIntervalLogList.add(mobileIntervalLogStart);
                mobileIntervalLogList.get(mobileIntervalLogList.size() - 1).setLogid(mobileIntervalLogList.size());

                result.getConnectionTypeList().add(getConnectionTypeName());
                TcpUploadMeasurement up = new TcpUploadMeasurement(config);

                // Type 2 routes intermediate rates to event 15 and discards the download samples.
                resultListener.reset(2);
                up.setDataRateListener(resultListener);

                up.prepareMeasurement();
                up.runMeasurement();

                DoubleLocation upLocationEnd = getCurrentLocation();
                MobileIntervalLog mobileIntervalLogEnd = MobileIntervalLog.create("UploadEnd", getLastKnownLocation(), getConnectionTypeName(), connectionHelper.getMobileConnectionInfo());
                mobileIntervalLogList.add(mobileIntervalLogEnd);
                mobileIntervalLogList.get(mobileIntervalLogList.size() - 1).setLogid(mobileIntervalLogList.size());
                result.getConnectionTypeList().add(getConnectionTypeName());
                TcpUploadResult upResult = up.getResult();

                result.setUploadResult(upResult);

                result.setUploadLocationStart(upLocationStart);
                result.setUploadLocationEnd(upLocationEnd);

                // Upload bytes are added to both byte totals, just as the download bytes were.
                transferredBytes += upResult.getAllTransferredBytes();

                // show upload result
                if (upResult.getDataRateAvgServer() == 0) {
                    // When the server-side average is 0, the client-side average and maximum are
                    // shown and stored; otherwise the server-side pair is used for both display
                    // and storage.
                    sendStringEvent(1368, SpeedFormatter.format(getApplicationContext(), upResult.getDataRateAvg()));
                    notifyWidgets(1368, SpeedFormatter.format(getApplicationContext(), upResult.getDataRateAvg()));
                    sendStringEvent(1372, SpeedFormatter.format(getApplicationContext(), upResult.getDataRateMax()));
                    iTestDetails.putLong("uploadAverage", upResult.getDataRateAvg());
                    iTestDetails.putLong("uploadMaximum", upResult.getDataRateMax());
                } else {
                    sendStringEvent(1368, SpeedFormatter.format(getApplicationContext(), upResult.getDataRateAvgServer()));
                    sendStringEvent(1372, SpeedFormatter.format(getApplicationContext(), upResult.getDataRateMaxServer()));
                    // send to widget
                    notifyWidgets(1368, SpeedFormatter.format(getApplicationContext(), upResult.getDataRateAvgServer()));
                    iTestDetails.putLong("uploadAverage", upResult.getDataRateAvgServer());
                    iTestDetails.putLong("uploadMaximum", upResult.getDataRateMaxServer());
                }

                // store upload
                iTestDetails.putLong("uploadedBytes", upResult.getAllTransferredBytes());
                iTestDetails.putString("uploadStreamInfo",
                        String.format(Locale.ENGLISH, "%d%s%s", upResult.getStreamResults().size(), ctx.getString(R.string.streamInfo_separator), upResult.getConfig().getNumberOfParallelUploadStreams()));
                iTestDetails.putString("deviceIP", upResult.getConfig().getRemoteValues().getLocalIp4());
                iTestDetails.putString("externalIP", upResult.getConfig().getRemoteValues().getPublicIp());
                iTestDetails.putString("testServerIP", upResult.getConfig().getRemoteValues().getServerIp());
                iTestDetails.putString("uploadResults", resultListener.getGraphData());
                iTestDetails.putString("uploadLocationStart",
                        String.format(Locale.ENGLISH, "%f%s%f", upLocationStart.getLatitude(), getString(R.string.details_locationValue_separator), upLocationStart.getLongitude()));
                iTestDetails.putString("uploadLocationEnd",
                        String.format(Locale.ENGLISH, "%f%s%f", upLocationEnd.getLatitude(), getString(R.string.details_locationValue_separator), upLocationEnd.getLongitude()));

                // Log total bytes uploaded
                downloadedBytesTotal += upResult.getAllTransferredBytes();

            } catch (PerformanceException e) {
                MobileIntervalLog mobileIntervalLogEnd = MobileIntervalLog.create("UploadEnd", getLastKnownLocation(), getConnectionTypeName(), connectionHelper.getMobileConnectionInfo());
                mobileIntervalLogList.add(mobileIntervalLogEnd);
                mobileIntervalLogList.get(mobileIntervalLogList.size() - 1).setLogid(mobileIntervalLogList.size());
                Log.e(getClass().getName(), "PerformanceException: " + e.getMessage(), e);
                uploadDone = false;
            } catch (Exception e) {
                MobileIntervalLog mobileIntervalLogEnd = MobileIntervalLog.create("UploadEnd", getLastKnownLocation(), getConnectionTypeName(), connectionHelper.getMobileConnectionInfo());
                mobileIntervalLogList.add(mobileIntervalLogEnd);
                mobileIntervalLogList.get(mobileIntervalLogList.size() - 1).setLogid(mobileIntervalLogList.size());
                Log.e(getClass().getName(), "Other Exception: " + e.getMessage(), e);
                uploadDone = false;
            }

            if (stopRequested) {
                return true;
            }

            // 9. run the rtt test
            acquireWakeLockIfScreenOff();

            // The RTT phase has no rate listener and no start event; only its phase text is
            // announced.
            final String rttPhase = getResources().getString(R.string.testphase_rtt);
            sendStringEvent(1347, rttPhase);

            updateNotification(1347, false, rttPhase);
            notifyWidgets(1347, rttPhase);

            boolean rttDone = true;
            try {

                DoubleLocation rttLocationStart = getCurrentLocation();

                MobileIntervalLog mobileIntervalLogStart = MobileIntervalLog.create("RTTStart", getLastKnownLocation(), getConnectionTypeName(), connectionHelper.getMobileConnectionInfo());
                mobileIntervalLogList.add(mobileIntervalLogStart);
                mobileIntervalLogList.get(mobileIntervalLogList.size() - 1).setLogid(mobileIntervalLogList.size());
                result.getConnectionTypeList().add(getConnectionTypeName());
                TcpResponseTimeMeasurement rtt = new TcpResponseTimeMeasurement(config);

                rtt.prepareMeasurement();
                rtt.runMeasurement();

                DoubleLocation rttLocationEnd = getCurrentLocation();

                MobileIntervalLog mobileIntervalLogEnd = MobileIntervalLog.create("RTTEnd", getLastKnownLocation(), getConnectionTypeName(), connectionHelper.getMobileConnectionInfo());
                mobileIntervalLogList.add(mobileIntervalLogEnd);
                mobileIntervalLogList.get(mobileIntervalLogList.size() - 1).setLogid(mobileIntervalLogList.size());
                result.getConnectionTypeList().add(getConnectionTypeName());

                TcpRttResult rttResult = rtt.getResult();

                result.setRttResult(rttResult);

                result.setRttLocationStart(rttLocationStart);
                result.setRttLocationEnd(rttLocationEnd);

                // 1369 carries the average and 1373 the minimum; the shown and stored values all
                // use the factor of 1,000,000.
                sendStringEvent(1369, TimeFormatter.format(getApplicationContext(), rttResult.getRttAvg() / 1000000));
                sendStringEvent(1373, TimeFormatter.format(getApplicationContext(), rttResult.getRttMin() / 1000000));
                notifyWidgets(1369, TimeFormatter.format(getApplicationContext(), rttResult.getRttAvg() / 1000000));
                iTestDetails.putLong("rttAverage", rttResult.getRttAvg() / 1000000);
                iTestDetails.putLong("rttMinimum", rttResult.getRttMin() / 1000000);
                iTestDetails.putString("rttLocationStart",
                        String.format(Locale.ENGLISH, "%f%s%f", rttLocationStart.getLatitude(), getString(R.string.details_locationValue_separator), rttLocationStart.getLongitude()));
                iTestDetails.putString("rttLocationEnd",
                        String.format(Locale.ENGLISH, "%f%s%f", rttLocationEnd.getLatitude(), getString(R.string.details_locationValue_separator), rttLocationEnd.getLongitude()));

            } catch (PerformanceException e) {
                MobileIntervalLog mobileIntervalLogEnd = MobileIntervalLog.create("RTTEnd", getLastKnownLocation(), getConnectionTypeName(), connectionHelper.getMobileConnectionInfo());
                mobileIntervalLogList.add(mobileIntervalLogEnd);
                mobileIntervalLogList.get(mobileIntervalLogList.size() - 1).setLogid(mobileIntervalLogList.size());
                Log.e(getClass().getName(), "PerformanceException: " + e.getMessage(), e);
                rttDone = false;
            } catch (Exception e) {
                MobileIntervalLog mobileIntervalLogEnd = MobileIntervalLog.create("RTTEnd", getLastKnownLocation(), getConnectionTypeName(), connectionHelper.getMobileConnectionInfo());
                mobileIntervalLogList.add(mobileIntervalLogEnd);
                mobileIntervalLogList.get(mobileIntervalLogList.size() - 1).setLogid(mobileIntervalLogList.size());
                Log.e(getClass().getName(), "Other Exception: " + e.getMessage(), e);
                rttDone = false;
            }

            if (stopRequested) {
                return true;
            }

            // the port that the measurements chose
            iTestDetails.putLong("testServerPort", config.getTestPort());

            // Stops the remote measurement started before the first phase, under the same host
            // name condition.
            if (config.getReferenceServer().contains("upc")) {
                Log.v(getClass().getName(), "Stop Remote Server Measurement for UPC");
                if (!UpcServiceTrigger.triggerRemoteMeasurement(config, false)) {
                    Log.v(getClass().getName(), "Could not stop remote server measurement for UPC ...");
                }
            }

            // [c] expose
            // respond with result
            locationTracker.setRecording(stopRequested);
            // Every fix recorded since the test began is copied into the result before
            // calculateMovement runs; the velocity, distance, accuracy and distance duration
            // stored later are read from the result afterwards.
            result.getAllLocations().addAll(locationTracker.getLocationHistory());
            result.calculateMovement();

            if (result.getConnectionTypeList().isEmpty()) {
                iTestDetails.putString("connectionType", "n/a");
            }

            // Duplicates are removed while keeping first-seen order; for example X, X, WIFI, X
            // becomes X, WIFI.
            List<String> uniqueConnectionTypeListList = new ArrayList<String>();
            for (String connectionType : result.getConnectionTypeList()) {
                if (!uniqueConnectionTypeListList.contains(connectionType)) {
                    uniqueConnectionTypeListList.add(connectionType);
                }
            }

            StringBuilder connectionBuilder = new StringBuilder();
            // One distinct name gives WIFI (matched ignoring case) or Mobile(name), and that name
            // alone goes into the details.
            if (uniqueConnectionTypeListList.size() == 1) {
                if (uniqueConnectionTypeListList.get(0).equalsIgnoreCase("WIFI")) {
                    result.setConnectionType("WIFI");
                } else {
                    result.setConnectionType(String.format(Locale.ENGLISH, "Mobile(%s)", uniqueConnectionTypeListList.get(0)));
                }
                connectionBuilder.append(uniqueConnectionTypeListList.get(0));
            } else {
                // Several names give the mixed label when WIFI is among them (exact case) or the
                // mobile label otherwise, and the details get all names joined by spaces; X, WIFI
                // produces the mixed label and X WIFI.
                if (uniqueConnectionTypeListList.contains("WIFI")) {
                    result.setConnectionType(SpeedTestConstants.mixedLabel);
                } else {
                    result.setConnectionType(SpeedTestConstants.mobileLabel);
                }

                for (String connectionType : uniqueConnectionTypeListList) {
                    connectionBuilder.append(connectionType).append(" ");
                }
            }
            // The result keeps the de-duplicated list.
            result.setConnectionTypeList(uniqueConnectionTypeListList);

            iTestDetails.putString("connectionType", connectionBuilder.toString().trim());

            // Bytes are divided by 1024 twice; for example 15,728,640 transferred bytes appear as
            // 15.0 in the dataTransferred format, next to the connection type.
            sendStringEvent(1370, String.format(getResources().getString(R.string.dataTransferred), result.getConnectionType(), transferredBytes / 1024.0 / 1024.0));

            if (connectionHelper.getOperatorName()!= null) {
              iTestDetails.putString("operatorSim", connectionHelper.getOperatorName());
            }

            // store mobile cell details
            ConnectionHelper.MobileConnectionInfo currentConnectionInfo = connectionHelper.getMobileConnectionInfo();
            // Cell values come from the state after the last phase, not from any one measurement.
            if (currentConnectionInfo != null) {
                if (currentConnectionInfo.getCid() != null) {
                    // networkCellRaw keeps the unmodified cid; networkCell holds the
                    // generation-specific value from getCellId, -1 when unknown.
                    iTestDetails.putLong("networkCellRaw", currentConnectionInfo.getCid() != null ? currentConnectionInfo.getCid().intValue() : -1L);
                }
                iTestDetails.putDouble("networkCell", (double) getCellId(connectionHelper.getMobileConnectionInfo()));
                iTestDetails.putString("networkType", getConnectionTypeName());
                if (connectionHelper.getMobileConnectionInfo().getAsu() != null) {
                    iTestDetails.putLong("gsmSignalStrength", connectionHelper.getMobileConnectionInfo().getAsu().intValue());
                }
            }

            // store Wifi details
            if (uniqueConnectionTypeListList.contains("WIFI")) {
                // WiFi details are recorded only if WIFI was among the connection types seen.
                WifiInfo wifiInfo = connectionHelper.getWifiInfo();
                if (wifiInfo != null) {

                    // Each of SSID, BSSID and RSSI is stored only when both SSID and BSSID are
                    // present.
                    if (wifiInfo.getSSID() != null && wifiInfo.getBSSID() != null) {
                        iTestDetails.putString("wifiSSID", wifiInfo.getSSID());
                    }

                    if (wifiInfo.getSSID() != null && wifiInfo.getBSSID() != null) {
                        iTestDetails.putString("wifiBSSID", wifiInfo.getBSSID());
                    }

                    if (wifiInfo.getSSID() != null && wifiInfo.getBSSID() != null) {
                        iTestDetails.putLong("wifiRssi", wifiInfo.getRssi());
                    }

                }
            }

            // store active location
            iTestDetails.putDouble("deviceLatitude", getCurrentLocation().getLatitude());
            // Latitude, longitude and altitude each come from a separate getCurrentLocation call,
            // so they can belong to different fixes if an update arrives between calls.
            iTestDetails.putDouble("deviceLongitude", getCurrentLocation().getLongitude());
            iTestDetails.putDouble("deviceAltitude", getCurrentLocation().getAltitude());
            iTestDetails.putDouble("deviceVelocity", result.getVelocity());
            iTestDetails.putDouble("deviceDistance", result.getDistance());
            iTestDetails.putDouble("deviceAccuracy", result.getAccuracy());
            iTestDetails.putLong("deviceDistanceDuration", result.getDistanceDurationInSeconds());

            // These fields come from the server row chosen by loadPreferences; testServerState
            // receives the country name and testServerCountry the country code.
            iTestDetails.putString("testServerCity", server.getCity());
            iTestDetails.putString("testServerState", server.getCountry());
            iTestDetails.putString("testServerCountry", server.getCountryCode());

            // store timestamp
            long timestamp = System.currentTimeMillis();

            // This timestamp marks the end of the test; date and time are also stored separately
            // as yyyy-MM-dd and HH:mm:ss in the device's default time zone.
            iTestDetails.putLong("testTimestamp", timestamp);
            String formattedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(timestamp));
            iTestDetails.putString("testDate", formattedDate);
            String formattedTime = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date(timestamp));
            iTestDetails.putString("testTime", formattedTime);


            ConnectionHelper.MobileConnectionInfo mobileConnectionInfo = connectionHelper.getMobileConnectionInfo();

            // Store MobilDetails in the test result
            MobileDescription mobileDescription = new MobileDescription();
            // MobileDescription carries device, app, network, scheduler and location data into the
            // uploaded result.
            mobileDescription.setAndroidVersion(Build.VERSION.RELEASE);
            mobileDescription.setAppRevision(appVersionCode);
            mobileDescription.setAppVersion(appVersionName);
            mobileDescription.setCellIds("");
            mobileDescription.setConnectionType(result.getConnectionType());
            mobileDescription.setCountyIso(connectionHelper.getNetworkCountryIso());
            // currentLoop is the 1-based loop number during a scheduled run and 1 for a single
            // run.
            mobileDescription.setCurrentLoop(currentLoop);
            mobileDescription.setLac(mobileConnectionInfo != null && mobileConnectionInfo.getLac() != null ? mobileConnectionInfo.getLac().toString() : "");
            mobileDescription.setLocation(result.getUserLocation());
            // Values from Build and the operator name go through stripInvalidXmlChars because the
            // result is written as XML.
            mobileDescription.setManufacturer(stripInvalidXmlChars(Build.MANUFACTURER));
            mobileDescription.setMcc(mobileConnectionInfo != null && mobileConnectionInfo.getMcc() != null ? mobileConnectionInfo.getMcc().toString() : "");
            mobileDescription.setMnc(mobileConnectionInfo != null && mobileConnectionInfo.getMnc() != null ? mobileConnectionInfo.getMnc().toString() : "");
            mobileDescription.setModel(stripInvalidXmlChars(Build.MODEL));
            mobileDescription.setNetwork(stripInvalidXmlChars(connectionHelper.getNetworkOperatorName()));
            mobileDescription.setNumberOfLoops(numberOfLoops);
            mobileDescription.setPlatform(stripInvalidXmlChars(Build.DEVICE));
            mobileDescription.setScheduleMode(scheduleMode);
            mobileDescription.setSchedulerDuration(schedulerDuration);
            if (connectionHelper != null) {
                mobileDescription.setSimCountyIso(connectionHelper.getSimCountryIso());
                mobileDescription.setSimMcc(String.valueOf(connectionHelper.getSimCardInformation().getMcc()));
                mobileDescription.setSimMnc(String.valueOf(connectionHelper.getSimCardInformation().getMnc()));
                mobileDescription.setSimOperator(connectionHelper.getOperatorName());
                mobileDescription.setUuid(connectionHelper.getDeviceId());
            }

            // Location based on Measurement Locations
            mobileDescription.setDownloadLocationStart(result.getDownloadLocationStart());
            mobileDescription.setDownloadLocationEnd(result.getDownloadLocationEnd());
            mobileDescription.setUploadLocationStart(result.getUploadLocationStart());
            mobileDescription.setUploadLocationEnd(result.getUploadLocationEnd());
            mobileDescription.setRttLocationStart(result.getRttLocationStart());
            mobileDescription.setRttLocationEnd(result.getRttLocationEnd());
            mobileDescription.setFctLocationStart(result.getFctLocationStart());
            mobileDescription.setFctLocationEnd(result.getFctLocationEnd());


            List<LogEntry> logEntries = new ArrayList<LogEntry>();
            // Interval logs are converted in list order, so the log ids set earlier match their
            // positions.
            for (MobileIntervalLog mobileIntervalLog : mobileIntervalLogList) {
                logEntries.add(mobileIntervalLog.toLogEntry());
            }

            // Content "(%d %f %f %f %f %f [t,f])"
            StringBuilder locationPathBuilder = new StringBuilder();
            for (Location location : result.getAllLocations()) {
                // Each point has the form "seconds lat lon alt accuracy -1.0 true|false;". The
                // last flag says whether the fix has an altitude. The format uses
                // Locale.ENGLISH, like the formats used elsewhere, so decimal separators do not
                // follow the device locale.
                locationPathBuilder.append(String.format(Locale.ENGLISH, "%d %f %f %f %f %f", location.getTime() / 1000, location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(), -1.0));
                if (!location.hasAltitude()) {
                    locationPathBuilder.append(" false;");
                } else {
                    locationPathBuilder.append(" true;");
                }
            }
            mobileDescription.setLocationPath(locationPathBuilder.toString());

            // The four measurement results, the description and the log entries are combined into
            // the model that is serialized below.
            PerformanceMobile mobileResult = new MobileResult(
                    config,
                    result.getDownloadResult(),
                    result.getUploadResult(),
                    result.getRttResult(),
                    result.getFctResult(),
                    mobileDescription,
                    logEntries).createMobileResultModel();

            // Collects serialization and file-writing errors; writeResultFile adds to the same
            // list and writes all its entries into the failed-upload file.
            List<Exception> errors = new ArrayList<Exception>();


            //Prepare the TextResult
            StringWriter mobileResultWriter = new StringWriter();
            try {
                // The XML is written to an in-memory writer first so its text can be uploaded and
                // its length counted.
                MobileResult.storeMobileResultAsXml(mobileResult, mobileResultWriter);
                mobileResultWriter.flush();
                mobileResultWriter.close();
            } catch (Exception e) {
                Log.e(getClass().getName(), "Exception: " + e.getMessage(), e);
                errors.add(e);
            }

            boolean failedToSend = false;
            // failedToSend makes runTest return false; it is set when serialization failed or when
            // the upload call threw.
            File failedDirectory = Utils.getFailedUploadDirectory(TestService.this.getApplicationContext());
            // Upload to server; on failure the result is written to the failed directory

            timestamp = System.currentTimeMillis();
            String performanceTestResultXml = mobileResultWriter.toString();
            boolean uploadedToServer = false;

            // A serialization error skips the upload: the result is written to the failed
            // directory with the fatal prefix in front of the usual file name, which is built from
            // the prefix and the timestamp.
            if (!errors.isEmpty()) {
                String fileName = getString(R.string.serverUpload_failed_filenamePrefix_fatal) + getString(R.string.serverUpload_failed_filenameFormat, getString(R.string.serverUpload_failed_filenamePrefix), timestamp);
                File outputFile = new File(failedDirectory, fileName);
                writeResultFile(outputFile, errors, mobileResult, result.getTestServer(), localIP);

                failedToSend = true;
                uploadedToServer = false;
            } else {
                try {
                    // Uses the app's own Utils.uploadResult with the XML text, the test server and
                    // the local address; a false return writes the result to the failed directory
                    // under the normal name and leaves failedToSend false.
                    uploadedToServer = ch.dorlavo.speedtest2.utils.Utils.uploadResult(performanceTestResultXml,result.getTestServer(),localIP);

                    if (uploadedToServer) {
                        // ServerUpload was successful
                        Log.i(getClass().getName(), "Upload successful!");
                    } else {
                        // ServerUpload was NOT successful
                        // Write the result in the folder
                        String fileName = getString(R.string.serverUpload_failed_filenameFormat, getString(R.string.serverUpload_failed_filenamePrefix), timestamp);
                        File outputFile = new File(failedDirectory, fileName);
                        writeResultFile(outputFile, errors, mobileResult, result.getTestServer(), localIP);
                    }
                } catch (Exception e) {
                    // An exception from the upload call marks the test as failed to send without
                    // writing a file.
                    Log.e(getClass().getName(), "Other Exception: " + e.getMessage(), e);
                    uploadedToServer = false;
                    failedToSend = true;
                }
            }

            // Success requires all four phases to have finished without an exception; the upload
            // outcome is stored separately.
            boolean measurementDone = fctDone && downloadDone && uploadDone && rttDone;

            result.setSuccess(measurementDone);
            result.setErrorMessage("");
            iTestDetails.putString("errorDuringTest", Boolean.toString(!measurementDone));
            iTestDetails.putString("errorMessage", "");
            iTestDetails.putString("uploadedToServer", Boolean.toString(uploadedToServer));
            // After a successful upload the XML length in characters is added; for example
            // 20,000,000 measured bytes and a 3,000-character result give 20,003,000.
            iTestDetails.putLong("totalBytes", uploadedToServer ? downloadedBytesTotal + performanceTestResultXml.length() : downloadedBytesTotal);

            // The result row is inserted first so its returned id can link the details row.
            iTestDetails.setMyTestId(SpeedTestDBAccess.getInstance(TestService.this).insertResult(result));
            SpeedTestDBAccess.getInstance(TestService.this).insertTestDetails(iTestDetails);
            
            // Only now is the new test id persisted and adopted, so the next test gets newTestId +
            // 1.
            PreferenceHelper.setTestId(TestService.this, newTestId);
            testId = newTestId;
            // false goes back only for a failed send; otherwise the send-results phase text is
            // shown and true is returned.
            if (failedToSend) {                
                return false;
            } else {

	            final String phaseSendResultsString = getResources().getString(R.string.testphase_sendresults);
	            sendStringEvent(1347, phaseSendResultsString);
	
	            updateNotification(1347, false, phaseSendResultsString);
	            notifyWidgets(1347, phaseSendResultsString);

	            return true;
            }
        }


        /**
         * Method which stores the result, errors and netinfo to the failedDirectory
         * @param outputFile the output file
         * @param errors the listed errors
         * @param mobileResult the PerformanceTestResult
         * @param testServer the testServer, which will be written to the XML representation
         * @param localIP the localIp, which will be written to the XML representation
         */
        private void writeResultFile(File outputFile, List<Exception> errors, PerformanceMobile mobileResult, String testServer, String localIP) {

            // out stays null if the file cannot be opened; then nothing is written and the error
            // is only logged and added to the list.
            Writer out = null;

            try {
                out = new FileWriter(outputFile);

                // The model wraps the mobile result with the test server and local address before
                // it is written as XML.
                ServerUploadRoot.storeAsXml(ServerUploadRoot.createModel(mobileResult,testServer,localIP), out);

            } catch (Exception e) {
                Log.e(getClass().getName(), "Exception: " + e.getMessage(), e);
                errors.add(e);
            } finally {

                if (out != null) {

                    // Each collected error contributes its message, its stack trace and a blank
                    // line, and the whole text is appended after the XML inside one XML comment.
                    if (!errors.isEmpty()) {
                        StringWriter errorWriter = new StringWriter();
                        PrintWriter errorPrinter = new PrintWriter(errorWriter);


                        for (Exception error : errors) {
                            errorPrinter.println(error.getMessage());
                            error.printStackTrace(errorPrinter);
                            errorPrinter.println();
                            errorPrinter.flush();
                        }


                        errorWriter.flush();
                        errorPrinter.close();
                        try {
                            errorWriter.close();
                        } catch (IOException e4) {
                            Log.d(getClass().getSimpleName(), e4.getMessage(), e4);
                        }

                        try {
                            out.write("\n\n<!--\n" + errorWriter.toString() + "\n-->");
                        } catch (Exception e3) {
                            Log.d(getClass().getSimpleName(), e3.getMessage(), e3);
                        }
                    }

                    // Flush and close are tried separately, each logging its own failure, so a
                    // failed flush still lets the file be closed.
                    try {
                        out.flush();
                    } catch (IOException e2) {
                        Log.d(getClass().getSimpleName(), e2.getMessage(), e2);
                    }
                    try {
                        out.close();
                    } catch (IOException e1) {
                        Log.d(getClass().getSimpleName(), e1.getMessage(), e1);
                    }
                }
            } // finally
        }
    }

    /**
     * Method which sends a broadcast signal to the phone or gui
     * @param event the event code, which describes the result
     */
    private void sendEvent(int event) {
        // send message
        sendStringEvent(event, "");
    }

    /**
     * Method which sends a new measurement value and the index or number of samples to the phone/gui
     * @param event the event code (must be 14 for download or 15 for upload)
     * @param sampleIndex the index of the actual result
     * @param result the sample value
     */
    private void sendLongEvent(int event, long sampleIndex, long result) {
        // Only sample events 14 and 15 are sent; any other code is logged and dropped. The message
        // carries the long array [sampleIndex, result] under "val".
        Message msg;
        switch (event) {
            case 14: // download sample
            case 15: // upload sample
                msg = createLongMessage(event, sampleIndex, result);
                break;
            default:
                Log.e(getClass().getName(), "Message invalid event");
                return;
        }

        // send message
        synchronized (messengers) {
            // Iterating under the lock keeps the handler from changing the list mid-send;
            // Message.obtain(msg) gives each client its own copy, since a sent Message instance is
            // handed over to its target.
            for (Messenger client : messengers) {
                try {
                    client.send(Message.obtain(msg));
                } catch (RemoteException e) {
                    // A failed send is logged and the loop moves on to the next client; the
                    // failing messenger stays registered.
                    Log.e(getClass().getName(), "Message " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Method which sends a string broadcast
     * @param event the event which describes the String
     * @param text  the text value
     * valid events can be:
     * 1347 = status phase
     * 1367 to 1374 = result texts
     * 1436 = message without content
     * 2005 = message with an int value
     */
    private void sendStringEvent(int event, String text) {
        // The event code chooses the payload: text under "text", an int under "val", or nothing.
        // sendEvent calls this with empty text, which clears result texts for resetResults, gives
        // 0 for 2005 and sends the empty message for 1436.
        Message msg;
        switch (event) {
            // message with text
            case 1347: // status phase
            case 1367: // download average
            case 1368: // upload average
            case 1369: // rtt average
            case 1370: // data transferred
            case 1371: // download maximum
            case 1372: // upload maximum
            case 1373: // rtt minimum
            case 1374: // first connect time
                msg = createTextMessage(event, text);
                break;
            // message with int
            case 2005:
                // Empty text becomes 0; any other text must be a decimal int, or Integer.parseInt
                // throws.
                msg = createIntMessage(event, Integer.parseInt("".equals(text) ? "0" : text));
                break;
            // message with no content
            case 1436:
                msg = createEmptyMessage(event);
                break;
            default:
                Log.e(getClass().getName(), "Message invalid event");
                return;
        }

        // send message
        synchronized (messengers) {
            for (Messenger client : messengers) {
                try {
                    client.send(Message.obtain(msg));
                } catch (RemoteException e) {
                    Log.e(getClass().getName(), "Message " + e.getMessage(), e);
                }
            }
        }
    }



    /**
     * Method which sends a boolean broadcast
     * @param event the event describes the boolean value
     * @param value the value
     * supported events can be:
     *                 1357 = Finished
     *                 2003 = Test is starting
     *                 2004 = Test stopped
     *                 2037 = Download is starting
     *                 2038 = Upload is starting
     */
    private void sendBooleanEvent(int event, boolean value) {

        // Boolean events carry no bundle; the value travels in arg1 as 1 or 0.
        Message msg = new Message();
        switch (event) {
            case 1357:
            case 2003:
            case 2004:
            case 2037:
            case 2038:
                msg.what = event;
                msg.arg1 = (value == true) ? 1 : 0;
                break;
            default:
                Log.d(getClass().getName(), "Message invalid event");
                return;
        }

        synchronized (messengers) {
            for (Messenger client : messengers) {
                try {
                    client.send(Message.obtain(msg));
                } catch (RemoteException e) {
                    Log.e(getClass().getName(), "Message " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Method which return an empty message
     * @param msgType the message type
     * @return the empty message
     */
    private Message createEmptyMessage(int msgType) {
        Message msg = new Message();
        msg.what = msgType;
        return msg;
    }

    /**
     * Method which creates an int message
     * @param msgType the event
     * @param value the value, which will be shown on the phone
     * @return the int message object
     */
    private Message createIntMessage(int msgType, int value) {
        // Clients read the value from the bundle key "val".
        Message msg = new Message();
        msg.what = msgType;

        Bundle data = new Bundle();
        data.putInt("val", value);
        msg.setData(data);
        return msg;
    }

    /**
     * Method which describes a Long Message
     * @param msgType the event
     * @param value the value(s)
     * @return The Long message
     */
    private Message createLongMessage(int msgType, long... value) {
        // The varargs array goes under "val" in the order given, so sample messages read [index,
        // value].
        Message msg = new Message();
        msg.what = msgType;

        Bundle data = new Bundle();
        data.putLongArray("val", value);
        msg.setData(data);
        return msg;
    }

    /**
     * Method which describes a String Message
     * @param msgType the event
     * @param value the String
     * @return a text message
     */
    private Message createTextMessage(int msgType, String value) {
        // Clients read the text from the bundle key "text"; an empty string clears the field it
        // targets.
        Message msg = new Message();
        msg.what = msgType;

        Bundle data = new Bundle();
        data.putString("text", value);
        msg.setData(data);
        return msg;
    }

    /**
     * Method which sends a progress event for the main activity
     * @param event the event description
     * @param val the current progress
     * @param max the maximum progress
     */
    private void sendProgressEvent(int event, int val, int max) {
        Message msg = new Message();
        switch (event) {
            // Only event 1350 is supported. It carries "val" and "max" ints, also as arg1 and arg2,
            // which is where the clients read them.
            case 1350:
                msg.what = event;
                msg.arg1 = val;
                msg.arg2 = max;

                Bundle data = new Bundle();
                data.putInt("val", val);
                data.putInt("max", max);
                msg.setData(data);
                break;
            default:
                Log.e(getClass().getName(), "Message invalid event");
                return;
        }

        synchronized (messengers) {
            for (Messenger client : messengers) {
                try {
                    client.send(Message.obtain(msg));
                } catch (RemoteException e) {
                    Log.e(getClass().getName(), "Message" + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Method which resets all result values
     * These values will be resetted:
     * - download result
     * - upload result
     * - rtt result
     * - first connect time
     * - data transferred
     */
    public void resetResults() {
        // Sends every result text event with empty text, so clients clear their download, upload,
        // RTT, first-connect and transfer values before a new test.
        sendEvent(1367);
        sendEvent(1371);
        sendEvent(1368);
        sendEvent(1372);
        sendEvent(1369);
        sendEvent(1373);
        sendEvent(1374);
        sendEvent(1370);
    }

    /**
     * Method which sends final broadcasts to the main activity
     * i.e. state of setting the progress bars, resetting results
     */
    public void sendFinalEvents() {
        // Resets the progress to 0 of 1, marks the test finished, clears the phase text and sends
        // the contentless 1436 event; the finished and phase events are then sent a second time in
        // the same order.
        sendProgressEvent(1350, 0, 1);
        sendBooleanEvent(1357, true);
        sendStringEvent(1347, "");
        sendEvent(1436);
        sendBooleanEvent(1357, true);
        sendStringEvent(1347, "");
    }

    /**
     * Method which removes characters that are not valid in XML
     * @param in the input string
     * @return the filtered string
     */
    public static String stripInvalidXmlChars(String in) {
        return in.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\x{D7FF}\\x{E000}-\\x{FFFD}\\x{10000}-\\x{10FFFF}]", "");
    }

    
    //////////////////////////////////////////////////////////////////////
    // Measurement  //////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////

    /**
     * The duration of the download measurements in seconds.
     */
    private int downloadDuration = 5;

    /**
     * The duration of the upload measurements in seconds.
     */
    private int uploadDuration = 5;

    /**
     * Flag indicating if the scheduler mode is activated
     */
    private boolean scheduleMode = false;

    /**
     * Interval between scheduled tests in minutes
     */
    private int schedulerStep = 3;

    /**
     * Duration of the Scheduler Feature in minutes
     */
    private int schedulerDuration = 60;

    /**
     * How many downloads will be performed at the same time.
     */
    private int downloadStreamCount = -1;

    /**
     * How many uploads will be performed at the same time.
     */
    private int uploadStreamCount = -1;


    /**
     * The number of multiple loops in single test run execution.
     */
    private int numberOfLoops = 0;

    /**
     * Used to load all preferences before executing a test.
     * Missing values are replaced by defaults and written back to the preferences.
     */
    private void loadPreferences() {

        // Runs on every start command and before each test. It clears the shared flags, which is
        // why startTest calls it before setting running.
        running = false;
        stopRequested = false;

        // dbAccess is needed by selectServer below, so it is set first.
        dbAccess = SpeedTestDBAccess.getInstance(this);

        // userId is reread each time; 0 or -1 makes the test thread fetch one before its first
        // test.
        userId = PreferenceHelper.getUserId(this);

        // In-memory ids are reloaded only when not positive, so ids sent by clients with messages
        // 6 and 7 take precedence. A stored -1 means none was saved: series 1 and test 0 are
        // written and read back.
        if (seriesId <= 0) {
            seriesId = (int) PreferenceHelper.getSeriesId(this);
            if (seriesId == -1) {
                PreferenceHelper.setSeriesId(this, 1L);
                seriesId = (int) PreferenceHelper.getSeriesId(this);
            }
        }

        if (testId <= 0) {
            testId = (int) PreferenceHelper.getTestId(this);
            if (testId == -1) {
                PreferenceHelper.setTestId(this, 0L);
                testId = (int) PreferenceHelper.getTestId(this);
            }
        }

        // The chosen server's host, port and id are copied into fields and preferences by
        // setServer.
        setServer(selectServer());

        // Download Duration in s
        downloadDuration = PreferenceHelper.getDownloadDuration(this);
        // Upload Duration in s
        uploadDuration = PreferenceHelper.getUploadDuration(this);

        // A stored -1 means no value was saved; 5 seconds is used and written back, and the upload
        // duration below follows the same rule.
        if (downloadDuration == -1) {
            downloadDuration = 5;
            PreferenceHelper.setDownloadDuration(this, downloadDuration);

        }

        if (uploadDuration == -1) {
            uploadDuration = 5;
            PreferenceHelper.setUploadDuration(this, uploadDuration);
        }

        // Scheduler Mode
        scheduleMode = PreferenceHelper.getSchedulerMode(this);
        // Scheduler Step
        schedulerStep = PreferenceHelper.getSchedulerInterval(this);
        // Scheduler Duration
        schedulerDuration = PreferenceHelper.getSchedulerDuration(this);

        // With the default step of 3 minutes and duration of 60 minutes, numberOfLoops below comes
        // out as 20.
        if (schedulerStep == -1) {
            schedulerStep = 3;
            PreferenceHelper.setSchedulerInterval(this, schedulerStep);
        }

        if (schedulerDuration == -1) {
            schedulerDuration = 60;
            PreferenceHelper.setSchedulerDuration(this, schedulerDuration);
        }

        // Down- and Up Stream Count
        downloadStreamCount = PreferenceHelper.getStreamCountDown(this);
        // Any count below 1 is replaced and written back: 4 download streams, and 1 upload stream
        // below.
        if (downloadStreamCount == -1 || downloadStreamCount < 1) {
            downloadStreamCount = 4;
            PreferenceHelper.setStreamCountDown(this, downloadStreamCount);
        }

        uploadStreamCount = PreferenceHelper.getStreamCountUp(this);
        if (uploadStreamCount == -1 || uploadStreamCount < 1) {
            uploadStreamCount = 1;
            PreferenceHelper.setStreamCountUp(this, uploadStreamCount);
        }


        // number of loops of a scheduled run
        numberOfLoops = Math.max(1, schedulerDuration / schedulerStep);

        // numberOfLoops was derived just above as schedulerDuration / schedulerStep using integer
        // division. 60 / 3 gives 20 loops, 10 / 3 gives 3, and a duration shorter than the step
        // gives one loop.
        sendEvent(1436);
    }


    /**
     * Finds the server row in up to three lookups: first by the saved host and port (or by
     * operator or id when those are unset), then by operator name or id alone, then by the id from
     * getExtremeId. Returns null if all three find nothing.
     */
    public Server selectServer() {

        serverHostName = PreferenceHelper.getServer(this);
        serverPort = PreferenceHelper.getServerPort(this);

        // The operator name stays null when there is no connection helper; the where builders then
        // skip the operator match.
        String operatorName = null;
        if (connectionHelper != null) {
            operatorName = connectionHelper.getOperatorName();
        }

        long dbServerId = dbAccess.getExtremeId(SpeedTestDBContract.ServerTable.class, true,
                "_id");
        // Clause and arguments come from two methods that test the same conditions in the same
        // order, so the number of placeholders always matches the argument count: two for host and
        // port, one otherwise.
        String whereClause = buildServerWhereClause(operatorName, dbServerId, serverHostName, serverPort);
        String[] whereValues = buildServerWhereArgs(operatorName, dbServerId, serverHostName, serverPort);
        Server tmpServer = dbAccess.findServer(whereClause, whereValues);

        if (tmpServer == null) {
            // if no server found, search for servers by
            // dbServerId/androidId
            whereClause = buildServerWhereClause(operatorName, dbServerId, "", 0);
            // Empty host and port 0 force the builders past the host and port match.
            whereValues = buildServerWhereArgs(operatorName, dbServerId, "", 0);
            tmpServer = dbAccess.findServer(whereClause, whereValues);
        }

        // Last resort: the row whose _id equals dbServerId.
        if (tmpServer == null) {
            // use fallback mechanism
            tmpServer = dbAccess.findServer("_id=?", new String[]{Long.toString(dbServerId)});
        }
        return tmpServer;
    }


    /**
     * Createa WhereClause for fetching the Server
     *
     * @param operatorName the mobile operators name
     * @param dbServerId   the selected server in the db
     * @param serverName   the server name
     * @param serverPort   the listening port of the server
     * @return SQL WhereClause
     */
    private String buildServerWhereClause(String operatorName, long dbServerId, String serverName, int serverPort) {
        // Host and port win when both are set; otherwise a case-insensitive match of the operator
        // name against two fixed operator names selects by server name, and anything else selects
        // by _id. For example host h with port 8080 gives "hostname=? AND port=?".
        if (!"".equals(serverName) && serverPort != 0) {
            return "hostname=? AND port=?";
        } else if (operatorName != null && operatorName.toLowerCase(Locale.getDefault()).contains("Swisscom".toLowerCase(Locale.ENGLISH))) {
            return "name=?";
        } else if (operatorName != null && operatorName.toLowerCase(Locale.getDefault()).contains("Sunrise".toLowerCase(Locale.ENGLISH))) {
            return "name=?";
        } else {
            return "_id=?";
        }
    }

    /**
     * Create the WhereCondition value set for fetching the Server
     *
     * @param operatorName the mobile operators name
     * @param dbServerId   the selected server in the db
     * @param serverName   the server name
     * @param serverPort   the listening port of the server
     * @return the fitting ValueSet
     */
    private String[] buildServerWhereArgs(String operatorName, long dbServerId, String serverName, int serverPort) {
        if (!"".equals(serverName) && serverPort != 0) {
            // The port is passed as text; host h with port 8080 gives {h, "8080"}.
            return new String[]{serverName, Integer.valueOf(serverPort).toString()};
        } else if (operatorName != null && operatorName.toLowerCase(Locale.getDefault()).contains("Swisscom".toLowerCase(Locale.ENGLISH))) {
            // The name argument is the fixed operator name, not the device's full operator string.
            return new String[]{"Swisscom"};
        } else if (operatorName != null && operatorName.toLowerCase(Locale.getDefault()).contains("Sunrise".toLowerCase(Locale.ENGLISH))) {
            return new String[]{"Sunrise"};
        } else {
            // A dbServerId of -1 falls back to id 1.
            if (-1 != dbServerId) {
                return new String[]{Long.toString(dbServerId)};
            } else {
                return new String[]{Long.toString(1)};
            }
        }
    }

    public void setServer(Server server) {
        // Keeps the server for the details fields written after each test, persists its id, host
        // and port, then sends the contentless 1436 event to clients.
        this.server = server;
        serverHostName = server.getHostName();
        serverPort = server.getPort();
        PreferenceHelper.setServerId(this, server.getAndroidId());
        PreferenceHelper.setServer(this, serverHostName);
        PreferenceHelper.setServerPort(this, serverPort);
        sendEvent(1436);
    }

    /**
     * 0 or -1 makes the test thread fetch a user id before its first test.
     */
    private long userId = 0L;
    /**
     * Series id as used by runTest; a non-positive value is reloaded from preferences by
     * loadPreferences, and runTest raises it when test ids roll over.
     */
    private int seriesId = 0;
    /**
     * Id of the last stored test; runTest uses it plus one and writes the new value back only
     * after storing the result.
     */
    private int testId = 0;
    /**
     * Host of the chosen server; an empty host makes the where builders skip the host and port
     * match.
     */
    private String serverHostName = "";
    /**
     * Port of the chosen server; 0 makes the where builders skip the host and port match.
     */
    private int serverPort = 0;
    /**
     * Server row from selectServer, read after each test for its city and country.
     */
    private Server server;
    /**
     * Free text set by message 5 and attached to each following result and its MobileDescription.
     */
    private String userLocation;

    public void setUserLocation(String userLocation) {
        this.userLocation = userLocation;
    }

    /**
     * The Database access layer.
     */
    private SpeedTestDBAccess dbAccess = null;

    /**
     * Class which represents a High-Level
     * ServiceMessageHandler to communicate between GUI
     * and Service
     * @see Handler
     */
    private static final class ServiceMessageHandler extends Handler {

        /**
         * A static class holding an explicit service reference, so the handler does not capture
         * the service implicitly as an inner class would.
         */
        private TestService service = null;

        /**
         * The Constructor
         * @param service the Service-Object
         */
        public ServiceMessageHandler(TestService service) {
            super();
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            // Commands run here on the looper the handler was created with, while the test thread
            // runs separately and reads the changed fields and static flags.
            switch (msg.what) {
                case 1: // register client
                    // Registering the same replyTo twice adds it twice, so that client gets every
                    // event twice; one unregister removes one copy.
                    synchronized (service.messengers) {
                        service.messengers.add(msg.replyTo);
                    }
                    break;
                case 2: // unregister client
                    synchronized (service.messengers) {
                        service.messengers.remove(msg.replyTo);
                    }
                    // When the last client leaves, the service stops monitoring, raises the stop
                    // flag and clears currentInstance as stopService does, and shows the canceled
                    // or finished notification for the current state.
                    if (service.messengers.isEmpty()) {
                        // No more UI connected, close/stop service!
                        service.stopLocationUpdates();
                        service.stopConnectionMonitoring();
                        TestService.setStopToken(true);
                        TestService.currentInstance = null;

                        if (service.testThread != null) {
                            switch (service.testResult) {
                                case NOT_STARTED:
                                    service.testThread.updateNotification(2004, true, null);
                                    break;
                                case NOT_FINISHED:
                                    service.testThread.updateNotification(2004, true, null);
                                    break;
                                case STOPPED:
                                    service.testThread.updateNotification(2004, true, null);
                                    break;
                                case DONE:
                                    service.testThread.updateNotification(1357, true, null);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                case 3: // start test
                    // A start is ignored while running is true. startTest sets it before the
                    // thread starts.
                    if (!TestService.isRunning()) {
                        // Starts only when no test is running; repeated start messages during a
                        // test are ignored.
                        service.startTest();
                    }
                    break;
                case 4: // stop token
                    // Sets the flag directly: arg1 above 0 requests a stop, 0 or less clears it;
                    // unlike setStopToken, no 2005 event is sent.
                    TestService.stopRequested = msg.arg1 > 0;
                    break;
                case 5:
                    service.setUserLocation(msg.getData().getString("UserLocation"));
                    break;
                case 6:
                    // The long from the bundle is narrowed to int; a positive value survives
                    // loadPreferences and is used by the next test.
                    service.seriesId = (int) msg.getData().getLong("SeriesId");
                    break;
                case 7:
                    // Narrowed to int like the series id; runTest uses this value plus one as the
                    // next test id.
                    service.testId = (int) msg.getData().getLong("TestId");
                    break;
                case 8: // wake lock and location updates on/off
                    // arg1 above 0 turns location updates on and takes a new wake lock, otherwise
                    // both are turned off; connection monitoring is started in either case. The
                    // scheduled run sends this to itself around long waits.
                    boolean acquire = msg.arg1 > 0;
                    service.setLocationUpdates(acquire);
                    service.startConnectionMonitoring();
                    service.setWakeLock(acquire);
                    break;
                default:
                    // Unknown codes go to the default Handler behavior.
                    super.handleMessage(msg);
            }
        }
    }
}

/**
 * Connection change handler which ignores all changes.
 */
class NoOpChangeHandler implements ConnectionHelper.ChangeHandler {

    /**
     * Every callback is empty; the service reads connection data from the helper only when it
     * needs it.
     */
    @Override
    public void onMobileConnectionInfoChanged(ConnectionHelper.MobileConnectionInfo mobileConnectionInfo) {

    }

    @Override
    public void onWifiConnectionInfoChanged(ConnectionHelper.WifiConnectionInfo wifiConnectionInfo) {

    }

    @Override
    public void onConnectionStateChanged(boolean iConnected) {

    }

    @Override
    public void onDataConnectionChanged(ConnectionHelper.DataConnection dataConnection) {
    }

    @Override
    public void onDataActivityChanged(ConnectionHelper.DataActivity dataActivity) {
    }

    @Override
    public void onBaseNetworkConnectionChanged(ConnectionHelper.BaseNetworkConnection baseNetworkConnection) {
    }

    @Override
    public void onMobileNetworkConnectionChanged(ConnectionHelper.MobileNetworkConnection mobileNetworkConnection) {
    }

}
