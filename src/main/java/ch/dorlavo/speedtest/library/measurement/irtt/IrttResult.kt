/*
 * Wraps an IrttResultData as a Result tagged ResultType.IRTT_RESULT; toString prints the type in
 * brackets, followed by the data's own text.
 */
package ch.dorlavo.speedtest.library.measurement.irtt

import ch.dorlavo.speedtest.library.data.Result
import ch.dorlavo.speedtest.library.data.ResultType

class IrttResult(
    val resultData: IrttResultData
) : Result() {
    override fun getResultType(): ResultType =
        ResultType.IRTT_RESULT

    override fun recalculateResult() {
    }

    override fun toString(): String {
        return "[$resultType] $resultData"
    }
}
