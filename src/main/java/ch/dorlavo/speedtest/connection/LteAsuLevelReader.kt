/*
 * Exposes the LTE object's asuLevel as a no-argument function, read on each call.
 */
package ch.dorlavo.speedtest.connection

import android.telephony.CellSignalStrengthLte

internal class LteAsuLevelReader(private val css: CellSignalStrengthLte) : Function0<Any?> {
    override fun invoke(): Any? {
        return css.asuLevel
    }
}
