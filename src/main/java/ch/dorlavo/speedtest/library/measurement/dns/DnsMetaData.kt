/*
 * One answer record from a lookup; address is null except for A and AAAA.
 */
package ch.dorlavo.speedtest.library.measurement.dns

data class DnsMetaData (
    val hostname:String,
    val address:String?,
    val type:Int,
    val dClass:Int,
    val ttl:Long,
)
