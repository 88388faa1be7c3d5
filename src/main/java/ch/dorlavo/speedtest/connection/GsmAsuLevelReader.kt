/*
 * Exposes the GSM object's asuLevel as a no-argument function, read on each call.
 */
package ch.dorlavo.speedtest.connection

import android.telephony.CellSignalStrengthGsm

internal class GsmAsuLevelReader(private val css: CellSignalStrengthGsm) : Function0<Any?> {
    override fun invoke(): Any? {
        return css.asuLevel
    }
}
