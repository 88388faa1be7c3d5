/*
 * Extends TelephonyHelper for one subscription on a multi-SIM device. On construction it registers
 * a listener that tells the TelephonyChangeHandler whether this helper's subscription is still
 * active whenever the subscription set changes. Each cell-info update runs the base handling
 * first, then adds SubscriptionManager data to the sim map, gated by API level and
 * READ_PHONE_STATE, and reports the result. tearDown removes the listener before delegating to the
 * base class.
 */
package ch.dorlavo.speedtest.connection

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.CellInfo
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import ch.dorlavo.speedtest.speedtest_mobile.format
import ch.dorlavo.speedtest.speedtest_mobile.logE

@Suppress("CanBeParameter", "MemberVisibilityCanBePrivate")
@RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
internal class MultiSIMTelephonyHelper(
	private val context: Context,
	telephonyManager: TelephonyManager,
	private val subId: Int,
	subCount: Int,
	private val changeHandler: TelephonyChangeHandler
) : TelephonyHelper(context, telephonyManager, subId, subCount, changeHandler) {
					@RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
					private var mIcon: String? = null
	/**
	 * Null when the subscription service is unavailable, so every use goes through a safe call.
	 */
	private val mSubscriptionManager: SubscriptionManager? =
		context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
	@SuppressLint("NewApi", "MissingPermission")
	private val mListener = object : SubscriptionManager.OnSubscriptionsChangedListener() {
		@SuppressLint("MissingPermission", "NewApi")
		override fun onSubscriptionsChanged() {
			try {
				// Below API 23 the compat checker is used. Without the permission the callback
				// returns early and presence is not reported.
				val hasPermission = listOf(Manifest.permission.READ_PHONE_STATE).all {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
						ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
					else
						context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
				}
				if (!hasPermission) return
				var isPresent = false
				// Matches the base class subscriptionId. return@forEach only ends the current
				// lambda call, but once isPresent is true nothing resets it. A null list or null
				// manager leaves it false.
				mSubscriptionManager?.activeSubscriptionInfoList?.forEach {
					if (it.subscriptionId == this@MultiSIMTelephonyHelper.subscriptionId) {
						isPresent = true
						return@forEach
					}
				}
				changeHandler.onIsPresentChanged(this@MultiSIMTelephonyHelper, isPresent)
			} catch (e: Exception) {
				logE(e.message.toString(), e)
			}
		}
	}

	/**
	 * On API 31 and later the listener runs on the main executor. If that branch is skipped or
	 * throws, waitForMainThread stays false and the deprecated overload is used instead.
	 */
	init {
		var waitForMainThread = false
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mSubscriptionManager != null) {
				mSubscriptionManager!!.addOnSubscriptionsChangedListener(
					context.mainExecutor,
					mListener
				)
				waitForMainThread = true
			}
		} catch (e: Exception) {
			logE(e.message.toString(), e)
		}
		if (!waitForMainThread) mSubscriptionManager?.apply {
			@Suppress("DEPRECATION")
			addOnSubscriptionsChangedListener(mListener)
		}
	}

	@SuppressLint("NewApi", "MissingPermission")
	override fun handleOnCellInfoChanged(
		cellInfo: List<CellInfo>,
		triggerEvent: Boolean
	): MobileConnectionInfo {
		// The base result comes first. This override only adds sim entries and fires the callback.
		val connectionInfo = super.handleOnCellInfoChanged(cellInfo, triggerEvent)
		if (this.subscriptionId != null) {
			// The lookup is keyed by the constructor's subId. Missing permission or any exception
			// gives null, and then no sim entries are added here.
			val subscriptionInfo: SubscriptionInfo? = try {
				val hasPermission = listOf(Manifest.permission.READ_PHONE_STATE).all {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
						ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
					else
						context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
				}
				if (!hasPermission)
					null
				else
					mSubscriptionManager?.getActiveSubscriptionInfo(this@MultiSIMTelephonyHelper.subId)
			} catch (e: Exception) {
				logE(e.message.toString(), e)
				null
			}
			if (subscriptionInfo != null) {
				// Records the device-wide default subscription ids, which are identical across
				// helpers.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					connectionInfo.sim["default"] = SubscriptionManager.getDefaultSubscriptionId()

					connectionInfo.sim["defaultData"] = SubscriptionManager.getDefaultDataSubscriptionId()

					connectionInfo.sim["defaultVoice"] = SubscriptionManager.getDefaultVoiceSubscriptionId()

					connectionInfo.sim["defaultSms"] = SubscriptionManager.getDefaultSmsSubscriptionId()
				}

				if (this.mIcon != null) {
					connectionInfo.sim["icon"] = this.mIcon
				}

				connectionInfo.sim["carrierName"] = subscriptionInfo.carrierName
				connectionInfo.sim["countryIso"] = subscriptionInfo.countryIso
				// True only when dataRoaming equals DATA_ROAMING_ENABLE.
				connectionInfo.sim["isDataRoaming"] =
					(subscriptionInfo.dataRoaming == SubscriptionManager.DATA_ROAMING_ENABLE)
				connectionInfo.sim["displayName"] = subscriptionInfo.displayName
				connectionInfo.sim["iccId"] = subscriptionInfo.iccId
				connectionInfo.sim["iconTint"] = subscriptionInfo.iconTint
				connectionInfo.sim["number"] = subscriptionInfo.number
				connectionInfo.sim["simSlotIndex"] = subscriptionInfo.simSlotIndex
				connectionInfo.sim["subscriptionId"] = subscriptionInfo.subscriptionId

				// Each version-gated group has its own try, so a failure keeps the entries already
				// written and lets later groups run.
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
						connectionInfo.sim["isEmbedded"] = subscriptionInfo.isEmbedded
				} catch (e: Exception) {
					logE(e.message.toString(), e)
				}

				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						connectionInfo.sim["cardId"] = subscriptionInfo.cardId
						connectionInfo.sim["carrierId"] = subscriptionInfo.carrierId
						connectionInfo.sim["groupUuid"] = subscriptionInfo.groupUuid?.uuid
						connectionInfo.sim["mcc"] = subscriptionInfo.mccString
						connectionInfo.sim["mnc"] = subscriptionInfo.mncString
						connectionInfo.sim["subscriptionType"] =
							when (subscriptionInfo.subscriptionType) {
								SubscriptionManager.SUBSCRIPTION_TYPE_LOCAL_SIM -> "local"
								SubscriptionManager.SUBSCRIPTION_TYPE_REMOTE_SIM -> "remote"
								else -> null
							}
						connectionInfo.sim["isOpportunistic"] = subscriptionInfo.isOpportunistic
					}
				} catch (e: Exception) {
					logE(e.message.toString(), e)
				}

				try {
					// Before API 29, mcc and mnc come from the deprecated int getters and pass
					// through format(3) and format(2). From API 29 on, the string getters above
					// are used instead.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
						@Suppress("DEPRECATION")
						connectionInfo.sim["mcc"] = subscriptionInfo.mcc.format(3)

						@Suppress("DEPRECATION")
						connectionInfo.sim["mnc"] = subscriptionInfo.mnc.format(2)
					}
				} catch (e: Exception) {
					logE(e.message.toString(), e)
				}
			}
		}

		// Fires on every call, whatever triggerEvent is and whether or not sim data was added.
		this.changeHandler.onConnectionInfoChanged(this, connectionInfo)
		return connectionInfo
	}

	/**
	 * Falls back to the base value when there is no subscriptionId or no manager. Otherwise it
	 * asks SubscriptionManager about subId.
	 */
	override val isRoaming: Boolean?
		get() = if (this.subscriptionId == null)
			super.isRoaming
		else
			this.mSubscriptionManager?.isNetworkRoaming(this.subId) ?: super.isRoaming

	/**
	 * Removes the subscription listener, then runs the base teardown.
	 */
	override fun tearDown() {
		this.mSubscriptionManager?.removeOnSubscriptionsChangedListener(mListener)
		super.tearDown()
	}
}
