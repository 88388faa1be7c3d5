/*
 * Exposes the CDMA object's asuLevel as a no-argument function, read anew on each call.
 */
package ch.dorlavo.speedtest.connection

import android.telephony.CellSignalStrengthCdma

internal class CdmaAsuLevelReader(private val css: CellSignalStrengthCdma) : Function0<Any?> {
    override fun invoke(): Any? {
        return css.asuLevel
    }
}
