/*
 * Exposes the CDMA object's evdoLevel through a no-argument function, read anew on every
 * invocation.
 */
package ch.dorlavo.speedtest.connection

import android.telephony.CellSignalStrengthCdma

internal class CdmaEvdoLevelReader(private val css: CellSignalStrengthCdma) : Function0<Any?> {
    override fun invoke(): Any? {
        return css.evdoLevel
    }
}
