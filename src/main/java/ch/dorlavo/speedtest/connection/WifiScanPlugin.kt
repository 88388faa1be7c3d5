/*
 * Bridges Android Wi-Fi scanning to Flutter: a method channel starts scans or returns cached
 * results, and an event channel streams the results of each successful scan the receiver catches.
 * A scan request registers the broadcast receiver, calls startScan and parks its reply in
 * scanResultsCallback and scanErrorCallback. The receiver answers those once, caches the list in
 * lastScanResults, pushes it to the event sink, then unregisters itself. mapResults turns raw
 * ScanResult lists into maps grouped by SSID. Attaching to the engine sets the context and
 * WifiManager every scan path needs, and detaching clears them.
 */
package ch.dorlavo.speedtest.connection

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import ch.dorlavo.speedtest.speedtest_mobile.logE
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * State lives in nullable fields so the plugin survives engine and activity attach and detach;
 * until onAttachedToEngine runs, performScan reports NO_CONTEXT or NO_WIFI_MANAGER.
 */
class WifiScanPlugin : FlutterPlugin, ActivityAware, MethodCallHandler {
    private var mActivity: Activity? = null
    private var mMethodChannel: MethodChannel? = null
    private var mContext: Context? = null
    private var wifiManager: WifiManager? = null
    /**
     * While non-null, performScan treats a scan as already in flight and joins it instead of
     * registering and starting another.
     */
    var scanResultsCallback: ((List<ScanResult>) -> Unit)? = null
    /**
     * Handles scan broadcasts only on API level M and above, where the results-updated extra is
     * read.
     */
    @SuppressLint("MissingPermission")
    private val wifiScanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // A false extra means the broadcast carries no fresh results, so it is routed
                    // to the error callback.
                    val success = intent?.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false) ?: false
                    if (success) {
                        // A null WifiManager yields an empty list, so callers then get an empty
                        // result rather than an error.
                        val results = wifiManager?.scanResults ?: emptyList()
                        lastScanResults = results
                        scanResultsCallback?.invoke(results)
                        // The stream also receives scans started by startScanOnly, where no method
                        // call is waiting.
                        eventSink?.success(mapResults(results))
                    } else {
                        Log.e("WifiScanPlugin", "WiFi scan failed")
                        scanErrorCallback?.invoke("SCAN_FAILED", "WiFi scan failed")
                    }
                    // Each getScanWithResult call is answered once, by the next broadcast.
                    scanResultsCallback = null
                    scanErrorCallback = null
                    // Always unregister the receiver to release context
                    context?.unregisterReceiver(this)
                }
            } catch (e: Exception) {
                // Any exception, including one thrown by a callback or by unregistering, is logged
                // and swallowed so it never leaves onReceive.
                logE(ConnectionHelper, e.message.toString(), e)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun performScan(onReady: (List<ScanResult>) -> Unit, onError: (String, String) -> Unit) {
        // Checks run in order: context, then manager, then Wi-Fi state; the first failure replies
        // and nothing is registered.
        val ctx = mContext
        if (ctx == null) {
            onError("NO_CONTEXT", "Context is null")
            return
        }
        val manager = wifiManager
        if (manager == null) {
            onError("NO_WIFI_MANAGER", "WifiManager is null")
            return
        }
        if (!manager.isWifiEnabled) {
            onError("WIFI_DISABLED", "WiFi is disabled")
            return
        }

        // Temporary callback setup
        val pendingReady = scanResultsCallback
        val pendingError = scanErrorCallback
        // Wraps the new reply around any waiting one, so a second getScanWithResult during a scan
        // chains onto the first; one broadcast then answers both, earlier caller first.
        scanResultsCallback = { results ->
            pendingReady?.invoke(results)
            lastScanResults = results
            onReady(results)
        }
        scanErrorCallback = { code, message ->
            pendingError?.invoke(code, message)
            onError(code, message)
        }
        // A scan already in flight answers this call too.
        if (pendingReady != null) return
        // The receiver is registered before startScan so the broadcast cannot arrive before
        // anything is listening.
        ctx.registerReceiver(wifiScanReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        // startScan returns false when the system does not accept the request, in which case no
        // broadcast for this call will come.
        val started = wifiManager!!.startScan()
        if (!started) {
            unregisterReceiverSafe()
            // Clearing both callbacks lets the next request start a fresh scan instead of waiting
            // on one that never began.
            scanResultsCallback = null
            scanErrorCallback = null
            onError("SCAN_FAILED", "Could not start WiFi scan")
        }
    }

    // Stores the most recent scan results
    private var lastScanResults: List<ScanResult>? = null

    // EventChannel for streaming scan results
    private var eventChannel: EventChannel? = null
    /**
     * Non-null only while the Dart side listens to the stream.
     */
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Set and cleared together with scanResultsCallback, so both describe the same pending scan.
     */
    private var scanErrorCallback: ((String, String) -> Unit)? = null

    /**
     * Builds one map per network name: results with SSIDs "A", "A" and "B" become two SSIDInfo
     * entries, the first holding two BSSIDInfo entries.
     */
    internal fun mapResults(scanResults: List<ScanResult>): List<Map<String, Any?>> {
        // Group scan results by SSID
        val groupedResults = scanResults.groupBy {
            // For Android 13+ (API 33), use wifiSsid.
            var ssid: Any? = null
            // On API 33+ the key is the WifiSsid object; on older versions, or if reading it
            // fails, the SSID string is used.
            try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ssid = it.wifiSsid } catch (ex: Exception){ logE(ConnectionHelper, ex.message.toString(), ex) }
            if (ssid == null) ssid = it.SSID
            ssid ?: it.SSID
        }

        return groupedResults.map { (ssid, ssidResults) ->
            val bssids = ssidResults.map { result ->
                val standardInt = try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) result.wifiStandard else null } catch (ex: Exception) { logE(ConnectionHelper, ex.message.toString(), ex) ; null }
                val standard = standardInt?.let { WifiStandard.fromValue(it) } ?: WifiStandard.UNKNOWN

                val centerFrequency0 = try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) result.centerFreq0 else null } catch (ex: Exception) { logE(ConnectionHelper, ex.message.toString(), ex) ; null }
                val channel = try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ConnectionUtils.ieee80211FrequencyToChannel(result.centerFreq0) else null } catch (ex: Exception) { logE(ConnectionHelper, ex.message.toString(), ex) ; null }
                val centerFrequency1 = try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) result.centerFreq1 else null } catch (ex: Exception) { logE(ConnectionHelper, ex.message.toString(), ex) ; null }
                // A centerFreq1 of 0 means no second segment, so channel1 stays null instead of
                // converting 0 to a channel.
                val channel1 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && result.centerFreq1 != 0) ConnectionUtils.ieee80211FrequencyToChannel(result.centerFreq1) else null
                val channelWidth = try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) WifiChannelWidth.fromValue(result.channelWidth) else null }catch (ex: Exception) { logE(ConnectionHelper, ex.message.toString(), ex) ; null } ?: WifiChannelWidth.UNKNOWN
                // With a null wifiManager the !! throws, is caught, and levelDbm becomes null.
                val levelDbm = try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) wifiManager!!.calculateSignalLevel(result.level) else null }catch (ex: Exception) { logE(ConnectionHelper, ex.message.toString(), ex) ; null }
                val realTs = BSSIDInfo.computeScanRealTimestamp(result.timestamp)
                val band = ConnectionUtils.getWifiBand(result.frequency)
                val frequency = result.frequency
                val primaryChannel = ConnectionUtils.ieee80211FrequencyToChannel(frequency)
                // Starts from the platform's text form of the result; on API 33+ the affiliated
                // MLO link count and each link are appended.
                var details = result.toString()
                // If on Android SDK 33+, list affiliated MLO links
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        val links = result.affiliatedMloLinks ?: emptyList()
                        details += "\n\nMLO Links: ${links.size}"
                        links?.forEachIndexed { idx, link ->
                            details += "\nMLO Link [$idx]: $link\n"
                        }
                    }
                } catch (e: Exception) {
                    logE(ConnectionHelper, e.message.toString(), e)
                }

                // Arguments are positional; primaryChannel and the following argument are both
                // derived from result.frequency, so they carry the same value.
                BSSIDInfo(
                    result.BSSID, result.level, centerFrequency0, centerFrequency1,
                    channelWidth, result.frequency, channel, channel1,
                    result.timestamp, realTs,
                    standard, standardInt, levelDbm, band, primaryChannel,
                    ConnectionUtils.ieee80211FrequencyToChannel(frequency), details
                )
            }
            // The grouping key is turned into text here, whichever type it had.
            SSIDInfo(ssid.toString(), bssids)
        }.map { it.toMap() }
    }


    private fun startListeningToActivity(binding: ActivityPluginBinding) {
        mActivity = binding.activity
        Log.d("WifiScanPlugin", "### Start Listening (Activity): " + WifiScanPlugin::class.simpleName)
    }

    private fun stopListening() {
        // The receiver is unregistered before mContext is cleared, because unregisterReceiverSafe
        // reaches it through mContext.
        unregisterReceiverSafe()
        mContext = null
        mMethodChannel?.setMethodCallHandler(null)
        mMethodChannel = null
        Log.d("WifiScanPlugin", "### Stop Listening: " + WifiScanPlugin::class.simpleName)
    }

    private fun stopListeningToActivity() {
        mActivity = null
        Log.d("WifiScanPlugin", "### Stop Listening (Activity): " + WifiScanPlugin::class.simpleName)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        startListeningToActivity(binding)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Sets mContext and wifiManager first, so scans requested right after attach can run.
        startListening(binding.applicationContext, binding.binaryMessenger)
        // EventChannel setup
        eventChannel = EventChannel(binding.binaryMessenger, "ch.dorlavo.speedtest.flutterapp/wifiscan_stream")
        eventChannel?.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
                // A listener attaching after a scan gets the cached results at once instead of
                // waiting for the next broadcast.
                eventSink = sink
                // Emit last scan result if available
                lastScanResults?.let { sink?.success(mapResults(it)) }
            }
            override fun onCancel(arguments: Any?) {
                // When the stream is cancelled, a scan that no method call is waiting for no
                // longer keeps the receiver registered.
                if (scanResultsCallback == null) unregisterReceiverSafe()
                // Clearing the sink stops the receiver from emitting to a closed stream.
                eventSink = null
            }
        })
    }

    override fun onDetachedFromActivity() {
        stopListeningToActivity()
    }

    override fun onDetachedFromActivityForConfigChanges() {
        stopListeningToActivity()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        stopListening()
        // Removing the stream handler stops onListen and onCancel from touching this instance
        // after detach.
        eventChannel?.setStreamHandler(null)
        eventChannel = null
    }

    /**
     * Each branch answers result exactly once, either directly or later through the scan
     * callbacks.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getScanWithResult" -> performScan({ results ->
                result.success(mapResults(results))
            }, { code, message ->
                result.error(code, message, null)
            })
            "getLastScanResults" -> {
                // Before any successful scan this returns an empty list, never null.
                val results = lastScanResults?.let { mapResults(it) } ?: emptyList<Map<String, Any>>()
                result.success(results)
            }
            "startScanOnly" -> {
                // Register the receiver for the scan results
                mContext?.registerReceiver(wifiScanReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
                // Only reports whether the scan started; results arrive through the event sink and
                // lastScanResults, and the receiver unregisters itself on the broadcast. A missing
                // manager reports false.
                val started = wifiManager?.startScan() ?: false
                result.success(started)
            }
            else -> result.notImplemented()
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        startListeningToActivity(binding)
    }

    fun startListening(context: Context, messenger: BinaryMessenger) {
        mContext = context
        // The application context's WIFI_SERVICE is cast directly; the result is reused by every
        // scan and by signal level mapping.
        wifiManager = context!!.getSystemService(Context.WIFI_SERVICE) as WifiManager
        mMethodChannel = MethodChannel(messenger, "ch.dorlavo.speedtest.flutterapp/wifiscan-plugin").also {
            it.setMethodCallHandler(this)
        }
        Log.d("WifiScanPlugin", "### Start Listening: " + WifiScanPlugin::class.simpleName)
    }


    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so this is
     * harmless on repeated or early calls from detach, stream cancel or a failed start.
     */
    private fun unregisterReceiverSafe() { try { mContext?.unregisterReceiver(wifiScanReceiver) } catch (_: IllegalArgumentException) {} }
}
