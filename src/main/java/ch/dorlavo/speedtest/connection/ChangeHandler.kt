/*
 * Callback contract for start/stop, airplane-mode and connection-state updates, with one overload
 * per kind of change; some overloads accept null.
 */
package ch.dorlavo.speedtest.connection

interface ChangeHandler {

    fun handleStartStop(started: Boolean);

    fun handleAirplaneModeChange(active: Boolean)

    fun handleChange(change: DataActivity)

    fun handleChange(change: DataConnection)

    fun handleChange(change: BaseNetworkConnection?)

    fun handleChange(change: WifiConnectionInfo?)

    fun handleChange(change: MobileConnectionInfo)

    fun handleChange(change: MobileNetworkConnection?)
}
