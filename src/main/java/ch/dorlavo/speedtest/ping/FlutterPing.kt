/*
 * Answers the "ping" method call from Flutter by running the system ping or ping6 command and
 * turning its output into lists of round-trip times, jitter values and TTLs. onMethodCall checks
 * the arguments and starts a coroutine that reads the local addresses through ConnectionHelper and
 * pings the requested host with executePing. Unless checkGateway is false, it then finds a
 * first-hop address with getGateway and pings that address the same way. All results are sent back
 * on the main thread as one map. mContext is set when the engine attaches and must be present
 * before a ping call arrives.
 */
package ch.dorlavo.speedtest.ping

import android.app.Activity
import android.content.Context
import ch.dorlavo.speedtest.connection.ConnectionHelper
import ch.dorlavo.speedtest.speedtest_mobile.OsCommandTask
import ch.dorlavo.speedtest.speedtest_mobile.logD
import ch.dorlavo.speedtest.speedtest_mobile.logE
import ch.dorlavo.speedtest.speedtest_mobile.logI
import ch.dorlavo.speedtest.speedtest_mobile.logV
import ch.dorlavo.speedtest.speedtest_mobile.logW
import ch.dorlavo.speedtest.speedtest_mobile.tryOrNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.net.InetAddress
import java.net.UnknownHostException
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class FlutterPing : FlutterPlugin, ActivityAware, MethodCallHandler, CoroutineScope {

    companion object {

        private const val CMD_PING = "ping"

        private const val IPV4_REGEX_PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\$"

        private const val PING_REGEX_UNIX = ".+=(\\d+)\\s\\w+=(\\d+)\\s\\w+=(\\d+.\\d+).*"
        val PING_REGEX = PING_REGEX_UNIX.toRegex()

        /**
         * Finds the first IPv4 or IPv6 literal in the first-hop reply text.
         */
        private const val PING_IP_REGEX_UNIX = "\\b(?:(?:[0-9]{1,3}\\.){3}[0-9]{1,3}|(?:[a-fA-F0-9]{1,4}:){7}[a-fA-F0-9]{1,4}|[a-fA-F0-9]{1,4}:(?::[a-fA-F0-9]{1,4}){1,6}|(?:[a-fA-F0-9]{1,4}:){1,2}(?::[a-fA-F0-9]{1,4}){1,5}|(?:[a-fA-F0-9]{1,4}:){1,3}(?::[a-fA-F0-9]{1,4}){1,4}|(?:[a-fA-F0-9]{1,4}:){1,4}(?::[a-fA-F0-9]{1,4}){1,3}|(?:[a-fA-F0-9]{1,4}:){1,5}(?::[a-fA-F0-9]{1,4}){1,2}|(?:[a-fA-F0-9]{1,4}:){1,6}:[a-fA-F0-9]{1,4}|(?:[a-fA-F0-9]{1,4}:){1,7}:|::(?:[a-fA-F0-9]{1,4}:){0,6}[a-fA-F0-9]{1,4}|:(?::[a-fA-F0-9]{1,4}){1,7}|::)\\b"
        private val PING_IP_REGEX = PING_IP_REGEX_UNIX.toRegex()

        val IPV4_REGEX = IPV4_REGEX_PATTERN.toRegex()

        private const val TARGET_SYSTEM = "target.example"

    }

    private var mActivity: Activity? = null
    private var mContext: Context? = null
    private var mMethodChannel: MethodChannel? = null

    /**
     * Returns times, jitter and TTLs in that order; all three lists are empty when the command
     * fails or times out.
     */
    private suspend fun executePing(
        count: Int,
        host: String,
        ipData: IPData
    ): Triple<List<Long?>, List<Long?>, List<Long?>> = withContext(Dispatchers.Default) {
        val task = try {
            // The whole run gets 2000 ms per requested echo, so 4 echoes allow 8000 ms;
            // withTimeoutOrNull yields null instead of throwing when time runs out.
            withTimeoutOrNull(count.toLong() * 2000) {
                (if (ipData.ipv6 != null && ipData.ipv4 == null) {
                    if (IPV4_REGEX.matches(host) && !host.contains("%")) {
                        OsCommandTask("ping", "-c", count.toString(), host)
                    } else {
                        OsCommandTask("ping6", "-c", count.toString(), host)
                    }
                } else {
                    OsCommandTask("ping", "-c", count.toString(), host)
                }).environment {
                    // Fixes the locale of the command so that the English keywords PING_REGEX and
                    // the "from" filter look for show up in the output.
                    it["LANG"] = "EN"
                }.also {
                    it.run()
                }
            }
        } catch (e: Exception) {
            logE(this@FlutterPing, "Error during Ping: Command execution failed: ${e.message}")
            return@withContext Triple(
                emptyList<Long>(),
                emptyList<Long>(),
                emptyList<Long>()
            )
        }

        // Null here can only come from the timeout; exceptions were already handled above.
        if (task == null) {
            logE(
                this@FlutterPing,
                "Error during Ping: Command timed out, or no internet connection present."
            )
            return@withContext Triple(
                emptyList<Long>(),
                emptyList<Long>(),
                emptyList<Long>()
            )
        }

        val stdout = task.stdoutLines
        val stderr = task.stderrLines

        if (stderr.isNotEmpty()) logE(
            this@FlutterPing,
            "Error during ICMP Measurement ($host): $stderr"
        )
        if (stdout.isNotEmpty()) logI(
            this@FlutterPing,
            "Result of the ICMP Measurement ($host): $stdout"
        )

        val icmpData = mutableListOf<Long>()
        val ttlData = mutableListOf<Long>()

        // Header and summary lines do not match PING_REGEX, so only per-echo reply lines produce
        // entries, and the time and TTL lists stay the same length.
        stdout.forEach { line ->
            if (line != null) {
                val matcher = PING_REGEX.toPattern().matcher(line)
                if (matcher.find()) {
                    // "12.3" becomes 12.3 × 1,000,000 = 12,300,000; a missing or negative time is
                    // stored as -1 so the entry keeps its place.
                    icmpData.add(
                        tryOrNull { matcher.group(3) }?.toDouble()
                            ?.let { if (it >= 0) (it * 1000 * 1000).roundToLong() else -1 }
                            ?: -1
                    )
                    ttlData.add(
                        tryOrNull { matcher.group(2) }?.toLong() ?: -1
                    )
                }
            }
        }

        // The jitter list is one entry shorter than the time list, or empty when there are no
        // times.
        return@withContext Triple(
            icmpData,
            getJitterList(icmpData),
            ttlData
        )
    }

    private suspend fun getGateway(ipData: IPData): String? {
        return withContext(Dispatchers.Default) {
            // If TARGET_SYSTEM cannot be resolved, no ping is started and there is no gateway.
            val targetSystemIP = getInetAddressFromTargetSystem()

            if (targetSystemIP == null) return@withContext null
            else logI(
                this@FlutterPing,
                "IP address for '$TARGET_SYSTEM' is '${targetSystemIP.hostAddress ?: "n/a"}'."
            )

            val task = try {
                // The 5000 ms limit matches the 5 second wait passed with -W, and the command
                // sends one echo with -t 1.
                withTimeoutOrNull(5000) {
                    (if (ipData.ipv6 != null && ipData.ipv4 == null) {
                        OsCommandTask("ping6", "-c", "1", "-t", "1", "-W", "5", TARGET_SYSTEM)
                    } else {
                        OsCommandTask("ping", "-c", "1", "-t", "1", "-W", "5", TARGET_SYSTEM)
                    }).environment {
                        it["LANG"] = "EN"
                    }.also {
                        it.run()
                    }
                }
            } catch (e: Exception) {
                logE(this@FlutterPing, "Error during Gateways fetching: Command execution failed.")

                return@withContext null
            }

            if (task == null) {
                logE(this@FlutterPing, "Error during Gateways fetching: Command timed out.")

                return@withContext null
            }

            val stdout = task.stdoutLines
            val stderr = task.stderrLines

            if (stderr.isNotEmpty()) logE(
                this@FlutterPing,
                "Error during Gateways fetching: $stderr"
            )

            if (stdout.isEmpty()) return@withContext null

            // Keeps only the reply lines that begin with "from", in any letter case. These are the
            // lines where another host answered instead of the target.
            val gatewayToUse = stdout.mapNotNull { line ->
                if (line?.startsWith("from", true) == true) line else null
            }.toList()

            if (gatewayToUse.isEmpty()) return@withContext null

            logV(this@FlutterPing, gatewayToUse.toString())

            val ipAddress = PING_IP_REGEX.findAll(gatewayToUse.toString())
                .map { it.value }
                .firstOrNull()

            // A null address is still logged below and returned, which makes the caller skip the
            // gateway ping.
            if (ipAddress == null) logD(this@FlutterPing, "Could not find an IP address")

            logD(this@FlutterPing, "Detected IP address: $ipAddress")

            return@withContext ipAddress
        }
    }

    /**
     * The name lookup blocks, so it runs on the IO dispatcher. Only UnknownHostException is
     * caught; any other exception reaches the caller.
     */
    private suspend fun getInetAddressFromTargetSystem(): InetAddress? {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                InetAddress.getByName(TARGET_SYSTEM)
            } catch (e: UnknownHostException) {
                logE(
                    this@FlutterPing,
                    "Error during Gateways fetching: Couldn't determine the IP address for '$TARGET_SYSTEM'."
                )

                null
            }
        }
    }

    /**
     * launch calls in this class run on the default thread pool. The context holds no Job, so
     * nothing here cancels those coroutines together.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    // Difference to the closest previous non-negative value, -1 if there is none
    private fun getJitterList(icmp: List<Long>): List<Long> {
        val jitter = mutableListOf<Long>()

        // For times [10, -1, 30], index 1 compares against 10 and gives abs(-1 - 10) = 11. Index 2
        // skips the -1, compares against 10 and gives 20, so the result is [11, 20].
        icmp.forEachIndexed { index, longValue ->
            if (index != 0) {
                // Each element rescans all earlier elements, so the cost grows with the square of
                // the count. A list whose earlier entries are all negative gives -1.
                val lastValue: Long = icmp.subList(0, index).lastOrNull { it >= 0 } ?: -1

                jitter.add(if (lastValue < 0) -1 else abs(longValue - lastValue))
            }
        }

        return jitter
    }

    private fun startListening(context: Context, messenger: BinaryMessenger) {
        mContext = context
        // The Dart side reaches this handler through this channel name; both names must stay
        // identical.
        mMethodChannel = MethodChannel(messenger, "ch.dorlavo.speedtest.flutterapp/ping").apply {
            setMethodCallHandler(this@FlutterPing)
        }

        logD(this, "### Start Listening: ${this::class.simpleName}")
    }

    private fun startListeningToActivity(binding: ActivityPluginBinding) {
        mActivity = binding.activity

        logD(this, "### Start Listening (Activity): ${this::class.simpleName}")
    }

    private fun stopListening() {
        mContext = null
        // The handler is removed before the channel reference is dropped, so the messenger no
        // longer calls into this instance.
        mMethodChannel?.setMethodCallHandler(null)
        mMethodChannel = null

        logD(this, "### Stop Listening: ${this::class.simpleName}")
    }

    private fun stopListeningToActivity() {
        mActivity = null

        logD(this, "### Stop Listening (Activity): ${this::class.simpleName}")
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        startListeningToActivity(binding)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        startListening(binding.applicationContext, binding.binaryMessenger)
    }

    override fun onDetachedFromActivity() {
        stopListeningToActivity()
    }

    /**
     * A configuration change clears the activity exactly as a full detach does;
     * onReattachedToActivityForConfigChanges sets it again.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        stopListeningToActivity()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        stopListening()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            CMD_PING -> {
                // An absent count becomes -1 and an absent host becomes "", and these are the only
                // values rejected below.
                val count = call.argument<Int>("count") ?: -1
                val host = call.argument<String>("host") ?: ""
                val ttl = call.argument<Int>("ttl")
                // Gateway detection runs unless the caller passes false explicitly.
                val checkGateway = call.argument<Boolean>("checkGateway") ?: true

                if (count == -1 || host.isEmpty()) {
                    result.error(
                        "invalid-arguments",
                        "Either the 'count' or the 'host' argument where invalid",
                        null
                    )

                    return
                }

                // The call returns at once and the result is delivered later from this coroutine,
                // so each path inside must end in exactly one result.success.
                launch {
                    // Throws if the engine has already detached and mContext was cleared.
                    val connectionHelper = ConnectionHelper(mContext!!)
                    // executePing and getGateway read only the ipv4 and ipv6 fields, to choose
                    // between ping and ping6.
                    val ipData = IPData(
                        connectionHelper.getClientLocalIp(true, false),
                        connectionHelper.getClientLocalIp(false, true),
                        connectionHelper.getClientLocalIp(false, false, true)
                    )

                    logV(this@launch, "IP Data: $ipData")

                    // The host ping, the gateway lookup and the gateway ping run one after
                    // another, so the waiting times add up.
                    val pingHost = executePing(count, host, ipData)
                    val ipGateway = if (!checkGateway) null else getGateway(ipData)
                    val pingGateway = ipGateway?.let {
                        // Only ping gateway when it has been fetched before
                        executePing(count, it, ipData)
                    }

                    // Flutter replies are sent from the main thread; the gateway keys are null
                    // when detection was skipped or found no address.
                    withContext(Dispatchers.Main) {
                        result.success(
                            mapOf(
                                "icmpHost" to pingHost.first,
                                "jitterHost" to pingHost.second,
                                "ttlHost" to pingHost.third,
                                "icmpGateway" to pingGateway?.first,
                                "jitterGateway" to pingGateway?.second,
                                "ttlGateway" to pingGateway?.third,
                                "ipGateway" to ipGateway
                            )
                        )
                    }
                }
            }

            else -> {
                logW(this, "Unknown command ${call.method}")
                // Unknown methods are answered right away with an error whose details value is
                // false.
                result.error("UNKNOWN_COMMAND", "Unknown command ${call.method}", false)
            }
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        startListeningToActivity(binding)
    }

}
