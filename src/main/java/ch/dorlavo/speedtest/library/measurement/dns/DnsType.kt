/*
 * Record types a DNS check can request, mapped to numeric codes when querying.
 */
package ch.dorlavo.speedtest.library.measurement.dns

enum class DnsType {
    A,
    AAAA,
    TXT,
    ANY
}
