/*
 * Exposes the LTE object's rsrp as a no-argument function, read on each call.
 */
package ch.dorlavo.speedtest.connection

import android.telephony.CellSignalStrengthLte

internal class LteRsrpReader(private val css: CellSignalStrengthLte) : Function0<Any?> {
    override fun invoke(): Any? {
        return css.rsrp
    }
}
