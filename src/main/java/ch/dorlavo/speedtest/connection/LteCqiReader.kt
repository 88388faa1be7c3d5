/*
 * Exposes the LTE object's cqi as a no-argument function, read on each call.
 */
package ch.dorlavo.speedtest.connection

import android.telephony.CellSignalStrengthLte

internal class LteCqiReader(private val css: CellSignalStrengthLte) : Function0<Any?> {
    override fun invoke(): Any? {
        return css.cqi
    }
}
