/*
 * Runs the external irtt client against a target and turns the JSON statistics it prints into an
 * IrttResult. prepareMeasurement must come first in practice: it swaps config for its validated
 * copy, uses the detected OS name and architecture so IrttTool can verify or extract the binary,
 * and resolves the hostname to an IP when none is set. runMeasurement then builds the command line
 * from config, runs it with OsCommandTask, parses the JSON on stdout with Jackson and stores the
 * mapped "stats" object in irttResult, which both result getters read. Preparation failures throw
 * PerformanceException, while failures during the run are only logged.
 */
package ch.dorlavo.speedtest.library.measurement.irtt

import ch.dorlavo.speedtest.irtt.IrttTool
import ch.dorlavo.speedtest.irtt.util.LogEntry
import ch.dorlavo.speedtest.library.exception.PerformanceException
import ch.dorlavo.speedtest.library.measurement.Measurement
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger
import ch.dorlavo.speedtest.library.utils.network.IpAddressUtils
import ch.dorlavo.speedtest.library.utils.os.GetSystemInfo
import ch.dorlavo.speedtest.library.utils.os.OsCommandTask
import ch.dorlavo.speedtest.library.utils.os.SystemInfoWindows
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.IOException
import java.net.UnknownHostException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.absolutePathString

/**
 * Class performing a IRTT Measurement.
 *
 * This measurement can be used to test the RTT to a server.
 */
class IrttMeasurement(
    private var config: IrttMeasurementConfig,
) : Measurement<IrttResultData> {
    /**
     * Created on first use, so the logger exists before any measurement step needs it.
     */
    val logger: SpeedtestLogger by lazy { createSpeedtestLogger(this) }

    fun getConfiguration(): IrttMeasurementConfig = config

    /**
     * Shared state: written only by executeMeasurement and read by getCurrentResult and getResult,
     * so it stays null until a run has parsed statistics.
     */
    private var irttResult: IrttResult? = null

    override fun getCurrentResult(): IrttResultData? = irttResult?.resultData

    /**
     * Builds the irtt duration strings, e.g. interval 100ms gives "100ms", and duration 2500ms
     * gives seconds 2 plus a 500ms remainder, so "2s500ms"; 3000ms gives "3s" because a zero
     * remainder adds nothing; 800ms stays "800ms".
     */
    private fun getIntervalAndDuration(): Pair<String, String> {
        val interval = "${config.interval.toMillis()}ms"

        val duration =
            if (config.duration.toMillis() < 1000) {
                "${config.duration.toMillis()}ms"
            } else {
                val durationFloor = config.duration.seconds
                val durationMod = config.duration.minusSeconds(durationFloor)
                "${durationFloor}s${if (durationMod.toMillis() > 0) "${durationMod.toMillis()}ms" else ""}"
            }

        return interval to duration
    }

    private fun executeMeasurement() {
        // The path is checked before launch, so a missing binary ends the run with a logged error
        // and no result instead of a process failure.
        val irttToolPath = this.getIrttToolPath()
        if (!Files.exists(irttToolPath)) {
            logger.error(
                "We couldn't find the IRTT executable at the path '$irttToolPath'! Aborting.",
            )
            return
        }
        val (interval, duration) = getIntervalAndDuration()
        // A resolved IP from prepareMeasurement takes precedence over the raw hostname.
        val ipAddressOrHostname = config.targetIp?.hostAddress ?: config.targetHostname
        // An IPv6 literal goes in brackets before the port, e.g. [2001:db8::1]:2112.
        val host = if (ipAddressOrHostname.contains(':')) "[$ipAddressOrHostname]" else ipAddressOrHostname
        // Without a port the unbracketed value is passed, e.g. "2001:db8::1", while with port 2112
        // it becomes "[2001:db8::1]:2112".
        val target = if (config.port != null) "$host:${config.port}" else ipAddressOrHostname
        // irtt client 203.0.113.10:60000 -i10ms -d5s -Q -o-
        val argsList =
            mutableListOf("client", target, "-i$interval", "-d$duration", "-Q", "-o-")
        // validate rejects setting both flags, so after prepareMeasurement at most one of -4 and
        // -6 is added.
        if (config.forceIPv4) {
            argsList.add("-4")
        }
        if (config.forceIPv6) {
            argsList.add("-6")
        }
        val irttMeasurementTask =
            OsCommandTask(
                irttToolPath.absolutePathString(),
                *argsList.toTypedArray(),
            )
        irttMeasurementTask.environment["LANG"] = "EN"

        try {
            irttMeasurementTask.execute()
            var readConsoleOutput = false
            val irttMeasurementTaskOutput: MutableList<String> = mutableListOf()
            // Lines before the first one starting with "{" are skipped, and every line from there
            // on is kept, so the JSON may span many lines; a null stdout leaves the flag false.
            irttMeasurementTask.stdoutLines?.forEach { line ->
                if (!readConsoleOutput && line.startsWith("{")) {
                    readConsoleOutput = true
                }
                if (readConsoleOutput) {
                    irttMeasurementTaskOutput.add(line)
                }
            }

            // Reached when no line opened the JSON, for example an empty or null stdout; the
            // method returns without touching irttResult.
            if (!readConsoleOutput) {
                logger.error(
                    "We expected to get a JSON from the IRTT command, but its starting point couldn't be found! Aborting.",
                )
                return
            }
            val irttResultJsonMap =
                this.parseToJsonMap(irttMeasurementTaskOutput)
            if (irttResultJsonMap == null) {
                logger.error(
                    "We expected to get a JSON from the IRTT command, but it was empty! Aborting.",
                )
                return
            }
            // Only the "stats" object is used; if it is absent or not a map, irttResult is set to
            // null below.
            val irttResultMap = irttResultJsonMap["stats"] as? Map<String, Any>
            val irttResultData =
                if (irttResultMap != null) this.toIrttResultData(irttResultMap) else null
            irttResult = if (irttResultData != null) IrttResult(irttResultData) else null

            if (irttResult == null) {
                logger.error(
                    "The resulting JSON from the IRTT tool seems to miss the statistic data! There are no results available!",
                )
            }
        } catch (e: IOException) {
            logger.error("IOException occurred during the IRTT measurement: ${e.message}", e)
        } catch (e: RuntimeException) {
            logger.error("RuntimeException occurred during the IRTT measurement: ${e.message}", e)
        }
    }

    /**
     * Picks "irtt.exe" when system info reports Windows and plain "irtt" otherwise, resolved
     * inside the configured tool directory.
     */
    private fun getIrttToolPath(): Path {
        val irttToolPath =
            this.config.irttCommandDirectory.resolve(
                "irtt" +
                    if (SystemInfoWindows::class.isInstance(GetSystemInfo.collect(false))) {
                        ".exe"
                    } else {
                        ""
                    },
            )
        return irttToolPath
    }

    /**
     * Joins the kept lines back with newlines; an empty join yields null, and malformed JSON makes
     * Jackson throw, which the caller's catch blocks log.
     */
    private fun parseToJsonMap(outputLines: List<String>): Map<String, Any>? {
        val jsonString = outputLines.joinToString("\n")
        if (jsonString.isEmpty()) {
            return null
        }
        val jsonMap: Map<String, Any> =
            jacksonObjectMapper().readValue(jsonString)
        return jsonMap
    }

    /**
     * Any non-numeric JSON value becomes null rather than failing, so a malformed field only
     * blanks that field.
     */
    private fun Any.toDouble(): Double? = (this as? Number)?.toDouble()

    private fun Any.toLong(): Long? = (this as? Number)?.toLong()

    /**
     * Each missing or non-numeric key maps to a null field, and each nested object such as "rtt"
     * is converted only when it is a map.
     */
    private fun toIrttResultData(irttResultMap: Map<String, Any>): IrttResultData =
        IrttResultData(
            irttResultMap["packets_sent"]?.toLong(),
            irttResultMap["packets_received"]?.toLong(),
            irttResultMap["server_packets_received"]?.toLong(),
            irttResultMap["packet_loss_percent"]?.toDouble(),
            irttResultMap["upstream_loss_percent"]?.toDouble(),
            irttResultMap["downstream_loss_percent"]?.toDouble(),
            irttResultMap["duplicate_percent"]?.toDouble(),
            irttResultMap["late_packets_percent"]?.toDouble(),
            (irttResultMap["rtt"] as? Map<String, Any>)?.let { toIrttResultStats(it) },
            (irttResultMap["send_delay"] as? Map<String, Any>)?.let { toIrttResultStats(it) },
            (irttResultMap["receive_delay"] as? Map<String, Any>)?.let { toIrttResultStats(it) },
            (irttResultMap["ipdv_round_trip"] as? Map<String, Any>)?.let { toIrttResultStats(it) },
            (irttResultMap["ipdv_send"] as? Map<String, Any>)?.let { toIrttResultStats(it) },
            (irttResultMap["ipdv_receive"] as? Map<String, Any>)?.let { toIrttResultStats(it) },
        )

    /**
     * Every value goes through the Long conversion, so fractional numbers are truncated toward
     * zero, e.g. a mean of 1.9 becomes 1.
     */
    private fun toIrttResultStats(irttResultStatsMap: Map<String, Any>): IrttResultStats =
        IrttResultStats(
            irttResultStatsMap["total"]?.toLong(),
            irttResultStatsMap["n"]?.toLong(),
            irttResultStatsMap["min"]?.toLong(),
            irttResultStatsMap["max"]?.toLong(),
            irttResultStatsMap["mean"]?.toLong(),
            irttResultStatsMap["median"]?.toLong(),
            irttResultStatsMap["stddev"]?.toLong(),
            irttResultStatsMap["variance"]?.toLong(),
        )

    /**
     * Returns the whole result object, while getCurrentResult returns only its data.
     */
    override fun getResult(): ch.dorlavo.speedtest.library.data.Result? = irttResult

    override fun notifyListener() {
        // no specific updater available for IRTT. We can't currently update during Measurement.
    }

    /**
     * Any failure here throws PerformanceException, so the measurement stops before the tool is
     * run.
     */
    override fun prepareMeasurement() {
        // validate may throw for an empty hostname or both force flags, and replaces an interval
        // under 100ms or a duration under 1s with the defaults.
        config = config.validate()
        val irttToolDirectory = this.config.irttCommandDirectory
        val currentSystemInfo = GetSystemInfo.collect(true)
            ?: throw PerformanceException(
                "Couldn't fetch SystemInfo! Can't determine classified OS name and architecture.",
            )
        val classifiedOsName = currentSystemInfo.classifiedOsName
        var classifiedOsArchitecture = currentSystemInfo.classifiedOsArchitecture

        //the classified OS architecture is missing the wanted detected address width -> use the info from the init run detection
        if (!classifiedOsArchitecture.contains(
                currentSystemInfo.detectedAddressWidth.toString(),
            )
        ) {
            // Keeps the part before the first underscore and appends the detected width, e.g.
            // "arm_32" with width 64 becomes "arm_64".
            val asSubstring = classifiedOsArchitecture.split("_")[0]
            classifiedOsArchitecture =
                asSubstring + "_" + currentSystemInfo.detectedAddressWidth
        }
        val irttTool =
            IrttTool(irttToolDirectory, classifiedOsName, classifiedOsArchitecture)
        // Forwards IrttTool log entries to this logger at the matching level; an entry without a
        // level is logged as a warning.
        irttTool.setLogEntryConsumer { l: LogEntry ->
            when (l.level) {
                LogEntry.Level.TRACE -> logger.trace(l.message, l.throwable)
                LogEntry.Level.DEBUG -> logger.debug(l.message, l.throwable)
                LogEntry.Level.INFO -> logger.info(l.message, l.throwable)
                LogEntry.Level.WARN -> logger.warn(l.message, l.throwable)
                LogEntry.Level.ERROR -> logger.error(l.message, l.throwable)
                LogEntry.Level.FATAL -> logger.fatal(l.message, l.throwable)
                null -> logger.warn("Invalid log message from IrttTool received: $l")
            }
        }
        // An empty Optional means the binary could neither be verified nor extracted.
        if (!irttTool.verifyOrExtract().isPresent) {
            throw PerformanceException("Couldn't validate or extract IRTT command line tool!")
        }
        // Resolution runs only when no IP was configured; the force flags choose IPv4, IPv6 or any
        // address, and the copy replaces config for the run.
        if (config.targetIp == null) {
            try {
                val ipAddressUtils = IpAddressUtils(config.targetHostname)

                config =
                    config.copy(
                        targetIp = if (config.forceIPv4) ipAddressUtils.getIPv4Address() else if (config.forceIPv6) ipAddressUtils.getIPv6Address() else ipAddressUtils.getIPAddress(),
                    )
            } catch (e: UnknownHostException) {
                // An unresolvable hostname is logged as fatal and rethrown wrapped, so preparation
                // fails.
                val errorMessage = "Could not get IP Address of Reference System ${config.targetHostname}"
                logger.fatal(errorMessage, e)
                throw PerformanceException("$errorMessage\n${e.localizedMessage}", e.fillInStackTrace())
            }
        }
    }

    /**
     * Delegates to executeMeasurement, which logs failures instead of throwing them.
     */
    override fun runMeasurement() = executeMeasurement()
}
