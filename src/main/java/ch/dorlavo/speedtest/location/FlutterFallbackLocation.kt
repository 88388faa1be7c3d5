/*
 * Bridges Android's LocationManager to Flutter over a method channel, acting as a fallback
 * location source. Dart can ask for the enabled providers, whether location is on, or the last
 * known fix, and it can open the location settings screen or start and stop live updates that come
 * back as "onChange" calls. The engine callbacks set and clear the context and channel, and the
 * activity callbacks set and clear the activity. Both are used to reach the LocationManager, with
 * the activity's application context preferred. Listeners from registerListener are kept in one
 * list so that unregisterListener and engine detach can remove them, and every fix is flattened by
 * toMap.
 */
package ch.dorlavo.speedtest.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.provider.Settings

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService
import androidx.core.location.LocationManagerCompat

import ch.dorlavo.speedtest.connection.ConnectionHelper
import ch.dorlavo.speedtest.speedtest_mobile.logD
import ch.dorlavo.speedtest.speedtest_mobile.logE
import ch.dorlavo.speedtest.speedtest_mobile.logI
import ch.dorlavo.speedtest.speedtest_mobile.logW

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * One instance plays all three Flutter plugin roles, so the channel, the context, the activity and
 * the listener list persist on this object between calls.
 */
@RequiresApi(Build.VERSION_CODES.M)
class FlutterFallbackLocation: FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    /**
     * Method names Dart may send; any other name is answered with an "unknown_command" error.
     */
    companion object {

        private const val CMD_GET_LOCATION_PROVIDER: String = "getLocationProvider"
        private const val CMD_IS_LOCATION_ENABLED: String = "isLocationEnabled"
        private const val CMD_LAST_KNOWN_LOCATION: String = "lastKnownLocation"
        private const val CMD_REGISTER_LISTENER: String = "registerListener"
        private const val CMD_REQUEST_LOCATION_SERVICE_ACTIVATION: String = "requestLocationServiceActivation"
        private const val CMD_UNREGISTER_LISTENER: String = "unregisterListener"

        /**
         * Name of the method invoked on the Dart side for every location update delivered to a
         * registered listener.
         */
        private const val CALLBACK_ON_CHANGE: String = "onChange"
    }

    // PRIVATE VARIABLES

    private var mActivity: Activity? = null
    /**
     * Set on engine attach and cleared on detach. It is used when no activity is attached, and
     * getLocationManager returns null when both this and mActivity are null.
     */
    private var mContext: Context? = null
    /**
     * Listeners from the latest registerListener call; null before any registration and after
     * unregisterListener or engine detach.
     */
    private var mLocationListener: List<LocationListener>? = null
    private var mMethodChannel: MethodChannel? = null

    // PRIVATE METHODS

    @SuppressLint("MissingPermission")
    private fun addListener(locationManager: LocationManager, provider: String): LocationListener? {
        // Returns the listener it registered, or null when neither location permission is held or
        // when the request throws; registerListener skips null results.
        val context = mActivity?.applicationContext ?: mContext!!
        val fineLocation = Manifest.permission.ACCESS_FINE_LOCATION
        val coarseLocation = Manifest.permission.ACCESS_COARSE_LOCATION

        var res: LocationListener? = null

        try {
            // Either permission is enough: with only coarse granted the map gives [true, false],
            // and any yields true.
            val hasPerm = listOf(coarseLocation, fineLocation).map { perm ->
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
                else context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
            }.any { it }
            if (hasPerm) {
                val listener = LocationListener { location ->
                    mMethodChannel?.invokeMethod(CALLBACK_ON_CHANGE, toMap(location))
                }
                // Zero minimum time and zero minimum distance ask the provider for every update it
                // produces, with no throttling.
                val minTime = 0L
                val minDistance = 0f
                // This overload takes no Looper, so updates go to the calling thread's Looper, and
                // onChange is sent from the thread that handled registerListener.
                locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
                res = listener
            }
        } catch (exception: Exception) {
            // A SecurityException or an unknown provider ends up here, and the method then returns
            // null; the log entry is tagged with ConnectionHelper's companion.
            logE(ConnectionHelper.Companion, exception.message.toString(), exception)
        }

        return res
    }

    /**
     * Uses the same permission check as addListener and returns only the provider's cached fix,
     * without requesting a new one. The result is null when permission is missing, when the
     * provider has no fix, or when the call throws.
     */
    @SuppressLint("MissingPermission")
    private fun getLastLocation(locationManager: LocationManager, provider: String): Location? {
        val context = mActivity?.applicationContext ?: mContext!!
        val fineLocation = Manifest.permission.ACCESS_FINE_LOCATION
        val coarseLocation = Manifest.permission.ACCESS_COARSE_LOCATION

        var res: Location? = null

        try {
            val hasPerm = listOf(coarseLocation, fineLocation).map { perm ->
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
                else context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
            }.any { it }
            if (hasPerm) {
                res = locationManager.getLastKnownLocation(provider)
            }
        } catch (exception: Exception) {
            logE(ConnectionHelper.Companion, exception.message.toString(), exception)
        }

        return res
    }

    /**
     * Null only while neither an activity nor an engine context is attached; onMethodCall answers
     * that case with "no_location_manager".
     */
    private fun getLocationManager(): LocationManager? = (mActivity?.applicationContext ?: mContext)?.getSystemService()

    private fun startListening(context: Context, messenger: BinaryMessenger) {
        this.mContext = context
        // The channel name must match the one used on the Dart side, or no calls reach this
        // handler.
        val methodChannel = MethodChannel(messenger, "ch.dorlavo.speedtest.flutterapp/fallbackLocation")
        methodChannel.setMethodCallHandler(this)
        this.mMethodChannel = methodChannel
        logD(this, "### Start Listening: ${FlutterFallbackLocation::class.simpleName}")
    }

    private fun startListeningToActivity(binding: ActivityPluginBinding) {
        this.mActivity = binding.activity
        logD(this, "### Start Listening (Activity): ${FlutterFallbackLocation::class.simpleName}")
    }

    private fun stopListening() {
        // Removes updates from every stored listener before dropping the references, so no
        // location updates keep arriving once the engine is gone.
        mLocationListener?.let { listeners -> getLocationManager()?.run { listeners.forEach { removeUpdates(it) } } }
        mLocationListener = null
        this.mContext = null
        this.mMethodChannel?.setMethodCallHandler(null)
        this.mMethodChannel = null
        logD(this, "### Stop Listening: ${FlutterFallbackLocation::class.simpleName}")
    }

    private fun stopListeningToActivity() {
        // Only the activity is cleared; the engine context and the channel remain, so every
        // command except requestLocationServiceActivation still works.
        this.mActivity = null
        logD(this, "### Stop Listening (Activity): ${FlutterFallbackLocation::class.simpleName}")
    }

    /**
     * Builds a flat map with time in milliseconds since the epoch, coordinates in degrees, hAcc
     * and alt in meters, speed in meters per second and bearing in degrees.
     */
    private fun toMap(location: Location): Map<String, Any?>{
        val map = mutableMapOf<String, Any?>(
                "provider" to location.provider,
                "time" to location.time,
                "lat" to location.latitude,
                "lon" to location.longitude,
                "hAcc" to location.accuracy,
                "alt" to location.altitude,
                "speed" to location.speed,
                "bear" to location.bearing
        )

        try {
            // These accuracy getters exist from API 26, so on older devices the vAcc, sAcc and
            // bAcc keys are absent rather than null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                map["vAcc"] = location.verticalAccuracyMeters
                map["sAcc"] = location.speedAccuracyMetersPerSecond
                map["bAcc"] = location.bearingAccuracyDegrees
            }
        } catch (exception: Exception) {
            logE(ConnectionHelper.Companion, exception.message.toString(), exception)
        }
        try {
            // isMock exists from API 31; below that the "mock" key is missing entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                map["mock"] = location.isMock
            }
        } catch (exception: Exception) {
            logE(ConnectionHelper.Companion, exception.message.toString(), exception)
        }

        return map
    }

    // OVERRIDDEN METHODS

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        startListeningToActivity(binding)
    }

    /**
     * Creates the channel and stores the application context, and no method call can arrive before
     * this has run.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val context = flutterPluginBinding.applicationContext
        val messenger = flutterPluginBinding.binaryMessenger
        startListening(context, messenger)
    }

    override fun onDetachedFromActivity() {
        stopListeningToActivity()
    }

    /**
     * The activity is cleared during a configuration change and set again by
     * onReattachedToActivityForConfigChanges.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        stopListeningToActivity()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        stopListening()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every branch answers the result exactly once, with either success or error.
        when (call.method) {
            CMD_LAST_KNOWN_LOCATION -> {
                getLocationManager()?.run {
                    // Passing true returns only the providers that are currently enabled.
                    val providers = this.getProviders(true)
                    logI(this@FlutterFallbackLocation, "Found the following fallback location providers: $providers")
                    if (providers.isEmpty()) {
                        result.error("no_location_provider", null, null)
                    } else {
                        var location: Location? = null
                        // usedProvider ends up naming the last provider tried, even when that
                        // provider returned no fix, so the log line can name a provider that gave
                        // nothing.
                        var usedProvider = "--"
                        // Providers are tried in the order GPS, network, passive, then fused on
                        // API 31 and above, and the first non-null fix wins. For example, if GPS
                        // is enabled but holds no cached fix, network is asked next, and its fix
                        // is returned.
                        if (providers.contains(LocationManager.GPS_PROVIDER)) {
                            location = getLastLocation(this, LocationManager.GPS_PROVIDER)
                            usedProvider = LocationManager.GPS_PROVIDER
                        }
                        if (location == null && providers.contains(LocationManager.NETWORK_PROVIDER)) {
                            location = getLastLocation(this, LocationManager.NETWORK_PROVIDER)
                            usedProvider = LocationManager.NETWORK_PROVIDER
                        }
                        if (location == null && providers.contains(LocationManager.PASSIVE_PROVIDER)) {
                            location = getLastLocation(this, LocationManager.PASSIVE_PROVIDER)
                            usedProvider = LocationManager.PASSIVE_PROVIDER
                        }
                        // FUSED_PROVIDER exists only from API 31, hence the version check before
                        // it is used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && location == null && providers.contains(LocationManager.FUSED_PROVIDER)) {
                            try {
                                location = getLastLocation(this, LocationManager.FUSED_PROVIDER)
                                usedProvider = LocationManager.FUSED_PROVIDER
                            } catch (exception: Exception) {
                                logE(ConnectionHelper.Companion, exception.message.toString(), exception)
                            }
                        }
                        logI(this@FlutterFallbackLocation, "Detected fallback location: $location - by provider: $usedProvider")
                        // "no_location" is returned when every provider tried returned null, and
                        // also when the only enabled providers are outside these four.
                        if (location != null) {
                            result.success(toMap(location))
                        } else {
                            result.error("no_location", null, null)
                        }
                    }
                } ?: result.error("no_location_manager", null, null)
            }

            CMD_UNREGISTER_LISTENER -> {
                getLocationManager()?.run {
                    // When no listener list exists, this block is skipped, and the command still
                    // clears the field and returns success true.
                    mLocationListener?.run {
                        val context = mActivity?.applicationContext ?: mContext!!
                        val fineLocation = Manifest.permission.ACCESS_FINE_LOCATION
                        val coarseLocation = Manifest.permission.ACCESS_COARSE_LOCATION

                        try {
                            val hasPerm = listOf(coarseLocation, fineLocation).map { perm ->
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
                                else context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
                            }.any { it }
                            if (hasPerm) {
                                forEach { removeUpdates(it) }
                            }
                        } catch (exception: Exception) {
                            logE(ConnectionHelper.Companion, exception.message.toString(), exception)
                        }
                    }
                    mLocationListener = null
                    result.success(true)
                } ?: result.error("no_location_manager", null, null)
            }

            CMD_IS_LOCATION_ENABLED -> {
                getLocationManager()?.run {
                    // The compat call gives one answer on every API level, so Dart gets a plain
                    // boolean here.
                    result.success(LocationManagerCompat.isLocationEnabled(this))
                } ?: result.error("no_location_manager", null, null)
            }

            CMD_REQUEST_LOCATION_SERVICE_ACTIVATION -> {
                mActivity?.run {
                    // Success only means the system location settings screen was launched, not
                    // that the user turned location on.
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(intent)
                    result.success(true)
                } ?: result.error("no_activity", null, null)
            }

            CMD_REGISTER_LISTENER -> {
                getLocationManager()?.run {
                    val providers = this.getProviders(true)
                    if (providers.isEmpty()) {
                        result.error("no_location_provider", null, null)
                    } else {
                        // A listener is added on every enabled provider of the four, so onChange
                        // can arrive from several providers, each tagged by its "provider" key.
                        // Listeners of an earlier call are removed first, so unregisterListener
                        // can still stop every one.
                        mLocationListener?.forEach { removeUpdates(it) }
                        // Collects only listeners that were actually registered, and becomes the
                        // new mLocationListener.
                        val listener = mutableListOf<LocationListener>()
                        if (providers.contains(LocationManager.GPS_PROVIDER)) {
                            val l = addListener(this, LocationManager.GPS_PROVIDER)
                            if (l != null) {
                                listener.add(l)
                            }
                        }
                        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                            val l = addListener(this, LocationManager.NETWORK_PROVIDER)
                            if (l != null) {
                                listener.add(l)
                            }
                        }
                        if (providers.contains(LocationManager.PASSIVE_PROVIDER)) {
                            val l = addListener(this, LocationManager.PASSIVE_PROVIDER)
                            if (l != null) {
                                listener.add(l)
                            }
                        }
                        try {
                            // Wrapped separately so that an exception from the fused provider does
                            // not drop the listeners already collected for the other providers.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && providers.contains(LocationManager.FUSED_PROVIDER)) {
                                val l = addListener(this, LocationManager.FUSED_PROVIDER)
                                if (l != null) {
                                    listener.add(l)
                                }
                            }
                        } catch (exception: Exception) {
                            logE(ConnectionHelper.Companion, exception.message.toString(), exception)
                        }
                        // Stored even when empty, which leaves unregisterListener nothing to
                        // remove.
                        mLocationListener = listener
                        // "no_listener_added" covers both a missing permission and a request that
                        // failed on every provider.
                        if (listener.isEmpty()) {
                            result.error("no_listener_added", null, null)
                        } else {
                            result.success(true)
                        }
                    }
                } ?: result.error("no_location_manager", null, null)
            }

            CMD_GET_LOCATION_PROVIDER -> {
                getLocationManager()?.run {
                    // Sends the enabled provider names to Dart as a list of strings.
                    result.success(this.getProviders(true))
                } ?: result.error("no_location_manager", null, null)
            }

            else -> {
                logW(this@FlutterFallbackLocation, "Unknown command ${call.method}")
                // The third argument, false, is sent to Dart as the error's details value.
                result.error("unknown_command", "Unknown command ${call.method}", false)
            }
        }
    }

    /**
     * Restores the activity after a configuration change, so requestLocationServiceActivation and
     * the activity's context can be used again.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        startListeningToActivity(binding)
    }

}
