package ch.dorlavo.speedtest.connection

import ch.dorlavo.speedtest.connection.MobileNetworkConnection.NR
import ch.dorlavo.speedtest.connection.MobileNetworkConnection.UMTS

/*
Bit spans with the number of leading zeros used for padding.
*/
internal enum class SpanType(val leadingZeros: Int) {
    ZERO(0),
    BIT16(5),
    BIT28(9),
    BIT36(11);

    companion object {
        /**
         * Depends on declaration order. Techs up to UMTS get BIT16, those before NR get BIT28, and
         * NR and later get BIT36.
         */
        fun byConnectionTech(tech: MobileNetworkConnection): SpanType {
            return if (tech.ordinal <= UMTS.ordinal) BIT16 else if (tech.ordinal < NR.ordinal) BIT28 else BIT36
        }
    }
}
