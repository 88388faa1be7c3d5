/*
 * Observes the device's connectivity and exposes it through one object. start() resolves the
 * connectivity, Wi-Fi, telephony and subscription services, then registers a broadcast receiver
 * plus phone-state or telephony callbacks; stop() unregisters them and tears down the
 * per-subscription helpers. Broadcasts and callbacks update cached state (base connection type,
 * mobile technology, data connection and activity, Wi-Fi details, airplane mode) and pass each
 * change to the registered ChangeHandlers. Mobile data is kept per subscription id in
 * TelephonyHelper instances, whose callbacks fill signal strength, cell location and connection
 * info maps keyed by helper, and the parameterless getters read from whichever helper
 * activeTelephonyHelper selects. Many live getters return null or defaults until start() has run,
 * and the local IP lookups fall back from the active network's link properties to scanning every
 * interface.
 */
package ch.dorlavo.speedtest.connection

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.CellLocation
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import ch.dorlavo.speedtest.speedtest_mobile.logD
import ch.dorlavo.speedtest.speedtest_mobile.logE
import ch.dorlavo.speedtest.speedtest_mobile.logI
import ch.dorlavo.speedtest.speedtest_mobile.logV
import ch.dorlavo.speedtest.speedtest_mobile.logW
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicInteger

/**
 *  Provides information about the underlying connection:
 *  1. The base connection type (WiFi, mobile, ethernet, bluetooth)
 *  2. Mobile network and SIM card data per subscription (country code, network code, operator, network type, roaming)
 *  3. WiFi SSID, BSSID, rssi and signal level
 *  4. Local ip and mac addresses
 *
 *  While started, registered ChangeHandlers are notified about changes.
 */
@SuppressLint("InlinedApi")
class ConnectionHelper constructor(val mContext: Context) {

    companion object {
        /**
         * Number of buckets passed to WifiManager.calculateSignalLevel, so the level stored in
         * WifiConnectionInfo runs from 0 to 4.
         */
        const val WIFI_LEVEL_COUNT = 5
        /**
         * Placeholder SSID Android reports when the real network name is not available;
         * baseNetworkConnectionType does not count Wi-Fi as connected while the SSID equals this
         * value.
         */
        const val WIFI_SSID_NONE = "<unknown ssid>"

        const val MOBILE_LEVEL_COUNT = 5

        const val SERVICE_TYPE_DATA = 2
        const val SERVICE_TYPE_EMERGENCY = 5
        const val SERVICE_TYPE_SMS = 3
        const val SERVICE_TYPE_UNKNOWN = 0
        const val SERVICE_TYPE_VIDEO = 4
        const val SERVICE_TYPE_VOICE = 1


        /**
         * Keeps the low 16 bits of a UMTS cell identity. Example: cellId 327696 (0x00050010) gives
         * 0x0010 = 16.
         */
        fun calculate3GCid(cellId: Int): Int {
            return cellId and 0xFFFF
        }

        /**
         * Infix calls are evaluated left to right, so this is (cellId shr 16) and 0xFFFF, the
         * upper 16 bits. Example: cellId 327696 (0x00050010) gives RNC 5; the mask also removes
         * sign extension for negative inputs.
         */
        fun calculate3GRnc(cellId: Int): Int {
            return cellId shr 16 and 0xFFFF
        }


        /**
         * Example: cellId 25601 shifted right by 8 gives eNodeB id 100. shr is an arithmetic
         * shift, so a negative input stays negative, for instance -1 gives -1.
         */
        fun calculate4GeNBId(cellId: Int): Int {
            // The eNodeB id is the highest 20 bits of the 28-bit E-UTRA cell identity.
            // Shifting right by 8 bits is equivalent to dividing by 256 (2^8)
            return cellId shr 8
        }

        /**
         * Takes the eNodeB part back out of the identity. Example: cellId 25601 has eNodeB id 100,
         * 100 shl 8 is 25600, so the cell id is 25601 - 25600 = 1, the same as cellId and 0xFF for
         * non-negative input.
         */
        fun calculate4GCid(cellId: Int): Int {
            // The cell identity has the format eNodeBId * 256 + cellId, so the
            // cell id within the eNodeB are the lowest 8 bits
            val eNodeBId = calculate4GeNBId(cellId)

            return cellId - (eNodeBId shl 8)
        }



        /**
         * Filter used by getClientLocalInetAddress: it rejects loopback, the wrong address family
         * when a flag asks for one, and IPv6 link-local or wildcard addresses. IPv4 link-local
         * addresses are not rejected here. With both ipv4only and ipv6only set, no address can
         * pass.
         */
        private fun isInetAddressValid(
            ipv4only: Boolean,
            ipv6only: Boolean,
            address: InetAddress
        ) : Boolean {
            if (address.isLoopbackAddress) {
                return false
            }

            if (ipv4only && address is Inet6Address) {
                return false
            }

            if (ipv6only && address is Inet4Address) {
                return false
            }

            if (address is Inet6Address && address.isLinkLocalAddress) {
                return false
            }

            if (address is Inet6Address && address.isAnyLocalAddress) {
                return false
            }

            // The address passes only if its host address still has text after every "/" is
            // removed.
            val cleanedIp: String = address.hostAddress.replace("/".toRegex(), "")

            if (cleanedIp.isNotEmpty()) {
                return true
            }

            return false
        }

        /**
         * Applies the same filters as isInetAddressValid, but returns a string: either the
         * interface name or the host address with its "%interface" scope suffix removed. A null
         * return tells the caller to keep looking at the next address.
         */
        private fun getIp(
            ipv4only: Boolean,
            ipv6only: Boolean,
            interfaceNameOnly: Boolean,
            address: InetAddress,
            interfaceName: String?
        ) : String? {

            if (address.isLoopbackAddress) {
                return null
            }

            if (ipv4only && address is Inet6Address) {
                return null
            }

            if (ipv6only && address is Inet4Address) {
                return null
            }

            if (address is Inet6Address && address.isLinkLocalAddress) {
                return null
            }

            if (address is Inet6Address && address.isAnyLocalAddress) {
                return null
            }

            // For the first address that passes the filters, the caller receives the interface
            // name instead of an address; this is null when the caller had no name to pass.
            if (interfaceNameOnly) {
                return interfaceName
            } else {
                // Strip the leading slash and the interface scope suffix
                val cleanedIp: String = address.hostAddress.replace("/".toRegex(), "").replace(
                    "%${interfaceName ?: ""}",
                    ""
                )

                if (cleanedIp.isNotEmpty()) {
                    return cleanedIp
                } else {
                    return null
                }
            }
        }
    }

    /**
     * Replaced by a new object on each Wi-Fi broadcast that InternalNetworkReceiver handles, and
     * null until the first one arrives; its timestamp is refreshed on every broadcast received.
     */
    var wifiConnectionInfo: WifiConnectionInfo? = null
        private set

    /**
     * Receivers of every change notification. As a HashSet it ignores duplicates and gives no
     * fixed notification order.
     */
    private val mHandlerSet = HashSet<ChangeHandler>()

    /**
     * Created in start() and kept across stop(), so the same instance is registered again on the
     * next start.
     */
    private var mNetworkReceiver: InternalNetworkReceiver? = null

    /**
     * Set only from ACTION_AIRPLANE_MODE_CHANGED broadcasts; isAirplaneModeOn falls back to the
     * global setting while this is false.
     */
    private var mAirplaneModeActive: Boolean = false // Helpers to remember the airplane mode state

    /**
     * Used only below API 31, where TelephonyManager.listen delivers data connection, data
     * activity and active data subscription events.
     */
    private var mPhoneStateListener: InternalPhoneStateListener? = null

    /**
     * Calls handleSubscriptionChanges whenever the subscription list changes; created once and
     * reused on later starts.
     */
    private var mSubscriptionListener: SubscriptionManager.OnSubscriptionsChangedListener? = null

    /**
     * Used from API 31 on in place of the PhoneStateListener; stop() unregisters its callback but
     * keeps the holder.
     */
    private var mTelephonyCallbackHolder: InternalTelephonyCallbackHolder? = null

    /**
     * Last id reported by an active data subscription callback, cleared in stop().
     * activeTelephonyHelper uses it to choose between several helpers.
     */
    private var mActiveSubscriptionId: Int? = null

    /**
     * Set to true at the end of start() and to false at the end of stop(); several getters return
     * null while it is false.
     */
    var isStarted: Boolean = false
        private set

    /**
     * Cached result of baseNetworkConnectionType, refreshed only in
     * InternalNetworkReceiver.onReceive, so it reads UNKNOWN until the first broadcast.
     */
    private var mBaseNetworkConnection: BaseNetworkConnection? = BaseNetworkConnection.UNKNOWN
    private var mMobileNetworkConnection: MobileNetworkConnection? = MobileNetworkConnection.UNKNOWN
    /**
     * Updated by the data connection state callbacks; unknown states map to DISCONNECTED.
     */
    var mDataConnection: DataConnection = DataConnection.DISCONNECTED
        private set
    /**
     * Updated by the data activity callbacks; unknown directions map to NONE.
     */
    var mDataActivity: DataActivity = DataActivity.NONE
        private set

    // System services, resolved in start()
    var mConnectivityManager: ConnectivityManager? = null
        private set

    var mWifiManager: WifiManager? = null
        private set

    var mTelephonyManager: TelephonyManager? = null
        private set

    private var mSubscriptionManager: SubscriptionManager? = null

    // Maps to hold relevant state for all connections
    private val mTelephonyHelperMapping: LinkedHashMap<Int, TelephonyHelper?> = LinkedHashMap()
    /**
     * Filled by the TelephonyChangeHandler callbacks of each helper and keyed by the helper
     * instance; removeTelephonyHelper drops that helper's entry from these three maps.
     */
    private val mSignalStrengthMapping: LinkedHashMap<TelephonyHelper, SignalStrength> = LinkedHashMap()
    private val mCellLocationMapping: LinkedHashMap<TelephonyHelper, CellLocation> = LinkedHashMap()
    private val mMobileConnectionInfoMapping: LinkedHashMap<TelephonyHelper, MobileConnectionInfo> = LinkedHashMap()

    /**
     * Keys in insertion order, including ids whose helper could not be created (null value) and
     * the id -1 used below API 24.
     */
    val allSubscriptionIds: List<Int>
        get() {
            return mTelephonyHelperMapping.keys.toList()
        }

    val activeSubscriptionId: Int?
        get() {
            return mActiveSubscriptionId
        }

    /**
     * Returns the first stored location whose helper has this subscription id; the keys are
     * non-null here, so the safe call never produces null.
     */
    fun getCellLocation(subId: Int): CellLocation? {
        return mCellLocationMapping
            .filterKeys { it?.subscriptionId == subId }
            .values
            .toList()
            .firstOrNull()

    }

    /**
     * Comes from the map the helper callbacks fill, whereas mobileNetworkInfo reads the helper's
     * own property, so the two can differ in timing.
     */
    val mobileConnectionInfo: MobileConnectionInfo?
        get() {
            return activeMobileConnectionInfo
        }

    val mobileConnectionTechnology: MobileNetworkConnection?
        get() {
            return activeTelephonyHelper?.mobileConnectionTechnology
        }

    val mobileConnectionType: SimpleMobileNetworkConnection?
        get() {
            return activeTelephonyHelper?.mobileConnectionType
        }

    /**
     * Returns -1 when no helper is active; the other code getters below follow the same rule.
     */
    val mobileCountryCode: Int
        get() {
            return activeTelephonyHelper?.mobileCountryCode ?: -1
        }

    val mobileNetworkCode: Int
        get() {
            return activeTelephonyHelper?.mobileNetworkCode ?: -1
        }

    /**
     * Never returns null: without an active helper, each call builds a new empty
     * MobileConnectionInfo stamped with the current time, so two calls do not return the same
     * object.
     */
    val mobileNetworkInfo: MobileConnectionInfo
        get() {

            val connectionInfo = activeTelephonyHelper?.mobileNetworkInfo

            if (connectionInfo != null) {
                return connectionInfo
            }

            // Since info can be null if we load before activeTelephonyHelper exists, mock up default non-null object
            val emptyConnectionInfo = MobileConnectionInfo()
            emptyConnectionInfo.timestamp = System.currentTimeMillis()
            return emptyConnectionInfo
        }

    val networkCountryIso: String?
        get() {
            return activeTelephonyHelper?.networkCountryIso
        }

    val networkOperatorName: String?
        get() {
            return activeTelephonyHelper?.networkOperatorName
        }

    val simCardInfo: MobileConnectionInfo
        get() {
            val cardInfo = activeTelephonyHelper?.simCardInfo

            if (cardInfo != null) {
                return cardInfo
            }

            // Since info can be null if we load before simCardInfo exists, mock up default non-null object
            val emptySimCardInfo = MobileConnectionInfo()
            emptySimCardInfo.timestamp = System.currentTimeMillis()
            return emptySimCardInfo
        }

    val simCountryIso: String?
        get() = activeTelephonyHelper?.simCountryIso

    val simMobileCountryCode: Int
        get() = activeTelephonyHelper?.simMobileCountryCode ?: -1

    val simMobileNetworkCode: Int
        get() = activeTelephonyHelper?.simMobileNetworkCode ?: -1

    val simOperatorName: String?
        get() = activeTelephonyHelper?.simOperatorName


    /**
     * Looks the info up through the helper's subscription id rather than the mapping key, which
     * makes it work for any helper that has a subscription id; the fallback helper below API 24
     * has none and cannot be found this way.
     */
    fun getMobileConnectionInfo(subId: Int): MobileConnectionInfo? {
        return mMobileConnectionInfoMapping
            .filterKeys { it?.subscriptionId == subId }
            .values
            .toList()
            .firstOrNull()
    }

    /**
     * The subId-based getters below all go through getTelephonyHelper; a null or unknown id gives
     * null, or -1 for the numeric codes.
     */
    fun getMobileConnectionTechnology(subId: Int?): MobileNetworkConnection? {
        return getTelephonyHelper(subId)
            ?.mobileConnectionTechnology
    }

    fun getMobileConnectionType(subId: Int?): SimpleMobileNetworkConnection? {
        return getTelephonyHelper(subId)
            ?.mobileConnectionType
    }

    fun getMobileCountryCode(subId: Int?): Int {
        return getTelephonyHelper(subId)
            ?.mobileCountryCode ?: -1
    }

    fun getMobileNetworkCode(subId: Int?): Int {
        return getTelephonyHelper(subId)
            ?.mobileNetworkCode ?: -1
    }

    /**
     * Same empty-object fallback as mobileNetworkInfo, used when the id is unknown or its helper
     * has no info yet.
     */
    fun getMobileNetworkInfo(subId: Int?): MobileConnectionInfo {
        val connectionInfo: MobileConnectionInfo? = getTelephonyHelper(subId)
            ?.mobileNetworkInfo

        if (connectionInfo != null) {
            return connectionInfo
        }

        // Since info can be null if we load before activeTelephonyHelper exists, mock up default non-null object
        val emptyConnectionInfo = MobileConnectionInfo()
        emptyConnectionInfo.timestamp = System.currentTimeMillis()
        return emptyConnectionInfo
    }

    fun getNetworkCountryIso(subId: Int?): String? {
        return getTelephonyHelper(subId)
            ?.networkCountryIso
    }

    fun getNetworkOperatorName(subId: Int?): String? {
        return getTelephonyHelper(subId)
            ?.networkOperatorName
    }

    fun getSimCardInfo(subId: Int?): MobileConnectionInfo {
        val cardInfo: MobileConnectionInfo? = getTelephonyHelper(subId)
            ?.simCardInfo

        if (cardInfo != null) {
            return cardInfo
        }

        // Since info can be null if we load before simCardInfo exists, mock up default non-null object
        val emptySimCardInfo = MobileConnectionInfo()
        emptySimCardInfo.timestamp = System.currentTimeMillis()
        return emptySimCardInfo
    }

    fun getSimCountryIso(subId: Int?): String? {
        return getTelephonyHelper(subId)
            ?.simCountryIso
    }

    fun getSimMobileCountryCode(subId: Int?): Int {
        return getTelephonyHelper(subId)
            ?.simMobileCountryCode ?: -1
    }

    fun getSimMobileNetworkCode(subId: Int?): Int {
        return getTelephonyHelper(subId)
            ?.simMobileNetworkCode ?: -1
    }

    fun getSimOperatorName(subId: Int?): String? {
        return getTelephonyHelper(subId)
            ?.simOperatorName
    }

    /**
     * Lookup by the mapping key, so -1 reaches the fallback helper created below API 24.
     */
    private fun getTelephonyHelper(subId: Int?): TelephonyHelper? {
        return if (subId == null) null else mTelephonyHelperMapping[subId]
    }

    // Checks a single permission, using ContextCompat below api 23
    private fun ctxCheckSelfPermission(context: Context, permission: String): Int {
        // Both branches return PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED;
        // Context.checkSelfPermission only exists from API 23 on.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ContextCompat.checkSelfPermission(context, permission)
        } else {
            context.checkSelfPermission(permission)
        }
    }

    /**
     * These three private getters return nothing when activeTelephonyHelper is null, and otherwise
     * look up that helper's latest callback value.
     */
    private val activeCellLocation: CellLocation?
        get() {
            val activeHelper = activeTelephonyHelper ?: return null

            return mCellLocationMapping[activeHelper]
        }

    private val activeMobileConnectionInfo: MobileConnectionInfo?
        get() {
            val activeHelper = activeTelephonyHelper ?: return null

            return mMobileConnectionInfoMapping[activeHelper]
        }

    private val activeSignalStrength: SignalStrength?
        get() {
            val activeHelper = activeTelephonyHelper ?: return null

            return mSignalStrengthMapping[activeHelper]
        }

    /**
     * With exactly one helper it is returned even if its entry is null; with none the result is
     * null. With several, the first non-null helper in insertion order that either has no
     * subscription id or matches mActiveSubscriptionId wins. Example: helpers for ids 1 and 2 with
     * active id 2 give the helper for 2; with no active id yet, neither matches and the result is
     * null.
     */
    private val activeTelephonyHelper: TelephonyHelper?
        get() {
            return if (mTelephonyHelperMapping.size == 1) {
                mTelephonyHelperMapping.values.toList().first()
            } else if (!(mTelephonyHelperMapping.size > 1)) {
                // We end up here, when there are no active phones
                null
            } else {
                mTelephonyHelperMapping.values
                    .filterNotNull()
                    .firstOrNull {
                        (it.subscriptionId == null || it.subscriptionId == mActiveSubscriptionId)
                    }
            }
        }


    /**
     * Reads Settings.Global.AIRPLANE_MODE_ON, treating any nonzero value as on and a missing value
     * as off.
     */
    private val airplaneModeBySettings: Boolean
        get() {
            return Settings.Global.getInt(
                mContext.contentResolver,  // The airplane mode settings value will be 1 if airplane mode is active, and 0 if inactive
                Settings.Global.AIRPLANE_MODE_ON,  // Default state will be inactive
                0
            ) != 0
        }

    /**
     * Chooses the connection type in stages, stopping at the first stage that gives an answer. It
     * returns null before start() and UNKNOWN without an internet-capable connection; then it
     * checks the active network's transports, then connected Wi-Fi, then a known mobile network
     * type, and last the legacy NetworkInfo type.
     */
    private val baseNetworkConnectionType: BaseNetworkConnection?
        @SuppressLint("MissingPermission")
        get() {
            if (!isStarted) {
                return null
            }
            // First check if we even are connected to any Network, abort if not
            if (!isConnected) {
                return BaseNetworkConnection.UNKNOWN
            }

            // First we check the transports of the active network
            var activeNetwork: Network? = null
            // activeNetwork exists only from API 23 on; below that, this stage is skipped and
            // detection continues with the Wi-Fi check.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activeNetwork = mConnectivityManager?.activeNetwork
                }
            } catch (ex: java.lang.Exception) {
                Companion.logE(ex.message.toString(), ex)
            }

            if (activeNetwork != null) {


                val networkCapabilities: NetworkCapabilities? =
                    mConnectivityManager?.getNetworkCapabilities(activeNetwork)
                // checks the capabilities
                if (networkCapabilities != null) {
                    // The order of the checks decides ties: a network with both ethernet and Wi-Fi
                    // transports is reported as ETHERNET, and one with Wi-Fi and cellular as WIFI.
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        return BaseNetworkConnection.ETHERNET
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                        return BaseNetworkConnection.BLUETOOTH
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return BaseNetworkConnection.WIFI
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return BaseNetworkConnection.MOBILE
                    } else {
                        // Other transports are only logged from API 29 on, and detection continues
                        // with the Wi-Fi check below.
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                val transportInfo = networkCapabilities.transportInfo
                                logD("### Transport Info: $transportInfo")
                            }
                        } catch (ex: java.lang.Exception) {
                            Companion.logE(ex.message.toString(), ex)
                        }
                    }
                }

                // This is purely for logging reasons
                val linkProperties: LinkProperties? = mConnectivityManager?.getLinkProperties(activeNetwork)
                if (linkProperties != null) {
                    for (linkAddress in linkProperties.linkAddresses) {
                        // Only logs each address of the active link; the !! throws if
                        // LinkAddress.getAddress returns null.
                        val address = linkAddress.address!!
                        address.logD("Active Network Address: $address")
                    }
                }
            }

            // If we reached here it can be any kind of connection. We continue, by first checking if the user is connected to any WIFI first
            val permission_fine_location = Manifest.permission.ACCESS_WIFI_STATE
            // Wi-Fi counts as connected only when it is enabled and reports a real SSID, meaning
            // neither null nor the placeholder.
            try {
                if (ctxCheckSelfPermission(mContext, permission_fine_location) == PackageManager.PERMISSION_GRANTED
                    && mWifiManager != null
                ) {
                    // If we are connected to any WIFI, we abort
                    if (mWifiManager?.isWifiEnabled == true && (mWifiManager?.connectionInfo?.ssid != null && WIFI_SSID_NONE != mWifiManager?.connectionInfo?.ssid)) {
                        return BaseNetworkConnection.WIFI
                    }
                }
            } catch (ex: java.lang.Exception) {
                Companion.logE(ex.message.toString(), ex)
            }

            // We are not connected to any WIFI, so most likely connected through a MobileNetwork.
            val permission_coarse_location = Manifest.permission.ACCESS_COARSE_LOCATION
            // Uses the active helper's network type if there is one, otherwise the type read from
            // the default TelephonyManager. Any type the enum maps to something other than UNKNOWN
            // counts as mobile.
            try {
                if (ctxCheckSelfPermission(mContext, permission_coarse_location) == PackageManager.PERMISSION_GRANTED) {
                    val helper = activeTelephonyHelper
                    val networkType = if (helper != null) helper.networkType else this.networkType

                    // A missing network type is mapped as 0, the TelephonyManager value for an
                    // unknown type, so a missing value is handled the same way as an unknown type.
                    if (MobileNetworkConnection.UNKNOWN != MobileNetworkConnection.byMobileNetworkConnectionState(
                            networkType ?: 0
                        )
                    ) {
                        return BaseNetworkConnection.MOBILE
                    }
                }
            } catch (ex: java.lang.Exception) {
                Companion.logE(ex.message.toString(), ex)
            }

            // If we reached so far, use older approach
            val ni: NetworkInfo? = mConnectivityManager?.activeNetworkInfo
            // This is purely for logging reasons
            logD("#getBaseNetworkConnectionType: NetworkInfo ==> $ni")

            if (ni == null) {
                return BaseNetworkConnection.UNKNOWN
            } else {
                // A mobile-typed NetworkInfo with a subtype name counts as MOBILE; every other
                // case is mapped from the raw legacy type constant.
                if (ni.subtypeName?.isNotEmpty() == true
                    && ni.type == ConnectivityManager.TYPE_MOBILE
                ) {
                    return BaseNetworkConnection.MOBILE
                }

                // Map the result to BaseNetworkConnection
                return BaseNetworkConnection.byBaseNetworkConnectionState(ni.type)
            }
        }

    /**
     * Returns null when READ_PHONE_STATE is not granted; otherwise it returns dataNetworkType on
     * API 24 and later, with getNetworkType as the fallback when that is unavailable or throws.
     */
    private val networkType: Int?
        @SuppressLint("MissingPermission")
        get() {
            // The result is one of the TelephonyManager NETWORK_TYPE_* constants
            var networkType: Int? = null
            val permission_phone_state = Manifest.permission.READ_PHONE_STATE
            try {
                if (ctxCheckSelfPermission(
                        mContext,
                        permission_phone_state
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // Prefer the data network type where it is available
                    try {
                        networkType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            mTelephonyManager?.dataNetworkType
                        } else {
                            // Fallback return null
                            null
                        }
                    } catch (ex: java.lang.Exception) {
                        Companion.logE(ex.message.toString(), ex)
                    }

                    // Backup / fallback network type detection
                    if (networkType == null) {
                        networkType = mTelephonyManager?.networkType
                    }
                }
            } catch (ex: java.lang.Exception) {
                Companion.logE(ex.message.toString(), ex)
            }

            return networkType
        }

    /**
     * True if the last airplane broadcast reported it on; otherwise the global setting decides, so
     * the value is correct before any broadcast arrives.
     */
    val isAirplaneModeOn: Boolean
        get() = if (!mAirplaneModeActive) airplaneModeBySettings else mAirplaneModeActive

    /**
     * Null before start(); after that, the active helper's roaming flag, or the default
     * TelephonyManager's flag when there is no helper or it has no value.
     */
    val isRoaming: Boolean?
        get() {
            if (isStarted) {
                val roaming = activeTelephonyHelper?.isRoaming

                if (roaming != null)
                    return roaming

                return mTelephonyManager?.isNetworkRoaming
            }

            return null
        }

    val baseNetworkConnection: BaseNetworkConnection?
        get() {
            return mBaseNetworkConnection
        }
    val mobileNetworkConnection: MobileNetworkConnection?
        get() {
            return mMobileNetworkConnection
        }
    /**
     * Null before start() so callers can tell "not started" apart from an unmetered network.
     */
    val isActiveNetworkMetered: Boolean?
        @SuppressLint("MissingPermission")
        get() {
            return if (isStarted) {
                mConnectivityManager?.isActiveNetworkMetered
            } else null
        }

    /**
     * Unlike most getters this does not check isStarted; before start() the connectivity manager
     * is null and the result is false.
     */
    val isConnected: Boolean
        @SuppressLint("MissingPermission")
        get() {
            try {
                // Below API 23 only the legacy isConnected flag is checked. If it is false, the
                // API 23 branch below is skipped and the result is false.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    val activeNetwork = mConnectivityManager?.activeNetworkInfo?.isConnected == true
                    if (activeNetwork) {
                        return true
                    }
                }
            } catch (ex: java.lang.Exception) {
                Companion.logE(ex.message.toString(), ex)
            }

            try {
                // On API 23 and later, only the active network's INTERNET capability counts; a
                // missing network or capability object gives false.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    val activeNetwork = mConnectivityManager?.activeNetwork
                    val capabilities = if (activeNetwork != null) {
                        mConnectivityManager?.getNetworkCapabilities(activeNetwork)
                    } else {
                        null
                    }

                    return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        ?: false
                }
            } catch (ex: java.lang.Exception) {
                Companion.logE(ex.message.toString(), ex)
            }

            return false
        }

    /**
     * returns the local ip address of the client as InetAddress
     */
    @SuppressLint("MissingPermission")
    fun getClientLocalInetAddress(ipv4only: Boolean = true, ipv6only: Boolean = false): InetAddress? {
        // Returns the first address that passes isInetAddressValid, looking first at the active
        // network's link addresses and then at every interface in the order the system lists them.
        // With the defaults it returns an IPv4 address.
        var validatedNetwork: Network? = null
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                validatedNetwork = mConnectivityManager?.activeNetwork
            }
        } catch (ex: java.lang.Exception) {
            Companion.logE(ex.message.toString(), ex)
        }
        try {
            if (validatedNetwork != null) {
                val linkProperties = mConnectivityManager?.getLinkProperties(validatedNetwork)

                if (linkProperties != null) {
                    val linkAddresses = linkProperties.linkAddresses

                    for (linkAddress in linkAddresses) {
                        val address = linkAddress.address

                        if (isInetAddressValid(ipv4only, ipv6only, address)) {
                            return linkAddress.address
                        }
                    }
                }
            }

            // Also reached when the active network had no valid address, or on API levels below
            // 23, where validatedNetwork stays null.
            val interfaces = NetworkInterface.getNetworkInterfaces()

            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    val networkInterface = interfaces.nextElement()

                    if (networkInterface == null)
                        continue

                    val interfaceAddresses = networkInterface.inetAddresses

                    if (interfaceAddresses != null) {
                        while (interfaceAddresses.hasMoreElements()) {
                            val address = interfaceAddresses.nextElement()

                            if (address != null && isInetAddressValid(ipv4only, ipv6only, address))
                                return address
                        }
                    }
                }
            }
        } catch (ex: SocketException) {
            // Only SocketException is caught here; other exceptions from the lookups reach the
            // caller.
            logE(ex.message.toString(), ex)
        }

        return null
    }

    /**
     * returns the local ip address of the client as string, or the interface name if requested
     */
    @SuppressLint("MissingPermission")
    fun getClientLocalIp(
        ipv4only: Boolean = true,
        ipv6only: Boolean = false,
        interfaceNameOnly: Boolean = false
    ): String? {
        // Same search order as getClientLocalInetAddress, but each candidate goes through getIp,
        // which removes the scope suffix or returns the interface name. A null result means no
        // address passed the filters, for example when both ipv4only and ipv6only are true.
        var validatedNetwork: Network? = null
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                validatedNetwork = mConnectivityManager?.activeNetwork
            }
        } catch (ex: java.lang.Exception) {
            Companion.logE(ex.message.toString(), ex)
        }
        try {
            if (validatedNetwork != null) {
                val linkProperties = mConnectivityManager?.getLinkProperties(validatedNetwork)

                if (linkProperties != null) {
                    var linkAddresses = linkProperties.linkAddresses

                    // Check the addresses in reversed order when looking for an ipv6 address
                    if (ipv6only) {
                        linkAddresses = linkAddresses.reversed()
                    }

                    // Because the list was reversed for ipv6only, the last matching IPv6 entry in
                    // LinkProperties is the one returned.
                    for (linkAddress in linkAddresses) {
                        val address = linkAddress.address

                        val ip = getIp(
                            ipv4only,
                            ipv6only,
                            interfaceNameOnly,
                            address,
                            linkProperties.interfaceName
                        )

                        // The first matching address is returned
                        if (ip != null) {
                            return ip
                        }
                    }
                }
            }

            val interfaces = NetworkInterface.getNetworkInterfaces()

            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    val networkInterface = interfaces.nextElement()

                    if (networkInterface == null)
                        continue

                    val interfaceAddresses = networkInterface.inetAddresses

                    if (interfaceAddresses != null) {
                        while (interfaceAddresses.hasMoreElements()) {
                            val address = interfaceAddresses.nextElement()

                            if (address == null)
                                continue

                            // In this fallback the interface's display name is used both as the
                            // scope suffix to strip and as the returned name.
                            val ip = getIp(
                                ipv4only,
                                ipv6only,
                                interfaceNameOnly,
                                address,
                                networkInterface.displayName
                            )

                            // The first matching address is returned
                            if (ip != null) {
                                return ip
                            }
                        }
                    }
                }
            }
        } catch (ex: SocketException) {
            logE(ex.message.toString(), ex)
        }

        return null
    }

    /**
     * Resolves the interface that owns the given address, or the address of the given host name,
     * and formats its hardware address. Returns null when no interface or hardware address is
     * found, or when neither argument is given.
     */
    fun getMacAddress(address: InetAddress? = null, name: String? = null): String? {
        var mac: String? = null
        try {
            val resolvedAddress: InetAddress?
            if (address != null) {
                resolvedAddress = address
            } else if (name != null) {
                resolvedAddress = InetAddress.getByName(name)
            } else {
                // Thrown on purpose so the catch below logs it and the method returns null.
                throw  NullPointerException("No address could be parsed from the parameters")
            }
            val networkInterface = NetworkInterface.getByInetAddress(resolvedAddress)
            if (networkInterface != null) {
                val macBytes = networkInterface.hardwareAddress
                if (macBytes != null) {
                    val stringBuilder = StringBuilder()
                    for (b in macBytes) {
                        // Each byte becomes two uppercase hex digits and a colon; Formatter prints
                        // negative bytes as their unsigned value, so -1 becomes "FF".
                        stringBuilder.append(String.format("%02X:", b))
                    }
                    // Removes the trailing colon, so six bytes give a 17-character string such as
                    // "02:00:00:00:00:00".
                    stringBuilder.deleteCharAt(stringBuilder.length - 1)
                    mac = stringBuilder.toString()
                }
            }
        } catch (e: Exception) {
            // Lookup and argument failures are logged and give null; any other exception is
            // rethrown to the caller.
            if (e is SocketException || e is UnknownHostException || e is NullPointerException) {
                logE(e.message ?: "Caught unhandled $e", e)
            } else {
                throw e
            }
        }
        return mac
    }

    /**
     * Same lookup through the helper's subscription id as getCellLocation, here for the latest
     * signal strength of that subscription.
     */
    fun getSignalStrength(subId: Int): SignalStrength? {
        return mSignalStrengthMapping
            .filterKeys { it?.subscriptionId == subId }
            .values
            .toList()
            .firstOrNull()
    }

    /**
     * Copies the "subscriptionId" entry of each info's sim map into its subscriptionId field,
     * changing the stored objects, then sorts ascending with null ids first.
     */
    val sortedMobileConnectionInfos: List<MobileConnectionInfo>
        get() {
            return mMobileConnectionInfoMapping.values
                .toList()
                .map {
                    // The unchecked cast yields null when the key is absent and throws if the
                    // stored value is not an Int.
                    val sub: Int? = it.sim["subscriptionId"] as Int?
                    it.subscriptionId = sub
                    it
                }
                .sortedBy { it.subscriptionId }
                .toList()
        }

    /**
     * Gated on any connection rather than Wi-Fi specifically, so on mobile data it still returns
     * whatever DhcpInfo the WifiManager holds.
     */
    val wifiDhcpInfo: DhcpInfo?
        get() {
            return if (isConnected) mWifiManager?.dhcpInfo else null
        }

    /**
     * Null when not connected, when ACCESS_WIFI_STATE is missing, or when reading the info throws.
     */
    val wifiInfo: WifiInfo?
        get() {
            return if (isConnected) {
                val permission_fine_location = Manifest.permission.ACCESS_WIFI_STATE
                try {
                    if (ctxCheckSelfPermission(mContext, permission_fine_location) == PackageManager.PERMISSION_GRANTED) {
                        mWifiManager?.connectionInfo
                    } else null
                } catch (ex: java.lang.Exception) {
                    Companion.logE(ex.message.toString(), ex)
                    null
                }
            } else {
                null
            }
        }

    /**
     * Brings mTelephonyHelperMapping in line with the active subscription list. It creates a
     * helper for each new id, tears down helpers for ids that are gone, and tells every remaining
     * helper the new subscription count. It does nothing below API 24, without READ_PHONE_STATE,
     * or when the list is unavailable.
     */
    @SuppressLint("MissingPermission")
    fun handleSubscriptionChanges() {
        // Subscriptions are only handled from api 24 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return
        }

        // We also need access to READ_PHONE_STATE, abort if not
        try {
            if (ctxCheckSelfPermission(
                    mContext,
                    Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        } catch (ex: java.lang.Exception) {
            Companion.logE(ex.message.toString(), ex)
            return
        }

        // Example: mapped ids {1, 2} and active ids {2, 3} give add = [3] and remove = [1], and
        // all helpers are then told the count is 2.
        try {
            // Abort if we don't manage to get any subscriptions
            val infoList =
                mSubscriptionManager?.activeSubscriptionInfoList ?: return

            // Keep track of subscriptions we can add, and remove if needed
            val allSubscriptionIds: MutableList<Int> = ArrayList()
            val addSubscriptionIds: MutableList<Int> = ArrayList()
            val removeSubscriptionIds: MutableList<Int> = ArrayList()

            // Populate add and all
            for (info in infoList) {
                allSubscriptionIds.add(info.subscriptionId)
                if (!mTelephonyHelperMapping.containsKey(info.subscriptionId)) {
                    addSubscriptionIds.add(info.subscriptionId)
                }
            }

            // Populate remove
            for (id in mTelephonyHelperMapping.keys) {
                if (!allSubscriptionIds.contains(id)) {
                    removeSubscriptionIds.add(id)
                }
            }

            // Loop through the new active and try to create helpers
            val infoCount = infoList.size // Store size for later TelephonyHelper creation
            for (subId in addSubscriptionIds) {
                // If the manager or the subscription-specific manager is missing, null is stored
                // under the id. That id then counts as known and is not added again while it stays
                // in the active list.
                val telephonyHelper = mTelephonyManager
                    ?.createForSubscriptionId(subId)
                    ?.let {
                        TelephonyHelper.createTelephonyHelper(
                            mContext,
                            it,
                            subId,
                            infoCount,
                            object : TelephonyChangeHandler() {
                                // Each callback writes its value under the helper that sent it,
                                // which keeps the per-helper maps in step with
                                // mTelephonyHelperMapping.
                                override fun onCellLocationChanged(
                                    helper: TelephonyHelper,
                                    cellLocation: CellLocation
                                ) {
                                    mCellLocationMapping[helper] = cellLocation
                                }

                                override fun onConnectionInfoChanged(
                                    helper: TelephonyHelper,
                                    connectionInfo: MobileConnectionInfo
                                ) {
                                    mMobileConnectionInfoMapping[helper] = connectionInfo

                                    // Handlers hear only about the helper activeTelephonyHelper
                                    // currently selects; updates from other subscriptions are
                                    // stored silently.
                                    if (activeTelephonyHelper == helper) {
                                        for (handler in mHandlerSet) {
                                            handler.handleChange(connectionInfo)
                                        }
                                    }
                                }

                                override fun onIsActiveChanged(helper: TelephonyHelper, active: Boolean) {
                                    if (active) {
                                        logV("#### Subscription ${helper.subscriptionId} is now active")
                                    }
                                }

                                override fun onIsPresentChanged(
                                    helper: TelephonyHelper,
                                    present: Boolean
                                ) {
                                    if (!present) {
                                        logV("#### Subscription ${helper.subscriptionId} is no longer present")
                                    }
                                }

                                override fun onSignalStrengthsChanged(
                                    helper: TelephonyHelper,
                                    signalStrength: SignalStrength
                                ) {
                                    mSignalStrengthMapping[helper] = signalStrength
                                }

                            })
                    }

                // Written while the loop over addSubscriptionIds runs, so a helper added earlier
                // in the loop is already visible to activeTelephonyHelper.
                mTelephonyHelperMapping[subId] = telephonyHelper
            }

            // Cleanup helpers that have been removed
            for (subId in removeSubscriptionIds) {
                // Removing the key first and then tearing down keeps the key list and the
                // per-helper maps consistent.
                val helper = mTelephonyHelperMapping.remove(subId)

                if (helper != null) {
                    removeTelephonyHelper(helper)
                }
            }

            // Update the amount of subscriptions within the TelephonyHelpers
            for (helper in mTelephonyHelperMapping.values) {
                // Entries stored as null are skipped by the safe call.
                helper?.updateSubscriptionCount(infoCount)
            }
        } catch (ex: java.lang.Exception) {
            Companion.logE(ex.message.toString(), ex)
        }
    }

    /**
     * Returns true only when the handler was registered and has now been removed; null gives
     * false.
     */
    fun removeHandler(handler: ChangeHandler?): Boolean {
        if (handler != null && mHandlerSet.contains(handler)) {
            mHandlerSet.remove(handler)
            return true
        }

        return false
    }

    /**
     * Returns true only for a new non-null handler. Handlers stay registered across stop() and
     * start().
     */
    fun addHandler(handler: ChangeHandler?): Boolean {
        if (handler != null && !mHandlerSet.contains(handler)) {
            mHandlerSet.add(handler)
            return true
        }

        return false
    }

    /**
     * Does nothing without ACCESS_COARSE_LOCATION, leaving isStarted false. Otherwise it resolves
     * services, registers the listeners or callbacks for the API level, registers the receiver
     * unless already started, sets up subscription tracking and the fallback helper below API 24,
     * and then marks the helper started and notifies handlers. Services and listener objects are
     * created only while null, so repeated starts reuse them.
     */
    fun start() {
        // We require coarse location access, abort if we don't have it.
        val permission_fine_location = Manifest.permission.ACCESS_COARSE_LOCATION
        try {
            if (ctxCheckSelfPermission(
                    mContext,
                    permission_fine_location
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        } catch (ex: java.lang.Exception) {
            Companion.logE(ex.message.toString(), ex)
            return
        }

        // Populate the properties we will use for observing networks
        if (mConnectivityManager == null) {
            mConnectivityManager =
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        }

        if (mWifiManager == null) {
            // The Wi-Fi service is taken from the application context rather than mContext.
            mWifiManager =
                mContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        }

        if (mTelephonyManager == null) {
            mTelephonyManager =
                mContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        }

        if (mNetworkReceiver == null) {
            mNetworkReceiver = InternalNetworkReceiver()
        }

        // Below api 31 the deprecated PhoneStateListener is used
        try {
            // The active data subscription flag exists only from API 29 on, so it is left out (0)
            // on older versions while the other two flags are always requested.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                if (mPhoneStateListener == null) {
                    mPhoneStateListener = InternalPhoneStateListener()
                }

                val flagsPrefix: Int =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) PhoneStateListener.LISTEN_ACTIVE_DATA_SUBSCRIPTION_ID_CHANGE else 0

                @Suppress("DEPRECATION")
                mTelephonyManager?.listen(
                    mPhoneStateListener, (
                            flagsPrefix
                                    or PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                                    or PhoneStateListener.LISTEN_DATA_ACTIVITY)
                )
            }
        } catch (ex: java.lang.Exception) {
            Companion.logE(ex.message.toString(), ex)
        }

        // Only use the telephony callback if the api version >= 31 and the class can be found
        try {
            // The holder's lambdas forward active data subscription ids, data connection state
            // with network type, and data activity to the same internal methods the
            // PhoneStateListener uses. Callbacks run on the main executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && InternalTelephonyCallbackHolder.checkClassPresence()
            ) {
                val telephonyCallbackHolder = mTelephonyCallbackHolder
                    ?: InternalTelephonyCallbackHolder(
                        { subId -> internalOnActiveDataSubscriptionIdChanged(subId) },
                        null,
                        null,
                        null,
                        null,
                        { state, networkType ->
                            internalOnDataConnectionStateChanged(state, networkType)
                        }, { direction -> internalOnDataActivity(direction) })

                // Stored so stop() can unregister the same TelephonyCallback object it registered.
                mTelephonyCallbackHolder = telephonyCallbackHolder

                mTelephonyManager?.registerTelephonyCallback(
                    mContext.mainExecutor,
                    telephonyCallbackHolder.asTelephonyCallback
                )
            }
        } catch (ex: java.lang.Exception) {
            Companion.logE(ex.message.toString(), ex)
        }

        // Setup the intent filter we will use to listen to the network changes
        val filter = IntentFilter()
        // Connectivity, Wi-Fi RSSI, Wi-Fi state, Wi-Fi network state and airplane mode broadcasts
        // all go to InternalNetworkReceiver.onReceive.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION)
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)

        // Register receiver and save on our mNetworkReceiver
        if (mNetworkReceiver == null) {
            mNetworkReceiver = InternalNetworkReceiver()
        }
        // Registered once per start; a second start() while started keeps it, so no broadcast is
        // handled twice. stop() unregisters it and tolerates it already being gone.
        if (!isStarted) mContext.registerReceiver(mNetworkReceiver, filter)

        // Subscriptions are supported from api 22 on
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Only instantiate the subscriptionManager if it is null
                if (mSubscriptionManager == null) {
                    // Assigned only if the service really is a SubscriptionManager; otherwise it
                    // stays null and the subscription calls below do nothing.
                    val subServiceObj: Any? =
                        mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)

                    if (subServiceObj is SubscriptionManager) {
                        mSubscriptionManager = subServiceObj
                    }
                }

                // Only instantiate the listener if it is null
                if (mSubscriptionListener == null) {
                    // Setup the changed listener
                    mSubscriptionListener =
                    object : SubscriptionManager.OnSubscriptionsChangedListener() {
                        @RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
                        override fun onSubscriptionsChanged() {
                            handleSubscriptionChanges()
                        }
                    }
                }

                // Register the listener (different methods in api versions 31 and above)
                var executorRegistered = false
                // On API 31 and later the executor overload is tried first; if it throws, the
                // older overload below is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        mSubscriptionManager?.addOnSubscriptionsChangedListener(
                            mContext.mainExecutor,
                            mSubscriptionListener!!
                        )
                        executorRegistered = true
                    } catch (ex: java.lang.Exception) {
                        Companion.logE(ex.message.toString(), ex)
                    }
                }

                if (!executorRegistered) {
                    mSubscriptionManager?.addOnSubscriptionsChangedListener(mSubscriptionListener)
                }
            }
        } catch (ex: java.lang.Exception) {
            Companion.logE(ex.message.toString(), ex)
        }


        // Below api 24 subscriptions are not handled, so a single fallback TelephonyHelper
        // is created and stored under the id -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Any earlier fallback helper is torn down first, so a repeated start does not leave
            // two helpers sending updates into the maps.
            val helper = mTelephonyHelperMapping[-1]

            if (helper != null) {
                removeTelephonyHelper(helper)
            }

            mTelephonyHelperMapping[-1] = mTelephonyManager?.let {
                TelephonyHelper.createTelephonyHelper(
                    mContext,
                    it,
                    null,
                    0,
                    object : TelephonyChangeHandler() {
                        override fun onCellLocationChanged(
                            helper: TelephonyHelper,
                            cellLocation: CellLocation
                        ) {
                            mCellLocationMapping[helper] = cellLocation
                        }

                        override fun onConnectionInfoChanged(
                            helper: TelephonyHelper,
                            connectionInfo: MobileConnectionInfo
                        ) {
                            mMobileConnectionInfoMapping[helper] = connectionInfo

                            // Unlike the per-subscription helpers, this single helper notifies
                            // every handler on each connection info change.
                            for (handler in mHandlerSet) {
                                handler.handleChange(connectionInfo)
                            }
                        }

                        override fun onSignalStrengthsChanged(
                            helper: TelephonyHelper,
                            signalStrength: SignalStrength
                        ) {
                            mSignalStrengthMapping[helper] = signalStrength
                        }
                    })
            }
        }


        // Mark the instance common boolean as started, and notify all ChangeHandler interfaces
        isStarted = true

        // Handlers receive true here even if the instance was already started.
        for (handler in mHandlerSet) {
            handler.handleStartStop(isStarted)
        }

        logI("Handle #start for ${ConnectionHelper::class.simpleName}")
    }

    /**
     * Undoes start() step by step: it stops the listener or callback for the API level,
     * unregisters the receiver, clears the active subscription id and tears down every helper,
     * then removes the subscription listener. Handlers, cached connection values and
     * wifiConnectionInfo are kept.
     */
    fun stop() {
        logI("Handle #stop for ${ConnectionHelper::class.simpleName}")

        // Stop mPhoneStateListener listening
        try {
            // LISTEN_NONE ends all events for this listener; a null listener or manager only gets
            // here if start() returned early.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                @Suppress("DEPRECATION")
                mTelephonyManager?.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE)
            }
        } catch (ex: java.lang.Exception) {
            Companion.logE(ex.message.toString(), ex)
        }

        // Only try to unregister the telephony callback if the api version matches and a callback holder exists
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager = mTelephonyManager
                val callbackHolder = mTelephonyCallbackHolder

                if (manager != null && callbackHolder != null) {
                    manager.unregisterTelephonyCallback(callbackHolder.asTelephonyCallback)
                }
            }
        } catch (ex: java.lang.Exception) {
            Companion.logE(ex.message.toString(), ex)
        }

        // Unregister the receiver
        if (mNetworkReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which here is logged as a warning; this also covers stop() without a prior
                // start().
                mContext.unregisterReceiver(mNetworkReceiver)
            } catch (ex: java.lang.IllegalArgumentException) {
                logW("NetworkReceiver possibly already unregistered: ${ex.message}")
            }
        }

        // Cleanup for subscription manager and its usages
        mActiveSubscriptionId = null

        // Each helper is torn down and its map entries are removed before the mapping itself is
        // cleared.
        for (helper in mTelephonyHelperMapping.values) {
            if (helper != null) {
                removeTelephonyHelper(helper)
            }
        }

        mTelephonyHelperMapping.clear()

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                mSubscriptionManager?.removeOnSubscriptionsChangedListener(mSubscriptionListener)
            }
        } catch (ex: java.lang.Exception) {
            Companion.logE(ex.message.toString(), ex)
        }

        // Mark the common boolean as stopped, and handle the new state in the ChangeHandler interfaces
        isStarted = false

        // Handlers receive false even if the instance was never started.
        for (handler in mHandlerSet) {
            handler.handleStartStop(isStarted)
        }
    }

    /**
     * Records the new data subscription and then syncs the helper mapping, so a helper for that id
     * can be created before activeTelephonyHelper looks it up.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private fun internalOnActiveDataSubscriptionIdChanged(subId: Int) {
        logV("#onActiveDataSubscriptionIdChanged: subId=$subId")
        this.mActiveSubscriptionId = subId

        handleSubscriptionChanges()
    }

    /**
     * Called from both the PhoneStateListener and the TelephonyCallback path; every handler
     * receives the mapped activity.
     */
    private fun internalOnDataActivity(direction: Int) {
        mDataActivity = DataActivity.byDataActivityState(direction) ?: DataActivity.NONE

        for (handler in mHandlerSet) {
            handler.handleChange(mDataActivity)
        }
    }

    /**
     * Stores the data connection state and the mobile technology, then sends both to every
     * handler. The next broadcast in onReceive overwrites the technology with the active helper's
     * value.
     */
    private fun internalOnDataConnectionStateChanged(state: Int, networkType: Int) {
        mDataConnection = DataConnection.byDataConnectionState(state) ?: DataConnection.DISCONNECTED
        mMobileNetworkConnection =
            MobileNetworkConnection.byMobileNetworkConnectionState(networkType)

        for (handler in mHandlerSet) {
            handler.handleChange(mDataConnection)
            handler.handleChange(mMobileNetworkConnection)
        }
    }

    /**
     * Drops the helper's signal, location and connection info entries before calling tearDown();
     * the caller removes it from mTelephonyHelperMapping.
     */
    private fun removeTelephonyHelper(helper: TelephonyHelper) {
        mSignalStrengthMapping.remove(helper)
        mCellLocationMapping.remove(helper)
        mMobileConnectionInfoMapping.remove(helper)

        helper.tearDown()
    }

    /**
     * A TelephonyCallback implementing the same three listeners as the holder's callback,
     * forwarding each event to the shared internal handlers.
     */
    inner class InternalTelephonyCallback constructor() : TelephonyCallback(),
        TelephonyCallback.ActiveDataSubscriptionIdListener,
        TelephonyCallback.DataConnectionStateListener,
        TelephonyCallback.DataActivityListener {

        override fun onDataActivity(direction: Int) {
            internalOnDataActivity(direction)
        }

        override fun onActiveDataSubscriptionIdChanged(subId: Int) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    internalOnActiveDataSubscriptionIdChanged(subId)
                }
            } catch (ex: java.lang.Exception) {
                Companion.logE(ex.message.toString(), ex)
            }
        }

        override fun onDataConnectionStateChanged(state: Int, networkType: Int) {
            internalOnDataConnectionStateChanged(state, networkType)
        }

    }

    /**
     * Listener used below API 31. Each override calls super and then the shared internal handler,
     * so both callback paths update state the same way.
     */
    @Suppress("DEPRECATION")
    inner class InternalPhoneStateListener constructor() :
        PhoneStateListener() {
        private val warningThreshold = 3

        private val warningCounter = AtomicInteger(0)

        /**
         * super is called only when READ_PHONE_STATE is granted, but the internal handler runs in
         * every case, and a failed permission check is only logged.
         */
        @SuppressLint("MissingPermission")
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
        override fun onActiveDataSubscriptionIdChanged(subId: Int) {
            val permission_phone_state = Manifest.permission.READ_PHONE_STATE
            try {
                if (ctxCheckSelfPermission(
                        mContext,
                        permission_phone_state
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    super.onActiveDataSubscriptionIdChanged(subId)
                }
            } catch (ex: java.lang.Exception) {
                Companion.logE(ex.message.toString(), ex)
            }

            internalOnActiveDataSubscriptionIdChanged(subId)
        }

        override fun onDataActivity(direction: Int) {
            super.onDataActivity(direction)

            internalOnDataActivity(direction)
        }

        override fun onDataConnectionStateChanged(state: Int, networkType: Int) {
            super.onDataConnectionStateChanged(state, networkType)

            internalOnDataConnectionStateChanged(state, networkType)
        }

    }

    /**
     * This class listens for changes to the connection type: changes from mobile to wifi, switch in
     * airplane mode. Getting detailed information of the wifi network, i.e. ssid, bssid, rssi.
     */
    inner class InternalNetworkReceiver : BroadcastReceiver() {
        /**
         * Calculate the level of current Wifi connection
         *
         * @param rssi
         * the rssi of wifi: WifiInfo.getRssi()
         * @return the signal level between 0 and WIFI_LEVEL_COUNT - 1
         */
        private fun calculateWifiLevel(rssi: Int): Int {
            // Example: the -127 placeholder RSSI maps to the lowest level, 0.
            return WifiManager.calculateSignalLevel(rssi, WIFI_LEVEL_COUNT)
        }

        /**
         * Builds a new WifiConnectionInfo, replacing the old one, so fields from an earlier
         * broadcast are not carried over; SSID and BSSID are looked up only when info is present.
         */
        private fun buildWifiConnectionInfo(wifiEnabled: Boolean, info: WifiInfo?, rssi: Int) {
            wifiConnectionInfo = WifiConnectionInfo().apply {
                enabled = wifiEnabled
                wifiInfo = info
                ssid = if (info != null) huntForSsid(info) else null
                bssid = if (info != null) huntForBssid(info) else null
                this.rssi = rssi
                level = calculateWifiLevel(rssi)
            }
        }

        /**
         * Prefers WifiInfo's own SSID. Only when that is null does it search the configured
         * networks for the same networkId, which requires ACCESS_FINE_LOCATION; without it, or if
         * no network matches, the result is null.
         */
        @SuppressLint("MissingPermission")
        private fun huntForSsid(info: WifiInfo): String? {
            // Get the ssid directly from the info object, just return if found
            val directSsid = info.ssid

            if (directSsid != null) {
                return directSsid
            }

            // Prepare for checking configured Networks
            val permission_location = Manifest.permission.ACCESS_FINE_LOCATION
            val configuredNetworks: List<WifiConfiguration>?

            // We require access to fine location permission to read configuration data, abort if no access
            try {
                configuredNetworks = if (ctxCheckSelfPermission(
                        mContext,
                        permission_location
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    mWifiManager?.configuredNetworks
                } else {
                    null
                }
            } catch (ex: java.lang.Exception) {
                Companion.logE(ex.message.toString(), ex)

                return null
            }

            if (configuredNetworks == null) {
                return null
            }

            // Match the configured network by the networkId of the info object
            for (configuration in configuredNetworks) {
                // networkId ties the current connection to one saved configuration, so the first
                // equal id is taken as the match.
                if (configuration.networkId == info.networkId) {
                    return configuration.SSID
                }
            }

            return null
        }

        /**
         * Same lookup as huntForSsid, but returns the BSSID taken from WifiInfo or from the
         * matching configuration.
         */
        @SuppressLint("MissingPermission")
        private fun huntForBssid(info: WifiInfo): String? {
            // Get the direct bssid of the info object, just return if found
            val directBssid = info.bssid

            if (directBssid != null) {
                return directBssid
            }

            // Prepare for checking configured networks
            // We require access to fine location to read configuration data
            val permission_location = Manifest.permission.ACCESS_FINE_LOCATION
            val configuredNetworks: List<WifiConfiguration>?
            try {
                configuredNetworks = if (ctxCheckSelfPermission(mContext, permission_location) == PackageManager.PERMISSION_GRANTED) {
                    mWifiManager?.configuredNetworks
                } else {
                    null
                }
            } catch (ex: java.lang.Exception) {
                Companion.logE(ex.message.toString(), ex)

                return null
            }

            if (configuredNetworks == null)
                return null

            // Match the configured network by the networkId of the info object
            for (configuration in configuredNetworks)
                if (configuration.networkId == info.networkId)
                    return configuration.BSSID

            return null
        }


        /**
         * Handles each registered action, then always recomputes the base and mobile connection
         * state and sends both, plus the Wi-Fi info, to every handler.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null || intent == null) {
                return
            }

            val action = intent.action

            if (action != null) {
                // Lowest possible rssi value, used while no wifi info is available
                var rssi = -127
                // Defaults used when no Wi-Fi info can be read: Wi-Fi disabled and the lowest
                // RSSI.
                var wifiEnabled = false
                var wifiInfo: WifiInfo? = null

                // Start actual switch
                when (action) {
                    // Takes the enabled flag from the broadcast extra, so a state missing from the
                    // intent counts as disabled.
                    WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                        val wifiStateEnabled = intent.getIntExtra(
                            WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_UNKNOWN
                        ) == WifiManager.WIFI_STATE_ENABLED
                        val permission_access_wifi_state = Manifest.permission.ACCESS_WIFI_STATE
                        try {
                            if (ctxCheckSelfPermission(
                                    mContext,
                                    permission_access_wifi_state
                                ) == PackageManager.PERMISSION_GRANTED
                            ) {
                                mWifiManager?.let {
                                    wifiInfo = it.connectionInfo
                                }
                            }
                        } catch (ex: java.lang.Exception) {
                            Companion.logE(ex.message.toString(), ex)
                        }
                        // The RSSI comes from the info object when there is one, otherwise the
                        // -127 default.
                        buildWifiConnectionInfo(wifiStateEnabled, wifiInfo, wifiInfo?.rssi ?: rssi)
                    }

                    // Here the enabled flag comes from WifiManager itself, because these
                    // broadcasts carry no Wi-Fi state extra.
                    ConnectivityManager.CONNECTIVITY_ACTION, WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                        val permission_access_wifi_state = Manifest.permission.ACCESS_WIFI_STATE
                        try {
                            if (ctxCheckSelfPermission(
                                    mContext,
                                    permission_access_wifi_state
                                ) == PackageManager.PERMISSION_GRANTED
                            ) {
                                mWifiManager?.let {
                                    wifiInfo = it.connectionInfo
                                }
                            }
                        } catch (ex: java.lang.Exception) {
                            Companion.logE(ex.message.toString(), ex)
                        }
                        wifiEnabled = mWifiManager?.isWifiEnabled == true
                        rssi = wifiInfo?.rssi ?: rssi
                        buildWifiConnectionInfo(wifiEnabled, wifiInfo, rssi)
                    }

                    // Only the handlers' airplane callback is called here; wifiConnectionInfo is
                    // left unchanged but still sent out below.
                    Intent.ACTION_AIRPLANE_MODE_CHANGED -> {
                        mAirplaneModeActive = intent.getBooleanExtra("state", false)

                        for (handler in mHandlerSet) {
                            handler.handleAirplaneModeChange(mAirplaneModeActive)
                        }
                    }

                    // The rssi is taken from the intent instead of the wifi info
                    WifiManager.RSSI_CHANGED_ACTION -> {
                        val permission_access_wifi_state = Manifest.permission.ACCESS_WIFI_STATE
                        try {
                            if (ctxCheckSelfPermission(
                                    mContext,
                                    permission_access_wifi_state
                                ) == PackageManager.PERMISSION_GRANTED
                            ) {
                                mWifiManager?.let {
                                    wifiInfo = it.connectionInfo
                                }
                            }
                        } catch (ex: java.lang.Exception) {
                            Companion.logE(ex.message.toString(), ex)
                        }
                        wifiEnabled = mWifiManager?.isWifiEnabled == true
                        // The new RSSI from the intent is used only when Wi-Fi info could be read;
                        // otherwise it stays -127, and a missing extra also gives -127.
                        if (wifiInfo != null) {
                            rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -127)
                        }
                        buildWifiConnectionInfo(wifiEnabled, wifiInfo, rssi)
                    }
                }
            }

            // This method is invoked by most events related to networking, so the connection
            // state is refreshed and all handlers are notified in any case.
            mBaseNetworkConnection = baseNetworkConnectionType
            // Takes the technology from the active helper, replacing the value the data connection
            // callback stored, and gives null when no helper is active.
            mMobileNetworkConnection = mobileConnectionTechnology
            wifiConnectionInfo?.timestamp = System.currentTimeMillis()

            // Every handler gets all three values on every broadcast, including airplane mode
            // broadcasts and when nothing changed.
            for (handler in mHandlerSet) {
                handler.handleChange(baseNetworkConnection)
                handler.handleChange(mobileNetworkConnection)
                handler.handleChange(wifiConnectionInfo)
            }
        }
    }
}
