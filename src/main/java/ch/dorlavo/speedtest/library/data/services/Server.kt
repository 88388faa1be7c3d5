/*
 * Describes a test server read by Jackson, which ignores unknown fields and fills serverThreshold
 * from the key serverThreashold. Equality and hashing rest only on hostname, port and, when port
 * is set, testPorts, so equal servers may differ in every other field. The two list helpers turn
 * comma-separated port strings into integers.
 */
package ch.dorlavo.speedtest.library.data.services

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
open class Server(
    var name: String? = null,
    var hostname: String? = null,
    var isIpv4: Boolean? = null,
    var isIpv6: Boolean? = null,
    var ispName: List<String> = mutableListOf(),
    var ispAs: List<String> = mutableListOf(),
    var logo: String? = null,
    var port: Int? = null,
    var testPorts: String? = null,
    var testPortsTls: String? = null,
    var cgiPath: String? = null,
    var serverSpeed: Long? = null,

    @JsonProperty("serverThreashold")
    var serverThreshold: Double? = null,

    var city: String? = null,
    var country: String? = null,
    var countryCode: String? = null,

    var weighting: Int? = null,

    @JsonProperty("isDefault")
    var isDefault: Boolean? = null
) {

    // Compares only hostname, port and test ports
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means an instance of a subclass never equals a plain Server.
        if (javaClass != other?.javaClass) return false
        other as Server

        if (hostname == null) {
            if (other.hostname != null) return false
        } else if (hostname != other.hostname) return false
        // When both ports are null, testPorts is not compared, so hostname "h" with testPorts "1"
        // equals hostname "h" with testPorts "2".
        if (port == null) {
            if (other.port != null) return false
        } else {
            if (port != other.port) return false
            if (testPorts != other.testPorts) return false
        }

        return true
    }

    override fun hashCode(): Int {
        // Kotlin's hashCode on a null String? returns 0, so a null hostname still hashes.
        var result: Int = 31 + hostname.hashCode()
        result = 31 * result + port.hashCode()
        // This mirrors equals, which only compares testPorts when port is set.
        if (port != null) result = 31 * result + testPorts.hashCode()

        return result
    }

    fun getTestPortList(): List<Int> {
        val portList = mutableListOf<Int>()

        // A null string gives an empty list, and unparsable pieces are dropped: "8080,x,443" gives
        // [8080, 443], and " 443" with a space is dropped because toIntOrNull does not trim.
        val ports: List<String> = testPorts?.split(",") ?: return emptyList()
        for (port in ports) {
            val portInt = port.toIntOrNull()
            if (portInt != null) {
                portList.add(portInt)
            }

        }
        return portList
    }

    fun getTestPortsTlsList(): List<Int> {
        val portList = mutableListOf<Int>()

        // Same parsing as getTestPortList, applied to testPortsTls.
        val ports: List<String> = testPortsTls?.split(",") ?: return emptyList()
        for (port in ports) {
            val portInt = port.toIntOrNull()
            if (portInt != null) {
                portList.add(portInt)
            }

        }
        return portList
    }
}
