/*
 * Holds optional IPv4, IPv6 and interface strings, all null by default.
 */
package ch.dorlavo.speedtest.ping

internal data class IPData(
    val ipv4: String? = null,
    val ipv6: String? = null,
    val iface: String? = null
) {}
