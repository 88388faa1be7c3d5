/*
 * Checks whether a host accepts TCP connections on a port. The two Server-based entry points
 * reject a missing hostname, pick the port (a fixed one, or a random entry from the server's plain
 * or TLS test port list) and hand off to urlIsReachable. urlIsReachable resolves every address of
 * the name and tries them one after another. DNS failures and socket IOExceptions are logged and
 * reported as false instead of being thrown.
 */
package ch.dorlavo.speedtest.library.reachability

import ch.dorlavo.speedtest.library.data.services.Server
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.library.utils.createSpeedtestLogger
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory

object Reachability {

    val logger: SpeedtestLogger by lazy { createSpeedtestLogger(this) }

    /**
     * Tests if a server is reachable. A default port (80) will be tested.
     */
    @JvmStatic
    @JvmOverloads
    fun serverIsReachable(server: Server, port: Int = 80): Boolean = when {
        // Covers both null and the empty string; a blank hostname of spaces still goes on to the
        // DNS lookup.
        server.hostname.isNullOrEmpty() -> {
            logger.error("Can't check reachability of server: hostname is null or empty! $server")
            false
        }
        else -> urlIsReachable(server.hostname!!, port)
    }

    /**
     * Tests if a server is reachable. Will randomly use one of the TestPorts.
     */
    @JvmStatic
    @JvmOverloads
    fun randomServerTestPortIsReachable(server: Server, useTlsPortList: Boolean = false): Boolean {
        val hostname = server.hostname
        // The message is built only for the two failure branches, because a found port returns
        // directly out of the function.
        val message = when {
            hostname.isNullOrEmpty() -> "Can't check reachability of server: hostname is null or empty! "
            else -> {
                val httpPorts = when {
                    !useTlsPortList -> server.getTestPortList()
                    else -> server.getTestPortsTlsList()
                }
                // Returns null when the chosen port list is empty, which leads to the second error
                // message.
                val randomTestPort = httpPorts.randomOrNull()
                when {
                    // The hostname was checked as non-empty above; server.hostname is read again
                    // here.
                    randomTestPort != null -> return urlIsReachable(server.hostname!!, randomTestPort)
                    else -> "Can't check reachability of server: combined list of both port lists is empty! "
                }
            }
        }
        logger.error(message + server)
        return false
    }

    /**
     * Resolves the url and tries to open a TCP connection (5 s timeout) to any of its addresses.
     */
    @JvmStatic
    @JvmOverloads
    fun urlIsReachable(url: String, port: Int = 80): Boolean { return when {
        // Because any stops at the first address that connects, later addresses are not tried.
        // Each failing address can take up to the 5 s connect timeout, e.g. three silent addresses
        // can take about 15 s.
        try {
            InetAddress.getAllByName(url)
        } catch (e: UnknownHostException) {
            logger.warn("[$url] Url is unknown. Service is not reachable.")
            return false
        }.any { address ->
            logger.trace("Try to connect to $address:$port")
            try {
                SocketFactory.getDefault().createSocket().let { socket ->
                    socket.connect(
                        InetSocketAddress(address, port),
                        TimeUnit.SECONDS.toMillis(5).toInt()
                    )
                    // The socket is closed once it has connected, but isConnected keeps reporting
                    // true after close, so the check below still reflects the successful connect.
                    socket.also {
                        when {
                            socket.isConnected -> try {
                                socket.close()
                            } catch (e: IOException) {
                                logger.warn("Could not close socket.", e)
                            }
                            else -> null
                        }
                    }
                }.isConnected
            } catch (e: IOException) {
                // Connect timeouts are IOExceptions too and end up here, which counts this address
                // as unreachable and moves on to the next one.
                logger.warn("Could not connect to address $address")
                false
            }
        } -> true
        else -> false
    }
    }

}
