/*
 * Sends network-state updates to Flutter over an optional MethodChannel and an optional EventSink.
 * Either one may be null, and that path is then skipped. Every change overload ignores its
 * argument and sends a fresh snapshot from createData, so the payload shows the state at the
 * moment the event fires.
 */
package ch.dorlavo.speedtest.connection

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

internal class InternalChangeHandler(
    private val createData: () -> Map<String, Any?>,
    private val mChannel: MethodChannel? = null,
    private val mEventSink: EventChannel.EventSink? = null,
) : ChangeHandler {

    override fun handleChange(change: BaseNetworkConnection?) = dispatchData()
    override fun handleChange(change: DataActivity)          = dispatchData()
    override fun handleChange(change: DataConnection)        = dispatchData()
    override fun handleChange(change: MobileConnectionInfo)  = dispatchData()
    override fun handleChange(change: MobileNetworkConnection?) = dispatchData()
    override fun handleChange(change: WifiConnectionInfo?)    = dispatchData()
    override fun handleAirplaneModeChange(active: Boolean)   = dispatchData()

    /**
     * Start and stop skip the snapshot. They send onStart or onStop with no arguments, plus an
     * event map typed UNKNOWN whose data is the string start or stop.
     */
    override fun handleStartStop(started: Boolean) {
        mChannel?.invokeMethod(if (started) "onStart" else "onStop", null)
        mEventSink?.success(mapOf(
            "ts"   to System.currentTimeMillis(),
            "type" to BaseNetworkConnection.UNKNOWN.value,
            "data" to if (started) "start" else "stop",
        ))
    }

    private fun dispatchData() {
        val data = createData()
        mChannel?.invokeMethod("onChange", data)
        mEventSink?.success(data)
    }
}
