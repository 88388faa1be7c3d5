/*
 * Exposes the CDMA object's evdoDbm as a no-argument function, read on each call.
 */
package ch.dorlavo.speedtest.connection

import android.telephony.CellSignalStrengthCdma

internal class CdmaEvdoDbmReader(private val css: CellSignalStrengthCdma) : Function0<Any?> {
    override fun invoke(): Any? {
        return css.evdoDbm
    }
}
