package ch.dorlavo.speedtest.connection

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.PowerManager

/**
 * Keeps the screen on during a measurement, as the native version's TestService does: acquiring
 * again releases the held lock first, so at most one lock is held.
 */
class WakeLockHelper(activity: Activity) {
    private val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
    private var wakeLock: PowerManager.WakeLock? = null

    val isWakeLockAcquired: Boolean
        get() = wakeLock?.isHeld == true

    @Suppress("DEPRECATION")
    @SuppressLint("WakelockTimeout")
    fun acquireWakeLock(acquire: Boolean) {
        wakeLock?.takeIf { it.isHeld }?.release()
        if (acquire) wakeLock = powerManager.newWakeLock(
            PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.SCREEN_DIM_WAKE_LOCK,
            WakeLockHelper::class.java.simpleName
        ).apply { acquire() }
    }
}
