/*
 * Lists the result kinds; a Result subclass returns one of these from getResultType to identify
 * itself.
 */
package ch.dorlavo.speedtest.library.data;

public enum ResultType {
    TCP_DOWNLOAD_RESULT,
    TCP_UPLOAD_RESULT,
    TCP_RESPONSETIME_RESULT,
    TCP_FIRST_CONNECT_RESULT,
    ICMP_RESULT,
    DNS_RESULT,
    TRACEROUTE_RESULT,
    BUFFERBLOAT_RESULT,
    BUFFERBLOAT_PHASE_RESULT,
    IRTT_RESULT,
    NTP_RESULT;
}
