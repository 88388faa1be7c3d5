/*
 * Exposes the LTE object's timingAdvance through a no-argument function, read anew on every
 * invocation.
 */
package ch.dorlavo.speedtest.connection

import android.telephony.CellSignalStrengthLte

internal class LteTimingAdvanceReader(private val css: CellSignalStrengthLte) : Function0<Any?> {
    override fun invoke(): Any? {
        return css.timingAdvance
    }
}
