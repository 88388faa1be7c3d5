/*
 * Exposes the GSM object's timingAdvance through a no-argument function, read anew on every
 * invocation.
 */
package ch.dorlavo.speedtest.connection

import android.telephony.CellSignalStrengthGsm

internal class GsmTimingAdvanceReader(private val css: CellSignalStrengthGsm) : Function0<Any?> {
    override fun invoke(): Any? {
        return css.timingAdvance
    }
}
