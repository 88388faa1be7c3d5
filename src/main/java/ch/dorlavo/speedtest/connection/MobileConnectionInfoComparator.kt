/*
 * Orders mobile connection entries by a text key taken from the SIM slot index, or from the mcc
 * and mnc when no slot is known.
 */
package ch.dorlavo.speedtest.connection

import ch.dorlavo.speedtest.speedtest_mobile.format

class MobileConnectionInfoComparator : Comparator<MobileConnectionInfo> {
    override fun compare(a: MobileConnectionInfo, b: MobileConnectionInfo): Int {
        // With no slot key, null mcc or mnc fall back to the literals "000" and "00".
        val aSim = if (!a.sim.isEmpty() && a.sim.containsKey("simSlotIndex")) 
                (a.sim["simSlotIndex"]).toString()
            else "${a.mcc?.format(3) ?: "000"}${a.mnc?.format(3) ?: "00"}"
        val bSim = if (!b.sim.isEmpty() && b.sim.containsKey("simSlotIndex"))
                (b.sim["simSlotIndex"]).toString()
            else "${b.mcc?.format(3) ?: "000"}${b.mnc?.format(3) ?: "00"}"
        // Keys compare as strings, so slot "10" sorts before "2".
        return compareValues(aSim, bSim)
    }
}
