/*
 * Bridges a Flutter app to TCP download and upload speed measurements over a method channel and an
 * event channel. The Dart side calls setup first, which builds a MeasurementConfiguration from the
 * call arguments and clears collected samples. It then calls download or upload, each of which
 * runs a measurement with that configuration in an IO coroutine. While a measurement runs, its
 * listeners append samples to shared synchronized lists and push the whole series as an onChange
 * call and to the matching event sink, if one is listening. When the run ends, one final map with
 * running set to false reports either failure or the measurement's summary and per-stream results.
 */
package ch.dorlavo.speedtest.measurement

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult
import ch.dorlavo.speedtest.library.measurement.Measurement
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration
import ch.dorlavo.speedtest.library.measurement.tcp.TcpDownloadMeasurement
import ch.dorlavo.speedtest.library.measurement.tcp.TcpUploadMeasurement
import ch.dorlavo.speedtest.library.measurement.utils.MeasurementByType
import ch.dorlavo.speedtest.library.utils.network.IpAddressUtils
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
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import java.net.InetAddress
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * [FlutterMeasurementPlugin] is responsible for spawning measurement threads and sending their
 * results to the dart part of this plugin.
 */
class FlutterMeasurementPlugin : FlutterPlugin, ActivityAware,
    MethodChannel.MethodCallHandler, EventChannel.StreamHandler, CoroutineScope {
    /**
     * Method and stream names are matched as plain strings against call.method and the
     * onListen/onCancel arguments, so they must equal the strings the Dart side sends.
     * LIBRARY_DATA_INTERVAL is passed to the configuration as measurementServiceUpdates, and one
     * fifth of it (500 / 5 = 100) becomes importInterval.
     */
    companion object {
        private const val LIBRARY_DATA_INTERVAL = 500
        private const val METHOD_DOWNLOAD = "download"
        private const val METHOD_UPLOAD = "upload"
        private const val METHOD_SETUP = "setup"
        private const val STREAM_DOWNLOAD = "stream.download.dataRate"
        private const val STREAM_UPLOAD = "stream.upload.dataRate"
        private const val CALLBACK_ON_CHANGE = "onChange"
    }

    /**
     * Activity and binding are set by the attach and reattach callbacks and cleared on both detach
     * callbacks; they are not read by the measurement path.
     */
    private var mActivity: Activity? = null
    private var mActivityPluginBinding: ActivityPluginBinding? = null
    /**
     * Application context and both channels live from onAttachedToEngine until
     * onDetachedFromEngine; emissions use safe calls, so a detached plugin simply sends nothing on
     * the method channel.
     */
    private var mContext: Context? = null
    private var mMethodChannel: MethodChannel? = null
    private var mEventChannel: EventChannel? = null

    /**
     * Reset to null by each setup call.
     */
    private var downloadResult: TcpDownloadResult? = null
    private var uploadResult: TcpUploadResult? = null
    private var tcpUploadServerResults: List<Long>? = null

    /**
     * Samples reported by the running measurement, one list per direction and kind. Each list
     * grows by one clamped value per listener callback. The matching TimeSlot counter counts
     * callbacks since the last setup, so after three rate callbacks the list holds three values
     * and the slot is 3. Every emission sends a copy of the whole list rather than only the newest
     * value.
     */
    var tcpDownloadRates = Collections.synchronizedList(mutableListOf<Long>())
    var tcpDownloadRatesTimeSlot = 0
    var tcpDownloadBytes = Collections.synchronizedList(mutableListOf<Long>())
    var tcpDownloadBytesTimeSlot = 0
    var tcpUploadRates = Collections.synchronizedList(mutableListOf<Long>())
    var tcpUploadRatesTimeSlot = 0
    var tcpUploadBytes = Collections.synchronizedList(mutableListOf<Long>())
    var tcpUploadBytesTimeSlot = 0

    /**
     * Configuration built by the last successful setup; download and upload refuse to start while
     * it is null.
     */
    private var config: MeasurementConfiguration? = null

    /**
     * Event sinks currently listening, keyed by STREAM_DOWNLOAD or STREAM_UPLOAD; onListen adds an
     * entry and onCancel ends the stream and removes it.
     */
    val mStreamMapping = ConcurrentHashMap<String, EventSink?>()

    /**
     * Resolves the reference hostname through IpAddressUtils on the IO dispatcher, keeping that
     * work off the main thread that setup runs on. An IPv6 address is preferred; IPv4 is used only
     * when there is no IPv6 address, and null is returned when neither exists.
     */
    private suspend fun determineReferenceServerIP(referenceServer: String): InetAddress? =
        withContext(Dispatchers.IO) {
            // look up the ip address of the reference server
            val ipAddressUtils = IpAddressUtils(referenceServer)
            if (ipAddressUtils.iPv6Address != null) {
                // check for ipv6
                ipAddressUtils.iPv6Address

            } else if (ipAddressUtils.iPv4Address != null) {
                ipAddressUtils.iPv4Address

            } else {
                // no valid IP address!
                null
            }
        }

    /**
     * Plain launch calls on this scope run on the IO dispatcher; every place that touches a
     * channel switches explicitly to Dispatchers.Main, because Flutter platform channels must be
     * used from the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO

    /**
     * launchMeasurement launches a coroutine which sets up and executes the supplied measurement.
     * The configuration should be defined, before this method is called, in order to receive the
     * needed parameters for the measurement.
     * @param measurement
     */
    private fun launchMeasurement(measurement: Measurement<*>) {
        // The whole measurement runs inside this one coroutine. It first wires the listeners for
        // the concrete measurement type and emits empty starting series. It then prepares and runs
        // the measurement in sequence and finally emits one closing map. Listeners must be set
        // before runMeasurement, or the samples produced during the run would not reach Flutter.
        launch {
            when (measurement) {
                is TcpDownloadMeasurement -> {
                    // Each rate callback hops to the main thread, appends the value under the
                    // list's lock and bumps the slot counter. Locking around both the append and
                    // the copy keeps the emitted values list and timeSlot consistent with each
                    // other.
                    measurement.setDataRateListener { value ->
                        launch(Dispatchers.Main) {
                            synchronized(tcpDownloadRates) {
                                // Negative or zero values are stored as 0, so a callback value of
                                // -5 adds 0 while 1200 adds 1200.
                                tcpDownloadRates.add(if (value > 0L) value else 0L)
                                tcpDownloadRatesTimeSlot++

                                val emitData = mapOf(
                                    "direction" to "download",
                                    "type" to "dataRate",
                                    "running" to true,
                                    "values" to tcpDownloadRates.toList(),
                                    "timeSlot" to tcpDownloadRatesTimeSlot
                                )
                                // The same map goes out twice: as an onChange method call and to
                                // the download event sink, if a Dart listener is registered for
                                // it.
                                mMethodChannel?.invokeMethod(CALLBACK_ON_CHANGE, emitData)
                                mStreamMapping[STREAM_DOWNLOAD]?.success(emitData)
                            }
                        }
                    }

                    // Byte counts follow the same path as data rates but use their own list and
                    // counter, so the two series can have different lengths.
                    measurement.setBytesListener { value ->
                        launch(Dispatchers.Main) {
                            synchronized(tcpDownloadBytes) {
                                tcpDownloadBytes.add(if (value > 0L) value else 0L)
                                tcpDownloadBytesTimeSlot++

                                val emitData = mapOf(
                                    "direction" to "download",
                                    "type" to "bytes",
                                    "running" to true,
                                    "values" to tcpDownloadBytes.toList(),
                                    "timeSlot" to tcpDownloadBytesTimeSlot
                                )
                                mMethodChannel?.invokeMethod(CALLBACK_ON_CHANGE, emitData)
                                mStreamMapping[STREAM_DOWNLOAD]?.success(emitData)
                            }
                        }
                    }

                    // Emit first values
                    this.launch(Dispatchers.Main) {
                        // Empty values with timeSlot 0 for both the dataRate and the bytes series
                        // mark the start of a download run on the receiving side before any sample
                        // arrives.
                        var emitData = mapOf(
                            "direction" to "download",
                            "type" to "dataRate",
                            "running" to true,
                            "values" to listOf<Long>(),
                            "timeSlot" to 0
                        )

                        mMethodChannel?.invokeMethod(CALLBACK_ON_CHANGE, emitData)
                        mStreamMapping[STREAM_DOWNLOAD]?.success(emitData)

                        emitData = mapOf(
                            "direction" to "download",
                            "type" to "bytes",
                            "running" to true,
                            "values" to listOf<Long>(),
                            "timeSlot" to 0
                        )

                        mMethodChannel?.invokeMethod(CALLBACK_ON_CHANGE, emitData)
                        mStreamMapping[STREAM_DOWNLOAD]?.success(emitData)
                    }
                }

                is TcpUploadMeasurement -> {
                    // Upload mirrors the download wiring: same clamping and counters, but with the
                    // upload lists and the upload event sink.
                    measurement.setDataRateListener { value ->
                        launch(Dispatchers.Main) {
                            synchronized(tcpUploadRates) {
                                tcpUploadRates.add(if (value > 0L) value else 0L)
                                tcpUploadRatesTimeSlot++

                                val emitData = mapOf(
                                    "direction" to "upload",
                                    "type" to "dataRate",
                                    "running" to true,
                                    "values" to tcpUploadRates.toList(),
                                    "timeSlot" to tcpUploadRatesTimeSlot
                                )
                                mMethodChannel?.invokeMethod(CALLBACK_ON_CHANGE, emitData)
                                mStreamMapping[STREAM_UPLOAD]?.success(emitData)
                            }
                        }
                    }

                    measurement.setBytesListener { value ->
                        launch(Dispatchers.Main) {
                            synchronized(tcpUploadBytes) {
                                tcpUploadBytes.add(if (value > 0L) value else 0L)
                                tcpUploadBytesTimeSlot++

                                val emitData = mapOf(
                                    "direction" to "upload",
                                    "type" to "bytes",
                                    "running" to true,
                                    "values" to tcpUploadBytes.toList(),
                                    "timeSlot" to tcpUploadBytesTimeSlot
                                )
                                mMethodChannel?.invokeMethod(CALLBACK_ON_CHANGE, emitData)
                                mStreamMapping[STREAM_UPLOAD]?.success(emitData)
                            }
                        }
                    }

                    // Emit first values
                    this.launch(Dispatchers.Main) {
                        // Starting maps for upload, again one for dataRate and one for bytes, both
                        // empty at slot 0.
                        var emitData = mapOf(
                            "direction" to "upload",
                            "type" to "dataRate",
                            "running" to true,
                            "values" to listOf<Long>(),
                            "timeSlot" to 0
                        )

                        mMethodChannel?.invokeMethod(
                            CALLBACK_ON_CHANGE,
                            emitData
                        )

                        mStreamMapping[STREAM_UPLOAD]?.success(emitData)

                        emitData = mapOf(
                            "direction" to "upload",
                            "type" to "bytes",
                            "running" to true,
                            "values" to listOf<Long>(),
                            "timeSlot" to 0
                        )

                        mMethodChannel?.invokeMethod(
                            CALLBACK_ON_CHANGE,
                            emitData
                        )

                        mStreamMapping[STREAM_UPLOAD]?.success(emitData)
                    }
                }
            }

            // Exceptions from prepareMeasurement or runMeasurement are logged and not rethrown.
            // Control therefore continues to the result check, and Flutter still receives a
            // closing map with running set to false.
            try {
                val isUpload = measurement is TcpUploadMeasurement
                logI(
                    this,
                    "Starting ${if (isUpload) "up" else "down"}load measurement."
                )
                measurement.prepareMeasurement()
                measurement.runMeasurement()
                logI(
                    this,
                    "${if (isUpload) "Up" else "Down"}load measurement finished."
                )

            } catch (e: Exception) {
                logE(
                    this,
                    "Caught an exception during the preparation or execution of a measurement: ${e.message}",
                    e
                )
            }

            // The result is read after the run; a null result selects the failure branch below,
            // whatever the cause.
            val result = measurement.result
            logD(this, "Result: ${result?.javaClass}")

            if (measurement.result == null) {
                // Failure map: it carries the samples collected so far and both slot counters,
                // with success false and no summary fields.
                when (measurement) {
                    is TcpDownloadMeasurement -> {
                        this.launch(Dispatchers.Main) {
                            // Both locks are taken in the same order, rates and then bytes, in
                            // every closing branch, so the two series are copied together.
                            synchronized(tcpDownloadRates) {
                                synchronized(tcpDownloadBytes) {
                                    val emitData = mapOf(
                                        "direction" to "download",
                                        "running" to false,
                                        "dataRates" to tcpDownloadRates.toList(),
                                        "dataRatesTimeSlot" to tcpDownloadRatesTimeSlot,
                                        "bytes" to tcpDownloadBytes.toList(),
                                        "bytesTimeSlot" to tcpDownloadBytesTimeSlot,
                                        "success" to false
                                    )

                                    mMethodChannel?.invokeMethod(
                                        CALLBACK_ON_CHANGE,
                                        emitData
                                    )
                                    mStreamMapping[STREAM_DOWNLOAD]?.success(emitData)
                                }
                            }
                        }
                    }

                    is TcpUploadMeasurement -> {
                        this.launch(Dispatchers.Main) {
                            synchronized(tcpUploadRates) {
                                synchronized(tcpUploadBytes) {
                                    val emitData = mapOf(
                                        "direction" to "upload",
                                        "running" to false,
                                        "dataRates" to tcpUploadRates.toList(),
                                        "dataRatesTimeSlot" to tcpUploadRatesTimeSlot,
                                        "bytes" to tcpUploadBytes.toList(),
                                        "bytesTimeSlot" to tcpUploadBytesTimeSlot,
                                        "success" to false
                                    )

                                    mMethodChannel?.invokeMethod(
                                        CALLBACK_ON_CHANGE,
                                        emitData
                                    )
                                    mStreamMapping[STREAM_UPLOAD]?.success(emitData)
                                }
                            }
                        }
                    }
                }

            } else {
                // Success map: collected series plus the measurement result's summary, timing
                // fields, limited and valid flags, and per-interval byte map.
                when (measurement) {
                    is TcpDownloadMeasurement -> {
                        this.launch(Dispatchers.Main) {
                            synchronized(tcpDownloadRates) {
                                synchronized(tcpDownloadBytes) {
                                    // Per-stream results are numbered from 1, so the first element
                                    // becomes stream 1. streamInfo is the stream count formatted
                                    // as a decimal string, for example "4" for four streams.
                                    val tcpDownloadStreamResults = measurement.result.streamResults
                                    val emitData = mapOf(
                                        "direction" to "download",
                                        "running" to false,
                                        "dataRates" to tcpDownloadRates.toList(),
                                        "dataRatesTimeSlot" to tcpDownloadRatesTimeSlot,
                                        "bytes" to tcpDownloadBytes.toList(),
                                        "bytesTimeSlot" to tcpDownloadBytesTimeSlot,
                                        "success" to true,

                                        "avg" to measurement.result.dataRateAvg,
                                        "max" to measurement.result.dataRateMax,
                                        "transferred" to measurement.result.allTransferredBytes,

                                        "testDuration" to measurement.result.testDuration,
                                        "httpGetTime" to measurement.result.httpGetTime,
                                        "initWaitTime" to measurement.result.initWaitTime,
                                        "maxPauseTime" to measurement.result.maxPauseTime,
                                        "limited" to measurement.result.isLimited,
                                        "valid" to measurement.result.isValid,

                                        "bytesPerInterval" to measurement.result.downloadByteToTimeMap,
                                        "streamResults" to tcpDownloadStreamResults.mapIndexed { index, streamResult ->
                                            mapOf(
                                                "stream" to index + 1,
                                                "httpGetTime" to streamResult.httpGetTime,
                                                "maxPauseTime" to streamResult.maxPauseTime,
                                                "bytesPerInterval" to streamResult.downloadByteToTimeMap
                                            )
                                        },
                                        "streamInfo" to String.format(
                                            Locale.ENGLISH,
                                            "%d",
                                            measurement.result.streamResults.size
                                        )
                                    )

                                    mMethodChannel?.invokeMethod(
                                        CALLBACK_ON_CHANGE,
                                        emitData
                                    )
                                    mStreamMapping[STREAM_DOWNLOAD]?.success(emitData)
                                }
                            }
                        }
                    }

                    is TcpUploadMeasurement -> {
                        // Upload success map; unlike download it has no httpGetTime at top level,
                        // and its per-stream entries carry initWaitTime instead.
                        this.launch(Dispatchers.Main) {
                            synchronized(tcpUploadRates) {
                                synchronized(tcpUploadBytes) {
                                    val tcpUploadStreamResults = measurement.result.streamResults
                                    // For avg and max, the server-side rates are used whenever
                                    // dataRateAvgServer is non-zero, otherwise the client-side
                                    // rates. For example, a server average of 0 with a client
                                    // average of 50000 reports 50000 and the client maximum. Both
                                    // figures come from the same side.
                                    val emitData = mapOf(
                                        "direction" to "upload",
                                        "running" to false,
                                        "dataRates" to tcpUploadRates.toList(),
                                        "dataRatesTimeSlot" to tcpUploadRatesTimeSlot,
                                        "bytes" to tcpUploadBytes.toList(),
                                        "bytesTimeSlot" to tcpUploadBytesTimeSlot,
                                        "success" to true,

                                        "avg" to if (measurement.result.dataRateAvgServer != 0L) measurement.result.dataRateAvgServer else measurement.result.dataRateAvg,
                                        "max" to if (measurement.result.dataRateAvgServer != 0L) measurement.result.dataRateMaxServer else measurement.result.dataRateMax,
                                        "transferred" to measurement.result.allTransferredBytes,

                                        "testDuration" to measurement.result.testDuration,
                                        "initWaitTime" to measurement.result.initWaitTime,
                                        "maxPauseTime" to measurement.result.maxPauseTime,
                                        "limited" to measurement.result.isLimited,
                                        "valid" to measurement.result.isValid,

                                        "bytesPerInterval" to measurement.result.uploadByteToTimeMap,
                                        "streamResults" to tcpUploadStreamResults.mapIndexed { index, streamResult ->
                                            mapOf<String, Any>(
                                                "stream" to index + 1,
                                                "initWaitTime" to streamResult.initWaitTime,
                                                "maxPauseTime" to streamResult.maxPauseTime,
                                                "bytesPerInterval" to streamResult.uploadByteToTimeMap
                                            )
                                        },
                                        "streamInfo" to String.format(
                                            Locale.ENGLISH,
                                            "%d",
                                            measurement.result.streamResults.size
                                        )
                                    )

                                    mMethodChannel?.invokeMethod(
                                        CALLBACK_ON_CHANGE,
                                        emitData
                                    )
                                    mStreamMapping[STREAM_UPLOAD]?.success(emitData)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers this instance as handler on both channels. The channel names must match the ones
     * the Dart code opens.
     */
    private fun startListening(context: Context, messenger: BinaryMessenger) {
        mContext = context
        mMethodChannel =
            MethodChannel(messenger, "ch.dorlavo.speedtest.flutterapp/measurement")
        // The non-null assertion cannot fail here because the channel was assigned on the line
        // above.
        mMethodChannel!!.setMethodCallHandler(this)
        mEventChannel =
            EventChannel(messenger, "ch.dorlavo.speedtest.flutterapp/measurement_stream")
        mEventChannel!!.setStreamHandler(this)

        logD(this, "### Start Listening: ${FlutterMeasurementPlugin::class.simpleName}")
    }

    private fun startListeningToActivity(binding: ActivityPluginBinding) {
        mActivity = binding.activity
        mActivityPluginBinding = binding
        logD(
            this,
            "### Start Listening (Activity): ${FlutterMeasurementPlugin::class.simpleName}"
        )
    }

    /**
     * Unhooks the handlers before dropping the channels, so the messenger no longer routes calls
     * or stream subscriptions to this instance.
     */
    private fun stopListening() {
        mContext = null
        mMethodChannel?.setMethodCallHandler(null)
        mMethodChannel = null
        mEventChannel?.setStreamHandler(null)
        mEventChannel = null

        logD(this, "### Stop Listening: ${FlutterMeasurementPlugin::class.simpleName}")
    }

    private fun stopListeningToActivity() {
        mActivity = null
        mActivityPluginBinding = null
        logD(
            this,
            "### Stop Listening (Activity): ${FlutterMeasurementPlugin::class.simpleName}"
        )
    }

    /**
     * Activity attach and reattach share startListeningToActivity, and both detach variants share
     * stopListeningToActivity.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        startListeningToActivity(binding)
    }

    /**
     * Engine attachment is the point where the channels come into existence; no method call can
     * arrive before it.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext
        val messenger = binding.binaryMessenger
        startListening(context, messenger)
    }

    /**
     * The cancel argument names the stream to close. A known name ends that sink and drops its
     * entry; anything else, including a non-string argument, is only logged.
     */
    override fun onCancel(arguments: Any?) {
        if (arguments is String) {
            if (arguments == STREAM_DOWNLOAD || arguments == STREAM_UPLOAD) {
                mStreamMapping[arguments]?.endOfStream()
                // ConcurrentHashMap does not accept null values
                mStreamMapping.remove(arguments)
                return
            }
            logW(this, "Unknown argument: $arguments")
        } else {
            logW(this, "Unknown arguments: $arguments")
        }
    }

    override fun onDetachedFromActivity() {
        stopListeningToActivity()
    }

    override fun onDetachedFromActivityForConfigChanges() {
        stopListeningToActivity()
    }

    /**
     * Clears the context and channels, so later emissions from a still-running measurement are
     * skipped by the safe calls.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        stopListening()
    }

    /**
     * Only the two known stream names are accepted. A new listen for the same name replaces the
     * stored sink, and an unknown or non-string argument is rejected with an error on the given
     * sink.
     */
    override fun onListen(arguments: Any?, events: EventSink) {
        if (arguments is String) {
            if (arguments == STREAM_DOWNLOAD || arguments == STREAM_UPLOAD) {
                mStreamMapping[arguments] = events
                return
            }
            logW(this, "Unknown argument: $arguments")
            events.error("false", "Unknown argument: $arguments", null)
        } else {
            logW(this, "Unknown arguments: $arguments")
            events.error("false", "Unknown arguments: $arguments", null)
        }
    }

    /**
     * Dispatches on the method name. Known methods return early after answering, and anything else
     * falls through to the unknown-command error at the end.
     */
    @SuppressLint("MissingPermission")
    override fun onMethodCall(call: MethodCall, result: Result) {


        when (call.method) {
            METHOD_SETUP -> {
                // Setup runs on the main thread as a coroutine and answers asynchronously. The
                // hostname lookup suspends onto IO and resumes on main, so the reply and the state
                // updates happen on the main thread.
                this.launch(Dispatchers.Main) {
                    try {
                        val conf = MeasurementConfiguration()

                        conf.subscriptionIp = call.argument("externalIp")
                        conf.isForceIpv4 = false
                        conf.importInterval = LIBRARY_DATA_INTERVAL.toLong() / 5
                        conf.measurementServiceUpdates = LIBRARY_DATA_INTERVAL
                        // Stream counts default to 4 parallel download streams and 1 upload stream
                        // when the arguments are absent.
                        conf.numberOfParallelDownloadStreams = call.argument("downloadStreams")
                            ?: 4
                        conf.numberOfParallelUploadStreams = call.argument("uploadStreams")
                            ?: 1

                        // A missing or non-positive bufferSize leaves the socket buffer setting
                        // untouched; only a positive value fixes it.
                        val bufferSize = call.argument<Int>("bufferSize") ?: 0
                        if (bufferSize > 0) {
                            conf.setFixSocketBufferSize(bufferSize)
                        }

                        var downloadDuration =
                            call.argument<Int>("downloadDuration") ?: -1
                        var uploadDuration = call.argument<Int>("uploadDuration") ?: -1

                        // Durations arrive in seconds and are stored in milliseconds. Anything
                        // below 5, including a missing value mapped to -1, becomes 10 seconds. So
                        // 3 gives 10000 ms and 20 gives 20000 ms.
                        downloadDuration = if (downloadDuration < 5) 10 else downloadDuration
                        uploadDuration = if (uploadDuration < 5) 10 else uploadDuration

                        conf.downloadDuration = downloadDuration * 1000
                        conf.uploadDuration = uploadDuration * 1000

                        val referenceHostname: String =
                            call.argument("referenceHostname") ?: ""
                        conf.referenceServer = referenceHostname

                        val referenceServerIp =
                            determineReferenceServerIP(conf.referenceServer)

                        // The resolved address may be null when the hostname has neither an IPv6
                        // nor an IPv4 address; setup still succeeds in that case.
                        conf.referenceServerIp = referenceServerIp

                        // testId, seriesId, userId and testPorts are required. A missing one makes
                        // the non-null assertion throw, which the catch below turns into a false
                        // reply and leaves the previous config in place.
                        conf.testId = call.argument<Number>("testId")!!.toInt()
                        conf.testSeriesId = call.argument<Number>("seriesId")!!.toInt()
                        conf.userId = call.argument<Number>("userId")!!.toLong()

                        // Fixed settings not taken from the arguments: hostname-based measurement,
                        // server measurement on, upload server results off, no satellite
                        // connection, and IPv4 not forced.
                        conf.measurementByType = MeasurementByType.HOSTNAME
                        conf.isServerMeasurement = true
                        conf.isGetUploadServerResults = false
                        conf.setHttps(call.argument<Boolean>("useTls") ?: false)
                        conf.testPortList = call.argument<List<Int>>("testPorts")!!

                        conf.isSatConnection = false

                        // The config is stored only once every argument has been read, so a failed
                        // setup never leaves a half-filled configuration behind.
                        config = conf

                        downloadResult = null
                        uploadResult = null

                        // Each series gets a fresh synchronized list and a zeroed counter. This
                        // keeps samples from an earlier run out of the next one's emissions.
                        synchronized(tcpDownloadRates) {
                            tcpDownloadRates =
                                Collections.synchronizedList(mutableListOf<Long>())
                            tcpDownloadRatesTimeSlot = 0
                        }
                        synchronized(tcpDownloadBytes) {
                            tcpDownloadBytes =
                                Collections.synchronizedList(mutableListOf<Long>())
                            tcpDownloadBytesTimeSlot = 0
                        }
                        synchronized(tcpUploadRates) {
                            tcpUploadRates =
                                Collections.synchronizedList(mutableListOf<Long>())
                            tcpUploadRatesTimeSlot = 0
                        }
                        synchronized(tcpUploadBytes) {
                            tcpUploadBytes =
                                Collections.synchronizedList(mutableListOf<Long>())
                            tcpUploadBytesTimeSlot = 0
                        }

                        tcpUploadServerResults = null

                        // Replies true only after the config is stored and all series are reset,
                        // so a download or upload call issued after this reply sees the new state.
                        result.success(true)

                    } catch (e: Exception) {
                        logE(
                            this,
                            "Caught an exception during the setup: ${e.message}",
                            e
                        )

                        result.success(false)
                    }
                }

                // The return skips the unknown-command error, because setup answers later from
                // inside the coroutine.
                return
            }

            // Builds a measurement from the stored config and starts it without waiting. The reply
            // tells only whether a config existed, not how the measurement ended; the outcome
            // arrives through onChange and the stream.
            METHOD_DOWNLOAD -> {
                if (this.config != null) {
                    val downloadMeasurement = TcpDownloadMeasurement(this.config!!)
                    launchMeasurement(downloadMeasurement)
                }

                result.success(this.config != null)
                return
            }

            // Same contract as download: without a prior successful setup nothing is started and
            // the reply is false.
            METHOD_UPLOAD -> {
                if (this.config != null) {
                    val uploadMeasurement = TcpUploadMeasurement(this.config!!)
                    launchMeasurement(uploadMeasurement)
                }

                result.success(this.config != null)
                return
            }
        }

        // Reached only for method names that match none of the three known commands.
        logW(this, "Unknown command ${call.method}")
        result.error("UNKNOWN_COMMAND", "Unknown command ${call.method}", false)
    }

    /**
     * Reattachment after a configuration change rebinds the new activity and binding.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        startListeningToActivity(binding)
    }
}
