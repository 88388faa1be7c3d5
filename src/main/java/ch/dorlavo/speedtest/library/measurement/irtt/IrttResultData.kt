/*
 * Holds the figures of one run as nullable fields, so any value may be absent: packet counts and
 * percentages sit beside six IrttResultStats summaries, and data-class equality compares all of
 * them.
 */
package ch.dorlavo.speedtest.library.measurement.irtt

data class IrttResultData(
    val packetsSent: Long?,
    val packetsReceived: Long?,
    val serverPacketsReceived: Long?,
    val packetLossPercent: Double?,
    val upstreamLossPercent: Double?,
    val downstreamLossPercent: Double?,
    val duplicatePercent: Double?,
    val latePacketsPercent: Double?,
    val rtt: IrttResultStats?,
    val sendDelay: IrttResultStats?,
    val receiveDelay: IrttResultStats?,
    val ipdvRoundTrip: IrttResultStats?,
    val ipdvSend: IrttResultStats?,
    val ipdvReceive: IrttResultStats?,
)
