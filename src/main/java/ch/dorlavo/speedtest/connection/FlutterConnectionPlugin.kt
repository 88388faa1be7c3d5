/*
 * Bridges Android connection, Wi-Fi, mobile and device information to a Flutter app over one
 * method channel and one event channel. Attaching to the engine stores the context, registers both
 * channels and calls start(), which builds a ConnectionHelper and registers an
 * InternalChangeHandler built from createDataMap() and the method channel. Attaching to an
 * activity adds the activity, the wake lock helper and the permission result listener. Dart pulls
 * snapshots with method calls such as getData and getDeviceInfo, or subscribes to the "stream"
 * argument, which adds one more handler per sink. Granting all permissions reruns start(), and
 * detaching from the engine stops the helper and clears both channels.
 */
package ch.dorlavo.speedtest.connection

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.MloLink
import android.os.Build
import android.provider.Settings
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import ch.dorlavo.speedtest.speedtest_mobile.logD
import ch.dorlavo.speedtest.speedtest_mobile.logE
import ch.dorlavo.speedtest.speedtest_mobile.logI
import ch.dorlavo.speedtest.speedtest_mobile.logW
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.UUID

/** The platform service for getting connection data.  */
class FlutterConnectionPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler,
    StreamHandler {
    /**
     * [Activity] the plugin is attached to, if any.
     */
    private var mActivity: Activity? = null

    /**
     * Required to detach the [PluginRegistry.RequestPermissionsResultListener] later.
     */
    private var mActivityPluginBinding: ActivityPluginBinding? = null

    /**
     * Sends the connectivity data to the Flutter end.
     */
    private var mChangeHandler: InternalChangeHandler? = null

    /**
     * The helper with the Android API and stuff to get connection related data.
     */
    private var mConnectionHelper: ConnectionHelper? = null

    /**
     * Context the plugin is attached to, if any.
     */
    private var mContext: Context? = null

    /**
     * The event channel to stream the data to the Flutter end.
     */
    private var mEventChannel: EventChannel? = null

    /**
     * The communication channel to send the data to the Flutter end.
     */
    private var mMethodChannel: MethodChannel? = null

    /**
     * The [WakeLockHelper] to acquire/release screen device wake lock.
     */
    private var mWakeLockHelper: WakeLockHelper? = null

    /**
     * Listener to pass the result of a permissions request.
     */
    private val requestPermissionResultListener =
        PluginRegistry.RequestPermissionsResultListener { requestCode: Int, permissions: Array<String>, grantResults: IntArray ->
            when (requestCode) {
                // Both request codes are handled the same way, and every branch returns true,
                // including unknown request codes; only this branch can lead to start().
                PERMISSIONS_REQUEST_PERMISSION_HANDLER, PERMISSIONS_REQUEST_ALL -> {
                    logD(
                        this@FlutterConnectionPlugin,
                        "permissions: " + permissions.contentToString()
                    )
                    logD(
                        this@FlutterConnectionPlugin,
                        "grantResults: " + grantResults.contentToString()
                    )
                    // A single denial returns early, so start() is not rerun; e.g. six requested
                    // permissions with one denied leave the helper as it was.
                    for (i in permissions.indices) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            return@RequestPermissionsResultListener true
                        }
                    }
                    logD(
                        this@FlutterConnectionPlugin,
                        "All permissions granted: Starting connection helper."
                    )
                    // Rerunning start() once everything is granted lets the helper be created or
                    // restarted with the new permissions; start() replaces the previous change
                    // handler instead of adding a second one.
                    start()
                    return@RequestPermissionsResultListener true
                }

                else -> return@RequestPermissionsResultListener true
            }
        }

    /**
     * The stream sinks by their stream argument.
     */
    private val mStreamMapping: MutableMap<String?, EventSink?> =
        LinkedHashMap()

    /**
     * The change handlers by their stream argument.
     */
    private val mChangeHandlerMapping =
        LinkedHashMap<String?, InternalChangeHandler?>()

    /**
     * Acquire wake lock.
     *
     * @param acquire acquired when **true**, released otherwise.
     */
    private fun acquireWakeLock(acquire: Boolean) {
        // Does nothing when no WakeLockHelper exists yet, which is the case until an activity has
        // been attached.
        if (mWakeLockHelper != null) {
            mWakeLockHelper!!.acquireWakeLock(acquire)
        }
    }

    /**
     * Check permissions to check internet related information
     */
    private fun checkPermissions(context: Context): Boolean {
        // Returns true only when all six permissions are granted; && stops at the first missing
        // one, so the later checks are skipped.
        return checkSpecificPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) && checkSpecificPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) && checkSpecificPermission(
            context,
            Manifest.permission.READ_PHONE_STATE
        ) && checkSpecificPermission(
            context,
            Manifest.permission.INTERNET
        ) && checkSpecificPermission(
            context,
            Manifest.permission.ACCESS_NETWORK_STATE
        ) && checkSpecificPermission(
            context,
            Manifest.permission.ACCESS_WIFI_STATE
        )
    }

    private fun checkSpecificPermission(context: Context, permission: String): Boolean {
        // Anything other than PERMISSION_GRANTED counts as not granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Called only from createWifiData, behind SDK checks of API 33 for affiliated links and API 34
     * for associated links.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private fun convert(mloLink: MloLink): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>(
            "band" to mloLink.band,
            "channel" to mloLink.channel,
            "state" to when (mloLink.state) {
                // Maps the link state constant to a lowercase string; any value not listed here
                // becomes "unknown".
                MloLink.MLO_LINK_STATE_ACTIVE -> "active"
                MloLink.MLO_LINK_STATE_IDLE -> "idle"
                MloLink.MLO_LINK_STATE_INVALID -> "invalid"
                MloLink.MLO_LINK_STATE_UNASSOCIATED -> "unassociated"
                else -> "unknown"
            },
            "apMacAddress" to mloLink.apMacAddress.toString(),
            "staMacAddress" to mloLink.staMacAddress.toString(),
        )
        try {
            // Signal and speed values exist only from API 34, so on API 33 the map holds just
            // band, channel, state and the two MAC strings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                map["rssi"] = mloLink.rssi
                map["rxLinkSpeedMbps"] = mloLink.rxLinkSpeedMbps
                map["txLinkSpeedMbps"] = mloLink.txLinkSpeedMbps
            }
        } catch (e: Exception) {
            // A failure here drops only the three optional values; the map built above is still
            // returned.
            logE(ConnectionHelper, e.message.toString(), e)
        }

        return map
    }

    private fun createConnectivityData(): Map<String, Boolean?> {
        // Empty map when start() has not created a helper, e.g. because no context was available.
        return mConnectionHelper?.run {
            mapOf<String, Boolean?>(
                "isConnected" to isConnected,
                "isRoaming" to isRoaming,
                "isAirplaneModeOn" to isAirplaneModeOn,
                "isActiveNetworkMetered" to isActiveNetworkMetered
            )
        } ?: emptyMap()
    }

    /**
     * Create data map.
     *
     * @return data map
     */
    fun createDataMap(): MutableMap<String, Any?> {
        // Known connection types pass through unchanged; any other value, or a missing helper or
        // connection, becomes UNKNOWN.
        val connection = mConnectionHelper?.baseNetworkConnection?.run {
            when (this) {
                BaseNetworkConnection.WIFI -> BaseNetworkConnection.WIFI
                BaseNetworkConnection.MOBILE -> BaseNetworkConnection.MOBILE
                BaseNetworkConnection.ETHERNET -> BaseNetworkConnection.ETHERNET
                else -> BaseNetworkConnection.UNKNOWN
            }
        } ?: BaseNetworkConnection.UNKNOWN

        val wifi = createWifiData()
        // rawString is taken before it is added, so it never contains itself; with no Wi-Fi info
        // the wifi entry is {rawString={}}.
        val rawString = wifi.toString()
        val wifiExt = wifi.toMutableMap()
        wifiExt["rawString"] = rawString

        // ts is the wall-clock time in milliseconds at which this snapshot was built; the same
        // builder serves getData and is the supplier given to every InternalChangeHandler.
        return mutableMapOf(
            "ts" to System.currentTimeMillis(),
            "type" to connection.value,
            "wifi" to wifiExt,
            "activeMobileSubscriptionId" to mConnectionHelper?.activeSubscriptionId,
            "mobile" to createMobileDataList(),
            "ip" to createIpData(),
            "connectivity" to createConnectivityData(),
        )
    }

    /**
     * Create information map.
     *
     * @return information map
     */
    private fun createInfoMap(): Map<String, Any?> {
        // Without an activity sharedPref is null, so a fresh UUID is generated on every call and
        // nothing is stored.
        val sharedPref = mActivity?.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        var uuid = sharedPref?.getString("uuid", null)
        // The first call with an activity creates and stores a random UUID; later calls read it
        // back, so the value stays the same until the preferences are cleared.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString()
            sharedPref?.edit()?.putString("uuid", uuid)?.apply()
        }

        // APP
        var appVersion: String? = ""
        // These defaults survive only when getPackageInfo throws; when the activity is missing,
        // pInfo is null and both values become null instead.
        var appVersionCode: Long? = -1L
        try {
            val pInfo =
                mActivity?.packageName?.let {
                    mActivity?.packageManager?.getPackageInfo(
                        it, 0
                    )
                }
            appVersion = pInfo?.versionName
            // longVersionCode exists from API 28; older versions widen the int versionCode to Long
            // so Dart always gets the same type.
            appVersionCode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pInfo?.longVersionCode
                } else {
                    @Suppress("DEPRECATION") pInfo?.versionCode?.toLong()
                }
        } catch (e: PackageManager.NameNotFoundException) {
            logE(this, "Package name not found", e)
        }

        // Only manufacturer, model and device pass through removeInvalidXMLChars; the OS release
        // and the SIM and network values are sent as they are.
        return mapOf(
            "ts" to System.currentTimeMillis(),
            "data" to mapOf(
                "uuid" to uuid,
                "platform" to "android",
                "os" to Build.VERSION.RELEASE,
                "manufacturer" to removeInvalidXMLChars(Build.MANUFACTURER),
                "model" to removeInvalidXMLChars(Build.MODEL),
                "device" to removeInvalidXMLChars(Build.DEVICE),
                "appVersion" to appVersion,
                "appVersionCode" to appVersionCode,
                "sim" to mapOf(
                    "operator" to mConnectionHelper?.simOperatorName,
                    "countryIso" to mConnectionHelper?.simCountryIso,
                    "mnc" to mConnectionHelper?.simMobileNetworkCode,
                    "mcc" to mConnectionHelper?.simMobileCountryCode,
                ),
                "network" to mapOf(
                    "operator" to mConnectionHelper?.networkOperatorName,
                    "countryIso" to mConnectionHelper?.networkCountryIso,
                    "mnc" to mConnectionHelper?.mobileNetworkCode,
                    "mcc" to mConnectionHelper?.mobileCountryCode,
                ),
                "ip" to createIpData(),
                "connectivity" to createConnectivityData(),
            ),
        )
    }

    /**
     * Empty map without a helper; with one, each entry may still be null.
     */
    private fun createIpData(): Map<String, String?> {
        return mConnectionHelper?.run {
            // The three lookups differ only in their flags, and their results are stored unchanged
            // under interface, v4 and v6.
            val interfaceName = getClientLocalIp(false, false, true)
            val ipv4 = getClientLocalIp(true, false)
            val ipv6 = getClientLocalIp(false, true)
            // The MAC address is looked up by the IPv6 address if there is one, else by the IPv4 address.
            val mac = when {
                ipv6 != null -> getMacAddress(name = ipv6)
                ipv4 != null -> getMacAddress(name = ipv4)
                else -> null
            }

            mapOf(
                "interface" to interfaceName,
                "v4" to ipv4,
                "v6" to ipv6,
                "mac" to mac
            )
        } ?: emptyMap()
    }

    /**
     * One map per entry of sortedMobileConnectionInfos, in that order; a null list or a missing
     * helper gives an empty list.
     */
    private fun createMobileDataList(): List<Map<String, Any?>> {
        return mConnectionHelper?.run {
            sortedMobileConnectionInfos?.map {
                // Every lookup uses the entry's own subscriptionId, so with several subscriptions
                // each map carries the SIM and network details of its own subscription.
                it.subscriptionId.let { subscriptionId ->
                    it.toMap(
                        getSimCardInfo(subscriptionId),
                        getSimCountryIso(subscriptionId),
                        getSimOperatorName(subscriptionId),
                        getMobileNetworkInfo(subscriptionId),
                        getNetworkCountryIso(subscriptionId),
                        getNetworkOperatorName(subscriptionId)
                    ).toMutableMap().apply {
                        // sim and allCellInfo are added only when non-empty, so Dart sees the key
                        // missing rather than an empty collection.
                        if (it.sim.isNotEmpty()) {
                            this["sim"] = it.sim
                        }
                        if (it.allCellInfo.isNotEmpty()) {
                            // Each cell info is turned into a map by its own toMap before being
                            // sent.
                            this["allCellInfo"] = it.allCellInfo.map { cellInfo -> cellInfo.toMap() }
                        }
                    }
                }
            }
        } ?: emptyList()
    }

    /**
     * Create Wifi data.
     *
     * @return Wifi data
     */
    @SuppressLint("MissingPermission")
    private fun createWifiData(): Map<String, Any?> {
        // Empty map when there is no helper or no Wi-Fi connection info; the wifiInfo entry
        // becomes an empty map when the helper has none.
        return mConnectionHelper?.let {
            it.wifiConnectionInfo?.run {
                mapOf<String, Any?>(
                    "ts" to timestamp,
                    "enabled" to isEnabled,
                    "ssid" to ssid,
                    "bssid" to bssid,
                    "rssi" to rssi,
                    "level" to level,
                    "wifiInfo" to (wifiInfo?.run {
                        // wifiStandard exists from API 30; older versions and any thrown exception
                        // yield null, which later becomes UNKNOWN.
                        val wifiStandardInt =
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    wifiStandard
                                } else {
                                    null
                                }
                            } catch (e: Exception) {
                                logE(ConnectionHelper, e.message.toString(), e)
                                null
                            }
                        // The MAC address is reported only when both fine location and Wi-Fi state
                        // permissions are granted; otherwise, or without a context, it is null.
                        val macAddressFound = mContext?.let { context ->
                            try {
                                val permissions = listOf<String>(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_WIFI_STATE
                                )
                                var hasPermissions = true
                                for (permission in permissions) {
                                    // Once a permission is missing, && skips the remaining checks;
                                    // below API 23 the check goes through ContextCompat because
                                    // Context.checkSelfPermission does not exist there.
                                    hasPermissions = hasPermissions && (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        ContextCompat.checkSelfPermission(
                                            context,
                                            permission
                                        ) == PackageManager.PERMISSION_GRANTED
                                    } else {
                                        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                                    })
                                }
                                if (hasPermissions) macAddress else null
                            } catch (e: Exception) {
                                logE(ConnectionHelper, e.message.toString(), e)
                                null
                            }
                        }
                        // Multi-Link Operation (Wi-Fi 7)
                        val apMldMacAddressFound =
                            try {
                                // apMldMacAddress and affiliatedMloLinks exist from API 33; below
                                // that, or on an exception, the key is present with a null value.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) this.apMldMacAddress?.toString() else null
                            } catch (e: Exception) {
                                logE(ConnectionHelper, e.message.toString(), e)
                                null
                            }
                        val affiliatedMloLinksFound =
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) this.affiliatedMloLinks.map { convert(it) } else null
                            } catch (e: Exception) {
                                logE(ConnectionHelper, e.message.toString(), e)
                                null
                            }
                        val associatedMloLinksFound =
                            try {
                                // associatedMloLinks needs API 34, one level above the other MLO
                                // fields, so API 33 reports affiliated links but null associated
                                // links.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) this.associatedMloLinks.map { convert(it) } else null
                            } catch (e: Exception) {
                                logE(ConnectionHelper, e.message.toString(), e)
                                null
                            }
                        // Each optional value above has its own try, so one failing call nulls
                        // only that key instead of losing the whole Wi-Fi map. Channel and band
                        // are both derived from the frequency in MHz, and wifiStandard falls back
                        // to UNKNOWN when the raw value is null while wifiStandardRaw keeps the
                        // raw int.
                        mapOf<String, Any?>(
                            "ssid" to ssid,
                            "bssid" to bssid,
                            "frequency" to frequency,
                            "frequencyUnit" to "MHz",
                            "channel" to ConnectionUtils.ieee80211FrequencyToChannel(frequency),
                            "band" to ConnectionUtils.getWifiBand(frequency),
                            "macAddress" to macAddressFound,
                            "hiddenSSID" to hiddenSSID,
                            "ipAddress" to ipAddress,
                            "linkSpeed" to linkSpeed,
                            "linkSpeedUnit" to "Mbps",
                            "networkId" to networkId,
                            "wifiStandard" to (wifiStandardInt?.let { standard -> WifiStandard.fromValue(standard) }
                                ?: WifiStandard.UNKNOWN).string,
                            "wifiStandardRaw" to wifiStandardInt,
                            "rssi" to this.rssi,
                            "supplicantState" to supplicantState.name,
                            "apMldMacAddress" to apMldMacAddressFound,
                            "affiliatedMloLinks" to affiliatedMloLinksFound,
                            "associatedMloLinks" to associatedMloLinksFound
                        )
                    } ?: emptyMap<String, Any?>())
                )
            }
        } ?: emptyMap()
    }

    /**
     * Is WakeLock acquired?
     *
     * @return acquired when **true**, released otherwise.
     */
    private val isWakeLockAcquired: Boolean
        get() = mWakeLockHelper != null && mWakeLockHelper!!.isWakeLockAcquired

    /**
     * Request permissions
     */
    private fun requestPermissions(activity: Activity) {
        // Uses PERMISSIONS_REQUEST_ALL so the answer reaches requestPermissionResultListener,
        // which reruns start() once all six are granted; the answer arrives after this method has
        // returned.
        ActivityCompat.requestPermissions(
            activity, arrayOf(
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
            ), PERMISSIONS_REQUEST_ALL
        )
    }

    /**
     * Request specific permission.
     */
    private fun requestSpecificPermission(
        activity: Activity, permission: String, requestCode: Int
    ) {
        // Returns without prompting when the permission is already granted; otherwise the answer
        // comes back with the given requestCode, and the listener calls start() only for
        // PERMISSIONS_REQUEST_PERMISSION_HANDLER and PERMISSIONS_REQUEST_ALL.
        val context = activity.applicationContext
        if (checkSpecificPermission(context, permission)) {
            return
        }
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }

    /**
     * Start the connectivity helper.
     */
    private fun start() {
        // Created lazily and kept across stop(); if mContext is null the helper stays null and
        // everything up to the wake lock step is skipped.
        if (mConnectionHelper == null) {
            mConnectionHelper = mContext?.let { ConnectionHelper(it) }
        }
        // Removing the previous handler first keeps repeated start() calls, e.g. from the
        // permission listener, from registering duplicates.
        mConnectionHelper?.let { helper ->
            mChangeHandler?.let { helper.removeHandler(it) }
            helper.start()
            logI(this, "Handle #start for " + FlutterConnectionPlugin::class.simpleName)
            // The new handler gets createDataMap as its data supplier and the method channel that
            // is current at this moment.
            mChangeHandler = InternalChangeHandler(
                { createDataMap() },
                mMethodChannel
            ).also { helper.addHandler(it) }
        }
        // The wake lock helper needs an activity. When start() runs from the engine attach before
        // any activity is attached, startListeningToActivity creates it.
        mWakeLockHelper = mWakeLockHelper ?: mActivity?.let { WakeLockHelper(it) }
    }

    /**
     * mContext must be set before start() runs, because start() builds the ConnectionHelper from
     * it.
     */
    private fun startListening(context: Context, messenger: BinaryMessenger) {
        mContext = context
        // Both channel names must match the names the Dart side uses, or its calls and
        // subscriptions never reach this plugin.
        mMethodChannel = MethodChannel(
            messenger,
            "ch.dorlavo.speedtest.flutterapp/connection"
        ).also {
            it.setMethodCallHandler(this)
        }
        mEventChannel = EventChannel(
            messenger,
            "ch.dorlavo.speedtest.flutterapp/connection_stream"
        ).also {
            it.setStreamHandler(this)
        }
        // start() can run here before any permission is granted; a later full grant reruns it
        // through the permission listener.
        start()
        logD(this, "### Start Listening: " + FlutterConnectionPlugin::class.qualifiedName)
    }

    /**
     * Should be called when this plugin in attached to an activity.
     *
     * @param binding the binding
     */
    private fun startListeningToActivity(binding: ActivityPluginBinding) {
        mActivity = binding.activity
        // An existing helper is kept, so a reattach after a configuration change does not replace
        // it.
        mWakeLockHelper = mWakeLockHelper ?: WakeLockHelper(binding.activity)
        // The binding is stored so stopListeningToActivity can remove this same listener instance.
        mActivityPluginBinding = binding.also {
            it.addRequestPermissionsResultListener(requestPermissionResultListener)
        }
        logD(
            this,
            "### Start Listening (Activity): ${FlutterConnectionPlugin::class.qualifiedName}"
        )
    }

    /**
     * Stop the connectivity helper.
     */
    private fun stop() {
        // The helper and mChangeHandler are kept, so a later start() reuses the helper and removes
        // the old handler before adding a new one.
        mConnectionHelper?.removeHandler(mChangeHandler)
        mConnectionHelper?.stop()
        logI(this, "Handle #stop for " + FlutterConnectionPlugin::class.simpleName)
    }

    private fun stopListening() {
        // With mContext cleared, a later start() cannot build a new helper until the engine
        // attaches again.
        mContext = null
        mMethodChannel?.setMethodCallHandler(null)
        mMethodChannel = null
        mEventChannel?.setStreamHandler(null)
        mEventChannel = null
        stop()
        logD(this, "### Stop Listening: " + FlutterConnectionPlugin::class.qualifiedName)
    }

    /**
     * Should be called when this plugin is detached from an activity.
     */
    private fun stopListeningToActivity() {
        // mWakeLockHelper is not cleared here, and startListeningToActivity keeps it on reattach.
        mActivity = null
        mActivityPluginBinding?.removeRequestPermissionsResultListener(
            requestPermissionResultListener
        )
        mActivityPluginBinding = null
        logD(
            this,
            "### Stop Listening (Activity): ${FlutterConnectionPlugin::class.qualifiedName}"
        )
    }

    /**
     * Permission results and an activity-based wake lock helper are available only from this point
     * on.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        startListeningToActivity(binding)
    }

    /**
     * Sets up the method and event channels for this [FlutterPlugin] with the given binding.
     *
     * @param flutterPluginBinding the binding of this plugin to the Flutter engine.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        startListening(flutterPluginBinding.applicationContext, flutterPluginBinding.binaryMessenger)
    }

    /**
     * Unsubscribe from stream.
     */
    override fun onCancel(arguments: Any?) {
        // Without a helper there is nothing to unregister, so the call returns quietly.
        mConnectionHelper ?: run {
            return
        }
        if (arguments is String) {
            if (arguments == STREAM_DATA) {
                mConnectionHelper?.let {
                    // The handler is removed and the sink ended before both entries are set to
                    // null; the keys stay in the maps with null values.
                    it.removeHandler(mChangeHandlerMapping[arguments])
                    mChangeHandlerMapping[arguments] = null
                    mStreamMapping[arguments]?.endOfStream()
                    mStreamMapping[arguments] = null
                }
            } else {
                logW(this, "Unknown argument: $arguments")
            }
        } else {
            logW(this, "Unknown arguments: $arguments")
        }
    }

    override fun onDetachedFromActivity() {
        stopListeningToActivity()
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // A configuration change detaches the same way as a final detach;
        // onReattachedToActivityForConfigChanges then attaches the new activity and binding.
        stopListeningToActivity()
    }

    /**
     * Unregister this [FlutterPlugin] from the Flutter Engine.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        stopListening()
    }

    /**
     * Subscribe to the stream of connectivity info.
     */
    override fun onListen(arguments: Any?, events: EventSink) {
        // If the command is to listen... start listening to connectivity info.
        if (mConnectionHelper == null) {
            // The stream needs a helper, which start() builds only from an engine context; without
            // it the sink gets an error right away.
            events.error("false", "Call 'setup' first.", null)
        } else {
            if (arguments is String) {
                if (arguments == STREAM_DATA) {
                    mConnectionHelper?.let {
                        // Removing the handler stored for this argument first means a second
                        // listen replaces the first handler instead of adding another one.
                        it.removeHandler(mChangeHandlerMapping[arguments])
                        // This handler passes null for the method channel and gets the event sink
                        // instead.
                        InternalChangeHandler(
                            { createDataMap() },
                            null,
                            events
                        ).apply {
                            mChangeHandlerMapping[arguments] = this
                            it.addHandler(this)
                        }
                        mStreamMapping[arguments] = events
                    }
                } else {
                    // Only the "stream" argument is accepted; anything else is reported as an
                    // error on the sink.
                    val message = "Unknown argument: $arguments"
                    logW(this, message)
                    events.error("false", message, null)
                }
            } else {
                val message = "Unknown arguments: $arguments"
                logW(this, message)
                events.error("false", message, null)
            }
        }
    }

    /**
     * Handle method call from Flutter end (Dart).
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            COMMAND_WAKELOCK_ACQUIRE -> {
                // A missing acquire argument counts as false and therefore releases the lock.
                val acquire: Boolean = call.argument("acquire") ?: false
                acquireWakeLock(acquire)
                result.success(null)
            }

            COMMAND_IS_LOCATION_ENABLED -> {
                // Returns null rather than an error when no context is attached or the location
                // service is unavailable.
                result.success(
                    mContext?.let {
                        (it.getSystemService(Context.LOCATION_SERVICE) as LocationManager?)?.let { locationManager ->
                            LocationManagerCompat.isLocationEnabled(locationManager)
                        }
                    }
                )
            }

            COMMAND_CHECK_PERMISSIONS -> {
                // Fails with NO_CONTEXT after the engine has detached, since mContext is then
                // null.
                mContext?.let {
                    result.success(
                        checkPermissions(it)
                    )
                } ?: result.error("NO_CONTEXT", "Not attached to a Context.", null)
            }

            COMMAND_REQUEST_LOCATION_SERVICE_ACTIVATION -> {
                mActivity?.let {
                    // Opens the system location settings; true means the screen was launched, not
                    // that location is now enabled.
                    it.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    result.success(true)
                } ?: result.error("NO_ACTIVITY", "Not attached to an Activity.", null)
            }

            COMMAND_WAKELOCK_CHECK -> {
                // Reports false when no wake lock helper exists yet.
                result.success(isWakeLockAcquired)
            }

            COMMAND_DATA -> {
                result.success(createDataMap())
            }

            COMMAND_INFO -> {
                result.success(createInfoMap())
            }

            COMMAND_REQUEST_PERMISSIONS -> {
                mActivity?.let {
                    // true only confirms that the dialog was requested; the grant arrives later in
                    // requestPermissionResultListener.
                    requestPermissions(it)
                    result.success(true)
                } ?: result.error("NO_ACTIVITY", "Not attached to an Activity.", null)
            }

            else -> {
                logW(this, "Unknown command ${call.method}")
                // The error details are the value false.
                result.error("UNKNOWN_COMMAND", "Unknown command ${call.method}", false)
            }
        }
    }

    /**
     * Re-attaches to the activity after a configuration change.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        startListeningToActivity(binding)
    }

    companion object {
        /**
         * Name of the change callback.
         */
        const val CALLBACK_ON_CHANGE: String = "onChange"
        private const val COMMAND_WAKELOCK_ACQUIRE: String = "acquireWakeLock"
        private const val COMMAND_DATA: String = "getData"
        private const val COMMAND_INFO: String = "getDeviceInfo"
        private const val COMMAND_IS_LOCATION_ENABLED: String = "isLocationEnabled"
        private const val COMMAND_REQUEST_LOCATION_SERVICE_ACTIVATION: String =
            "requestLocationServiceActivation"
        private const val COMMAND_WAKELOCK_CHECK: String = "isWakeLockAcquired"
        private const val COMMAND_CHECK_PERMISSIONS: String = "checkPermissions"
        private const val COMMAND_REQUEST_PERMISSIONS: String = "requestPermissions"

        /**
         * For the permissions requests.
         */
        const val PERMISSIONS_REQUEST_PERMISSION_HANDLER: Int = 24
        /**
         * Only PERMISSIONS_REQUEST_PERMISSION_HANDLER and PERMISSIONS_REQUEST_ALL are matched by
         * requestPermissionResultListener.
         */
        const val PERMISSIONS_REQUEST_ALL: Int = 666
        /**
         * The device UUID is stored in this preferences file under the key "uuid".
         */
        private const val SHARED_PREFERENCES_NAME = "FlutterSharedPreferences"

        /**
         * Stream argument for the data stream.
         */
        private const val STREAM_DATA: String = "stream"

        /**
         * Request codes to identify different run-time permission requests.
         */
        const val PERMISSIONS_REQUEST_FINE_LOCATION: Int = 667
        /**
         * These per-permission codes suit requestSpecificPermission; the listener in this class
         * returns true for them without calling start().
         */
        const val PERMISSIONS_REQUEST_COARSE_LOCATION: Int = 668
        const val PERMISSIONS_REQUEST_PHONE_STATE: Int = 669
        const val PERMISSIONS_REQUEST_INTERNET: Int = 670
        const val PERMISSIONS_REQUEST_NETWORK_STATE: Int = 671
        const val PERMISSIONS_REQUEST_WIFI_STATE: Int = 672

        /**
         * The character class is negated, so the regex matches each character outside the listed
         * ranges.
         */
        private val INVALID_XML_10_CHARS: Regex =
            "[^\\x09\\x0A\\x0D\\u0020-\\uD7FF\\uE000-\\uFFFD\\ud800\\udbff-\\udc00\\udfff]".toRegex()

        /**
         * Clean XML UTF8 chars.
         *
         * @param input string to clean
         * @return cleaned string
         */
        fun removeInvalidXMLChars(input: String): String {
            return input.replace(INVALID_XML_10_CHARS, "")
        }
    }
}

/**
 * Flattens a MobileConnectionInfo into the map sent to Dart, merging in the per-subscription
 * values that createMobileDataList looks up. SIM fields are null when simInfo is null, while
 * network fields fall back to this entry's own values; e.g. with networkInfo null and mcc "001",
 * networkMcc is "001", and with networkOperatorName null, networkOperator is operatorAlphaLong.
 * Enum-like fields are sent as their value.
 */
internal fun MobileConnectionInfo.toMap(
    simInfo           : MobileConnectionInfo? = null,
    simCountryIso     : String?               = null,
    simOperatorName   : String?               = null,
    networkInfo       : MobileConnectionInfo? = null,
    networkCountryIso : String?               = null,
    networkOperatorName: String?              = null,
): Map<String, Any?> = mapOf(
    "ts"                  to timestamp,
    "registered"          to registered,
    "subscriptionId"      to subscriptionId,
    "simMcc"              to simInfo?.mcc,
    "simMnc"              to simInfo?.mnc,
    "simCountryIso"       to simCountryIso,
    "simOperator"         to simOperatorName,
    "networkMcc"          to (networkInfo?.mcc ?: mcc),
    "networkMnc"          to (networkInfo?.mnc ?: mnc),
    "networkCountryIso"   to networkCountryIso,
    "networkOperator"     to (networkOperatorName ?: operatorAlphaLong),
    "type"                to connectionTechnology?.value,
    "simpleType"          to connectionType?.value,
    "cid"                 to cid,
    "mcc"                 to mcc,
    "mnc"                 to mnc,
    "operatorAlphaShort"  to operatorAlphaShort,
    "operatorAlphaLong"   to operatorAlphaLong,
    "cellConnectionStatus" to cellConnectionStatus?.value,
    "level"               to level,
    "asu"                 to asu,
    "dbm"                 to dbm,
    "cellIdentity"        to cellIdentity,
    "cellSignalStrength"  to cellSignalStrength,
    "cellConfig"          to cellConfig,
    "cellLocation"        to cellLocation,
)
