/*
 * Tracks the device's network state by listening to connectivity and WiFi broadcasts and to
 * telephony callbacks, and turns raw platform integer codes into enums and snapshot objects.
 * start() fetches the system services, registers a PhoneStateListener subclass and a
 * BroadcastReceiver, and reads the SIM operator codes; most queries return null or false until it
 * has run, and stop() unregisters both listeners. WiFi broadcasts rebuild a WifiConnectionInfo and
 * re-detect the base and mobile connection types. Telephony callbacks rebuild a
 * MobileConnectionInfo, from the CellInfo list on API 17 and later or from CellLocation plus
 * SignalStrength otherwise. Each update is cached in outer fields shared by both listeners and
 * then pushed to every registered ChangeHandler.
 */
package ch.dorlavo.android.commons.network;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.util.SparseArray;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helper class to get WiFi and mobile connection information.
 * <p>
 * Get base network connection type and mobile network connection type. Retrieves also some network
 * specific values such as signal strength (all network types), CID, LAC, PSC, PCI (mobile), BSSID and
 * SSID (WiFi).
 */
@SuppressLint("InlinedApi")
public class ConnectionHelper {
    /**
     * Handler called by the {@link ConnectionHelper} on occurred events.
     */
    public interface ChangeHandler {
        /**
         * Called from onDataConnectionStateChanged with the mapped state, which is null when the
         * platform code matches no DataConnection constant.
         */
        void onDataConnectionChanged(DataConnection dataConnection);

        /**
         * Called from onDataActivity; the argument is null when the reported code matches no
         * DataActivity constant.
         */
        void onDataActivityChanged(DataActivity dataActivity);

        /**
         * Called after every handled broadcast and after signal strength, cell location and cell
         * info callbacks, even when the value did not change; it can be null while the helper is
         * stopped or when the active network type maps to no constant.
         */
        void onBaseNetworkConnectionChanged(BaseNetworkConnection baseNetworkConnection);

        /**
         * Called from the same places as the base connection callback and also from
         * onDataConnectionStateChanged, so one event can deliver this value twice through
         * different paths.
         */
        void onMobileNetworkConnectionChanged(MobileNetworkConnection mobileNetworkConnection);

        /**
         * Receives null whenever the detected base connection is not WIFI, so null here means
         * there is no WiFi connection, not that nothing changed.
         */
        void onWifiConnectionInfoChanged(WifiConnectionInfo wifiConnectionInfo);

        /**
         * Receives a newly built object on each call; fields that the current cell type or code
         * path does not fill stay null.
         */
        void onMobileConnectionInfoChanged(MobileConnectionInfo mobileConnectionInfo);

        /**
         * Called at the end of start() with true and at the end of stop() with false, after the
         * started flag has been updated.
         */
        void onConnectionStateChanged(boolean started);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Enums
    /////////////////////////////////////////////////////////////////////////////

    public enum BaseNetworkConnection {
        /**
         * Maps ConnectivityManager type codes to a label; UNKNOWN has no codes, so it is only ever
         * returned explicitly, and MOBILE groups five mobile type codes, so TYPE_MOBILE_HIPRI and
         * TYPE_MOBILE both resolve to MOBILE.
         */
        UNKNOWN("--"), WIFI("WiFi", ConnectivityManager.TYPE_WIFI), WIMAX("WiMAX", ConnectivityManager.TYPE_WIMAX),
        ETHERNET("Ethernet", ConnectivityManager.TYPE_ETHERNET), BLUETOOTH("Bluetooth", ConnectivityManager.TYPE_BLUETOOTH),
        MOBILE("Mobile", ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_DUN, ConnectivityManager.TYPE_MOBILE_HIPRI,
                ConnectivityManager.TYPE_MOBILE_MMS, ConnectivityManager.TYPE_MOBILE_SUPL);

        /**
         * Looks the type up in a cache filled on demand, then scans values() in declaration order
         * and caches the first constant whose list holds the type; a type found in no list returns
         * null and is not cached, so it is scanned again on every call.
         */
        public static BaseNetworkConnection fromNetworkType(int type) {
            BaseNetworkConnection baseNetworkConnection = connectionsByType.get(type);
            if (null != baseNetworkConnection) {
                return baseNetworkConnection;
            }

            for (BaseNetworkConnection connection : BaseNetworkConnection.values()) {
                if (connection.mappedStates.contains(type)) {
                    connectionsByType.put(type, connection);
                    return connection;
                }
            }
            return null;
        }

        public String getValue() {
            return value;
        }

        /**
         * Returns the list held by the constant itself; for constants with codes it is an
         * Arrays.asList view, which has a fixed size.
         */
        public List<Integer> getMappedStates() {
            return mappedStates;
        }

        /**
         * Shared cache for fromNetworkType, keyed by the ConnectivityManager type code and filled
         * only with successful lookups.
         */
        private static SparseArray<BaseNetworkConnection> connectionsByType = new SparseArray<>();

        private final String value;
        private List<Integer> mappedStates;

        /**
         * UNKNOWN passes no varargs, which arrives as an empty array and takes the empty-list
         * branch.
         */
        BaseNetworkConnection(String value, Integer... mappedStates) {
            this.value = value;
            if (null == mappedStates || 0 == mappedStates.length) {
                this.mappedStates = new ArrayList<>();
            } else {
                this.mappedStates = Arrays.asList(mappedStates);
            }
        }
    }

    /**
     * Collapses each detailed radio technology into a generation label, for example HSPAP to _3G,
     * EDGE to _2G and LTE to _4G; each of the sixteen MobileNetworkConnection constants appears in
     * exactly one of the four lists.
     */
    public enum SimpleMobileNetworkConnection {
        UNKNOWN("--", MobileNetworkConnection.UNKNOWN), _2G("2G", MobileNetworkConnection.GPRS, MobileNetworkConnection.EDGE), _3G("3G",
                MobileNetworkConnection.EHRPD, MobileNetworkConnection._1xRTT, MobileNetworkConnection.CDMA, MobileNetworkConnection.EVDO_0,
                MobileNetworkConnection.EVDO_A, MobileNetworkConnection.EVDO_B, MobileNetworkConnection.HSDPA, MobileNetworkConnection.HSPA,
                MobileNetworkConnection.HSPAP, MobileNetworkConnection.HSUPA, MobileNetworkConnection.IDEN, MobileNetworkConnection.UMTS), _4G(
                "4G", MobileNetworkConnection.LTE);

        /**
         * Null input returns null; otherwise the cache is keyed by the detailed constant's numeric
         * state, and because every detailed constant is listed somewhere, a non-null input always
         * finds a match and is cached on first use.
         */
        public static SimpleMobileNetworkConnection fromMobileNetworkConnection(MobileNetworkConnection from) {
            if (null == from) {
                return null;
            }

            SimpleMobileNetworkConnection simpleMappedTo = connectionsByState.get(from.getState());
            if (null != simpleMappedTo) {
                return simpleMappedTo;
            }

            for (SimpleMobileNetworkConnection connection : SimpleMobileNetworkConnection.values()) {
                if (connection.getMappedTo().contains(from)) {
                    connectionsByState.put(from.getState(), connection);
                    return connection;
                }
            }
            return null;
        }

        public String getValue() {
            return value;
        }

        public List<MobileNetworkConnection> getMappedTo() {
            return mappedTo;
        }

        /**
         * Keyed by MobileNetworkConnection.getState(), not by the enum itself, so SparseArray can
         * be used.
         */
        private static SparseArray<SimpleMobileNetworkConnection> connectionsByState = new SparseArray<>();

        private final String value;
        private final List<MobileNetworkConnection> mappedTo;

        SimpleMobileNetworkConnection(String value, MobileNetworkConnection... mappedTo) {
            this.value = value;
            if (null == mappedTo || 0 == mappedTo.length) {
                this.mappedTo = new ArrayList<>();
            } else {
                this.mappedTo = Arrays.asList(mappedTo);
            }
        }
    }

    /**
     * Pairs each radio technology with the integer network type that
     * TelephonyManager.getNetworkType and NeighboringCellInfo.getNetworkType report, plus a
     * display label; codes not listed here make fromState return null.
     */
    public enum MobileNetworkConnection {
        UNKNOWN(0, "--"), GPRS(1, "GPRS"), EDGE(2, "EDGE"), EHRPD(14, "eHRPD"), _1xRTT(7, "1xRTT"), CDMA(4, "CDMA"), EVDO_0(5, "EVDO rev. 0"), EVDO_A(
                6, "EVDO rev. A"), EVDO_B(12, "EVDO rev. B"), HSDPA(8, "HSDPA"), HSPA(10, "HSPA"), HSPAP(15, "HSPA+"), HSUPA(9, "HSUPA"), IDEN(
                11, "iDen"), UMTS(3, "UMTS"), LTE(13, "LTE");

        /**
         * First call for a code scans values() and caches the match, so fromState(13) returns LTE
         * and later calls hit the cache; a code matching no constant returns null and is scanned
         * again each time.
         */
        public static MobileNetworkConnection fromState(int state) {
            MobileNetworkConnection mobileNetworkConnection = connectionsByState.get(state);
            if (null != mobileNetworkConnection) {
                return mobileNetworkConnection;
            }

            for (MobileNetworkConnection connection : MobileNetworkConnection.values()) {
                if (connection.state == state) {
                    connectionsByState.put(state, connection);
                    return connection;
                }
            }
            return null;
        }

        public int getState() {
            return state;
        }

        public String getValue() {
            return value;
        }

        private static SparseArray<MobileNetworkConnection> connectionsByState = new SparseArray<>();

        private final int state;
        private final String value;

        MobileNetworkConnection(int state, String value) {
            this.state = state;
            this.value = value;
        }

    }

    /**
     * Mirrors the four TelephonyManager data connection states so callbacks can hand out an enum
     * instead of an int.
     */
    public enum DataConnection {
        DISCONNECTED(TelephonyManager.DATA_DISCONNECTED), CONNECTING(TelephonyManager.DATA_CONNECTING), CONNECTED(TelephonyManager.DATA_CONNECTED), SUSPENDED(
                TelephonyManager.DATA_SUSPENDED);

        /**
         * Same cache-then-scan lookup as the other enums; an unlisted state returns null and is
         * not cached.
         */
        public static DataConnection fromState(int state) {
            DataConnection dataConnection = connectionsByState.get(state);
            if (null != dataConnection) {
                return dataConnection;
            }

            for (DataConnection connection : DataConnection.values()) {
                if (connection.state == state) {
                    connectionsByState.put(state, connection);
                    return connection;
                }
            }
            return null;
        }

        public int getState() {
            return state;
        }

        private static SparseArray<DataConnection> connectionsByState = new SparseArray<>();

        private final int state;

        DataConnection(int state) {
            this.state = state;
        }
    }

    /**
     * Mirrors the TelephonyManager data activity codes delivered to onDataActivity.
     */
    public enum DataActivity {
        NONE(TelephonyManager.DATA_ACTIVITY_NONE), DORMANT(TelephonyManager.DATA_ACTIVITY_DORMANT), IN(TelephonyManager.DATA_ACTIVITY_IN), IN_OUT(
                TelephonyManager.DATA_ACTIVITY_INOUT), OUT(TelephonyManager.DATA_ACTIVITY_OUT);

        /**
         * Cache-then-scan lookup; unlisted codes give null.
         */
        public static DataActivity fromState(int state) {
            DataActivity dataActivity = activitiesByState.get(state);
            if (null != dataActivity) {
                return dataActivity;
            }

            for (DataActivity activity : DataActivity.values()) {
                if (activity.state == state) {
                    activitiesByState.put(state, activity);
                    return activity;
                }
            }
            return null;
        }

        public int getState() {
            return state;
        }

        private static SparseArray<DataActivity> activitiesByState = new SparseArray<>();

        private final int state;

        DataActivity(int state) {
            this.state = state;
        }
    }

    /////////////////////////////////////////////////////////////////////////////

    public static int getLowerWord(int number) {
        // Keeps the lower 16 bits, so 0x0012ABCD gives 0xABCD.
        return number & 0x0000FFFF;
    }

    public static int getUpperWord(int number) {
        // The mask after the arithmetic shift removes sign extension, so 0xFFFF0000 gives 0xFFFF
        // instead of -1.
        return (number >> 16) & 0xFFFF;
    }

    public static int dropLowByte(int number) {
        // Arithmetic shift, so 0x1234 gives 0x12 and negative inputs stay negative.
        return number >> 8;
    }

    public static int getLowByte(int number) {
        // Subtracts the value with its low byte cleared, which equals number & 0xFF: 0x1234 gives
        // 0x34, and -1 gives -1 minus -256, which is 255.
        return number - (dropLowByte(number) << 8);
    }

    /**
     * Serializable snapshot of one cell; measurements are boxed so null means "not read", separate
     * from the -1 the code stores for a missing location or an unparsable operator string.
     */
    public static final class MobileConnectionInfo implements Serializable {
        private MobileNetworkConnection mobileNetworkConnection;
        /**
         * Holds the GSM or WCDMA cid, the CDMA base station id or the LTE ci, depending on which
         * filler ran; -1 when no cell location was available.
         */
        private Integer cid;
        /**
         * Taken from the cell identity when one provides it, otherwise parsed from an operator
         * string, which yields -1 on failure.
         */
        private Integer mcc;
        private Integer mnc;
        private Integer level;
        private Integer asu;
        private Integer dbm;
        private Integer lac;
        private Integer wcdmaPsc;
        private Integer gsmSignalBar;
        private Integer cdmaEcio;
        private Integer evdoEcio;
        private Integer evdoSnr;
        private Integer ltePci;
        private Integer lteTac;
        private Integer lteCqi;
        private Integer lteRsrp;
        private Integer lteRsrq;
        private Integer lteRssnr;

        /**
         * Stays -1 until the builder stamps it with System.currentTimeMillis() just before
         * handlers are notified.
         */
        private long timestamp = -1;
        /**
         * Neighbor cells, each in its own MobileConnectionInfo; the list starts empty, never null,
         * and builders append to it.
         */
        private List<MobileConnectionInfo> neighboringConnectionInfo = new ArrayList<>();

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public MobileNetworkConnection getMobileNetworkConnection() {
            return mobileNetworkConnection;
        }

        public void setMobileNetworkConnection(MobileNetworkConnection mobileNetworkConnection) {
            this.mobileNetworkConnection = mobileNetworkConnection;
        }

        public Integer getCid() {
            return cid;
        }

        public void setCid(Integer cid) {
            this.cid = cid;
        }

        public Integer getMcc() {
            return mcc;
        }

        public void setMcc(Integer mcc) {
            this.mcc = mcc;
        }

        public Integer getMnc() {
            return mnc;
        }

        public void setMnc(Integer mnc) {
            this.mnc = mnc;
        }

        public Integer getLac() {
            return lac;
        }

        public void setLac(Integer lac) {
            this.lac = lac;
        }

        public Integer getLevel() {
            return level;
        }

        public void setLevel(Integer level) {
            this.level = level;
        }

        public Integer getAsu() {
            return asu;
        }

        public void setAsu(Integer asu) {
            this.asu = asu;
        }

        public Integer getDbm() {
            return dbm;
        }

        public void setDbm(Integer dbm) {
            this.dbm = dbm;
        }

        public Integer getGsmSignalBar() {
            return gsmSignalBar;
        }

        public void setGsmSignalBar(Integer gsmSignalBar) {
            this.gsmSignalBar = gsmSignalBar;
        }

        public Integer getCdmaEcio() {
            return cdmaEcio;
        }

        public void setCdmaEcio(Integer cdmaEcio) {
            this.cdmaEcio = cdmaEcio;
        }

        public Integer getEvdoEcio() {
            return evdoEcio;
        }

        public void setEvdoEcio(Integer evdoEcio) {
            this.evdoEcio = evdoEcio;
        }

        public Integer getEvdoSnr() {
            return evdoSnr;
        }

        public void setEvdoSnr(Integer evdoSnr) {
            this.evdoSnr = evdoSnr;
        }

        public Integer getWcdmaPsc() {
            return wcdmaPsc;
        }

        public void setWcdmaPsc(Integer wcdmaPsc) {
            this.wcdmaPsc = wcdmaPsc;
        }

        public Integer getLtePci() {
            return ltePci;
        }

        public void setLtePci(Integer ltePci) {
            this.ltePci = ltePci;
        }

        public Integer getLteTac() {
            return lteTac;
        }

        public void setLteTac(Integer lteTac) {
            this.lteTac = lteTac;
        }

        public Integer getLteCqi() {
            return lteCqi;
        }

        public void setLteCqi(Integer lteCqi) {
            this.lteCqi = lteCqi;
        }

        public Integer getLteRsrp() {
            return lteRsrp;
        }

        public void setLteRsrp(Integer lteRsrp) {
            this.lteRsrp = lteRsrp;
        }

        public Integer getLteRsrq() {
            return lteRsrq;
        }

        public void setLteRsrq(Integer lteRsrq) {
            this.lteRsrq = lteRsrq;
        }

        public Integer getLteRssnr() {
            return lteRssnr;
        }

        public void setLteRssnr(Integer lteRssnr) {
            this.lteRssnr = lteRssnr;
        }

        /**
         * Returns the live list, not a copy, so changes by a caller alter this snapshot.
         */
        public List<MobileConnectionInfo> getNeighboringConnectionInfo() {
            return neighboringConnectionInfo;
        }

        @Override
        public String toString() {
            // A null Integer prints as "null" under %d, so unread values show up as null instead
            // of failing the format.
            return String.format(Locale.ENGLISH, "%s: cid=%d mcc=%d mnc=%d level=%d asu=%d dbm=%d lac=%d ltePci=%d lteTac=%d - neighboringCells=%d",
                    null == mobileNetworkConnection ? "--" : mobileNetworkConnection.getValue(), cid, mcc, mnc, level, asu, dbm, lac, ltePci,
                    lteTac, neighboringConnectionInfo.size());
        }
    }

    /**
     * Has no setters apart from the timestamp; NetworkReceiver.updateWifiConnectionInfo writes the
     * fields directly, and the defaults describe a state with no WiFi data.
     */
    public static final class WifiConnectionInfo {
        private WifiInfo wifiInfo;
        private String ssid;
        private String bssid;
        private long timestamp = -1;

        private boolean enabled = false;
        /**
         * -200 is the same fallback the receiver passes when no WifiInfo or RSSI extra is
         * available.
         */
        private int rssi = -200;
        private int level = 0;

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public WifiInfo getWifiInfo() {
            return wifiInfo;
        }

        public String getSsid() {
            return ssid;
        }

        public String getBssid() {
            return bssid;
        }

        public int getRssi() {
            return rssi;
        }

        public int getLevel() {
            return level;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "WifiConnectionInfo: " + "[enabled=%b, " + "ssid=%s, " + "bssid=%s, " + "rssi=%d, "
                    + "level=%d]", enabled, ssid, bssid, rssi, level);
        }
    }

    // Members
    private ConnectivityManager connectivityManager;
    /**
     * Fetched in start() only if still null, so repeated start calls reuse the same instance.
     */
    private WifiManager wifiManager;
    private TelephonyManager telephonyManager;

    /**
     * Created lazily in start() and kept across stop and start, so the same receiver and listener
     * are registered again on restart.
     */
    private NetworkReceiver networkReceiver;
    private TelephonyStateListener phoneStateListener;

    private Context context;
    /**
     * Handlers are kept by equals and hashCode, and HashSet iteration order is unspecified, so
     * handlers are not notified in the order they were added.
     */
    private Set<ChangeHandler> changeHandlers = new HashSet<ChangeHandler>();
    /**
     * Gates nearly all queries and detections; set true at the end of start() and false in stop().
     */
    private boolean started = false;

    /**
     * Starts as UNKNOWN and is replaced by the receiver and telephony callbacks; detection can
     * store null here when the helper is stopped or a type is unmapped.
     */
    private BaseNetworkConnection baseNetworkConnection = BaseNetworkConnection.UNKNOWN;
    private MobileNetworkConnection mobileNetworkConnection = MobileNetworkConnection.UNKNOWN;

    /**
     * Initial values until the first data connection or data activity callback arrives.
     */
    private DataConnection dataConnection = DataConnection.DISCONNECTED;
    private DataActivity dataActivity = DataActivity.NONE;

    /**
     * Last value delivered by onSignalStrengthsChanged; the legacy path and the CellInfo fillers
     * read it for values CellInfo does not carry.
     */
    private SignalStrength signalStrength = null;
    /**
     * Set by onCellLocationChanged, or fetched from TelephonyManager on demand when still null,
     * and used for cid, lac and PSC lookups.
     */
    private CellLocation cellLocation = null;

    /**
     * Replaced on each broadcast and set to null when the base connection is not WIFI.
     */
    private WifiConnectionInfo wifiConnectionInfo = null;
    /**
     * Rebuilt on every start() with only mcc and mnc filled in.
     */
    private MobileConnectionInfo simCardInfo = null;
    /**
     * Replaced, never updated in place, on each telephony-driven refresh, so handlers can keep
     * older snapshots.
     */
    private MobileConnectionInfo mobileConnectionInfo = null;

    /**
     * Creates a connection helper for the given context.
     * 
     * @param context
     *            context of application
     */
    public ConnectionHelper(Context context) {
        // Only stores the context; no system service is touched until start().
        this.context = context;
    }

    /**
     * Adds given change handler to notify on occurred events.
     * 
     * @param changeHandler
     *            change handler to notify on occurred event
     * @return  true if add was succeed, otherwise false (already added).
     */
    public boolean addChangeHandler(ChangeHandler changeHandler) {
        // Null is rejected, and a handler already present returns false; a handler added after
        // start() does not receive the earlier onConnectionStateChanged(true).
        if (null == changeHandler) {
            return false;
        }

        if (!this.changeHandlers.contains(changeHandler)) {
            this.changeHandlers.add(changeHandler);
            return true;
        }
        return false;
    }

    /**
     * Removes given change handler from being notified on occurred events.
     * 
     * @param changeHandler
     *            Change handler to remove.
     * @return  true if remove was successful, otherwise false.
     */
    public boolean removeChangeHandler(ChangeHandler changeHandler) {
        // Null or a handler not present returns false and leaves the set unchanged.
        if (null == changeHandler) {
            return false;
        }

        if (this.changeHandlers.contains(changeHandler)) {
            this.changeHandlers.remove(changeHandler);
            return true;
        }
        return false;
    }

    /**
     * Inits and registers listeners for WiFi and mobile connection state and
     * reads the SIM card's MCC and MNC.
     * <p>
     * {@link #addChangeHandler}
     */
    public void start() {
        // Each service and listener is created only when missing, so calling start() again keeps
        // the existing instances.
        if (null == connectivityManager) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (null == wifiManager) {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }

        if (null == telephonyManager) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        if (null == networkReceiver) {
            networkReceiver = new NetworkReceiver();
        }

        if (null == phoneStateListener) {
            phoneStateListener = new TelephonyStateListener();
        }

        // LISTEN_CELL_INFO is requested only on API 17 and later, where onCellInfoChanged and
        // getAllCellInfo exist; older versions rely on the signal strength and cell location
        // callbacks.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION
                    | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_CELL_INFO);
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION
                    | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY);
        }

        // One filter for the four actions that NetworkReceiver.onReceive tells apart; each of them
        // ends in a full re-detection.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        if (null == networkReceiver) {
            networkReceiver = new NetworkReceiver();
        }
        // After this call the receiver can fire on the main thread and read the manager fields set
        // above, so services must be in place first.
        context.registerReceiver(networkReceiver, filter);

        // Built after the listeners are registered; for a SIM operator string such as "12345" the
        // parsers give mcc 123 and mnc 45.
        simCardInfo = new MobileConnectionInfo();
        simCardInfo.mcc = getSimMcc();
        simCardInfo.mnc = getSimMnc();

        // The flag is set before handlers are notified, so handlers that query the helper in their
        // callback see it as started.
        this.started = true;

        for (ChangeHandler changeHandler : this.changeHandlers) {
            changeHandler.onConnectionStateChanged(this.started);
        }
    }

    /**
     * Stops the connection helper and unregisters listeners.
     */
    public void stop() {
        // LISTEN_NONE detaches the listener from every event type it was registered for.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (null != networkReceiver) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; it is caught and logged so stop() can be called more than once.
                context.unregisterReceiver(networkReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(getClass().getName(), "NetworkReceiver possibly already unregistered: " + e.getMessage());
            }
        }
        // Cleared before notification, so getters that check started return null or false inside
        // the handler callback.
        this.started = false;

        for (ChangeHandler changeHandler : this.changeHandlers) {
            changeHandler.onConnectionStateChanged(this.started);
        }
    }

    /**
     * Gets the WiFi connection information, but only if the device is
     * connected to a network, null otherwise.
     * 
     * @return  WiFi connection information, or null, if the device is not
     *         connected.
     */
    public WifiInfo getWifiInfo() {
        // Requires any active network to be connected, not specifically WiFi, so it can return
        // WifiInfo while the device is on mobile data.
        if (isNetworkConnected()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (null != wifiInfo) {
                return wifiInfo;
            }
        }

        return null;
    }

    /**
     * Gets the DHCP information of the WiFi network, but only if the device is
     * connected to a network, null otherwise.
     * 
     * @return  DHCP information, or null, if the device is not connected.
     */
    public DhcpInfo getDhcpInfo() {
        // Same gate as getWifiInfo: any connected active network, not just WiFi.
        if (isNetworkConnected()) {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (null != dhcpInfo) {
                return dhcpInfo;
            }
        }

        return null;
    }

    /**
     * Determines whether the device is connected to a WiFi hotspot or to a
     * mobile network.
     * 
     * @return  true, if the helper is started and the active network is
     *         connected, false otherwise.
     */
    public boolean isNetworkConnected() {
        // Returns false while stopped or before the connectivity service was fetched; otherwise it
        // reports whether the active network is connected, and no active network counts as not
        // connected.
        if (!this.started) {
            return false;
        }

        if (null == connectivityManager) {
            return false;
        }

        NetworkInfo mobileActiveNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (null == mobileActiveNetworkInfo) {
            return false;
        } else {
            return mobileActiveNetworkInfo.isConnected();
        }
    }

    /**
     * Gets the unique device ID, i.e., the IMEI for GSM and the MEID or ESN for
     * CDMA phones.
     * 
     * @return  The unique device ID, or null on failure.
     * <p>
     *         Required permission: android.Manifest.permission#READ_PHONE_STATE.
     */
    public String getDeviceId() {
        // Returns null while stopped, because telephonyManager is only fetched in start().
        if (!this.started) {
            return null;
        }

        return telephonyManager.getDeviceId();
    }

    /**
     * Gets the alphabetic name of current registered operator.
     * 
     * @return  The alphabetic name of current registered operator or null, if
     *         service is unavailable.
     */
    public String getOperatorName() {
        // Returns the same value as getNetworkOperatorName; both read the registered operator
        // name.
        if (!this.started) {
            return null;
        }

        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Gets the ISO country code equivalent for the SIM provider's country code.
     * 
     * @return  {@code ISO country code} for your SIM.
     */
    public String getSimCountryIso() {
        // Null while stopped; otherwise the SIM provider's country code as TelephonyManager
        // returns it.
        if (!this.started) {
            return null;
        }

        return telephonyManager.getSimCountryIso();
    }

    /**
     * Gets the ISO country code equivalent of the current registered operator's
     * MCC (Mobile Country Code).
     * 
     * @return  {@code ISO country code} of the current registered operator.
     */
    public String getNetworkCountryIso() {
        // Null while stopped; reflects the registered network, which can differ from the SIM's
        // country when roaming.
        if (!this.started) {
            return null;
        }

        return telephonyManager.getNetworkCountryIso();
    }

    /**
     * Gets the alphabetic name of current registered operator.
     * 
     * @return  The alphabetic name of current registered operator or null, if
     *         service is unavailable.
     */
    public String getNetworkOperatorName() {
        if (!this.started) {
            return null;
        }

        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Indicates, if device is currently in roaming state.
     * 
     * @return  true, if device is in roaming, false otherwise, null if the
     *         helper is not started.
     */
    public Boolean isRoaming() {
        // Boxed so that a stopped helper can answer null, separate from false.
        if (!this.started) {
            return null;
        }

        return telephonyManager.isNetworkRoaming();
    }

    /**
     * Determines the base network connection to which the user is connected.
     * 
     * @return  Detected base network connection.
     */
    private BaseNetworkConnection detectBaseNetworkConnection() {
        // Null while stopped and UNKNOWN when not connected; a TYPE_MOBILE network with a
        // non-empty subtype name returns MOBILE at once, and every other case, including
        // TYPE_MOBILE with an empty subtype name, goes through fromNetworkType, which can return
        // null for unmapped types.
        if (!this.started) {
            return null;
        }

        if (!isNetworkConnected()) {
            return BaseNetworkConnection.UNKNOWN;
        }

        // Fetched again after isNetworkConnected, so the active network can have changed in
        // between, which is why null is still checked.
        NetworkInfo mobileActiveNetworkInfo = connectivityManager.getActiveNetworkInfo();

        Log.d(getClass().getName(), "#getBaseNetworkConnectionType: NetworkInfo ==> " + mobileActiveNetworkInfo);

        if (null != mobileActiveNetworkInfo) {
            if (null != mobileActiveNetworkInfo.getSubtypeName() && !"".equals(mobileActiveNetworkInfo.getSubtypeName())
                    && ConnectivityManager.TYPE_MOBILE == mobileActiveNetworkInfo.getType()) {
                // Active network is a mobile network with a known subtype.
                return BaseNetworkConnection.MOBILE;
            }

            return BaseNetworkConnection.fromNetworkType(mobileActiveNetworkInfo.getType());
        }

        return BaseNetworkConnection.UNKNOWN;
    }

    /**
     * Determines the mobile network connection status to which the user is
     * connected.
     * 
     * @return  Detected mobile network connection status.
     */
    private MobileNetworkConnection detectMobileNetworkConnection() {
        // Null while stopped, UNKNOWN when no network is connected, otherwise the mapped
        // TelephonyManager network type, or null when the code matches no constant.
        if (!this.started) {
            return null;
        }

        if (!isNetworkConnected()) {
            return MobileNetworkConnection.UNKNOWN;
        }

        return MobileNetworkConnection.fromState(telephonyManager.getNetworkType());
    }

    /**
     * Parses everything after the first three characters of the SIM operator string: "12345" gives
     * 45 and "12301" gives 1, losing the leading zero; a null, short or non-numeric string throws
     * and leaves -1.
     */
    private int getSimMnc() {
        int value = -1;

        try {
            value = Integer.parseInt(telephonyManager.getSimOperator().substring(3));
        }

        catch (Exception ignored) {
        }

        return value;
    }

    /**
     * Parses the first three characters of the SIM operator string; any failure, such as a null or
     * too-short string, leaves -1.
     */
    private int getSimMcc() {
        int value = -1;

        try {
            value = Integer.parseInt(telephonyManager.getSimOperator().substring(0, 3));
        }

        catch (Exception ignored) {
        }

        return value;
    }

    /**
     * Same parsing as getSimMnc but on the registered network's operator string, which can differ
     * from the SIM when roaming.
     */
    private int getNetworkMnc() {
        int value = -1;

        try {
            value = Integer.parseInt(telephonyManager.getNetworkOperator().substring(3));
        }

        catch (Exception ignored) {
        }

        return value;
    }

    /**
     * First three characters of the registered network operator string, or -1 on any failure.
     */
    private int getNetworkMcc() {
        int value = -1;

        try {
            value = Integer.parseInt(telephonyManager.getNetworkOperator().substring(0, 3));
        }

        catch (Exception ignored) {
        }

        return value;
    }

    /**
     * Returns the current cached base network connection type.
     * 
     * @return  The current base network connection type.
     */
    public BaseNetworkConnection getBaseNetworkConnection() {
        // Returns the cached value that the callbacks maintain, without querying the system.
        return baseNetworkConnection;
    }

    /**
     * Returns the current mobile network connection type.
     * 
     * @return  The current mobile network connection type.
     */
    public MobileNetworkConnection getMobileNetworkConnection() {
        return mobileNetworkConnection;
    }

    /**
     * Null until the first broadcast and whenever the last broadcast found no WiFi base
     * connection.
     */
    public WifiConnectionInfo getWifiConnectionInfo() {
        return wifiConnectionInfo;
    }

    /**
     * Null until start() has run once.
     */
    public MobileConnectionInfo getSimCardInformation() {
        return simCardInfo;
    }

    /**
     * Null until the first telephony-driven refresh.
     */
    public MobileConnectionInfo getMobileConnectionInfo() {
        return mobileConnectionInfo;
    }

    /**
     * Handles the four actions registered in start() and re-detects the connection state after
     * each one.
     */
    private class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Null context or intent ends the call without updating state or notifying handlers.
            if (null == context || null == intent) {
                return;
            }

            String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Uses the RSSI stored in the current WifiInfo, or -200 when there is no
                // connection info.
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                updateWifiConnectionInfo(wifiManager.isWifiEnabled(), wifiInfo, (null != wifiInfo ? wifiInfo.getRssi() : -200));
            }

            else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                // Uses the new RSSI from the broadcast extra, falling back to -200 when the extra
                // is missing or no WifiInfo exists.
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                updateWifiConnectionInfo(wifiManager.isWifiEnabled(), wifiInfo,
                        (null != wifiInfo ? intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -200) : -200));
            }

            else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // Enabled is taken from the broadcast extra, and only WIFI_STATE_ENABLED counts,
                // so states such as ENABLING or UNKNOWN give false.
                boolean enabled = (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                updateWifiConnectionInfo(enabled, wifiInfo, (null != wifiInfo ? wifiInfo.getRssi() : -200));
            }

            else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                updateWifiConnectionInfo(wifiManager.isWifiEnabled(), wifiInfo, (null != wifiInfo ? wifiInfo.getRssi() : -200));
            }

            // Runs after every action, so the WiFi snapshot built above is judged against the
            // freshly detected base connection right away.
            baseNetworkConnection = detectBaseNetworkConnection();
            mobileNetworkConnection = detectMobileNetworkConnection();

            // In case we are not connected to WiFi, set WiFi info to null.
            if (BaseNetworkConnection.WIFI != baseNetworkConnection) {
                wifiConnectionInfo = null;
            }

            // The timestamp is set only on a snapshot that survived the WIFI check.
            if (null != wifiConnectionInfo) {
                wifiConnectionInfo.setTimestamp(System.currentTimeMillis());
            }

            // Each handler gets all three callbacks on every broadcast, whether or not any value
            // changed.
            for (ChangeHandler changeHandler : changeHandlers) {
                changeHandler.onBaseNetworkConnectionChanged(baseNetworkConnection);
                changeHandler.onMobileNetworkConnectionChanged(mobileNetworkConnection);
                changeHandler.onWifiConnectionInfoChanged(wifiConnectionInfo);
            }
        }

        /**
         * Builds a new object instead of mutating the old one, so snapshots already handed to
         * handlers stay unchanged.
         */
        private void updateWifiConnectionInfo(boolean enabled, WifiInfo wifiInfo, int rssi) {
            wifiConnectionInfo = new WifiConnectionInfo();
            wifiConnectionInfo.enabled = enabled;
            wifiConnectionInfo.wifiInfo = wifiInfo;
            wifiConnectionInfo.ssid = (null != wifiInfo ? resolveSsid(wifiInfo) : null);
            wifiConnectionInfo.bssid = (null != wifiInfo ? resolveBssid(wifiInfo) : null);
            wifiConnectionInfo.rssi = rssi;
            wifiConnectionInfo.level = toSignalLevel(rssi);
        }

        /**
         * Returns getSSID() when non-null; otherwise it searches the configured networks for the
         * same networkId and returns that SSID, or null when the list is unavailable or holds no
         * match.
         */
        private String resolveSsid(WifiInfo wifiInfo) {
            String ssid = wifiInfo.getSSID();
            if (null != ssid) {
                return ssid;
            }

            List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
            if (null == wifiConfigurationList) {
                return null;
            }

            for (WifiConfiguration config : wifiConfigurationList) {
                if (config.networkId == wifiInfo.getNetworkId()) {
                    return config.SSID;
                }
            }
            return null;
        }

        /**
         * Same fallback as resolveSsid, but returns the BSSID stored in the matching network
         * configuration.
         */
        private String resolveBssid(WifiInfo wifiInfo) {
            String bssid = wifiInfo.getBSSID();
            if (null != bssid) {
                return bssid;
            }

            List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
            if (null == wifiConfigurationList) {
                return null;
            }

            for (WifiConfiguration config : wifiConfigurationList) {
                if (config.networkId == wifiInfo.getNetworkId()) {
                    return config.BSSID;
                }
            }

            return null;
        }

        private int toSignalLevel(int rssi) {
            // Maps the RSSI into a level between 0 and 4, since five levels are requested.
            return WifiManager.calculateSignalLevel(rssi, 5);
        }

    }

    /**
     * Receives the telephony events registered in start() and rebuilds the mobile snapshot from
     * whatever data the API level offers.
     */
    @SuppressLint("NewApi")
    private class TelephonyStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            
            // Stored before any filler runs, because both the legacy path and the CellInfo fillers
            // read this field.
            ConnectionHelper.this.signalStrength = signalStrength;

            boolean isHandled = false;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // fillFromCellInfoList returns false only for a null list, so the legacy path
                // below runs on older API levels or when no cell info is available.
                isHandled = fillFromCellInfoList(telephonyManager.getAllCellInfo());
            }
            
            if (!isHandled) {
                updateMobileConnectionInfo();
            }
            
            // Cached types are re-detected only when null or UNKNOWN; a known value is passed on
            // unchanged even if it may be stale.
            if (!changeHandlers.isEmpty()) {
                if (null == baseNetworkConnection || BaseNetworkConnection.UNKNOWN == baseNetworkConnection) {
                    baseNetworkConnection = detectBaseNetworkConnection();
                }

                if (null == mobileNetworkConnection || MobileNetworkConnection.UNKNOWN == mobileNetworkConnection) {
                    mobileNetworkConnection = detectMobileNetworkConnection();
                }

                for (ChangeHandler changeHandler : changeHandlers) {
                    changeHandler.onBaseNetworkConnectionChanged(baseNetworkConnection);
                    changeHandler.onMobileNetworkConnectionChanged(mobileNetworkConnection);
                }
            }
        }
        
        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);

            // Stored first so the fillers below use the new location instead of fetching it from
            // TelephonyManager.
            ConnectionHelper.this.cellLocation = location;

            boolean isHandled = false;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                isHandled = fillFromCellInfoList(telephonyManager.getAllCellInfo());
            }

            if (!isHandled) {
                updateMobileConnectionInfo();
            }
            
            // Same refresh-and-notify step as in onSignalStrengthsChanged.
            if (!changeHandlers.isEmpty()) {
                if (null == baseNetworkConnection || BaseNetworkConnection.UNKNOWN == baseNetworkConnection) {
                    baseNetworkConnection = detectBaseNetworkConnection();
                }

                if (null == mobileNetworkConnection || MobileNetworkConnection.UNKNOWN == mobileNetworkConnection) {
                    mobileNetworkConnection = detectMobileNetworkConnection();
                }

                for (ChangeHandler changeHandler : changeHandlers) {
                    changeHandler.onBaseNetworkConnectionChanged(baseNetworkConnection);
                    changeHandler.onMobileNetworkConnectionChanged(mobileNetworkConnection);
                }
            }
        }
        
        @Deprecated
        private void updateMobileConnectionInfo() {
            // Legacy path: re-detects the network type, then builds a fresh snapshot with the
            // registered network's mcc and mnc and the location-based ids.
            mobileNetworkConnection = detectMobileNetworkConnection();

            mobileConnectionInfo = new MobileConnectionInfo();
            mobileConnectionInfo.mobileNetworkConnection = mobileNetworkConnection;
            mobileConnectionInfo.mcc = getNetworkMcc();
            mobileConnectionInfo.mnc = getNetworkMnc();

            if (null == cellLocation) {
                // Fetched once on demand; later refreshes reuse it until onCellLocationChanged
                // replaces it.
                cellLocation = telephonyManager.getCellLocation();
            }

            fillFromCellLocation(cellLocation, mobileConnectionInfo);

            // Signal fields are filled only after a signal strength callback has arrived; before
            // that the snapshot carries only type, operator codes and location.
            if (null != ConnectionHelper.this.signalStrength) {
                if (null != mobileNetworkConnection) {
                    Log.e(getClass().getSimpleName(), "Connection Type " + String.valueOf(mobileNetworkConnection));

                    // Picks which SignalStrength getters to use from the detected technology;
                    // getters read by reflection yield null when the method is not found instead
                    // of throwing.
                    switch (mobileNetworkConnection) {
                        case _1xRTT:
                        case IDEN:
                        case UNKNOWN:
                        default:
                            // Unlisted types fall into this GSM branch; asu is read directly, the
                            // rest by method name.
                            mobileConnectionInfo.asu = ConnectionHelper.this.signalStrength.getGsmSignalStrength();

                            mobileConnectionInfo.dbm = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getGsmDbm");
                            mobileConnectionInfo.level = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getGsmLevel");
                            mobileConnectionInfo.gsmSignalBar = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getGsmSignalBar");
                            break;

                        case GPRS:
                        case EDGE:
                            // dbm is derived from asu, and stays null when asu could not be read.
                            // For example, asu 15 gives -113 + 30 = -83 dBm, and asu 31 gives -51
                            // dBm.
                            mobileConnectionInfo.asu = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getGsmAsuLevel");
                            // asu to dbm: val * 2 - 113
                            mobileConnectionInfo.dbm = null == mobileConnectionInfo.asu ? null : -113 + (2 * mobileConnectionInfo.asu);
                            mobileConnectionInfo.level = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getGsmLevel");
                            mobileConnectionInfo.gsmSignalBar = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getGsmSignalBar");
                            break;

                        case UMTS:
                        case HSDPA:
                        case HSUPA:
                            // Below API 17, dbm is derived from the GSM asu as in the GPRS case;
                            // from API 17 the generic getDbm, getAsuLevel and getLevel getters are
                            // used.
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                // asu to dbm: val * 2 - 113
                                mobileConnectionInfo.asu = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getGsmAsuLevel");
                                mobileConnectionInfo.dbm = null == mobileConnectionInfo.asu ? null : -113 + (2 * mobileConnectionInfo.asu);

                                mobileConnectionInfo.level = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getGsmLevel");
                            } else {
                                mobileConnectionInfo.dbm = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getDbm");
                                mobileConnectionInfo.asu = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getAsuLevel");
                                mobileConnectionInfo.level = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getLevel");
                            }
                            break;

                        case HSPA:
                        case HSPAP:
                            // Uses the generic getters on every API level.
                            mobileConnectionInfo.dbm = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getDbm");
                            mobileConnectionInfo.asu = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getAsuLevel");
                            mobileConnectionInfo.level = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getLevel");
                            break;

                        case CDMA:
                            // CDMA dbm and Ec/Io come from direct calls; asu and level come
                            // through reflection.
                            mobileConnectionInfo.dbm = ConnectionHelper.this.signalStrength.getCdmaDbm();

                            mobileConnectionInfo.cdmaEcio = ConnectionHelper.this.signalStrength.getCdmaEcio();

                            mobileConnectionInfo.asu = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getCdmaAsuLevel");
                            mobileConnectionInfo.level = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getCdmaLevel");
                            break;

                        case EVDO_0:
                        case EVDO_A:
                        case EVDO_B:
                            // EVDO dbm, Ec/Io and SNR come from direct calls; asu and level
                            // through reflection.
                            mobileConnectionInfo.dbm = ConnectionHelper.this.signalStrength.getEvdoDbm();

                            mobileConnectionInfo.evdoEcio = ConnectionHelper.this.signalStrength.getEvdoEcio();
                            mobileConnectionInfo.evdoSnr = ConnectionHelper.this.signalStrength.getEvdoSnr();

                            mobileConnectionInfo.asu = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getEvdoAsuLevel");
                            mobileConnectionInfo.level = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getEvdoLevel");
                            break;

                        case LTE:
                            // The LTE asu getter name differs by API level; the other LTE values
                            // are read by reflection the same way on all levels.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                mobileConnectionInfo.asu = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getLteAsuLevel");
                            } else {
                                mobileConnectionInfo.asu = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getLteSignalStrength");
                            }

                            mobileConnectionInfo.dbm = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getLteDbm");
                            mobileConnectionInfo.level = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getLteLevel");

                            mobileConnectionInfo.lteCqi = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getLteCqi");
                            mobileConnectionInfo.lteRsrp = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getLteRsrp");
                            mobileConnectionInfo.lteRsrq = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getLteRsrq");
                            mobileConnectionInfo.lteRssnr = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getLteRssnr");
                            break;
                    }
                } else {
                    // A null network type, when the helper is stopped or the code is unmapped,
                    // falls back to the GSM readings.
                    mobileConnectionInfo.asu = ConnectionHelper.this.signalStrength.getGsmSignalStrength();

                    mobileConnectionInfo.dbm = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getGsmDbm");
                    mobileConnectionInfo.level = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getGsmLevel");
                    mobileConnectionInfo.gsmSignalBar = readSignalStrengthValue(ConnectionHelper.this.signalStrength, "getGsmSignalBar");
                }

                Log.e(getClass().getSimpleName(), "mMobileConnectionInfo: " + mobileConnectionInfo.dbm + " " + mobileConnectionInfo.asu + " "
                        + mobileConnectionInfo.level);
            }

            // Neighbors are appended to the snapshot's list; a null or empty result leaves it
            // empty.
            List<NeighboringCellInfo> neighboringCellInfo = telephonyManager.getNeighboringCellInfo();

            if (null != neighboringCellInfo && !neighboringCellInfo.isEmpty()) {
                for (NeighboringCellInfo nci : neighboringCellInfo) {
                    mobileConnectionInfo.neighboringConnectionInfo.add(toNeighboringConnectionInfo(nci));
                }
            }

            if (null != mobileConnectionInfo) {
                mobileConnectionInfo.setTimestamp(System.currentTimeMillis());
            }

            // Every handler gets the new snapshot, even when no signal data was available.
            for (ChangeHandler changeHandler : changeHandlers) {
                changeHandler.onMobileConnectionInfoChanged(mobileConnectionInfo);
            }
        }

        @Deprecated
        private MobileConnectionInfo toNeighboringConnectionInfo(NeighboringCellInfo neighboringCellInfo) {
            // Null input returns null. The type comes from the neighbor's own network type, while
            // mcc and mnc are those of the registered network.
            if (null == neighboringCellInfo) {
                return null;
            }

            MobileConnectionInfo neighborConnectionInfo = new MobileConnectionInfo();
            neighborConnectionInfo.mobileNetworkConnection = MobileNetworkConnection.fromState(neighboringCellInfo.getNetworkType());
            neighborConnectionInfo.mcc = getNetworkMcc();
            neighborConnectionInfo.mnc = getNetworkMnc();

            if (null != neighborConnectionInfo.mobileNetworkConnection) {
                // GPRS and EDGE neighbors get cid, lac and RSSI (stored as asu); the UMTS and HSPA
                // family gets PSC and RSSI; other types, and a null type, keep only type, mcc and
                // mnc.
                switch (neighborConnectionInfo.mobileNetworkConnection) {
                    default:
                    case UNKNOWN:
                    case _1xRTT:
                    case CDMA:
                    case IDEN:
                        break;

                    case GPRS:
                    case EDGE:
                        neighborConnectionInfo.cid = neighboringCellInfo.getCid();
                        neighborConnectionInfo.lac = neighboringCellInfo.getLac();
                        neighborConnectionInfo.asu = neighboringCellInfo.getRssi();
                        break;

                    case UMTS:
                    case HSDPA:
                    case HSUPA:
                    case HSPA:
                    case HSPAP:
                        neighborConnectionInfo.wcdmaPsc = neighboringCellInfo.getPsc();
                        neighborConnectionInfo.asu = neighboringCellInfo.getRssi();
                        break;
                }
            }

            return neighborConnectionInfo;
        }

        // CellLocation
        @Deprecated
        private void fillFromCellLocation(CellLocation location, MobileConnectionInfo mobileConnectionInfo) {
            // A null location gives cid -1; a location of any other subclass leaves cid and lac
            // null.
            if (null == location) {
                mobileConnectionInfo.cid = Integer.valueOf(-1);

                return;
            }

            if (location instanceof GsmCellLocation) {
                fillFromGsmLocation((GsmCellLocation) location, mobileConnectionInfo);
            } else if (location instanceof CdmaCellLocation) {
                fillFromCdmaLocation((CdmaCellLocation) location, mobileConnectionInfo);
            }
        }

        @Deprecated
        private void fillFromGsmLocation(GsmCellLocation location, MobileConnectionInfo mobileConnectionInfo) {
            // A null location sets cid and lac to -1, and getGsmPsc(null) also yields -1.
            if (null == location) {
                mobileConnectionInfo.cid = Integer.valueOf(-1);
                mobileConnectionInfo.lac = Integer.valueOf(-1);
                mobileConnectionInfo.wcdmaPsc = getGsmPsc(location);

                return;
            }

            mobileConnectionInfo.cid = Integer.valueOf(location.getCid());
            mobileConnectionInfo.lac = Integer.valueOf(location.getLac());
            mobileConnectionInfo.wcdmaPsc = getGsmPsc(location);
        }

        @Deprecated
        private int getGsmPsc(GsmCellLocation location) {
            // Returns -1 for null, otherwise the PSC the location reports.
            if (null == location) {
                return -1;
            }

            return location.getPsc();
        }

        @Deprecated
        private void fillFromCdmaLocation(CdmaCellLocation location, MobileConnectionInfo mobileConnectionInfo) {
            if (null == location) {
                mobileConnectionInfo.cid = Integer.valueOf(-1);

                return;
            }

            // For CDMA only the base station id is stored, in cid; lac and PSC stay null.
            mobileConnectionInfo.cid = Integer.valueOf(location.getBaseStationId());
        }

        @Deprecated
        private Integer readSignalStrengthValue(SignalStrength signalStrength, String... methodNames) {
            if (null != methodNames && 0 != methodNames.length && null != signalStrength) {
                Set<String> sortedMethodNames = new TreeSet<>();
                Collections.addAll(sortedMethodNames, methodNames);
                Integer result = null;

                try {
                    for (Method ssMethod : SignalStrength.class.getMethods()) {
                        if (sortedMethodNames.contains(ssMethod.getName())) {
                            result = (Integer) ssMethod.invoke(signalStrength);
                            break;
                        }
                    }
                } catch (SecurityException e) {
                    Log.w(getClass().getName(), "#fetchFromReflectedMethods: Exception while using reflection.", e);
                } catch (IllegalArgumentException e) {
                    Log.w(getClass().getName(), "#fetchFromReflectedMethods: Exception while using reflection.", e);
                } catch (IllegalAccessException e) {
                    Log.w(getClass().getName(), "#fetchFromReflectedMethods: Exception while using reflection.", e);
                } catch (InvocationTargetException e) {
                    Log.w(getClass().getName(), "#fetchFromReflectedMethods: Exception while using reflection.", e);
                }

                // Null when no method matched or the reflection call failed; failures are only
                // logged.
                return result;
            }

            // Null names, an empty name list or a null SignalStrength give null without any
            // reflection.
            return null;
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);

            // Both caches are overwritten straight from the callback arguments, so an unmapped
            // code stores null.
            dataConnection = DataConnection.fromState(state);

            mobileNetworkConnection = MobileNetworkConnection.fromState(networkType);

            for (ChangeHandler changeHandler : changeHandlers) {
                changeHandler.onDataConnectionChanged(dataConnection);
                changeHandler.onMobileNetworkConnectionChanged(mobileNetworkConnection);
            }
        }

        @Override
        public void onDataActivity(int state) {
            super.onDataActivity(state);

            // An unmapped activity code stores null and passes it to handlers.
            dataActivity = DataActivity.fromState(state);

            for (ChangeHandler changeHandler : changeHandlers) {
                changeHandler.onDataActivityChanged(dataActivity);
            }
        }

        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            // Below API 17 the list is ignored and only the handler refresh runs.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                super.onCellInfoChanged(cellInfo);
                fillFromCellInfoList(cellInfo);
            }
            
            if (!changeHandlers.isEmpty()) {
                if (null == baseNetworkConnection || BaseNetworkConnection.UNKNOWN == baseNetworkConnection) {
                    baseNetworkConnection = detectBaseNetworkConnection();
                }

                if (null == mobileNetworkConnection || MobileNetworkConnection.UNKNOWN == mobileNetworkConnection) {
                    mobileNetworkConnection = detectMobileNetworkConnection();
                }

                for (ChangeHandler changeHandler : changeHandlers) {
                    changeHandler.onBaseNetworkConnectionChanged(baseNetworkConnection);
                    changeHandler.onMobileNetworkConnectionChanged(mobileNetworkConnection);
                }
            }
        }
        
        /**
         * Returns true for any non-null list, even an empty one, which yields a snapshot with only
         * the network type and no neighbors.
         */
        private boolean fillFromCellInfoList(List<CellInfo> cellInfoList) {
            if (null == cellInfoList) {
                return false;
            }

            CellInfo activeCellInfo = null;
            // The first registered cell is treated as the serving cell; when none is registered,
            // every cell becomes a neighbor and the top-level measurement fields stay null.
            for (CellInfo cellInfo : cellInfoList) {
                if (cellInfo.isRegistered()) {
                    activeCellInfo = cellInfo;
                    break;
                }
            }

            // Re-detected before the fillers run, because the CDMA filler chooses its Ec/Io fields
            // from this cached type.
            mobileNetworkConnection = detectMobileNetworkConnection();

            mobileConnectionInfo = new MobileConnectionInfo();
            mobileConnectionInfo.mobileNetworkConnection = mobileNetworkConnection;

            // Loaded here so the GSM and LTE fillers can read the PSC from the cell location.
            if (null == cellLocation) {
                cellLocation = telephonyManager.getCellLocation();
            }

            if (null != activeCellInfo) {
                fillFromCellInfo(mobileConnectionInfo, activeCellInfo, true);

                for (CellInfo cellInfo : cellInfoList) {
                    // Compared by reference, so only the chosen serving cell object is skipped.
                    if (cellInfo != activeCellInfo) {
                        MobileConnectionInfo neighborConnectionInfo = new MobileConnectionInfo();
                        fillFromCellInfo(neighborConnectionInfo, cellInfo, false);
                        mobileConnectionInfo.neighboringConnectionInfo.add(neighborConnectionInfo);
                    }
                }
            } else {
                for (CellInfo cellInfo : cellInfoList) {
                    MobileConnectionInfo neighborConnectionInfo = new MobileConnectionInfo();
                    fillFromCellInfo(neighborConnectionInfo, cellInfo, false);
                    mobileConnectionInfo.neighboringConnectionInfo.add(neighborConnectionInfo);
                }
            }

            if (null != mobileConnectionInfo) {
                mobileConnectionInfo.setTimestamp(System.currentTimeMillis());
            }

            for (ChangeHandler changeHandler : changeHandlers) {
                changeHandler.onMobileConnectionInfoChanged(mobileConnectionInfo);
            }
            
            return true;
        }
        
        /**
         * Dispatches on the CellInfo subclass in the order GSM, CDMA, LTE, then WCDMA on API 18
         * and later; any other subclass leaves the target unfilled apart from fields set earlier.
         */
        private void fillFromCellInfo(MobileConnectionInfo mobileConnectionInfo, CellInfo cellInfo, boolean isActive) {
            if(null == mobileConnectionInfo) {
                return;
            }
            
            if (cellInfo instanceof CellInfoGsm) {
                fillFromCellInfoGsm(mobileConnectionInfo, (CellInfoGsm) cellInfo, isActive);
                return;
            }
            
            if (cellInfo instanceof CellInfoCdma) {
                fillFromCellInfoCdma(mobileConnectionInfo, (CellInfoCdma) cellInfo, isActive);
                return;
            }
            
            if (cellInfo instanceof CellInfoLte) {
                fillFromCellInfoLte(mobileConnectionInfo, (CellInfoLte) cellInfo, isActive);
                return;
            }
            
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (cellInfo instanceof CellInfoWcdma) {
                    fillFromCellInfoWcdma(mobileConnectionInfo, (CellInfoWcdma) cellInfo, isActive);
                    return;
                }
            }
        }
        
        private void fillFromCellInfoGsm(MobileConnectionInfo mobileConnectionInfo, CellInfoGsm cellInfoGsm, boolean isActive) {
            // Identity and signal values are filled for every cell; the PSC and the
            // reflection-based extras below are added only for the serving cell.
            mobileConnectionInfo.cid = cellInfoGsm.getCellIdentity().getCid();
            mobileConnectionInfo.mcc = cellInfoGsm.getCellIdentity().getMcc();
            mobileConnectionInfo.mnc = cellInfoGsm.getCellIdentity().getMnc();
            mobileConnectionInfo.lac = cellInfoGsm.getCellIdentity().getLac();
            
            mobileConnectionInfo.level = cellInfoGsm.getCellSignalStrength().getLevel();
            mobileConnectionInfo.asu = cellInfoGsm.getCellSignalStrength().getAsuLevel();
            mobileConnectionInfo.dbm = cellInfoGsm.getCellSignalStrength().getDbm();

            // Neighbors are logged and returned early, so they get no PSC, signal bar or EVDO
            // values.
            if(!isActive) {
                Log.d(getClass().getName(), "cell registered: " + cellInfoGsm.isRegistered());
                Log.d(getClass().getName(), "cell " + cellInfoGsm.getCellIdentity().toString());
                Log.d(getClass().getName(), "cell " + cellInfoGsm.getCellSignalStrength().toString());
                return;
            }
            
            // The PSC comes from the cached cell location, not from the GSM cell identity.
            if (null != cellLocation) {
                if (cellLocation instanceof GsmCellLocation) {
                    mobileConnectionInfo.wcdmaPsc = getGsmPsc((GsmCellLocation) cellLocation);
                }
            }
            
            if (null != signalStrength) {
                mobileConnectionInfo.gsmSignalBar = readSignalStrengthValue(signalStrength, "getGsmSignalBar");
                mobileConnectionInfo.evdoEcio = readSignalStrengthValue(signalStrength, "getEvdoEcio");
                mobileConnectionInfo.evdoSnr = readSignalStrengthValue(signalStrength, "getEvdoSnr");
            }
        }
        
        private void fillFromCellInfoCdma(MobileConnectionInfo mobileConnectionInfo, CellInfoCdma cellInfoCdma, boolean isActive) {
            // Operator codes come from the registered network's operator string, so a neighbor
            // shows the serving network's mcc and mnc.
            mobileConnectionInfo.cid = cellInfoCdma.getCellIdentity().getBasestationId();
            mobileConnectionInfo.mcc = getNetworkMcc();
            mobileConnectionInfo.mnc = getNetworkMnc();
            
            mobileConnectionInfo.asu = cellInfoCdma.getCellSignalStrength().getAsuLevel();
            mobileConnectionInfo.level = cellInfoCdma.getCellSignalStrength().getLevel();
            mobileConnectionInfo.dbm = cellInfoCdma.getCellSignalStrength().getDbm();

            // Chosen from the helper's detected type, not from the cell itself, so neighbors get
            // EVDO or CDMA Ec/Io according to the serving technology; a null type is treated as
            // UNKNOWN and takes the CDMA branch.
            switch(null == mobileNetworkConnection ? MobileNetworkConnection.UNKNOWN : mobileNetworkConnection) {
                case EVDO_0:
                case EVDO_A:
                case EVDO_B:
                    mobileConnectionInfo.evdoEcio = cellInfoCdma.getCellSignalStrength().getEvdoEcio();
                    mobileConnectionInfo.evdoSnr = cellInfoCdma.getCellSignalStrength().getEvdoSnr();
                    break;

                default:
                    mobileConnectionInfo.cdmaEcio = cellInfoCdma.getCellSignalStrength().getCdmaEcio();
                    break;
            }
            
            if(!isActive) {
                Log.d(getClass().getName(), "cell registered: " + cellInfoCdma.isRegistered());
                Log.d(getClass().getName(), "cell " + cellInfoCdma.getCellIdentity().toString());
                Log.d(getClass().getName(), "cell " + cellInfoCdma.getCellSignalStrength().toString());
                return;
            }
        }
        
        private void fillFromCellInfoWcdma(MobileConnectionInfo mobileConnectionInfo, CellInfoWcdma cellInfoWcdma, boolean isActive) {
            // Unlike GSM, the PSC is read from the WCDMA cell identity for every cell, serving or
            // neighbor.
            mobileConnectionInfo.cid = cellInfoWcdma.getCellIdentity().getCid();
            mobileConnectionInfo.mcc = cellInfoWcdma.getCellIdentity().getMcc();
            mobileConnectionInfo.mnc = cellInfoWcdma.getCellIdentity().getMnc();
            mobileConnectionInfo.lac = cellInfoWcdma.getCellIdentity().getLac();
            mobileConnectionInfo.wcdmaPsc = cellInfoWcdma.getCellIdentity().getPsc();
            
            mobileConnectionInfo.asu = cellInfoWcdma.getCellSignalStrength().getAsuLevel();
            mobileConnectionInfo.level = cellInfoWcdma.getCellSignalStrength().getLevel();
            mobileConnectionInfo.dbm = cellInfoWcdma.getCellSignalStrength().getDbm();

            if(!isActive) {
                Log.d(getClass().getName(), "cell registered: " + cellInfoWcdma.isRegistered());
                Log.d(getClass().getName(), "cell " + cellInfoWcdma.getCellIdentity().toString());
                Log.d(getClass().getName(), "cell " + cellInfoWcdma.getCellSignalStrength().toString());
                return;
            }
            
            // Only the serving cell gets the extra values read by reflection from the last
            // SignalStrength.
            if (null != signalStrength) {
                mobileConnectionInfo.gsmSignalBar = readSignalStrengthValue(signalStrength, "getGsmSignalBar");
                mobileConnectionInfo.evdoEcio = readSignalStrengthValue(signalStrength, "getEvdoEcio");
                mobileConnectionInfo.evdoSnr = readSignalStrengthValue(signalStrength, "getEvdoSnr");
            }
        }
        
        private void fillFromCellInfoLte(MobileConnectionInfo mobileConnectionInfo, CellInfoLte cellInfoLte, boolean isActive) {
            // The LTE cell identity's ci goes into cid, alongside PCI and TAC.
            mobileConnectionInfo.cid = cellInfoLte.getCellIdentity().getCi();
            mobileConnectionInfo.mcc = cellInfoLte.getCellIdentity().getMcc();
            mobileConnectionInfo.mnc = cellInfoLte.getCellIdentity().getMnc();
            mobileConnectionInfo.ltePci = cellInfoLte.getCellIdentity().getPci();
            mobileConnectionInfo.lteTac = cellInfoLte.getCellIdentity().getTac();

            mobileConnectionInfo.asu = cellInfoLte.getCellSignalStrength().getAsuLevel();
            mobileConnectionInfo.level = cellInfoLte.getCellSignalStrength().getLevel();
            mobileConnectionInfo.dbm = cellInfoLte.getCellSignalStrength().getDbm();

            if(!isActive) {
                Log.d(getClass().getName(), "cell registered: " + cellInfoLte.isRegistered());
                Log.d(getClass().getName(), "cell " + cellInfoLte.getCellIdentity().toString());
                Log.d(getClass().getName(), "cell " + cellInfoLte.getCellSignalStrength().toString());
                return;
            }

            // The serving LTE cell also gets a PSC when the cached location is a GsmCellLocation.
            if (null != cellLocation) {
                if (cellLocation instanceof GsmCellLocation) {
                    mobileConnectionInfo.wcdmaPsc = getGsmPsc((GsmCellLocation) cellLocation);
                }
            }
            
            // The LTE quality values are read by reflection from the last SignalStrength and stay
            // null when no signal strength has arrived.
            if (null != signalStrength) {
                mobileConnectionInfo.lteCqi = readSignalStrengthValue(signalStrength, "getLteCqi");

                mobileConnectionInfo.lteRsrp = readSignalStrengthValue(signalStrength, "getLteRsrp");

                mobileConnectionInfo.lteRsrq = readSignalStrengthValue(signalStrength, "getLteRsrq");

                mobileConnectionInfo.lteRssnr = readSignalStrengthValue(signalStrength, "getLteRssnr");
            }
        }
    }
}
