/*
 * Exposes the CDMA object's evdoEcio as a no-argument function, read anew on every invocation.
 */
package ch.dorlavo.speedtest.connection

import android.telephony.CellSignalStrengthCdma

internal class CdmaEvdoEcioReader(private val css: CellSignalStrengthCdma) : Function0<Any?> {
    override fun invoke(): Any? {
        return css.evdoEcio
    }
}
