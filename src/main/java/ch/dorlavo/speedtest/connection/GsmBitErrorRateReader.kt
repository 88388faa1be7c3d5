/*
 * Exposes the GSM object's bitErrorRate through a no-argument function, read anew on every
 * invocation.
 */
package ch.dorlavo.speedtest.connection

import android.telephony.CellSignalStrengthGsm

internal class GsmBitErrorRateReader(private val css: CellSignalStrengthGsm) : Function0<Any?> {
    override fun invoke(): Any? {
        return css.bitErrorRate
    }
}
