/*
 * Tracks the radio state of one mobile subscription, or of the default one when no subscription id
 * is given, and turns Android telephony data into MobileConnectionInfo records. The constructor
 * registers for cell info, cell location, signal strength, display info and active data
 * subscription updates. Below API 31 it uses a PhoneStateListener, and from API 31 it uses a
 * TelephonyCallback holder. Each callback caches its value in a field and then may rebuild the
 * connection info. handleOnCellInfoChanged is the central builder: it picks the first registered
 * cell, fills one record for that cell and one record per visible cell through the per-technology
 * handlers, adds parsed ServiceState data and reports to the TelephonyChangeHandler. The cached
 * signal strength and cell location are shared by all handlers, and tearDown undoes the
 * registration made in init.
 */
package ch.dorlavo.speedtest.connection

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoTdscdma
import android.telephony.CellInfoWcdma
import android.telephony.CellLocation
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthTdscdma
import android.telephony.CellSignalStrengthWcdma
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import android.telephony.cdma.CdmaCellLocation
import android.telephony.gsm.GsmCellLocation
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import ch.dorlavo.speedtest.speedtest_mobile.adjustValue
import ch.dorlavo.speedtest.speedtest_mobile.format
import ch.dorlavo.speedtest.speedtest_mobile.logE
import ch.dorlavo.speedtest.speedtest_mobile.logI
import ch.dorlavo.speedtest.speedtest_mobile.logW
import ch.dorlavo.speedtest.speedtest_mobile.tryBlock
import ch.dorlavo.speedtest.speedtest_mobile.tryOrDefault
import ch.dorlavo.speedtest.speedtest_mobile.tryOrNull
import java.lang.reflect.InvocationTargetException
import java.util.Collections
import java.util.TreeSet

/**
 * Helper for one subscription, or for the default one when subId is null. subCount gates the
 * automatic allCellInfo refresh, and changeHandler receives every event this class reports. The
 * class is open so that createTelephonyHelper can hand back a MultiSIMTelephonyHelper in its
 * place.
 */
open class TelephonyHelper(
    private val context: Context,
    val telephonyManager: TelephonyManager,
    private val subId: Int?,
    private var subCount: Int,
    private val changeHandler: TelephonyChangeHandler,
) {

    companion object {

        @JvmStatic
        @SuppressLint("NewApi")
        fun createTelephonyHelper(
            context: Context,
            telephonyManager: TelephonyManager,
            subscriptionId: Int?,
            subscriptionCount: Int,
            changeHandler: TelephonyChangeHandler
        ): TelephonyHelper {
            // MultiSIMTelephonyHelper is chosen only when a subscription id is given and the
            // device runs API 22 or newer. A null id, or an older device, gets this base class
            // with the same arguments. Example: id 2 on API 30 yields MultiSIMTelephonyHelper,
            // while id 2 on API 21 yields TelephonyHelper.
            return if (subscriptionId != null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    MultiSIMTelephonyHelper(
                        context, telephonyManager, subscriptionId, subscriptionCount, changeHandler
                    )
                } else TelephonyHelper(
                    context, telephonyManager, subscriptionId, subscriptionCount, changeHandler
                )
            else TelephonyHelper(context, telephonyManager, subscriptionId, subscriptionCount, changeHandler)
        }
    }

    /**
     * Technology computed by the last handleOnCellInfoChanged run. getServiceStateData falls back
     * to it when called without a technology, and the CDMA handler also reads it. tearDown clears
     * it to null.
     */
    private var mConnectionTechnology: MobileNetworkConnection? = null

    /**
     * Last list delivered by the cell info callback. Only its nullness is read, in
     * checkPrerequisitesAndTriggerCellInfoChangeFromAllCellInfo. A null delivery therefore reopens
     * allCellInfo polling for a helper that is bound to a subscription.
     */
    private var mLastCellInfo: List<CellInfo>? = null
    /**
     * Latest aggregate strength from the callback. The legacy builder reads its values, and each
     * cell handler prefers it over telephonyManager.signalStrength when overlaying the per-cell
     * values.
     */
    private var mSignalStrength: SignalStrength? = null
    /**
     * Latest legacy cell location. It is filled by the callback, or lazily from TelephonyManager,
     * and its ids are merged into every handled record.
     */
    private var mCellLocation: CellLocation? = null
    /**
     * Set only by the display info callback. It decides the override branch of
     * mobileConnectionTechnology and stays null until the first delivery.
     */
    private var mTelephonyDisplayInfo: TelephonyDisplayInfo? = null
    /**
     * Set only by the active data subscription callback. It starts false, so isActive is false for
     * a bound subscription until that callback first arrives.
     */
    private var mIsActive = false

    /**
     * Kept so tearDown can pass the same listener instance to listen with LISTEN_NONE. These
     * fields must stay above init: Kotlin runs property initializers and init blocks in text
     * order, so a field with an initializer placed below init would reset what init assigned.
     */
    private var mListener: PhoneStateListener? = null

    /**
     * Registered from API 31 only. tearDown unregisters its asTelephonyCallback.
     */
    private var mCallbackHolder: InternalTelephonyCallbackHolder? = null

    val subscriptionId: Int?
        get() = subId

    /**
     * A helper without a subscription id counts as active regardless of any callback.
     */
    val isActive: Boolean
        get() = mIsActive || subscriptionId == null

    /**
     * Each read builds a fresh record, stamped with the current time, holding the mcc and mnc of
     * the network the device is registered on. simCardInfo does the same with the SIM operator's
     * codes, so the two records can differ while roaming.
     */
    val mobileNetworkInfo: MobileConnectionInfo
        get() = MobileConnectionInfo().apply {
            timestamp = System.currentTimeMillis()
            mcc = mobileCountryCode
            mnc = mobileNetworkCode
        }

    val simCardInfo: MobileConnectionInfo
        get() = MobileConnectionInfo().apply {
            timestamp = System.currentTimeMillis()
            mcc = simMobileCountryCode
            mnc = simMobileNetworkCode
        }

    /**
     * Each read re-runs the full mobileConnectionTechnology lookup, including the permission
     * check, and then maps the result through SimpleMobileNetworkConnection.
     */
    val mobileConnectionType: SimpleMobileNetworkConnection?
        get() = SimpleMobileNetworkConnection.byMobilNetworkConnection(mobileConnectionTechnology)

    /**
     * Resolves the technology in three steps. First, networkType is mapped to a
     * MobileNetworkConnection. On API 30 and above the latest TelephonyDisplayInfo may then
     * override it; otherwise, on API 29 and above, determine5G may refine it from the parsed
     * ServiceState. Without READ_PHONE_STATE the result is UNKNOWN. A networkType that
     * byMobileNetworkConnectionState cannot map returns null and skips both refinements.
     */
    val mobileConnectionTechnology: MobileNetworkConnection?
        get() {
            val unknown = MobileNetworkConnection.UNKNOWN
            return if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.READ_PHONE_STATE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                var connectionState: MobileNetworkConnection? =
                    MobileNetworkConnection.byMobileNetworkConnectionState(
                        networkType
                    )
                if (connectionState != null) {
                    // The override depends on mTelephonyDisplayInfo, which only the display info
                    // callback sets. Before the first delivery it is null, this block yields null,
                    // and the decision passes to the 5G check below.
                    val override = try {
                        when {
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                                val displayInfo = mTelephonyDisplayInfo
                                val oNetworkType = displayInfo?.overrideNetworkType
                                when (oNetworkType) {
                                    // Example: overrideNetworkType LTE_CA with networkType LTE
                                    // gives LTE_CA_O. OVERRIDE_NETWORK_TYPE_NONE, or no display
                                    // info yet, gives null.
                                    null, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE -> null
                                    TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO ->
                                        MobileNetworkConnection.LTE_AP_O
                                    TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA ->
                                        MobileNetworkConnection.LTE_CA_O
                                    TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA ->
                                        MobileNetworkConnection.NR_NSA_O
                                    else -> {
                                        // Before API 31 the mmWave override is compared under its
                                        // deprecated constant, and from API 31 under NR_ADVANCED;
                                        // both map to NR_A_O. Each comparison has its own try, so
                                        // an exception in the first still lets the second run.
                                        val advanced = try {
                                            @Suppress("DEPRECATION")
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && displayInfo?.overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE)
                                                MobileNetworkConnection.NR_A_O
                                            else null
                                        } catch (e: Exception) {
                                            ConnectionHelper.logE(e.message.toString(), e)
                                            null
                                        }
                                        advanced ?: try {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && displayInfo?.overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED)
                                                MobileNetworkConnection.NR_A_O
                                            else null
                                        } catch (e: Exception) {
                                            ConnectionHelper.logE(e.message.toString(), e)
                                            null
                                        }
                                    }
                                }
                            }
                            else -> null
                        }
                    } catch (e: Exception) {
                        ConnectionHelper.logE(e.message.toString(), e)
                        null
                    }
                    // A display override wins outright. Otherwise the ServiceState-based check can
                    // only upgrade a non-NR state, and any null result or caught exception keeps
                    // the mapped state.
                    connectionState = if (override != null) {
                        override
                    } else {
                        val fiveGConnection = try {
                            when {
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                                    getServiceStateAsString()?.toString()
                                    // A state that is already NR is kept as is. For other states,
                                    // determine5G may return NR_LTE or NR_LITE. Example: LTE with
                                    // nrState CONNECTED in the ServiceState text becomes NR_LTE,
                                    // while HSPA gets an empty service state map from
                                    // getServiceStateData and stays HSPA.
                                    if (MobileNetworkConnection.NR != connectionState) {
                                        determine5G(connectionState) ?: connectionState
                                    } else connectionState
                                }
                                else -> null
                            }
                        } catch (e: Exception) {
                            ConnectionHelper.logE(e.message.toString(), e)
                            null
                        }
                        // Don't overwrite
                        fiveGConnection ?: connectionState
                    }
                }
                // Either the refined state, the plain mapped state, or null when networkType had
                // no mapping.
                connectionState
            } else unknown
        }

    /**
     * Direct reads from TelephonyManager for the registered network and the SIM operator, with no
     * permission check or caching.
     */
    val networkCountryIso: String?
        get() = telephonyManager.networkCountryIso

    val simCountryIso: String?
        get() = telephonyManager.simCountryIso

    val networkOperatorName: String?
        get() = telephonyManager.networkOperatorName

    val simOperatorName: String?
        get() = telephonyManager.simOperatorName

    /**
     * networkOperator holds the MCC in its first three digits and the MNC in the rest, so "22801"
     * gives mcc 228 and mnc 1 after toInt. A null operator fails the !!, and a string shorter than
     * three characters fails substring. Both happen inside the tryOrDefault block, whose default
     * is -1, and calculateLacCgi later treats a negative code as missing.
     */
    val mobileCountryCode: Int
        get() = tryOrDefault(-1) { getNetworkOperator()!!.substring(0, 3).toInt() }

    val mobileNetworkCode: Int
        get() = tryOrDefault(-1) { getNetworkOperator()!!.substring(3).toInt() }

    /**
     * Same split applied to the SIM operator string: "310260" gives mcc 310 and mnc 260.
     */
    val simMobileCountryCode: Int
        get() = tryOrDefault(-1) { getSimOperator()!!.substring(0, 3).toInt() }

    val simMobileNetworkCode: Int
        get() = tryOrDefault(-1) { getSimOperator()!!.substring(3).toInt() }

    /**
     * Without READ_PHONE_STATE this returns NETWORK_TYPE_UNKNOWN without calling TelephonyManager.
     * From API 24 the data network type is used. The deprecated networkType is read only below API
     * 24, or when dataNetworkType throws, and that exception is logged first.
     */
    @get:SuppressLint("MissingPermission")
    val networkType: Int
        get() {
            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) return TelephonyManager.NETWORK_TYPE_UNKNOWN
            val dataNetworkType = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) telephonyManager.dataNetworkType else null
            } catch (e: Exception) {
                ConnectionHelper.logE(e.message.toString(), e)
                null
            }
            @Suppress("DEPRECATION")
            return dataNetworkType ?: telephonyManager.networkType
        }

    /**
     * Open so a subclass can answer per subscription. The base version reads the TelephonyManager
     * roaming flag as is.
     */
    open val isRoaming: Boolean?
        get() = telephonyManager.isNetworkRoaming

    /**
     * Exactly one registration mechanism runs per API level: the deprecated PhoneStateListener
     * below API 31, and the TelephonyCallback holder from API 31 when its dependencies are
     * present. Each block has its own try, so a failed registration is only logged. The object is
     * still built, but receives no updates.
     */
    init {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // Every override forwards to the internal handler shared with the API 31 path, so
                // both mechanisms update the same cache fields and trigger the same refreshes.
                mListener = object : PhoneStateListener() {
                    @RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
                    override fun onActiveDataSubscriptionIdChanged(subscriptionId: Int) {
                        internalOnActiveDataSubscriptionIdChanged(subscriptionId)
                    }

                    // The platform delivers a mutable list; it is handed on as a List and copied
                    // later in handleOnCellInfoChanged.
                    override fun onCellInfoChanged(cellInfo: MutableList<CellInfo>?) {
                        internalOnCellInfoChanged(cellInfo)
                    }

                    override fun onCellLocationChanged(location: CellLocation?) {
                        internalOnCellLocationChanged(location)
                    }

                    @RequiresApi(Build.VERSION_CODES.R)
                    override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
                        internalOnDisplayInfoChanged(telephonyDisplayInfo)
                    }

                    override fun onSignalStrengthsChanged(signalStrength: SignalStrength?) {
                        internalOnSignalStrengthsChanged(signalStrength)
                    }
                }
                // The mask always includes cell info, cell location and signal strength. The two
                // helper functions add the active data subscription flag from API 29 and the
                // display info flag from API 30, and contribute 0 below those levels so the OR
                // leaves the mask unchanged.
                @Suppress("DEPRECATION")
                telephonyManager.listen(
                    mListener, PhoneStateListener.LISTEN_CELL_INFO
                            or PhoneStateListener.LISTEN_CELL_LOCATION
                            or PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                            or getActiveSubscriptionChangeFlagOrZero()
                            or getDisplayInfoChangeFlagOrZero()
                )
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // check presence of dependencies of InternalTelephonyCallbackHolder class
                if (InternalTelephonyCallbackHolder.checkClassPresence()) {
                    // Bound references route the holder's events into the same internal handlers
                    // as the listener. The last two constructor arguments are passed as null.
                    mCallbackHolder = InternalTelephonyCallbackHolder(
                        this@TelephonyHelper::internalOnActiveDataSubscriptionIdChanged,
                        this@TelephonyHelper::internalOnCellInfoChanged,
                        this@TelephonyHelper::internalOnCellLocationChanged,
                        this@TelephonyHelper::internalOnDisplayInfoChanged,
                        this@TelephonyHelper::internalOnSignalStrengthsChanged,
                        null,
                        null
                    )
                    // mCallbackHolder was assigned just above, so the !! holds here. Registering
                    // on context.mainExecutor delivers the callbacks on the main thread. If
                    // registration throws, the holder stays set and tearDown still tries to
                    // unregister it, logging any failure.
                    telephonyManager.registerTelephonyCallback(
                        context.mainExecutor, mCallbackHolder!!.asTelephonyCallback
                    )
                }
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }

        // Logs the runtime class name, so a subclass instance shows its own name in the log.
        logI("Handle #init for ${this::class.simpleName} with subscription ID ${subscriptionId ?: "n/a"}")
    }

    /**
     * A helper without a subscription id treats every change as active. A bound helper is active
     * only when the new active data id equals its own. The handler is told on each delivery, even
     * when the flag did not change, and the cell info refresh is attempted afterwards.
     */
    private fun internalOnActiveDataSubscriptionIdChanged(subscriptionId: Int) {
        mIsActive = this.subscriptionId == null || this.subscriptionId == subscriptionId
        changeHandler.onIsActiveChanged(this, mIsActive)
        checkPrerequisitesAndTriggerCellInfoChangeFromAllCellInfo()
    }

    /**
     * Polls TelephonyManager.allCellInfo after a callback, but only while fewer than two
     * subscriptions are known and either no subscription is bound or no cell info list has arrived
     * yet. Example: subCount 1, subId 3 and mLastCellInfo non-null does nothing, and subCount 2
     * does nothing whatever the other values are. Both location permissions must be granted,
     * otherwise the method returns silently.
     */
    @SuppressLint("MissingPermission")
    private fun checkPrerequisitesAndTriggerCellInfoChangeFromAllCellInfo() {
        if ((subscriptionId == null || mLastCellInfo == null) && subCount < 2) {
            try {
                val hasPermissions = listOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ).all { permission ->
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
                    } else {
                        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                    }
                }
                if (!hasPermissions) return
                // A non-null list goes through handleOnCellInfoChanged, which reports only when
                // subscriptionId is null. handleOnCellInfoChanged always returns a record, so the
                // legacy builder runs only when allCellInfo itself is null, and that builder
                // reports its own result.
                telephonyManager.allCellInfo?.let {
                    handleOnCellInfoChanged(it)
                } ?: createMobileConnectionInfo()
            } catch (e: Exception) {
                ConnectionHelper.logE(e.message.toString(), e)
            }
        }
    }

    /**
     * Builds a record from the deprecated CellLocation and SignalStrength data when no CellInfo
     * list was available. Cell ids come from the cached or freshly read CellLocation, and signal
     * values come from the cached SignalStrength, chosen by the current technology.
     */
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    private fun createMobileConnectionInfo(): MobileConnectionInfo {
        logW("Creating MobileConnectionInfo from deprecated fallback function.")
        val connection = MobileConnectionInfo().apply {
            timestamp = System.currentTimeMillis()
            connectionTechnology = mobileConnectionTechnology
            mcc = mobileCountryCode
            mnc = mobileNetworkCode
        }

        // Extract important information from Cell Location last known
        if (mCellLocation == null) mCellLocation = telephonyManager.cellLocation
        // mCellLocation is read from TelephonyManager only when no callback has supplied it, and
        // the read value stays cached for later calls. The block performs the same merge as
        // addCellLocationData, written against connection because this builder has no
        // MobileConnectionInfo receiver.
        mCellLocation?.let {
            handleCellLocation(it, connection.mcc, connection.mnc) {
                connection.cellLocation.putAll(it)
                if (it.containsKey("psc")) connection.cellIdentity["psc"] = it["psc"]
                if (it["type"] == "CDMA") connection.cellIdentity.putAll(
                    it.filterKeys { key -> key != "type" })
            }
        }

        // Extract important information from Signal Strength last known
        if (mSignalStrength != null) {
            // The technology is re-evaluated here instead of reusing
            // connection.connectionTechnology, so the permission check and lookup run a second
            // time. Most legacy values come through fetchFromReflectedMethods, which returns null
            // when a getter is not among SignalStrength's public methods.
            when (mobileConnectionTechnology) {
                MobileNetworkConnection.LTE -> {
                    connection.apply {
                        asu = mSignalStrength?.fetchFromReflectedMethods("getLteAsuLevel")
                        dbm = mSignalStrength?.fetchFromReflectedMethods("getLteDbm")
                        level = mSignalStrength?.fetchFromReflectedMethods("getLteLevel")
                        cellSignalStrength["cqi"] =
                            mSignalStrength?.fetchFromReflectedMethods("getLteCqi")
                        cellSignalStrength["rsrp"] =
                            mSignalStrength?.fetchFromReflectedMethods("getLteRsrp")
                        cellSignalStrength["rsrq"] =
                            mSignalStrength?.fetchFromReflectedMethods("getLteRsrq")
                        cellSignalStrength["rssnr"] =
                            mSignalStrength?.fetchFromReflectedMethods("getLteRssnr")
                    }
                }
                MobileNetworkConnection.EVDO_0,
                MobileNetworkConnection.EVDO_A,
                MobileNetworkConnection.EVDO_B -> {
                    connection.apply {
                        dbm = mSignalStrength?.evdoDbm
                        asu = mSignalStrength?.fetchFromReflectedMethods("getEvdoAsuLevel")
                        level = mSignalStrength?.fetchFromReflectedMethods("getEvdoLevel")
                        cellSignalStrength["evdoEcio"] = mSignalStrength?.evdoEcio
                        cellSignalStrength["evdoSnr"] = mSignalStrength?.evdoSnr
                    }
                }
                // dBm is derived from the GSM ASU as 2 × ASU − 113. Example: ASU 15 gives 30 − 113
                // = −83 dBm. A null ASU leaves dbm null.
                MobileNetworkConnection.GPRS, MobileNetworkConnection.EDGE -> {
                    connection.apply {
                        asu =
                            mSignalStrength?.fetchFromReflectedMethods("getGsmAsuLevel")
                        dbm =
                            mSignalStrength?.fetchFromReflectedMethods("getGsmAsuLevel")?.let { (it * 2) - 113 }
                        level = mSignalStrength?.fetchFromReflectedMethods("getGsmLevel")
                        cellSignalStrength["gsmSignalBar"] =
                            mSignalStrength?.fetchFromReflectedMethods("getGsmSignalBar")
                    }
                }
                // The WCDMA family reads the generic dbm, asu and level getters rather than
                // technology-specific ones; the HSPA branch below does the same.
                MobileNetworkConnection.UMTS,
                MobileNetworkConnection.HSDPA,
                MobileNetworkConnection.HSUPA -> {
                    connection.apply {
                        dbm =
                            mSignalStrength?.fetchFromReflectedMethods("getDbm")
                        asu =
                            mSignalStrength?.fetchFromReflectedMethods("getAsuLevel")
                        level = mSignalStrength?.fetchFromReflectedMethods("getLevel")
                    }
                }
                MobileNetworkConnection.HSPA, MobileNetworkConnection.HSPAP -> {
                    connection.apply {
                        dbm = mSignalStrength?.fetchFromReflectedMethods("getDbm")
                        asu = mSignalStrength?.fetchFromReflectedMethods("getAsuLevel")
                        level = mSignalStrength?.fetchFromReflectedMethods("getLevel")
                    }
                }
                // CDMA takes dBm and Ec/Io from public SignalStrength getters, and only ASU and
                // level through reflection.
                MobileNetworkConnection.CDMA -> {
                    connection.apply {
                        dbm = mSignalStrength?.cdmaDbm
                        asu = mSignalStrength?.fetchFromReflectedMethods("getCdmaAsuLevel")
                        level = mSignalStrength?.fetchFromReflectedMethods("getCdmaLevel")
                        cellSignalStrength["cdmaEcio"] =
                            mSignalStrength?.cdmaEcio
                    }
                }
                else -> {
                    connection.apply {
                        // Any other technology, including null and the NR variants, is read as
                        // GSM: ASU from gsmSignalStrength and the rest through reflection.
                        // mSignalStrength was checked non-null by the enclosing if.
                        asu = mSignalStrength!!.gsmSignalStrength
                        dbm =
                            mSignalStrength?.fetchFromReflectedMethods("getGsmDbm")
                        level = mSignalStrength?.fetchFromReflectedMethods("getGsmLevel")
                        cellSignalStrength["gsmSignalBar"] =
                            mSignalStrength?.fetchFromReflectedMethods("getGsmSignalBar")
                    }
                }
            }
        }

        // If TelephonyManager now returns a cell info list, the result built from it replaces
        // everything above and is returned without any event, because triggerEvent is false. Only
        // without such a list is the legacy record reported to the handler and returned.
        telephonyManager.allCellInfo?.let {
            return handleOnCellInfoChanged(it, triggerEvent = false)
        }

        changeHandler.onConnectionInfoChanged(this, connection)
        return connection
    }

    /**
     * Raw operator strings that the mcc and mnc getters above split by position.
     */
    private fun getNetworkOperator(): String? = telephonyManager.networkOperator
    private fun getSimOperator(): String? = telephonyManager.simOperator

    /**
     * The delivery is stored first so that the prerequisite check sees it. A null list clears the
     * stored value and falls back to polling allCellInfo; a non-null list is processed directly
     * and reported only when no subscription is bound.
     */
    private fun internalOnCellInfoChanged(cellInfo: List<CellInfo>?) {
        mLastCellInfo = cellInfo
        if (cellInfo == null) checkPrerequisitesAndTriggerCellInfoChangeFromAllCellInfo()
        cellInfo?.let { handleOnCellInfoChanged(it) }
    }

    /**
     * The handler hears only non-null locations, but the field takes the value either way. A null
     * therefore clears the cached location, and the next handleOnCellInfoChanged re-reads it from
     * TelephonyManager.
     */
    private fun internalOnCellLocationChanged(location: CellLocation?) {
        location?.let {
            changeHandler.onCellLocationChanged(
                this@TelephonyHelper, location
            )
        }
        mCellLocation = location
        checkPrerequisitesAndTriggerCellInfoChangeFromAllCellInfo()
    }

    /**
     * Only caches the display info for the next mobileConnectionTechnology read and attempts the
     * refresh; no handler event of its own is sent.
     */
    private fun internalOnDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
        mTelephonyDisplayInfo = telephonyDisplayInfo
        checkPrerequisitesAndTriggerCellInfoChangeFromAllCellInfo()
    }

    /**
     * Same pattern as the location callback: notify on non-null, cache whatever arrived, then
     * attempt the refresh so the new strength can overlay the cell values.
     */
    private fun internalOnSignalStrengthsChanged(signalStrength: SignalStrength?) {
        signalStrength?.let {
            changeHandler.onSignalStrengthsChanged(
                this@TelephonyHelper, it
            )
        }
        mSignalStrength = signalStrength
        checkPrerequisitesAndTriggerCellInfoChangeFromAllCellInfo()
    }

    /**
     * From API 28, the parsed ServiceState map for the record's technology is merged into its
     * serviceState map. That map is empty unless the technology is LTE or in the NR family and all
     * three permissions are granted.
     */
    @SuppressLint("MissingPermission")
    private fun processServiceStateIfPossible(connectionInfo: MobileConnectionInfo) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                connectionInfo.serviceState.putAll(getServiceStateData(connectionInfo.connectionTechnology))
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
    }

    /**
     * A null record is ignored. The registered flag is copied before dispatch. CellInfoTdscdma and
     * CellInfoNr are tested only from API 29, where those classes exist. Any type that is not
     * handled is logged by class and leaves the record with only its registered flag.
     */
    @SuppressLint("NewApi")
    private fun handleCellInfo(
        connectionInfo: MobileConnectionInfo?, cell: CellInfo
    ) {
        if (connectionInfo == null) return
        connectionInfo.registered = cell.isRegistered
        when {
            cell is CellInfoGsm -> connectionInfo.handleCellInfoGsm(cell)
            cell is CellInfoCdma -> connectionInfo.handleCellInfoCdma(cell)
            cell is CellInfoWcdma -> connectionInfo.handleCellInfoWcdma(cell)
            cell is CellInfoLte -> connectionInfo.handleCellInfoLte(cell)
            else -> {
                var handled = false
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (cell is CellInfoTdscdma) {
                            connectionInfo.handleCellInfoTdscdma(cell)
                            handled = true
                        } else if (cell is CellInfoNr) {
                            connectionInfo.handleCellInfoNr(cell)
                            handled = true
                        }
                    }
                } catch (e: Exception) {
                    ConnectionHelper.logE(e.message.toString(), e)
                }
                if (!handled) logI("Unknown and unhandled CellInfo type: ${cell::class}")
            }
        }
    }

    /**
     * NR record. Connection status is set from API 28, and the technology becomes NR only if the
     * record has none yet. Then come the identity ids and the 36-bit NCGI, and the cell's signal
     * values. After that, any NR entries of the latest SignalStrength are overlaid, and the cached
     * cell location ids are merged last.
     */
    @SuppressLint("NewApi", "MissingPermission")
    private fun MobileConnectionInfo.handleCellInfoNr(cell: CellInfoNr) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cellConnectionStatus =
                    CellConnectionStatus.fromCellConnectionStatus(cell.cellConnectionStatus)
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        // The primary record built in handleOnCellInfoChanged already carries the live technology.
        // This default therefore applies to the per-cell records in allCellInfo, and to a primary
        // record whose technology lookup gave null.
        if (connectionTechnology == null) connectionTechnology = MobileNetworkConnection.NR
        // CellInfoNr declares its identity and strength with the generic base types, so they are
        // cast to the NR subtypes to reach the NR getters.
        val connection = cell.cellIdentity as CellIdentityNr
        val signalStrength = cell.cellSignalStrength as CellSignalStrengthNr
        cellIdentity["type"] = "NR"
        cellSignalStrength["type"] = "NR"
        // NCI is a 36 bit value, larger values are invalid
        cid = connection.nci.run { if (this > 68719476735L) null else this }
        mcc = connection.mccString?.toIntOrNull()
        mnc = connection.mncString?.toIntOrNull()
        operatorAlphaShort = cell.cellIdentity.operatorAlphaShort?.toString()
        operatorAlphaLong = cell.cellIdentity.operatorAlphaLong?.toString()
        cellIdentity["pci"] = connection.pci
        cellIdentity["tac"] = connection.tac
        // Int.MAX_VALUE and Long.MAX_VALUE are the platform's markers for an unavailable TAC or
        // NCI, so no TAI or NCGI is built from them.
        if (Int.MAX_VALUE != connection.tac && Long.MAX_VALUE != connection.nci) {
            // calculateLacCgi returns null when mcc or mnc is missing or negative, and then tai
            // and ncgi stay unset. Example: mccString "228" and mncString "01" give mcc 228 and
            // mnc 1 before this call.
            calculateLacCgi(mcc, mnc, connection.tac, connection.nci, SpanType.BIT36)?.let {
                cellIdentity["tai"] = it.first
                cellIdentity["ncgi"] = it.second
            }
        }
        cellIdentity["nrarfcn"] = connection.nrarfcn
        asu = signalStrength.asuLevel
        level = signalStrength.level
        dbm = signalStrength.dbm
        cellSignalStrength["csiRsrp"] = signalStrength.csiRsrp
        cellSignalStrength["csiRsrq"] = signalStrength.csiRsrq
        cellSignalStrength["csiSinr"] = signalStrength.csiSinr
        cellSignalStrength["ssRsrp"] = signalStrength.ssRsrp
        cellSignalStrength["ssRsrq"] = signalStrength.ssRsrq
        cellSignalStrength["ssSinr"] = signalStrength.ssSinr
        // The callback's SignalStrength is preferred. Only when none is cached is
        // TelephonyManager.signalStrength read, which exists from API 28. cellSignalStrengths
        // needs API 29, so below that level the cell's own values stand.
        val lastSignalStrength = mSignalStrength ?: try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) telephonyManager.signalStrength else null
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
            null
        }
        try {
            if (lastSignalStrength != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Each NR entry in the aggregate strength is passed to adjustValue together with
                // the value currently in the record, and the result replaces that value. With
                // several NR entries, they are applied one after another in list order.
                lastSignalStrength.cellSignalStrengths.filterIsInstance<CellSignalStrengthNr>().forEach { signal ->
                    asu = asu.adjustValue { signal.asuLevel }
                    level = level.adjustValue { signal.level }
                    dbm = dbm.adjustValue { signal.dbm }
                    cellSignalStrength["csiRsrp"] = cellSignalStrength["csiRsrp"].adjustValue { signal.csiRsrp }
                    cellSignalStrength["csiRsrq"] = cellSignalStrength["csiRsrq"].adjustValue { signal.csiRsrq }
                    cellSignalStrength["csiSinr"] = cellSignalStrength["csiSinr"].adjustValue { signal.csiSinr }
                    cellSignalStrength["ssRsrp"] = cellSignalStrength["ssRsrp"].adjustValue { signal.ssRsrp }
                    cellSignalStrength["ssRsrq"] = cellSignalStrength["ssRsrq"].adjustValue { signal.ssRsrq }
                    cellSignalStrength["ssSinr"] = cellSignalStrength["ssSinr"].adjustValue { signal.ssSinr }
                }
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        // Location ids are merged last, after mcc and mnc are known, because handleCellLocation
        // needs them to build the GSM LAI and CGI.
        mCellLocation?.let {
            handleCellLocation(it, mcc, mnc) { addCellLocationData(it) }
        }
    }

    /**
     * CDMA record whose cid is the base station id. CellIdentityCdma carries no mcc or mnc: below
     * API 29 they come from this helper's network operator string, and from API 29 they are not
     * set here. The network, system and position ids are stored under the same keys that a
     * CdmaCellLocation later overwrites through addCellLocationData.
     */
    @SuppressLint("NewApi", "MissingPermission")
    private fun MobileConnectionInfo.handleCellInfoCdma(cell: CellInfoCdma) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cellConnectionStatus =
                    CellConnectionStatus.fromCellConnectionStatus(cell.cellConnectionStatus)
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        if (connectionTechnology == null) connectionTechnology = MobileNetworkConnection.CDMA
        cid = cell.cellIdentity.basestationId.toLong()
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                mcc = mobileCountryCode
                mnc = mobileNetworkCode
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                operatorAlphaShort = cell.cellIdentity.operatorAlphaShort?.toString()
                operatorAlphaLong = cell.cellIdentity.operatorAlphaLong?.toString()
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        cellIdentity["type"] = "CDMA"
        cellSignalStrength["type"] = "CDMA"
        cellIdentity["networkId"] = cell.cellIdentity.networkId
        cellIdentity["systemId"] = cell.cellIdentity.systemId
        cellIdentity["latitude"] = cell.cellIdentity.latitude
        cellIdentity["longitude"] = cell.cellIdentity.longitude
        asu = cell.cellSignalStrength.asuLevel
        level = cell.cellSignalStrength.level
        dbm = cell.cellSignalStrength.dbm
        cellSignalStrength["cdmaDbm"] = cell.cellSignalStrength.cdmaDbm
        cellSignalStrength["cdmaEcio"] = cell.cellSignalStrength.cdmaEcio
        cellSignalStrength["cdmaLevel"] = cell.cellSignalStrength.cdmaLevel
        cellSignalStrength["evdoDbm"] = cell.cellSignalStrength.evdoDbm
        cellSignalStrength["evdoEcio"] = cell.cellSignalStrength.evdoEcio
        cellSignalStrength["evdoLevel"] = cell.cellSignalStrength.evdoLevel
        cellSignalStrength["evdoSnr"] = cell.cellSignalStrength.evdoSnr
        if (mConnectionTechnology == MobileNetworkConnection.EVDO_0 || mConnectionTechnology == MobileNetworkConnection.EVDO_A || mConnectionTechnology == MobileNetworkConnection.EVDO_B) {
            cellSignalStrength["evdoEcio"] = cell.cellSignalStrength.evdoEcio
            cellSignalStrength["evdoSnr"] = cell.cellSignalStrength.evdoSnr
        } else {
            cellSignalStrength["cdmaEcio"] = cell.cellSignalStrength.cdmaEcio
        }
        val lastSignalStrength = mSignalStrength ?: try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) telephonyManager.signalStrength else null
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
            null
        }
        try {
            if (lastSignalStrength != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Same overlay as the NR handler, restricted to CellSignalStrengthCdma entries and
                // covering both the CDMA and EVDO values.
                lastSignalStrength.cellSignalStrengths.filterIsInstance<CellSignalStrengthCdma>().forEach { signal ->
                    asu = asu.adjustValue { signal.asuLevel }
                    level = level.adjustValue { signal.level }
                    dbm = dbm.adjustValue { signal.dbm }
                    cellSignalStrength["cdmaDbm"] = cellSignalStrength["cdmaDbm"].adjustValue { signal.cdmaDbm }
                    cellSignalStrength["cdmaEcio"] = cellSignalStrength["cdmaEcio"].adjustValue { signal.cdmaEcio }
                    cellSignalStrength["cdmaLevel"] = cellSignalStrength["cdmaLevel"].adjustValue { signal.cdmaLevel }
                    cellSignalStrength["evdoDbm"] = cellSignalStrength["evdoDbm"].adjustValue { signal.evdoDbm }
                    cellSignalStrength["evdoEcio"] = cellSignalStrength["evdoEcio"].adjustValue { signal.evdoEcio }
                    cellSignalStrength["evdoLevel"] = cellSignalStrength["evdoLevel"].adjustValue { signal.evdoLevel }
                    cellSignalStrength["evdoSnr"] = cellSignalStrength["evdoSnr"].adjustValue { signal.evdoSnr }
                }
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        mCellLocation?.let {
            handleCellLocation(it, mcc, mnc) { addCellLocationData(it) }
        }
    }

    /**
     * GSM record. Below API 29 mcc and mnc come from the deprecated int getters; from API 29 they
     * come from the string getters, which also provide the operator names. Only one of the two
     * blocks runs on a given device.
     */
    @SuppressLint("NewApi", "MissingPermission")
    private fun MobileConnectionInfo.handleCellInfoGsm(cell: CellInfoGsm) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cellConnectionStatus =
                    CellConnectionStatus.fromCellConnectionStatus(cell.cellConnectionStatus)
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        if (connectionTechnology == null) connectionTechnology = MobileNetworkConnection.GSM
        cid = cell.cellIdentity.cid.toLong()
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                mcc = cell.cellIdentity.mcc
                @Suppress("DEPRECATION")
                mnc = cell.cellIdentity.mnc
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mcc = cell.cellIdentity.mccString?.toIntOrNull()
                mnc = cell.cellIdentity.mncString?.toIntOrNull()
                operatorAlphaShort = cell.cellIdentity.operatorAlphaShort?.toString()
                operatorAlphaLong = cell.cellIdentity.operatorAlphaLong?.toString()
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        cellIdentity["type"] = "GSM"
        cellSignalStrength["type"] = "GSM"
        cellIdentity["lac"] = cell.cellIdentity.lac
        // The LAI and CGI are computed after cid, mcc and mnc are set, because the extension reads
        // them from the record. A lac of Int.MAX_VALUE marks it as unavailable and is skipped.
        if (Int.MAX_VALUE != cell.cellIdentity.lac) calculateLacCgi(cell.cellIdentity.lac)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // arfcn and bsic exist from API 24, timing advance from API 26, and bit error rate
                // and mobileNetworkOperator from API 29. Each read has its own try, so one failure
                // leaves the other values in place.
                cellIdentity["arfcn"] = cell.cellIdentity.arfcn
                cellIdentity["bsic"] = cell.cellIdentity.bsic
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cellIdentity["mobileNetworkOperator"] = cell.cellIdentity.mobileNetworkOperator
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        level = cell.cellSignalStrength.level
        asu = cell.cellSignalStrength.asuLevel
        dbm = cell.cellSignalStrength.dbm
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cellSignalStrength["timingAdvance"] = cell.cellSignalStrength.timingAdvance
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cellSignalStrength["bitErrorRate"] = cell.cellSignalStrength.bitErrorRate
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        val lastSignalStrength = mSignalStrength ?: try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) telephonyManager.signalStrength else null
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
            null
        }
        try {
            if (lastSignalStrength != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Overlays only CellSignalStrengthGsm entries. Timing advance and bit error rate
                // go through adjustValue even when the cell did not set them below API 26 or 29.
                lastSignalStrength.cellSignalStrengths.filterIsInstance<CellSignalStrengthGsm>().forEach { signal ->
                    asu = asu.adjustValue { signal.asuLevel }
                    level = level.adjustValue { signal.level }
                    dbm = dbm.adjustValue { signal.dbm }
                    cellSignalStrength["timingAdvance"] = cellSignalStrength["timingAdvance"].adjustValue { signal.timingAdvance }
                    cellSignalStrength["bitErrorRate"] = cellSignalStrength["bitErrorRate"].adjustValue { signal.bitErrorRate }
                }
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        mCellLocation?.let {
            handleCellLocation(it, mcc, mnc) { addCellLocationData(it) }
        }
    }

    /**
     * LTE record. cid is the cell identity ci, and TAI and ECGI use BIT28 padding. On top of the
     * usual identity and strength it stores the EN-DC availability flag in cellConfig, read from a
     * config object that is not part of the public API.
     */
    @SuppressLint("NewApi", "MissingPermission")
    private fun MobileConnectionInfo.handleCellInfoLte(cellInfoLte: CellInfoLte) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cellConnectionStatus =
                    CellConnectionStatus.fromCellConnectionStatus(cellInfoLte.cellConnectionStatus)
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        if (connectionTechnology == null) connectionTechnology = MobileNetworkConnection.LTE
        cid = cellInfoLte.cellIdentity.ci.toLong()
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                mcc = cellInfoLte.cellIdentity.mcc
                @Suppress("DEPRECATION")
                mnc = cellInfoLte.cellIdentity.mnc
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mcc = cellInfoLte.cellIdentity.mccString?.toIntOrNull()
                mnc = cellInfoLte.cellIdentity.mncString?.toIntOrNull()
                operatorAlphaShort = cellInfoLte.cellIdentity.operatorAlphaShort?.toString()
                operatorAlphaLong = cellInfoLte.cellIdentity.operatorAlphaLong?.toString()
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        cellIdentity["type"] = "LTE"
        cellSignalStrength["type"] = "LTE"
        cellIdentity["ci"] = cellInfoLte.cellIdentity.ci
        cellIdentity["pci"] = cellInfoLte.cellIdentity.pci
        cellIdentity["tac"] = cellInfoLte.cellIdentity.tac
        // An unavailable TAC (Int.MAX_VALUE) skips TAI and ECGI. Otherwise they are built from
        // mcc, mnc, TAC and ci with BIT28 padding, and they stay unset when mcc or mnc is missing.
        if (Int.MAX_VALUE != cellInfoLte.cellIdentity.tac)
            calculateLacCgi(
                mcc,
                mnc,
                cellInfoLte.cellIdentity.tac,
                cellInfoLte.cellIdentity.ci.toLong(),
                SpanType.BIT28
            )?.let {
                cellIdentity["tai"] = it.first
                cellIdentity["ecgi"] = it.second
            }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cellIdentity["earfcn"] = cellInfoLte.cellIdentity.earfcn
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cellIdentity["bandwidth"] = cellInfoLte.cellIdentity.bandwidth
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cellIdentity["mobileNetworkOperator"] = cellInfoLte.cellIdentity.mobileNetworkOperator
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        // Read the hidden cell config via reflection, falling back to the string representation
        val cellInfoClass = cellInfoLte.javaClass
        // getCellConfig is not public API. Candidates are narrowed by name and an object (non-
        // primitive) return type, and the first one is used with a warning when there are several.
        val configCandidates = cellInfoClass.declaredMethods
            .filter { it.name == "getCellConfig" }
            .filter { Any::class.java.isAssignableFrom(it.returnType) }
        // declaredMethods lists only methods declared on the runtime class itself, not inherited
        // ones. Accessibility is switched on only around the invoke and then restored to its
        // earlier value, and each of the three steps goes through tryBlock or tryOrNull rather
        // than a direct call.
        val cellConfigObject: Any? = if (configCandidates.isEmpty()) null else {
            if (configCandidates.size > 1) cellInfoLte.logW(
                "Multiple candidates found for ${cellInfoClass.name}#getCellConfig. Picking the first match!"
            )
            val method = configCandidates.first()
            val accessible = method.isAccessible
            method.tryBlock { it.isAccessible = true }
            val result = method.tryOrNull { invoke(cellInfoLte) }
            method.tryBlock { it.isAccessible = accessible }
            result
        }
        val endcAvailable: Boolean? = cellConfigObject?.let { config ->
            val configClass = config.javaClass
            // The field must be declared on the config's own class with type java.lang.Boolean
            // (Boolean::class.javaObjectType). A primitive boolean field has a different Class and
            // does not match, so any matched field fits the Boolean? cast below.
            val fieldCandidates = configClass.declaredFields
                .filter { it.name == "isEndcAvailable" }
                .filter { it.type == Boolean::class.javaObjectType }
            val value: Any? = if (fieldCandidates.isEmpty()) null else {
                if (fieldCandidates.size > 1) config.logW(
                    "Multiple candidates found for ${configClass.name}#isEndcAvailable. Picking the first match!"
                )
                val field = fieldCandidates.first()
                val accessible = field.isAccessible
                field.tryBlock { it.isAccessible = true }
                val result = field.tryOrNull { get(config) }
                field.tryBlock { it.isAccessible = accessible }
                result
            }
            value as Boolean?
        }
        // When reflection gives no value, the flag is parsed from CellInfoLte.toString(). Example:
        // text like "isEndcAvailable = true," yields "true", which toBooleanStrict turns into
        // true. A value followed by neither a space nor a comma does not match, and null is
        // stored. toBooleanStrict throws on anything but exactly "true" or "false", which is why
        // it runs inside tryOrNull.
        cellConfig["isEndcAvailable"] = endcAvailable
            ?: Regex("isEndcAvailable ?= ?(\\w+)[ ,]").find(cellInfoLte.toString())?.groupValues
                ?.get(1)?.tryOrNull { toBooleanStrict() }
        asu = cellInfoLte.cellSignalStrength.asuLevel
        level = cellInfoLte.cellSignalStrength.level
        dbm = cellInfoLte.cellSignalStrength.dbm
        // Timing advance is read without a version check, while cqi, rsrp, rsrq and rssnr wait for
        // API 26 and rssi for API 29.
        cellSignalStrength["timingAdvance"] = cellInfoLte.cellSignalStrength.timingAdvance
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cellSignalStrength["cqi"] = cellInfoLte.cellSignalStrength.cqi
                cellSignalStrength["rsrp"] = cellInfoLte.cellSignalStrength.rsrp
                cellSignalStrength["rsrq"] = cellInfoLte.cellSignalStrength.rsrq
                cellSignalStrength["rssnr"] = cellInfoLte.cellSignalStrength.rssnr
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cellSignalStrength["rssi"] = cellInfoLte.cellSignalStrength.rssi
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        val lastSignalStrength = mSignalStrength ?: try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) telephonyManager.signalStrength else null
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
            null
        }
        try {
            if (lastSignalStrength != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Overlays only CellSignalStrengthLte entries, covering every LTE key stored
                // above.
                lastSignalStrength.cellSignalStrengths.filterIsInstance<CellSignalStrengthLte>().forEach { signal ->
                    asu = asu.adjustValue { signal.asuLevel }
                    level = level.adjustValue { signal.level }
                    dbm = dbm.adjustValue { signal.dbm }
                    cellSignalStrength["timingAdvance"] = cellSignalStrength["timingAdvance"].adjustValue { signal.timingAdvance }
                    cellSignalStrength["cqi"] = cellSignalStrength["cqi"].adjustValue { signal.cqi }
                    cellSignalStrength["rsrp"] = cellSignalStrength["rsrp"].adjustValue { signal.rsrp }
                    cellSignalStrength["rsrq"] = cellSignalStrength["rsrq"].adjustValue { signal.rsrq }
                    cellSignalStrength["rssnr"] = cellSignalStrength["rssnr"].adjustValue { signal.rssnr }
                    cellSignalStrength["rssi"] = cellSignalStrength["rssi"].adjustValue { signal.rssi }
                }
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        mCellLocation?.let {
            handleCellLocation(it, mcc, mnc) { addCellLocationData(it) }
        }
    }

    /**
     * UMTS record. The technology defaults to UMTS for per-cell records. Besides lac and its LAI
     * and CGI, it stores the primary scrambling code, which a GsmCellLocation's psc later
     * overwrites in cellIdentity.
     */
    @SuppressLint("NewApi", "MissingPermission")
    private fun MobileConnectionInfo.handleCellInfoWcdma(cell: CellInfoWcdma) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cellConnectionStatus =
                    CellConnectionStatus.fromCellConnectionStatus(cell.cellConnectionStatus)
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        if (connectionTechnology == null) connectionTechnology = MobileNetworkConnection.UMTS
        cid = cell.cellIdentity.cid.toLong()
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                mcc = cell.cellIdentity.mcc
                @Suppress("DEPRECATION")
                mnc = cell.cellIdentity.mnc
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mcc = cell.cellIdentity.mccString?.toIntOrNull()
                mnc = cell.cellIdentity.mncString?.toIntOrNull()
                operatorAlphaShort = cell.cellIdentity.operatorAlphaShort?.toString()
                operatorAlphaLong = cell.cellIdentity.operatorAlphaLong?.toString()
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        cellIdentity["type"] = "UMTS"
        cellSignalStrength["type"] = "UMTS"
        cellIdentity["lac"] = cell.cellIdentity.lac
        if (Int.MAX_VALUE != cell.cellIdentity.lac) calculateLacCgi(cell.cellIdentity.lac)
        // psc is read without a version check; uarfcn waits for API 24 and mobileNetworkOperator
        // for API 29.
        cellIdentity["psc"] = cell.cellIdentity.psc
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cellIdentity["uarfcn"] = cell.cellIdentity.uarfcn
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cellIdentity["mobileNetworkOperator"] = cell.cellIdentity.mobileNetworkOperator
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        asu = cell.cellSignalStrength.asuLevel
        level = cell.cellSignalStrength.level
        dbm = cell.cellSignalStrength.dbm
        val lastSignalStrength = mSignalStrength ?: try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) telephonyManager.signalStrength else null
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
            null
        }
        try {
            if (lastSignalStrength != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Only level, asu and dbm are overlaid for WCDMA entries; no technology-specific
                // keys are stored for this type.
                lastSignalStrength.cellSignalStrengths.filterIsInstance<CellSignalStrengthWcdma>()
                    .forEach { signal ->
                        asu = asu.adjustValue { signal.asuLevel }
                        level = level.adjustValue { signal.level }
                        dbm = dbm.adjustValue { signal.dbm }
                    }
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        mCellLocation?.let {
            handleCellLocation(it, mcc, mnc) {
                addCellLocationData(it)
            }
        }
    }

    /**
     * TD-SCDMA record. handleCellInfo dispatches here only from API 29. Below API 29 mcc and mnc
     * would come from the network operator string, as in the CDMA handler. From API 29 all
     * identity keys, including lac and its LAI and CGI, are filled inside one try.
     */
    @SuppressLint("NewApi", "MissingPermission")
    private fun MobileConnectionInfo.handleCellInfoTdscdma(cellInfoTdscdma: CellInfoTdscdma) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cellConnectionStatus =
                    CellConnectionStatus.fromCellConnectionStatus(cellInfoTdscdma.cellConnectionStatus)
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        if (connectionTechnology == null) connectionTechnology = MobileNetworkConnection.TD_SCDMA
        cid = cellInfoTdscdma.cellIdentity.cid.toLong()
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                mcc = mobileCountryCode
                mnc = mobileNetworkCode
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mcc = cellInfoTdscdma.cellIdentity.mccString?.toIntOrNull()
                mnc = cellInfoTdscdma.cellIdentity.mncString?.toIntOrNull()
                operatorAlphaShort = cellInfoTdscdma.cellIdentity.operatorAlphaShort?.toString()
                operatorAlphaLong = cellInfoTdscdma.cellIdentity.operatorAlphaLong?.toString()
                cellIdentity["cpid"] = cellInfoTdscdma.cellIdentity.cpid
                cellIdentity["lac"] = cellInfoTdscdma.cellIdentity.lac
                // cid, mcc and mnc were set above, so the extension can compute the LAI and CGI
                // from this lac.
                if (Int.MAX_VALUE != cellInfoTdscdma.cellIdentity.lac) calculateLacCgi(cellInfoTdscdma.cellIdentity.lac)
                cellIdentity["uarfcn"] = cellInfoTdscdma.cellIdentity.uarfcn
                cellIdentity["mobileNetworkOperator"] = cellInfoTdscdma.cellIdentity.mobileNetworkOperator
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        cellIdentity["type"] = "TD-SCDMA"
        cellSignalStrength["type"] = "TD-SCDMA"
        asu = cellInfoTdscdma.cellSignalStrength.asuLevel
        level = cellInfoTdscdma.cellSignalStrength.level
        dbm = cellInfoTdscdma.cellSignalStrength.dbm
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // rscp is the only technology-specific strength value stored for TD-SCDMA, and the
                // overlay below updates it from CellSignalStrengthTdscdma entries.
                cellSignalStrength["rscp"] = cellInfoTdscdma.cellSignalStrength.rscp
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        val lastSignalStrength = mSignalStrength ?: try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) telephonyManager.signalStrength else null
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
            null
        }
        try {
            if (lastSignalStrength != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                lastSignalStrength.cellSignalStrengths.filterIsInstance<CellSignalStrengthTdscdma>().forEach { signal ->
                    asu = asu.adjustValue { signal.asuLevel }
                    level = level.adjustValue { signal.level }
                    dbm = dbm.adjustValue { signal.dbm }
                    cellSignalStrength["rscp"] = cellSignalStrength["rscp"].adjustValue { signal.rscp }
                }
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        mCellLocation?.let {
            handleCellLocation(it, mcc, mnc) { addCellLocationData(it) }
        }
    }

    @SuppressLint("InlinedApi")
    private fun getActiveSubscriptionChangeFlagOrZero(): Int {
        // Returns LISTEN_ACTIVE_DATA_SUBSCRIPTION_ID_CHANGE from API 29 and 0 otherwise, so the
        // mask built in init is unchanged on older devices. A thrown exception is logged and also
        // yields 0.
        var flag = 0
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                flag = PhoneStateListener.LISTEN_ACTIVE_DATA_SUBSCRIPTION_ID_CHANGE
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        return flag
    }

    /**
     * Returns the display info change flag on API 30 and above, otherwise 0.
     */
    @SuppressLint("InlinedApi")
    private fun getDisplayInfoChangeFlagOrZero(): Int {
        var flag = 0
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                flag = PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        return flag
    }

    /**
     * Returns the ServiceState object itself. It returns null when fine location, coarse location
     * or READ_PHONE_STATE is missing, or when the read throws.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @SuppressLint("MissingPermission")
    private fun getServiceStateAsString(): ServiceState? =
        try {
            val hasPermissions = listOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE
            ).all { permission ->
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
                } else {
                    context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                }
            }
            if (hasPermissions) telephonyManager.serviceState else null
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
            null
        }

    /**
     * Hands the location's ids to block: GSM/UMTS lac, cid and psc (-1 when unknown) with the LAI
     * and CGI, CDMA base station, network and system ids and position under handleCellInfoCdma's
     * keys.
     */
    @Suppress("DEPRECATION")
    private fun handleCellLocation(location: CellLocation, mcc: Int?, mnc: Int?, block: (Map<String, Any?>) -> Unit) {
        when (location) {
            is GsmCellLocation -> block(mutableMapOf<String, Any?>(
                "type" to "GSM", "lac" to location.lac, "cid" to location.cid, "psc" to location.psc
            ).apply {
                // GsmCellLocation reports -1 for an unknown lac or cid, so the LAI and CGI are
                // built only when both are non-negative, with BIT16 padding for the cid. A
                // CellLocation of any other subtype matches no branch, and block is not called.
                if (location.lac >= 0 && location.cid >= 0) calculateLacCgi(mcc, mnc, location.lac, location.cid.toLong(), SpanType.BIT16)?.let {
                    this["lai"] = it.first
                    this["cgi"] = it.second
                }
            })
            is CdmaCellLocation -> block(mapOf(
                "type" to "CDMA", "basestationId" to location.baseStationId, "networkId" to location.networkId,
                "systemId" to location.systemId, "latitude" to location.baseStationLatitude, "longitude" to location.baseStationLongitude
            ))
        }
    }

    /**
     * LAI and CGI of a GSM, UMTS or TD-SCDMA cell from its own mcc, mnc and cid.
     */
    private fun MobileConnectionInfo.calculateLacCgi(lac: Int) {
        // The span follows the record's technology, using UNKNOWN when none is set. Without a cid
        // the function returns before computing anything, which is why each handler sets cid
        // before calling it.
        val span = SpanType.byConnectionTech(connectionTechnology ?: MobileNetworkConnection.UNKNOWN)
        calculateLacCgi(mcc, mnc, lac, cid ?: return, span)?.let {
            cellIdentity["lai"] = it.first
            cellIdentity["cgi"] = it.second
        }
    }

    /**
     * The area id (LAI or TAI: mcc, mnc, area code) and the cell id (CGI, ECGI or NCGI: the area id
     * and the cell id zero-padded to the span's width), in decimal. Null without mcc or mnc. For
     * example 228, 1, 1234, 98765 and BIT28 give ("228011234", "228011234000098765").
     */
    private fun calculateLacCgi(mcc: Int?, mnc: Int?, areaCode: Int, cellId: Long, span: SpanType): Pair<String, String>? {
        // The -1 default from an operator string that cannot be parsed ends here as a null result.
        // The same happens with a null mcc or mnc from an unparseable mccString or mncString.
        if (mcc == null || mnc == null || mcc < 0 || mnc < 0) return null
        val area = mcc.format(3) + mnc.format(2) + areaCode
        return Pair(area, area + cellId.format(span.leadingZeros))
    }

    /**
     * Any record merged with a GsmCellLocation gets that location's psc in cellIdentity, whatever
     * the record's own technology. For a CdmaCellLocation, its ids overwrite the CDMA handler's
     * networkId, systemId, latitude and longitude keys and add basestationId.
     */
    private fun MobileConnectionInfo.addCellLocationData(it: Map<String, Any?>) {
        cellLocation.putAll(it)
        if (it.containsKey("psc")) cellIdentity["psc"] = it["psc"]
        if (it["type"] == "CDMA") cellIdentity.putAll(it.filterKeys { key -> key != "type" })
    }

    @SuppressLint("MissingPermission", "NewApi")
    fun getServiceStateData(mobileConnection: MobileNetworkConnection? = null): Map<String, Any> {
        return try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return emptyMap()
            val forceConnection =
                mobileConnection ?: mConnectionTechnology ?: return emptyMap()

            // Each key maps to a list with one entry per regex match, and the whole text is kept
            // under "raw". Example: text containing "nrState=CONNECTED, nsaState = 5," gives
            // nrState ["CONNECTED"] and nsaState [5]. A key with no match maps to an empty list
            // rather than being absent.
            when (forceConnection) {
                MobileNetworkConnection.LTE,
                MobileNetworkConnection.NR,
                MobileNetworkConnection.NR_LTE,
                MobileNetworkConnection.NR_LITE -> try {
                    val hasPermissions = listOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE
                    ).all { permission ->
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
                        } else {
                            context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                        }
                    }
                    // Missing permissions give null here, which the elvis after the outer try
                    // turns into an empty map.
                    if (!hasPermissions) null
                    // Parse the values out of the string representation of the service state
                    else telephonyManager.serviceState?.toString()?.let { raw ->
                        mapOf(
                            "carrierAggregation" to Regex("[iI]sUsingCarrierAggregation ?= ?(\\w+)[ ,]").findAll(raw)
                                .toList().flatMap { match ->
                                    match.destructured.toList().map { it.tryOrNull { toBooleanStrict() } }
                                },
                            "nrState" to Regex("nrState ?= ?(\\w+)[ ,}]").findAll(raw)
                                .toList().flatMap { match ->
                                    match.destructured.toList().map { it.tryOrNull { this } }
                                },
                            "nsaState" to Regex("nsaState ?= ?(\\w+)[ ,}]").findAll(raw)
                                .toList().flatMap { match ->
                                    match.destructured.toList().map { it.tryOrNull { toInt() } }
                                },
                            "isNrAvailable" to Regex("isNrAvailable ?= ?(\\w+)[ ,]").findAll(raw)
                                .toList().flatMap { match ->
                                    match.destructured.toList().map { it.tryOrNull { toBooleanStrict() } }
                                },
                            "accessNetworkTechnologies" to Regex("accessNetworkTechnology ?= ?(\\w+)[ ,]").findAll(raw)
                                .toList().flatMap { match ->
                                    match.destructured.toList().map { it.tryOrNull { this } }
                                },
                            "raw" to raw
                        )
                    } ?: emptyMap()
                } catch (e: Exception) {
                    ConnectionHelper.logE(e.message.toString(), e)
                    null
                } ?: emptyMap()
                else -> emptyMap()
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
            emptyMap()
        }
    }

    /**
     * Reads only the nsaState and nrState lists, and the first rule wins: text with both nsaState
     * 5 and nsaState 2 gives NR_LTE. Elvis binds tighter than ||, so each missing list counts as
     * false on its own. Example: nrState ["NOT_RESTRICTED"] with no nsaState gives NR_LITE, and an
     * empty map gives null.
     */
    private fun determine5G(connectionTechnology: MobileNetworkConnection? = null): MobileNetworkConnection? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getServiceStateData(connectionTechnology).let { data ->
                    when {
                        (data["nsaState"] as? List<*>)?.contains(5)
                            ?: false || (data["nrState"] as? List<*>)?.contains("CONNECTED")
                            ?: false -> MobileNetworkConnection.NR_LTE
                        (data["nsaState"] as? List<*>)?.contains(2)
                            ?: false || (data["nrState"] as? List<*>)?.contains("NOT_RESTRICTED")
                            ?: false -> MobileNetworkConnection.NR_LITE
                        else -> null
                    }
                }
            } else {
                null
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
            null
        }
    }

    /**
     * Returns null below API 26 or when the service state map is empty. Otherwise it returns
     * whether any parsed carrierAggregation flag is true: [false, true] gives true, and an empty
     * list gives false.
     */
    @SuppressLint("NewApi")
    private fun usingCarrierAggregation(connectionTechnology: MobileNetworkConnection? = null): Boolean? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getServiceStateData(connectionTechnology).let { data ->
                    when {
                        data.isNotEmpty() -> (data["carrierAggregation"] as? List<*>)?.contains(true)
                        else -> null
                    }
                }
            } else {
                null
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
            null
        }
    }

    /**
     * Searches SignalStrength's public methods, inherited ones included, and invokes the first
     * whose name is in the given set, casting the result to Int. Names that are not found give
     * null. Reflection failures are logged and also give null, while any other exception,
     * including a failed cast, propagates to the caller.
     */
    private fun SignalStrength.fetchFromReflectedMethods(vararg methodNames: String): Int? {
        if (methodNames.isEmpty()) return null
        // With several names, which getter runs depends on the order returned by getMethods, not
        // on the order of the arguments.
        val methodNameSet = TreeSet<String>().apply {
            Collections.addAll(this, *methodNames)
        }
        try {
            val signalStrengthClass = SignalStrength::class.java
            val methods = signalStrengthClass.methods
            for (method in methods) {
                if (methodNameSet.contains(method.name)) {
                    return method.invoke(this) as Int
                }
            }
        } catch (e: Exception) {
            when (e) {
                is SecurityException, is IllegalArgumentException, is IllegalAccessException, is InvocationTargetException -> {
                    this@TelephonyHelper.logW(e.message ?: "Caught unhandled $e", e)
                }
                else -> throw e
            }
        }
        return null
    }

    /**
     * Clears the cached strength, location, cell info list and technology. It then unregisters
     * with the mechanism init used for this API level: LISTEN_NONE on the stored listener below
     * API 31, and unregisterTelephonyCallback for the holder from API 31. Each step has its own
     * try.
     */
    open fun tearDown() {
        logI("Handle #tearDown for ${this::class.simpleName} with subscription ID ${subscriptionId ?: "n/a"}")
        mSignalStrength = null
        mCellLocation = null
        mLastCellInfo = null
        mConnectionTechnology = null
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                @Suppress("DEPRECATION")
                telephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE)
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) mCallbackHolder?.let {
                telephonyManager.unregisterTelephonyCallback(it.asTelephonyCallback)
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
    }

    /**
     * Builds a primary record from the first registered cell and one record per cell in the list.
     * Example: cells [LTE registered, LTE neighbour, GSM neighbour] give a primary LTE record plus
     * three entries in allCellInfo, so the registered cell appears both as the primary record and
     * as the first entry. With no registered cell, the primary record keeps only technology,
     * timestamp and service state.
     */
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    open fun handleOnCellInfoChanged(cellInfo: List<CellInfo>, triggerEvent: Boolean = true): MobileConnectionInfo {
        // The list is copied so that later changes to the caller's mutable list do not affect this
        // iteration.
        val cells = cellInfo.toList()
        val currentCellInfo = cells.firstOrNull { it.isRegistered }
        // The shared technology field is updated before the handlers run, so getServiceStateData
        // and the CDMA handler see the current value.
        mConnectionTechnology = mobileConnectionTechnology
        val connectionInfo =
            MobileConnectionInfo().apply { connectionTechnology = mConnectionTechnology }
        // A location fetched here, with both location permissions, stays cached, and the handlers
        // below merge its ids into every record.
        mCellLocation = mCellLocation ?: try {
            val hasPermissions = listOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ).all { permission ->
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
                } else {
                    context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                }
            }
            if (hasPermissions) telephonyManager.cellLocation else null
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
            null
        }
        if (currentCellInfo != null) handleCellInfo(connectionInfo, currentCellInfo)
        // Each cell gets a fresh record with its own timestamp and no preset technology, so the
        // handler's default technology for that cell type applies.
        cells.forEach {
            val cellConnectionInfo = MobileConnectionInfo()
                .apply { timestamp = System.currentTimeMillis() }
            handleCellInfo(cellConnectionInfo, it)
            connectionInfo.allCellInfo.add(cellConnectionInfo)
        }
        connectionInfo.timestamp = System.currentTimeMillis()
        // The service state is parsed using the primary record's technology, which is why the
        // timestamp and technology are set before this step.
        processServiceStateIfPossible(connectionInfo)
        // A helper bound to a subscription never reports from this method, so the return value is
        // its only output. createMobileConnectionInfo passes triggerEvent false to suppress the
        // event as well.
        if (subscriptionId == null && triggerEvent) changeHandler.onConnectionInfoChanged(
            this, connectionInfo
        )
        return connectionInfo
    }

    /**
     * Changing the count moves the gate in
     * checkPrerequisitesAndTriggerCellInfoChangeFromAllCellInfo. Going from 1 to 2, for example,
     * stops all further allCellInfo polling from callbacks.
     */
    fun updateSubscriptionCount(subCount: Int) {
        this.subCount = subCount
    }
}
