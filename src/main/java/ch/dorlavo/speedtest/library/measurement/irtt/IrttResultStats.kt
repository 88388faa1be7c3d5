/*
 * Holds one set of summary figures as nullable Longs, each of which may be absent.
 */
package ch.dorlavo.speedtest.library.measurement.irtt

data class IrttResultStats(
    val total: Long?,
    val n: Long?,
    val min: Long?,
    val max: Long?,
    val mean: Long?,
    val median: Long?,
    val stddev: Long?,
    val variance: Long?,
)
