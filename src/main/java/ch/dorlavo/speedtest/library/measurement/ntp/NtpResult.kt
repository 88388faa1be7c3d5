package ch.dorlavo.speedtest.library.measurement.ntp

import ch.dorlavo.speedtest.library.data.Result
import ch.dorlavo.speedtest.library.data.ResultType

/**
 * Object storing the results for a NTP measurement
 */
class NtpResult internal constructor() : Result() {

        /**
         * Defines if the measurement result is valid, i.e. without any error
         */
        var isValid = false

        /**
         * Times the requests took in total for the roundtrip
         */
        var responseTimesMs: MutableList<Double> = mutableListOf()

        /**
         * Specific measurement results in detail, such as what is really handled during
         * NTP package exchanges
         */
        var metaData: MutableList<NtpMetaData> = mutableListOf()

        /**
         * The lists hold raw values only, so nothing derived needs recomputing.
         */
        override fun recalculateResult() {
            // Nothing specific to recalculate at this point
        }

        override fun getResultType(): ResultType =
            ResultType.NTP_RESULT

        /**
         * Only networkLag is printed from metaData. serverTime is left out, and lists that were
         * never cleared show every entry added so far.
         */
        override fun toString(): String {
            return """
        --------------------------------------------------------------------------------
        NTP Result:
          isValid: $isValid
          responseTimesMs: $responseTimesMs
          metaData (Ntp Net Lag): ${metaData.map { it.networkLag }}
        --------------------------------------------------------------------------------
        """.trimIndent()
        }
    }
