/*
 * Holds the results of one speed test as a string-keyed map of mixed value types and turns single
 * entries into display text. keyList fixes an ordered sequence of keys and repeats "emptyLine" and
 * "endOfMeasurement_d" several times. formatValue looks up one key, picks a rule by the key's
 * name, and may read companion keys such as testTimestamp, networkType, networkCellRaw,
 * deviceAccuracy or deviceDistanceDuration. The typed getters cast the stored Object back, so a
 * key has to be read with the type it was put with: a Double read through getLong throws
 * ClassCastException.
 */
package ch.dorlavo.speedtest.data;

import android.content.Context;
import android.util.Log;

import ch.dorlavo.android.commons.format.SpeedFormatter;
import ch.dorlavo.android.commons.format.TimeFormatter;
import ch.dorlavo.android.commons.network.ConnectionHelper;
import ch.dorlavo.speedtest.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TestDetails {

    /**
     * The list is static and shared by every instance; getKeyList hands out the list itself, so a
     * caller that changes it changes it for everyone.
     */
    private static List<String> keyList = new ArrayList<>();

    static {
        // Order is significant and duplicates are intended: the same key may appear more than
        // once.
        keyList.add("userId");
        keyList.add("emptyLine");
        keyList.add("testTestId");
        keyList.add("testSeriesId");
        keyList.add("testTimestamp");
        keyList.add("testDate");
        keyList.add("testTime");
        keyList.add("emptyLine");
        keyList.add("appVersionCode");
        keyList.add("appVersion");
        keyList.add("emptyLine");
        keyList.add("errorDuringTest");
        keyList.add("errorMessage");
        keyList.add("uploadedToServer");
        keyList.add("emptyLine");
        keyList.add("fctResult");
        keyList.add("fctLocationStart");
        keyList.add("fctLocationEnd");
        keyList.add("emptyLine");
        keyList.add("downloadAverage");
        keyList.add("downloadMaximum_d");
        keyList.add("downloadMaximum");
        keyList.add("downloadStreamInfo");
        keyList.add("downloadResults");
        keyList.add("downloadDuration");
        keyList.add("downloadLocationStart");
        keyList.add("downloadLocationEnd");
        keyList.add("emptyLine");
        keyList.add("uploadAverage");
        keyList.add("uploadMaximum_d");
        keyList.add("uploadMaximum");
        keyList.add("uploadStreamInfo");
        keyList.add("uploadResults");
        keyList.add("uploadDuration");
        keyList.add("uploadLocationStart");
        keyList.add("uploadLocationEnd");
        keyList.add("emptyLine");
        keyList.add("rttAverage_d");
        keyList.add("rttAverage");
        keyList.add("rttMinimum_d");
        keyList.add("rttMinimum");
        keyList.add("rttLocationStart");
        keyList.add("rttLocationEnd");
        keyList.add("emptyLine");
        keyList.add("downloadedBytes");
        keyList.add("downloadedBytes_d");
        keyList.add("uploadedBytes");
        keyList.add("uploadedBytes_d");
        keyList.add("totalBytes");
        keyList.add("totalBytes_d");
        keyList.add("emptyLine");
        keyList.add("connectionType_d");
        keyList.add("connectionType");
        keyList.add("operatorSim");
        keyList.add("endOfMeasurement_d");
        keyList.add("networkCell");
        keyList.add("endOfMeasurement_d");
        keyList.add("gsmSignalStrength");
        keyList.add("endOfMeasurement_d");
        keyList.add("wifiSSID");
        keyList.add("endOfMeasurement_d");
        keyList.add("wifiBSSID");
        keyList.add("endOfMeasurement_d");
        keyList.add("wifiRssi");
        keyList.add("deviceIP");
        keyList.add("externalIP");
        keyList.add("endOfMeasurement_d");
        keyList.add("deviceLatitude");
        keyList.add("endOfMeasurement_d");
        keyList.add("deviceLongitude");
        keyList.add("endOfMeasurement_d");
        keyList.add("deviceAltitude");
        keyList.add("deviceVelocity");
        keyList.add("deviceDistance");
        keyList.add("deviceAccuracy");
        keyList.add("emptyLine");
        keyList.add("testServerName");
        keyList.add("testServerDomain");
        keyList.add("testServerIP");
        keyList.add("testServerPort");
        keyList.add("testServerCity");
        keyList.add("testServerState");
        keyList.add("testServerCountry");
        keyList.add("emptyLine");
    }

    //my internal test id
    private long myTestId;

    /**
     * A HashMap, so toString walks the entries in no defined order; a key put twice keeps only its
     * last value.
     */
    private final Map<String, Object> data = new HashMap<>();

    public TestDetails() {
    }

    public TestDetails(long testId) {
        this.myTestId = testId;
    }

    public static List<String> getKeyList() {
        return keyList;
    }

    /**
     * Returns the live map, so changes made through it are seen by formatValue.
     */
    public Map<String, Object> getData() {
        return data;
    }

    public long getMyTestId() {
        return myTestId;
    }

    public void setMyTestId(long myTestId) {
        this.myTestId = myTestId;
    }

    public void putString(String key, String value) {
        data.put(key, value);
    }

    /**
     * Throws ClassCastException if the key holds a Long or Double; returns null for a missing key.
     */
    public String getString(String key) {
        return (String) data.get(key);
    }

    public void putLong(String key, long value) {
        data.put(key, value);
    }

    public void putDouble(String key, double value) {
        data.put(key, value);
    }

    /**
     * A missing key gives 0. A Long value fails the cast to Double, so numbers read here must have
     * been stored with putDouble.
     */
    public double getDouble(String key) {
        return data.get(key) == null ? 0 : (double) data.get(key);
    }

    /**
     * A missing key gives 0; a Double or Integer value fails the cast to Long.
     */
    public long getLong(String key) {
        return data.get(key) == null ? 0 : (long) data.get(key);
    }

    /**
     * Same as getLong, except that the supplied default replaces 0 for a missing key; formatValue
     * passes -1 to tell "absent" apart from a stored 0.
     */
    public long getLongOrDefault(String key, long value) {
        return data.get(key) == null ? value : (long) data.get(key);
    }

    /**
     * "%f" always prints six decimals in the device locale, so 47.5 becomes "47.500000" and may
     * use a comma as separator; any non-number gives null.
     */
    public String formatDouble(Object value) {
        if (value instanceof Number) {
            return String.format(Locale.getDefault(), "%f", ((Number) value).doubleValue());
        }
        return null;
    }

    /**
     * Converts bytes to binary megabytes after dropping any fraction through longValue: 5242880
     * becomes "5.00 MB" and 1572864 becomes "1.50 MB"; non-numbers give "Format Error".
     */
    public String formatMegabytes(Object value) {
        if (value instanceof Number) {
            double mbytes = ((double) ((Number) value).longValue() / 1024.0 / 1024.0);
            return String.format(Locale.getDefault(), "%.2f MB", mbytes);
        } else {
            return "Format Error";
        }
    }

    /**
     * Returns null for a missing key before any rule runs. Keys up to rttMaximum are matched
     * ignoring case, and the later ones from operatorSim on only by exact case. A key without its
     * own branch falls through to the final plain-text rule.
     */
    public String formatValue(Context context, String parameter) {
        Object value = this.data.get(parameter);
        if (value == null) {
            return null;
        }

        //userId
        if (parameter.equalsIgnoreCase("userId")) {
            // The id rules read through getLong, so these keys must hold Long values.
            return String.format(Locale.getDefault(), "%d", this.getLong(parameter));
        }
        // testTestId
        else if (parameter.equalsIgnoreCase("testTestId")) {
            return String.format(Locale.getDefault(), "%d", this.getLong(parameter));
        }
        // testSeriesId
        else if (parameter.equalsIgnoreCase("testSeriesId")) {
            return String.format(Locale.getDefault(), "%d", this.getLong(parameter));
        }
        // testTimestamp
        else if (parameter.equalsIgnoreCase("testTimestamp")) {
            return Long.toString(this.getLong(parameter));
        }
        // testDate
        else if (parameter.equalsIgnoreCase("testDate")) {
            // A positive testTimestamp wins over the stored testDate text. For example, timestamp
            // 0 returns the stored string, which must then be a String.
            long testTimestamp = this.getLong("testTimestamp");
            if (testTimestamp > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                return sdf.format(new Date(testTimestamp));
            } else {
                return (String) value;
            }
        }
        // testTime
        else if (parameter.equalsIgnoreCase("testTime")) {
            long testTimestamp = this.getLong("testTimestamp");
            if (testTimestamp > 0) {
                // Uses the 24-hour clock in the default time zone, e.g. "14:05:09"; the date
                // branch above uses the same zone.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
                return sdf.format(new Date(testTimestamp));
            } else {
                return (String) value;
            }
        }

        // appVersion
        else if (parameter.equalsIgnoreCase("appVersionCode")) {
            // Accepts any stored type through toString, unlike appVersion, which must be a String.
            return value.toString();
        } else if (parameter.equalsIgnoreCase("appVersion")) {
            return (String) value;
        }

        // fctLocationStart, fctLocationEnd, downloadLocationStart, downloadLocationEnd, uploadLocationStart,
        // uploadLocationEnd, rttLocationStart, rttLocationEnd
        else if (parameter.equalsIgnoreCase("fctLocationStart")
                || parameter.equalsIgnoreCase("fctLocationEnd")
                || parameter.equalsIgnoreCase("downloadLocationStart")
                || parameter.equalsIgnoreCase("downloadLocationEnd")
                || parameter.equalsIgnoreCase("uploadLocationStart")
                || parameter.equalsIgnoreCase("uploadLocationEnd")
                 || parameter.equalsIgnoreCase("rttLocationStart")
                 || parameter.equalsIgnoreCase("rttLocationEnd")) {
            // Location values are stored as text joined by a resource-defined separator, which is
            // shown here as a comma.
            return ((String) value).replace(context.getString(R.string.details_locationValue_separator), ",");
        }

        // fctResult
        else if (parameter.equalsIgnoreCase("fctResult")) {
            return TimeFormatter.format(context, this.getLong(parameter));
        }

        // downloadedBytes, uploadedBytes, totalBytes
        else if (parameter.equalsIgnoreCase("downloadedBytes")
                || parameter.equalsIgnoreCase("uploadedBytes")
                || parameter.equalsIgnoreCase("totalBytes")) {
            // Accepts any Number, so these byte counts may be stored as Long or Double.
            return formatMegabytes(value);
        }

        // downloadAverage, downloadMaximum
        else if ("downloadAverage".equalsIgnoreCase(parameter)
                || "downloadMaximum".equalsIgnoreCase(parameter)) {
            return SpeedFormatter.format(context, this.getLong(parameter));
        }

        // downloadResults
        else if ("downloadResults".equalsIgnoreCase(parameter)) {
            // Graph samples are stored joined by a resource separator and shown joined by commas.
            return ((String) value).replace(context.getString(R.string.details_graphData_separator), ",");
        }

        // uploadAverage, uploadMaximum
        else if ("uploadAverage".equalsIgnoreCase(parameter)
                || "uploadMaximum".equalsIgnoreCase(parameter)) {
            return SpeedFormatter.format(context, this.getLong(parameter));
        }

        // uploadResults
        else if ("uploadResults".equalsIgnoreCase(parameter)) {
            return ((String) value).replace(context.getString(R.string.details_graphData_separator), ",");
        }

        // rttMinimum, rttAverage, rttMaximum
        else if ("rttMinimum".equalsIgnoreCase(parameter)
                 || "rttAverage".equalsIgnoreCase(parameter)
                 || "rttMaximum".equalsIgnoreCase(parameter)) {
            // Zero or negative round-trip times count as unmeasured and show the notAvailable
            // text.
            if (this.getLong(parameter) > 0)
                return TimeFormatter.format(context, this.getLong(parameter));
            return context.getResources().getString(R.string.notAvailable);
        }

        // operatorSim
        else if (parameter.equals("operatorSim")) {
            return (String) value;
        }

        // networkCell: network type and cell id
        else if (parameter.equals("networkCell")) {
            // Prefers the raw cell value in networkCellRaw. When that value is missing or not
            // positive, it falls back to the plain networkCell number, shown with networkType in
            // brackets when one is stored; for example, 1234 with type LTE gives "1234 (LTE)".
            Object valueRaw = data.get("networkCellRaw");
            if (valueRaw == null || ((Number) valueRaw).longValue() <= 0) {
                // we don't have a usable raw value, fall back to the old value
                if (((Number) value).longValue() > 0) {
                    String networkType = getString("networkType");
                    if (networkType == null) {
                        return String.format(Locale.getDefault(), "%d", ((Number) value).longValue());
                    }
                    return String.format(Locale.getDefault(), "%d (%s)", ((Number) value).longValue(), networkType);
                } else {
                    return context.getResources().getString(R.string.notAvailable);
                }
            } else {
                String networkType = getString("networkType");
                ConnectionHelper.SimpleMobileNetworkConnection simpleType = null;
                ConnectionHelper.MobileNetworkConnection type = null;
                // Finds the enum constant whose getValue matches the stored networkType, ignoring
                // case; a null or unmatched networkType leaves type null, and the result is
                // notAvailable.
                for (ConnectionHelper.MobileNetworkConnection typeTmp : ConnectionHelper.MobileNetworkConnection.values()) {
                    if (typeTmp.getValue().equalsIgnoreCase(networkType)) {
                        type = typeTmp;
                        break;
                    }
                }

                if (type != null) {
                    simpleType = ConnectionHelper.SimpleMobileNetworkConnection.fromMobileNetworkConnection(type);
                }
                if (simpleType != null) {
                    String format = context.getString(R.string.main_connUpdate_cellFormat_simple);
                    int cellID = -1;
                    int lac = -1;
                    // cellID and lac stay -1 when the raw value as an int is -1, and the simple
                    // format string is used.
                    if (((Number) valueRaw).intValue() != -1) {
                        // The raw int is split per generation. 3G takes the cell id from
                        // getLowerWord and lac from getUpperWord; 4G takes them from getLowByte
                        // and dropLowByte. The 3G and 4G format strings are used only when lac is
                        // not -1.
                        switch (simpleType) {
                            case _2G:
                                cellID = ((Number) valueRaw).intValue();
                                break;
                            case _3G:
                                cellID = ConnectionHelper.getLowerWord(((Number) valueRaw).intValue());
                                lac = ConnectionHelper.getUpperWord(((Number) valueRaw).intValue());
                                if (-1 != lac)
                                    format = context.getString(R.string.main_connUpdate_cellFormat_3g);
                                break;
                            case _4G:
                                cellID = ConnectionHelper.getLowByte(((Number) valueRaw).intValue());
                                lac = ConnectionHelper.dropLowByte(((Number) valueRaw).intValue());
                                if (-1 != lac)
                                    format = context.getString(R.string.main_connUpdate_cellFormat_4g);
                                break;
                            default:
                                cellID = ((Number) valueRaw).intValue();
                                break;
                        }
                    }
                    Log.d(getClass().getName(), String.format(format, cellID, lac));
                    Log.d(getClass().getName(), (type != null ? type.getValue() : "") + " " + String.format(format, cellID, lac));
                    // The result is the network type string, a space, then the resource format
                    // filled with cellID and lac, e.g. "<type> " followed by the formatted
                    // numbers.
                    return (type != null ? type.getValue() : "") + " " + String.format(format, cellID, lac);
                }
                return context.getResources().getString(R.string.notAvailable);
            }
        }
        // gsmSignalStrength
        else if (parameter.equals("gsmSignalStrength")) {
            // The stored value is an asu reading, where a negative value or 99 means unknown; in
            // that case the asu and dBm copies kept under networkCell.Asu and networkCell.dBm are
            // tried instead.
            long sigStr = ((Number) value).longValue();
            String networkType = getString("networkType");
            long asu =getLongOrDefault("networkCell.Asu",-1);
            long dbm =getLongOrDefault("networkCell.dBm", -1);
            // The fallback prints the dBm copy as it is, so a missing networkCell.dBm shows as -1
            // dBm next to a valid asu.
            if (sigStr < 0 || sigStr == 99) {
                if (-1 != asu && asu != 99) {
                    // old information
                    if (networkType != null) {
                        return String.format(Locale.getDefault(), "%d dBm, %d asu (%s)", dbm, asu, networkType);
                    }
                    return String.format(Locale.getDefault(), "%d dBm, %d asu", dbm, asu);
                } else {
                    return context.getResources().getString(R.string.notAvailable);
                }
            }
            // Converts asu to dBm linearly: asu 20 gives -113 + 40 = -73, shown as "-73 dBm, 20
            // asu".
            long currentDbm = -113 + 2 * (((Number) value).longValue());

            return String.format(Locale.getDefault(), "%d dBm, %d asu", currentDbm, sigStr);
        }
        // wifiSSID
        else if(parameter.equals("wifiSSID")){
            // Strips every double and single quote, so a stored "\"Home\"" is shown as Home; an
            // empty SSID is returned unchanged.
            String ssid = ((String) value);
            if(! ssid.isEmpty()) {
                ssid = ssid.replace("\"", "");
                ssid = ssid.replace("'","");
            }
            return ssid;
        }

        // wifiBSSID
        else if(parameter.equals("wifiBSSID")){
            return ((String) value);
        }

        // wifiRssi
        else if(parameter.equals("wifiRssi")){
            // The resource string gets the long value as its format argument, so wifiRssi must be
            // stored as a Long.
            return context.getString(R.string.signalStrength, this.getLong(parameter));
        }
        // deviceLongitude, deviceLatitude
        else if (parameter.equals("deviceLongitude") || parameter.equals("deviceLatitude")) {
            // A value of exactly zero shows the "not available" text.
            if (((Number) value).doubleValue() != 0D)
                return formatDouble(value);
            return context.getResources().getString(R.string.notAvailable);
        }
        // deviceAltitude
        else if (parameter.equals("deviceAltitude")) {
            // -1 marks an unknown altitude; other values round to whole metres, e.g. 431.6 becomes
            // "432 m".
            if (this.getDouble("deviceAltitude") == -1D)
                return context.getResources().getString(R.string.notAvailable);
            return String.format(Locale.getDefault(), "%.0f m", this.getDouble(parameter)); // no decimal places
        }
        // deviceAccuracy
        else if (parameter.equals("deviceAccuracy")) {
            // Zero or negative accuracy counts as unknown.
            if (this.getDouble("deviceAccuracy") <= 0D)
                return context.getResources().getString(R.string.notAvailable);
            return String.format(Locale.getDefault(), "%.0f m", this.getDouble(parameter)); // no decimal places
        }
        // deviceVelocity
        else if (parameter.equals("deviceVelocity")) {
            // The measured speed is shown only when the distance moved exceeds five times the
            // accuracy. Otherwise an upper bound is shown: five times the accuracy, in km, divided
            // by deviceDistanceDuration read as seconds, with a floor of 5 km/h. For example,
            // accuracy 20 m and a duration of 60 s give 0.1 km / 0.0167 h, shown as "< 6 km/h".
            double deviceVelocity = this.getDouble("deviceVelocity");
            if (deviceVelocity == -1D)
                return context.getResources().getString(R.string.notAvailable);
            double deviceAccuracy = this.getDouble("deviceAccuracy");
            if (deviceAccuracy <= 0D)
                return context.getResources().getString(R.string.notAvailable);
            double deviceDistance = this.getDouble("deviceDistance");
            // Read through getLong, so a missing duration counts as 0 seconds.
            double deviceDuration = this.getLong("deviceDistanceDuration");
            double minDistance = deviceAccuracy * (5D);
            if (minDistance < deviceDistance)
                return String.format(Locale.getDefault(), "%.0f km/h", deviceVelocity);
            else {
                // distance too small for a reliable speed: show an upper bound of at least 5 km/h
                double minDistanceKm = minDistance / 1000D;
                double timeInHour = deviceDuration / (60D * 60D);
                double minSpeed = minDistanceKm / timeInHour;
                if (minSpeed < 5)
                    minSpeed = 5D;
                return String.format(Locale.getDefault(), "< %.0f km/h", minSpeed);
            }
        }
        // deviceDistance
        else if (parameter.equals("deviceDistance")) {
            // Distance is cut down to whole tens of metres, so 347 shows as "340 m". When it is
            // not above five times the accuracy, the bound is shown instead: accuracy 3 gives 15,
            // cut to 10, shown as "< 10 m".
            double deviceDistance = this.getDouble("deviceDistance");
            if (deviceDistance == -1D)
                return context.getResources().getString(R.string.notAvailable);
            double deviceAccuracy = this.getDouble("deviceAccuracy");
            if (deviceAccuracy <= 0D)
                return context.getResources().getString(R.string.notAvailable);
            double minDistance = deviceAccuracy * 5D;
            double roundedDistance = ((long) (deviceDistance / 10D)) * 10D;
            if (minDistance < deviceDistance)
                return String.format(Locale.getDefault(), "%.0f m", roundedDistance);
            else {
                double minDistanceRounded = ((long) (minDistance / 10D)) * 10D;
                // Keeps the shown bound at 10 m or more, because cutting to tens would turn small
                // bounds into 0.
                if (minDistanceRounded < 10D)
                    minDistanceRounded = 10D;
                return String.format(Locale.getDefault(), "< %.0f m", minDistanceRounded);
            }
        }

        // downloadStreamInfo and uploadStreamInfo
        else if (parameter.equals("downloadStreamInfo") || parameter.equals("uploadStreamInfo")) {
            // A stored empty string is shown as the dash resource.
            String btl = getString(parameter);
            if (btl == null || btl.isEmpty()) {
                btl = context.getString(R.string.dash);
            }
            return btl;
        }

        //return anything else as a plain string
        else {
            // Handles every key without its own rule, such as testServerName or downloadDuration.
            // Strings are returned as they are; any other value is cast to Number and shown as a
            // whole number, so Double 2.7 becomes "2".
            if (value instanceof String)
                return (String) value;
            else
                return String.format(Locale.getDefault(), "%d", ((Number) value).longValue());
        }
    }

    /**
     * Joins key=value pairs with no separator between entries, e.g. "a=1b=2", in the map's
     * undefined order; null values print as [null].
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object key : data.keySet()) {
            Object value = data.get(key);
            sb.append(key.toString());
            sb.append("=");
            sb.append(value == null ? "[null]" : value.toString());
        }
        return sb.toString();
    }

}
