/*
 * Holds the client's external address details for Jackson. Unknown JSON fields are ignored, every
 * field is optional, and the JSON key "as" fills autonomousSystem.
 */
package ch.dorlavo.speedtest.library.data.services

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class ClientAddressInfo(
    val externalIp: String? = null,
    val externalHostname: String? = null,

    @JsonProperty("as")
    val autonomousSystem: String? = null,

    val isSme: Boolean? = null,
    val ispName: String? = null,
    val ispDomain: String? = null
)
