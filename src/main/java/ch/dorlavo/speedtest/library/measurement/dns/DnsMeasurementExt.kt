/*
 * Times DNS lookups against a configured server and gathers the answer records into one shared
 * DnsResult. prepareMeasurement must run first: it builds the resolver and the Lookup and resets
 * the validity flag. runMeasurement then repeats the lookup numChecks times through
 * internalMeasurement, which appends one timing per check and, on success, one record list.
 * getResult and getCurrentResult return that same live object, so readers see it change while
 * checks run.
 */
package ch.dorlavo.speedtest.library.measurement.dns

import org.xbill.DNS.AAAARecord
import org.xbill.DNS.ARecord
import org.xbill.DNS.Lookup
import org.xbill.DNS.Resolver
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.TextParseException

import ch.dorlavo.speedtest.library.measurement.Measurement
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger

import java.time.Duration
import java.net.UnknownHostException

class DnsMeasurementExt(private val config: DnsMeasurementConfig) : Measurement<DnsResult> {

    private val logger : SpeedtestLogger by lazy { createSpeedtestLogger() }

    private val result: DnsResult = DnsResult()

    override fun getResult(): DnsResult = result

    override fun getCurrentResult(): DnsResult {
        return result
    }

    @Throws(TextParseException::class, UnknownHostException::class)
    override fun prepareMeasurement() {

        // setup the resolver
        if (config.dnsServer.isNotEmpty()) {
            // Without a server string the resolver stays null, because no default resolver is set
            // here, and runMeasurement then refuses to run.
            val newResolver = SimpleResolver(config.dnsServer)
            newResolver.setTimeout(Duration.ofSeconds(config.timeoutSec))
            resolver = newResolver
        }

        // setup the lookup
        val dnsQueryHostnameUnwrapped = config.dnsQueryHostname
        if (dnsQueryHostnameUnwrapped.isNotEmpty()) {
            var absoluteQueryName = dnsQueryHostnameUnwrapped
            // The trailing dot makes the name absolute, e.g. "example.com" becomes "example.com.".
            if (!absoluteQueryName.endsWith(".")) {
                logger.warn("Always use absolute dns queries otherwise multiple DNS packets will be generated.")
                absoluteQueryName += "."
            }
            val newLookup = Lookup(absoluteQueryName, into(config.dnsType))
            // A null cache keeps answers out of a permanent cache, so repeated checks ask the
            // server again instead of reusing earlier answers.
            newLookup.setCache(null)
            newLookup.setResolver(resolver)
            lookup = newLookup
        }

        // Reset before running, so a run that fails or stops early leaves the result marked
        // invalid.
        result.isValid = false
    }

    // maps the type to its numeric DNS record type code
    private fun into(dnsType: DnsType): Int {
        var value = 1
        when (dnsType) {
            DnsType.A ->  value = 1;
            DnsType.AAAA ->  value = 28;
            DnsType.TXT ->  value = 16;
            DnsType.ANY ->  value = 255;
        }
        return value
    }


    override fun notifyListener() {
    }

    private fun internalMeasurement(): Boolean {
        // Without a query hostname no Lookup is built, so the check counts as failed.
        if (lookup == null) {
            return false
        }

        try {
            val startTime = System.nanoTime()
            val lookupResults = lookup!!.run()
            val endTime = System.nanoTime()
            // Converts elapsed nanoseconds to milliseconds, e.g. 2,500,000 ns gives 2.5. The time
            // is recorded even when no records come back, so this list can be longer than
            // metaData.
            result.responseTimesMs.add((endTime - startTime).toDouble() / 1_000_000.0)

            var valid = false
            // run() gives null when the lookup does not succeed; the check then fails and no
            // record list is added.
            if (lookupResults != null) {
                // Each check adds one list. Records other than A and AAAA get a null address.
                result.metaData.add(lookupResults.map {
                    var address: String? = null

                    if (it is ARecord) {
                        address = it.address.hostAddress
                    } else if (it is AAAARecord) {
                        address = it.address.hostAddress
                    } else {
                        logger.info("addresss is not supported for ANY and TXT")
                    }

                    DnsMetaData(
                        it.name.toString(),
                        address,
                        it.type,
                        it.dClass,
                        it.ttl,
                    )
                })
                valid = true
            }
            return valid
        } catch (e : Exception) {
            logger.error("exception while running DNS measurement", e)
            return false
        }
    }

    override fun runMeasurement() {

        if (lookup == null || resolver == null) {
            logger.error("dns measurement configuration invalid. lookup or resolver is null")
            return
        }

        var valid = true

        // One failed check marks the whole run invalid. For example, with numChecks 3 and the
        // second check returning no records, isValid is false, with three times and two record
        // lists. With numChecks 0 no check runs and isValid becomes true.
        for (i in 0..<config.numChecks) {
            if (!internalMeasurement()) {
                valid = false
            }
        }

        result.isValid = valid
    }

    /**
     * Only prepareMeasurement sets these; null means it was not run or lacked a server or
     * hostname.
     */
    private var lookup: Lookup? = null
    private var resolver: Resolver? = null

}
