/*
 * Wraps an optional ClientAddressInfo, which is null when absent.
 */
package ch.dorlavo.speedtest.library.data.services

data class ClientAddressInfoRoot(
    val clientAddressInfo: ClientAddressInfo? = null
)
