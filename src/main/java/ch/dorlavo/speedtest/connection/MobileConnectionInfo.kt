/*
 * Holds one mutable snapshot of a mobile connection. It has scalar cell fields, plus open-ended
 * maps that callers fill with SIM, identity, signal, config, location and service-state details.
 */
package ch.dorlavo.speedtest.connection

import java.io.Serializable

@Suppress("CanBeParameter", "MemberVisibilityCanBePrivate")
class MobileConnectionInfo : Serializable {
	/**
	 * Stays -1 until a caller stores a real time.
	 */
	var timestamp: Long = -1
	var registered: Boolean = false
	var subscriptionId: Int? = null

	val sim: MutableMap<String, Any?> = mutableMapOf()
	var connectionTechnology: MobileNetworkConnection? = null
	/**
	 * Derived on every read from connectionTechnology, with no backing field of its own.
	 */
	val connectionType: SimpleMobileNetworkConnection?
		get() = SimpleMobileNetworkConnection.byMobilNetworkConnection(this.connectionTechnology)
	var cid: Long? = null
	var mcc: Int? = null
	var mnc: Int? = null
	var operatorAlphaShort: String? = null
	var operatorAlphaLong: String? = null
	var cellConnectionStatus: CellConnectionStatus? = null
	val cellIdentity: MutableMap<String, Any?> = mutableMapOf()
	val cellSignalStrength: MutableMap<String, Any?> = mutableMapOf()
	val cellConfig: MutableMap<String, Any?> = mutableMapOf()
	val cellLocation: MutableMap<String, Any?> = mutableMapOf()
	val serviceState: MutableMap<String, Any?> = mutableMapOf()
	var level: Int? = null
	var asu: Int? = null
	var dbm: Int? = null
	/**
	 * Neighbouring cells reuse this same type, and toString reports only how many there are.
	 */
	var allCellInfo: MutableList<MobileConnectionInfo> = mutableListOf()

	override fun toString(): String {
		return "${this.connectionTechnology?.value ?: "--"}: cid=$cid mcc=$mcc mnc=$mnc operatorAlphaShort=$operatorAlphaShort operatorAlphaLong=$operatorAlphaLong level=$level asu=$asu dbm=$dbm - cellIdentity=$cellIdentity - cellSignalStrength=$cellSignalStrength - allCells=${allCellInfo.size}"
	}

	companion object {
		/**
		 * NR state codes come in int and string pairs, and the int values skip 0.
		 */
		const val NR_STATE_NONE = -1
		const val NR_STATE_RESTRICTED = 1
		const val NR_STATE_NOT_RESTRICTED = 2

		const val NR_STATE_CONNECTED = 3
		const val NR_STATE_NONE_STRING = "none"
		const val NR_STATE_RESTRICTED_STRING = "restricted"
		const val NR_STATE_NOT_RESTRICTED_STRING = "not restricted"

		const val NR_STATE_CONNECTED_STRING = "connected"

		/**
		 * Fixes the stream version used by Java serialization.
		 */
		private const val serialVersionUID = 1L
	}

}
