/*
 * Pairs the client's address info with the available servers and looks servers up by exact
 * hostname, port and testPorts.
 */
package ch.dorlavo.speedtest.library.data.services

data class ServerList(
    val clientAddressInfo: ClientAddressInfo,
    val serverList: List<Server>
) {
    fun findServer(hostname: String?, port: Int?, testPorts: String?): ch.dorlavo.speedtest.library.data.services.Server? {
        for (server in serverList) {
            // Unlike Server.equals, testPorts is compared even when port is null, and null matches
            // only null. The first match in list order wins.
            if (server.hostname == hostname && server.port == port && server.testPorts == testPorts) {
                return server
            }
        }
        return null
    }

}
