package ch.dorlavo.speedtest2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import ch.dorlavo.android.commons.utils.HttpStatus;
import ch.dorlavo.speedtest2.db.model.BasePreference;
import ch.dorlavo.speedtest2.db.model.Preference;
import ch.dorlavo.speedtest2.db.model.RestrictedPreference;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PreferenceHelper {

    // /////////////////////////////
    // BASE FUNCTIONS
    // /////////////////////////////

    /*
     * Get the preferences
     */
    public static SharedPreferences getPrefs(Context activity) {
        if (activity == null) {
            return null;
        }

        return activity.getSharedPreferences(activity.getPackageName() +
                ".prefs", Context.MODE_PRIVATE);
    }

    /**
     * Set a string shared preference
     *
     * @param key   Key to set shared preference under
     * @param value Value to set shared preference to
     */
    public static void setString(Context context, String key, String value) {
        if (key == null || value == null) {
            return;
        }

        SharedPreferences prefs = PreferenceHelper.getPrefs(context);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Retrieve a string shared preference
     *
     * @param key Key to get shared preference for
     */
    public static String getString(Context context, String key) {
        SharedPreferences prefs = PreferenceHelper.getPrefs(context);
        if (prefs == null) {
            return "";
        }
        return prefs.getString(key, "");
    }

    /**
     * Retrieve a string shared preference
     *
     * @param key          Key to get shared preference for
     * @param defaultValue Default value to return if key is not found
     */
    public static String getStringOrDefault(Context context, String key, String defaultValue) {
        SharedPreferences prefs = PreferenceHelper.getPrefs(context);
        if (prefs == null) {
            return defaultValue;
        }
        return prefs.getString(key, defaultValue);
    }

    /**
     * Set a float shared preference
     *
     * @param key   Key to set shared preference under
     * @param value Value to set shared preference to
     */
    public static void setFloat(Context context, String key, float value) {
        if (key == null) {
            return;
        }

        SharedPreferences prefs = PreferenceHelper.getPrefs(context);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Set a long shared preference
     *
     * @param key   Key to set shared preference under
     * @param value Value to set shared preference to
     */
    public static void setLong(Context context, String key, long value) {
        if (key == null) {
            return;
        }

        SharedPreferences prefs = PreferenceHelper.getPrefs(context);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Retrieve a long shared preference
     *
     * @param key Key to get shared preference for
     */
    public static long getLong(Context context, String key) {
        SharedPreferences prefs = PreferenceHelper.getPrefs(context);
        if (prefs == null) {
            return -1L;
        }
        return prefs.getLong(key, -1L);
    }

    /**
     * Retrieve a long shared preference
     *
     * @param key          Key to get shared preference for
     * @param defaultValue Default value to return if key is not found
     */
    public static long getLongOrDefault(Context context, String key, long defaultValue) {
        SharedPreferences prefs = PreferenceHelper.getPrefs(context);
        if (prefs == null) {
            return defaultValue;
        }
        return prefs.getLong(key, defaultValue);
    }

    /**
     * Set an integer shared preference
     *
     * @param key   Key to set shared preference under
     * @param value Value to set shared preference to
     */
    public static void setInt(Context context, String key, int value) {
        if (key == null) {
            return;
        }

        SharedPreferences prefs = PreferenceHelper.getPrefs(context);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Retrieve an integer shared preference
     *
     * @param key Key to get shared preference for
     */
    public static int getInt(Context context, String key) {
        SharedPreferences prefs = PreferenceHelper.getPrefs(context);
        if (prefs == null) {
            return -1;
        }
        return prefs.getInt(key, -1);
    }

    /**
     * Retrieve an integer shared preference
     *
     * @param key          Key to get shared preference for
     * @param defaultValue Default value to return if key is not found
     */
    public static int getIntOrDefault(Context context, String key, int defaultValue) {
        SharedPreferences prefs = PreferenceHelper.getPrefs(context);
        if (prefs == null) {
            return defaultValue;
        }
        return prefs.getInt(key, defaultValue);
    }

    /**
     * Set a boolean shared preference
     *
     * @param key   Key to set shared preference under
     * @param value calue to set shared preference to
     */
    public static void setBoolean(Context context, String key, Boolean value) {
        if (key == null) {
            return;
        }

        SharedPreferences prefs = PreferenceHelper.getPrefs(context);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Retrieve a boolean shared preference
     *
     * @param key Key to get shared preference for
     */
    public static Boolean getBoolean(Context context, String key) {
        SharedPreferences prefs = PreferenceHelper.getPrefs(context);
        if (prefs == null) {
            return false;
        }
        return prefs.getBoolean(key, false);
    }

    /**
     * Retrieve a boolean shared preference
     *
     * @param key          Key to get shared preference for
     * @param defaultValue Default value to return if key is not found
     */
    public static Boolean getBooleanOrDefault(Context context, String key, Boolean defaultValue) {
        SharedPreferences prefs = PreferenceHelper.getPrefs(context);
        if (prefs == null) {
            return defaultValue;
        }
        return prefs.getBoolean(key, defaultValue);
    }

    // /////////////////////////////
    // PREFERENCE AGGREGATION
    // /////////////////////////////

    /*
     * Build preference list
     */
    public static List<BasePreference> buildPreferenceList(Context context) {

        String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        String byDeviceId = "DeviceId";

        List<BasePreference> list = new ArrayList<BasePreference>();

        list.add(Preference.createPreference("SeriesId", Long.class, PreferenceHelper.getSeriesId(context)));
        list.add(Preference.createPreference("TestId", Long.class, PreferenceHelper.getTestId(context)));
        list.add(RestrictedPreference.createPreference("UserId", Long.class, PreferenceHelper.getUserId(context), RestrictedPreference.createPreference(byDeviceId, String.class, deviceId)));

        return list;
    }

    /*
     * Apply preferences
     */
    public static void setPreferences(Context context, List<BasePreference> preferenceList) {
        for (BasePreference pref : preferenceList) {
            boolean passed = true;

            if (pref instanceof RestrictedPreference
                    && !((RestrictedPreference) pref).getRestrictionList().isEmpty()) {
                for (BasePreference r : ((RestrictedPreference) pref).getRestrictionList()) {
                    boolean res = matchesDeviceId(context, r);
                    if (!res) {
                        passed = false;
                        break;
                    }
                }
            }

            if (passed) {
                String value = "";
                if (pref instanceof Preference) {
                    value = ((Preference) pref).getValue();
                } else if (pref instanceof RestrictedPreference) {
                    value = ((RestrictedPreference) pref).getValue();
                }

                if (value == null || value.isEmpty()) {
                    continue;
                }

                if (Boolean.class.getName().equals(pref.getType())) {
                    PreferenceHelper.setBoolean(context, pref.getKey(), Boolean.valueOf(value));
                } else if (Integer.class.getName().equals(pref.getType())) {
                    PreferenceHelper.setInt(context, pref.getKey(), Integer.valueOf(value));
                } else if (Long.class.getName().equals(pref.getType())) {
                    PreferenceHelper.setLong(context, pref.getKey(), Long.valueOf(value));
                } else if (Float.class.getName().equals(pref.getType())) {
                    PreferenceHelper.setFloat(context, pref.getKey(), Float.valueOf(value));
                } else if (String.class.getName().equals(pref.getType())) {
                    PreferenceHelper.setString(context, pref.getKey(), value);
                }

                Log.i(Preference.class.getName(), "#setPreferences " + pref.toString());
            }
        }
    }

    /*
     * Determine if device id satisfy the given restriction
     */
    private static boolean matchesDeviceId(Context context, BasePreference restriction) {
        String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        String byDeviceId = "DeviceId";

        if (byDeviceId.equals(restriction.getKey())) {
            if (String.class.getName().equals(restriction.getType())) {
                String value = "";

                if (restriction instanceof Preference) {
                    value = ((Preference) restriction).getValue();
                } else if (restriction instanceof RestrictedPreference) {
                    value = ((RestrictedPreference) restriction).getValue();
                }

                // Devices without telephony report no device id
                return deviceId != null && deviceId.equals(value);
            } else {
                return false;
            }
        }

        return true;
    }

    /*
     * Get app version code
     */
    public static int getAppVersionCode(Context context) {
        return PreferenceHelper.getIntOrDefault(
                context,
                "AppVersion.code",
                -1);
    }

    /*
     * Set app version code
     */
    public static void setAppVersionCode(Context context, int value) {
        PreferenceHelper.setInt(context, "AppVersion.code", value);
    }

    /*
     * Get app ui
     */
    public static String getAppUI(Context context) {
        if (context == null) {
            return null;
        }
        return PreferenceHelper.getStringOrDefault(
                context,
                "AppUI",
                "");

    }

    /*
     * Set app ui
     */
    public static void setAppUI(Context context, String value) {
        PreferenceHelper.setString(context, "AppUI", value);
    }

    /*
     * App UI : show options button
     */
    public static Boolean getShowOptions(Context context) {
        return PreferenceHelper.getBooleanOrDefault(
                context,
                "AppUI.showOptions",
                false);
    }

    /*
     * Show option button
     */
    public static void setShowOptions(Context context, Boolean value) {
        PreferenceHelper.setBoolean(context, "AppUI.showOptions", value);
    }

    /*
     * Is measurement option available (for preferences screen) - UI option
     */
    public static Boolean getShowMeasurementOption(Context context) {
        return PreferenceHelper.getBooleanOrDefault(
                context,
                "AppUI.showMeasurementOption",
                false);
    }

    /*
     * Set measurement option
     */
    public static void setShowMeasurementOption(Context context, Boolean value) {
        PreferenceHelper.setBoolean(context, "AppUI.showMeasurementOption", value);
    }

    /*
     * Type of detail window on TABLET - UI option
     */
    public static String getTabletDetailsType(Context context) {
        return PreferenceHelper.getStringOrDefault(
                context,
                SpeedTestConstants.detailsPrefKey,
                SpeedTestConstants.AppUITabletDetailsType.PREF_DEFAULT_UI_TABLET_DETAILS_DIALOG.getValue());
    }

    /*
     * Set type of details window on TABLET - UI option
     */
    public static void setTabletDetailsType(Context context, String value) {
        PreferenceHelper.setString(context, SpeedTestConstants.detailsPrefKey, value);
    }

    /*
     * App UI : show graph
     */
    public static Boolean getShowGraph(Context context) {
        return PreferenceHelper.getBooleanOrDefault(
                context,
                "AppUI.showGraph",
                true);
    }

    /*
     * Show graph
     */
    public static void setShowGraph(Context context, Boolean value) {
        PreferenceHelper.setBoolean(context, "AppUI.showGraph", value);
    }

    /*
     * App UI : Map : show traffic
     */
    public static Boolean getShowTraffic(Context context) {
        return PreferenceHelper.getBooleanOrDefault(
                context,
                "mapOption.showTraffic",
                false);
    }

    /*
     * Map : show traffic
     */
    public static void setShowTraffic(Context context, Boolean value) {
        PreferenceHelper.setBoolean(context, "mapOption.showTraffic", value);
    }

    /*
     * App UI : Map : show indoor preference
     */
    public static Boolean getShowIndoor(Context context) {
        return PreferenceHelper.getBooleanOrDefault(
                context,
                "mapOption.showIndoor",
                false);
    }

    /*
     * Map : show indoor
     */
    public static void setShowIndoor(Context context, Boolean value) {
        PreferenceHelper.setBoolean(context, "mapOption.showIndoor", value);
    }

    /*
     * Map : map type
     */
    public static int getMapType(Context context) {
        return PreferenceHelper.getIntOrDefault(
                context,
                "mapOption.type",
                1);
    }

    /*
     * Map : map type
     */
    public static void setMapType(Context context, int value) {
        PreferenceHelper.setInt(context, "mapOption.type", value);
    }

    /*
     * Get user id
     */
    public static long getUserId(Context context) {
        return PreferenceHelper.getLong(context, "UserId");
    }

    /*
     * get the user id from the server
     */
    public static long fetchUserId(Context context, String UUID) {

        final long DEFAULT = -1L;

        // Check user id
        long ret = PreferenceHelper.getLong(context, "UserId");
        if (ret == DEFAULT) {

            // Construct the url
            StringBuilder sb = new StringBuilder();
            sb.append("http://www.server.example")
                    .append("/speedtest/")
                    .append("getIDwithUUID.jsp")
                    .append("?UUID=")
                    .append(UUID);
            String url = sb.toString();

            // Get response
            Log.i(Preference.class.getName(), "Getting Server-Side Results " + url);
            String response = PreferenceHelper.httpGet(url);

            // Treat response
            Log.i(Preference.class.getName(), "Response: " + response);
            if (response != null && response.length() > 0) {
                applyUserIdResponse(context, response);
            } else {
                PreferenceHelper.initDefaultIds(context);
            }

            ret = PreferenceHelper.fetchUserId(context, UUID);

        } else {

            if (getSeriesId(context) == DEFAULT) {
                PreferenceHelper.setSeriesId(context, 1L);
            }
            if (getTestId(context) == DEFAULT) {
                PreferenceHelper.setTestId(context, 0L);
            }
        }

        return ret;
    }

    /*
     * Send a HTTP GET request
     */
    private static String httpGet(String url) {

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(2L, TimeUnit.SECONDS)
                .writeTimeout(7L, TimeUnit.SECONDS)
                .readTimeout(7L, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        InputStream is = null;
        String ret = null;

        try {
            Response response = okHttpClient.newCall(request).execute();
            if(response.code() != HttpStatus.OK.getCode()){
                Log.w(Preference.class.getName(), "HTTP Error: " + response.code());
                response.close();
                return null;
            }
            is = response.body().byteStream();
            ret = PreferenceHelper.readStream(is);

        } catch (Exception e) {
            Log.w(Preference.class.getName(), "Error getting URL: " + url);
            Log.w(Preference.class.getName(), "Exception: " + e);

            // Return null
            ret = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.d(PreferenceHelper.class.getSimpleName(), e.getMessage(), e);
                }
            }
        }

        return ret;
    }

    /*
     * Read stream to string
     */
    private static String readStream(InputStream is) throws IOException {
        // Read response within a buffer and append it to the text
        StringBuilder sb = new StringBuilder();
        byte[] rsp = new byte[4096];
        int read;
        while ((read = is.read(rsp)) != -1) {
            sb.append(new String(rsp, 0, read));
        }
        return sb.toString();
    }

    /*
     * Initialize ids if not set
     */
    private static void initDefaultIds(Context context) {

        long uid = generateRandomId();
        long sid = PreferenceHelper.getSeriesId(context);
        long tid = PreferenceHelper.getTestId(context);

        if (sid == -1) {
            sid = 1L;
        }
        if (tid == -1) {
            tid = 0L;
        }

        PreferenceHelper.setUserId(context, uid);
        PreferenceHelper.setSeriesId(context, sid);
        PreferenceHelper.setTestId(context, tid);
    }

    /*
     * Random 12 digit id without leading zero
     */
    private static long generateRandomId() {
        Random rnd = new Random();
        char[] digits = new char[12];
        digits[0] = (char) (rnd.nextInt(9) + '1');
        for (int i = 1; i < digits.length; i++) {
            digits[i] = (char) (rnd.nextInt(10) + '0');
        }
        return Long.parseLong(new String(digits));
    }

    private static void applyUserIdResponse(Context context, String response) {
        StringTokenizer strtok = new StringTokenizer(response, ";");
        long uid = -1L;
        long sid = -1L;
        long tid = 0L;

        try {
            String token = strtok.nextToken().replaceAll("(\\r|\\n)", "");
            Log.i(Preference.class.getName(), "Userid Token: " + token);
            uid = Long.parseLong(token);
            if (uid == 0) {
                // User id tokem failed
                initDefaultIds(context);
                return;
            } else {
                PreferenceHelper.setUserId(context, uid);
            }
        } catch (NumberFormatException e) {
            // User id token failed
            Log.w(Preference.class.getName(), "NFE userid not a long");
            initDefaultIds(context);
            return;
        }

        sid = PreferenceHelper.getSeriesId(context);
        if (sid == -1L) {
            sid = 1;
            try {
                sid = Long.parseLong(strtok.nextToken());
            } catch (NumberFormatException | NoSuchElementException nfe) {
                Log.d(Utils.class.getSimpleName(), nfe.getMessage(), nfe);
            }
        }

        tid = PreferenceHelper.getTestId(context);
        if (tid == -1L) {
            tid = 0;
        }

        PreferenceHelper.setSeriesId(context, sid);
        PreferenceHelper.setTestId(context, tid);
    }

    /*
     * Set user id
     */
    public static void setUserId(Context context, long value) {
        PreferenceHelper.setLong(context, "UserId", value);
    }

    /*
     * Get test id
     */
    public static long getTestId(Context context) {
        return PreferenceHelper.getLong(context, "TestId");
    }

    /*
     * Set test id
     */
    public static void setTestId(Context context, long value) {
        PreferenceHelper.setLong(context, "TestId", value);
    }

    /*
     * Get series id
     */
    public static long getSeriesId(Context context) {
        return PreferenceHelper.getLong(context, "SeriesId");
    }

    /*
     * Set series id
     */
    public static void setSeriesId(Context context, long value) {
        PreferenceHelper.setLong(context, "SeriesId", value);
    }

    /*
     * Advance series
     */
    public static void advanceSeries(Context context) {
        long seriesid = PreferenceHelper.getSeriesId(context);
        if (seriesid >= 1L) {
            seriesid += 1;
        } else {
            seriesid = 1L;
        }
        PreferenceHelper.setSeriesId(context, seriesid);
        PreferenceHelper.setTestId(context, 0L);
    }

    // /////////////////////////////
    // SPEED TEST
    // /////////////////////////////

    /*
     * Speed test get server id
     */
    public static long getServerId(Context context) {
        return PreferenceHelper.getLong(context, "ServerId");
    }

    /*
     * Speed test set server id
     */
    public static void setServerId(Context context, long value) {
        PreferenceHelper.setLong(context, "ServerId", value);
    }

    /*
     * Speed test get server (address)
     */
    public static String getServer(Context context) {
        return PreferenceHelper.getString(context, "Server");
    }

    /*
     * Speed test set server (address)
     */
    public static void setServer(Context context, String value) {
        PreferenceHelper.setString(context, "Server", value);
    }

    /*
     * Speed test get server port
     */
    public static int getServerPort(Context context) {
        return PreferenceHelper.getInt(context, "ServerPort");
    }

    /*
     * Speed test set server port
     */
    public static void setServerPort(Context context, int value) {
        PreferenceHelper.setInt(context, "ServerPort", value);
    }

    /*
     * Advanced mode enabled
     */
    public static Boolean getAdvancedMode(Context context) {
        return PreferenceHelper.getBoolean(context, "AdvancedMode");
    }

    /*
     * Advanced mode
     */
    public static void setAdvancedMode(Context context, Boolean value) {
        PreferenceHelper.setBoolean(context, "AdvancedMode", value);
    }

    /*
     * Average mode enabled
     */
    public static Boolean getAverageMode(Context context) {
        return PreferenceHelper.getBooleanOrDefault(
                context,
                "AverageMode",
                true);
    }

    /*
     * Average mode
     */
    public static void setAverageMode(Context context, Boolean value) {
        PreferenceHelper.setBoolean(context, "AverageMode", value);
    }

    /*
     * Show run dialog
     */
    public static Boolean getShowRunDialog(Context context) {
        return PreferenceHelper.getBooleanOrDefault(
                context,
                "ShowRunDialog",
                true);
    }

    /*
     * Set show run dialog
     */
    public static void setShowRunDialog(Context context, Boolean value) {
        PreferenceHelper.setBoolean(context, "ShowRunDialog", value);
    }

    /*
     * Marker limit
     */
    public static int getMarkerLimit(Context context) {
        return PreferenceHelper.getIntOrDefault(
                context,
                "MarkerLimit",
                250);
    }

    /*
     * Screen may lock during a test (else it is kept on and error dialogs are shown)
     */
    public static Boolean isScreenLockAllowed(Context context) {
        return PreferenceHelper.getBoolean(context, "ScreenLockAllowed");
    }

    /*
     * Cost alert shown
     */
    public static Boolean getCostAlertShown(Context context) {
        return PreferenceHelper.getBoolean(context, "CostAlertShown");
    }

    /*
     * Set cost alert shown
     */
    public static void setCostAlertShown(Context context, Boolean value) {
        PreferenceHelper.setBoolean(context, "CostAlertShown", value);
    }

    /*
     * Download duration
     */
    public static int getDownloadDuration(Context context) {
        return PreferenceHelper.getIntOrDefault(
                context,
                "DownloadDuration",
                5);
    }

    /*
     * Download duration
     */
    public static void setDownloadDuration(Context context, int value) {
        PreferenceHelper.setInt(
                context,
                "DownloadDuration",
                value);
    }

    /*
     * Upload duration
     */
    public static int getUploadDuration(Context context) {
        return PreferenceHelper.getIntOrDefault(
                context,
                "UploadDuration",
                5);
    }

    /*
     * Set upload duration
     */
    public static void setUploadDuration(Context context, int value) {
        PreferenceHelper.setInt(
                context,
                "UploadDuration",
                value);
    }

    /*
     * Get total duration
     */
    public static int getTotalDuration(Context context) {
        return PreferenceHelper.getDownloadDuration(context)
                + PreferenceHelper.getUploadDuration(context)
                + 10;
    }

    /*
     * Scheduler mode enabled
     */
    public static Boolean getSchedulerMode(Context context) {
        return PreferenceHelper.getBoolean(context, "SchedulerMode");
    }

    /*
     * Set scheduler mode
     */
    public static void setSchedulerMode(Context context, Boolean value) {
        PreferenceHelper.setBoolean(context, "SchedulerMode", value);
    }

    /*
     * Scheduler interval
     */
    public static int getSchedulerInterval(Context context) {
        return PreferenceHelper.getInt(context, "SchedulerInterval");
    }

    /*
     * Set scheduler interval
     */
    public static void setSchedulerInterval(Context context, int value) {
        PreferenceHelper.setInt(context, "SchedulerInterval", value);
    }

    /*
     * Scheduler duration (of whole series)
     */
    public static int getSchedulerDuration(Context context) {
        return PreferenceHelper.getInt(context, "SchedulerDuration");
    }

    /*
     * Set scheduler duration
     */
    public static void setSchedulerDuration(Context context, int value) {
        PreferenceHelper.setInt(context, "SchedulerDuration", value);
    }

    /*
     * Number of scheduled runs
     */
    public static int getSchedulerRuns(Context context) {
        return PreferenceHelper.getSchedulerDuration(context)
                / PreferenceHelper.getSchedulerInterval(context);
    }

    /*
     * Speed test downstream stream count
     */
    public static int getStreamCountDown(Context context) {
        return PreferenceHelper.getInt(context, "StreamCountDown");
    }

    /*
     * Set speed test downstream stream count
     */
    public static void setStreamCountDown(Context context, int value) {
        PreferenceHelper.setInt(context, "StreamCountDown", value);
    }

    /*
     * Speed test upstream stream count
     */
    public static int getStreamCountUp(Context context) {
        return PreferenceHelper.getInt(context, "StreamCountUp");
    }

    /*
     * Set speed test upstream stream count
     */
    public static void setStreamCountUp(Context context, int value) {
        PreferenceHelper.setInt(context, "StreamCountUp", value);
    }

    /*
     * Get user location
     */
    public static String getUserLocation(Context context) {
        return PreferenceHelper.getString(context, "UserLocation");
    }

    /*
     * Set user location
     */
    public static void setUserLocation(Context context, String value) {
        PreferenceHelper.setString(context, "UserLocation", value);
    }

    /*
     * ServerList last update
     */
    public static long getServerListLastUpdate(Context context) {
        return PreferenceHelper.getLongOrDefault(
                context,
                "ServerList.LastUpdate", 0L);
    }

    /*
     * ServerList last update
     */
    public static void setServerListLastUpdate(Context context, long value) {
        PreferenceHelper.setLong(
                context,
                "ServerList.LastUpdate", value);
    }
}
