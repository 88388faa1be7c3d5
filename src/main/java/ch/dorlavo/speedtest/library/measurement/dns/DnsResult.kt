/*
 * Holds the outcome of DNS checks: a validity flag, one response time per check, and one list of
 * answer records per check that got answers. Nothing here clears the lists, so each run appends to
 * what is already there.
 */
package ch.dorlavo.speedtest.library.measurement.dns

import ch.dorlavo.speedtest.library.data.Result
import ch.dorlavo.speedtest.library.data.ResultType

class DnsResult : Result() {

    override fun getResultType(): ResultType {
        return ResultType.DNS_RESULT
    }

    var isValid: Boolean = false

    var responseTimesMs : MutableList<Double> = mutableListOf()

    var metaData : MutableList<List<DnsMetaData>> = mutableListOf()

    override fun recalculateResult() {}

    override fun toString(): String {
        return """
        --------------------------------------------------------------------------------
        DNS Ext Result:
          isValid: $isValid
          responseTimesMs: $responseTimesMs
          metaData: ${metaData.map { dataRecords -> dataRecords.joinToString { "${it.hostname} -> ${it.address}/${it.ttl}" } }}
        --------------------------------------------------------------------------------
        """.trimIndent()
    }

}
