/*
 * Exposes the LTE object's dbm as a no-argument function, read on each call.
 */
package ch.dorlavo.speedtest.connection

import android.telephony.CellSignalStrengthLte

internal class LteDbmReader(private val css: CellSignalStrengthLte) : Function0<Any?> {
    override fun invoke(): Any? {
        return css.dbm
    }
}
