/*
 * Holds DNS check settings: server, query name, repeat count, record type, timeout.
 */
package ch.dorlavo.speedtest.library.measurement.dns

data class DnsMeasurementConfig (
    val dnsServer:String,
    val dnsQueryHostname:String,
    val numChecks:Int = 1,
    val dnsType:DnsType = DnsType.A,
    val timeoutSec: Long = 10L
)
