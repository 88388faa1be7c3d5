package ch.dorlavo.speedtest.connection;

import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import java.util.List;

/**
 * Wraps creation of {@link InternalTelephonyCallback} instances and hands the callback out either
 * as {@code Object} or as {@link TelephonyCallback}.
 */
@RequiresApi(api = Build.VERSION_CODES.S)
public class InternalTelephonyCallbackHolder {

    /**
     * The field is typed as Object, so getAsTelephonyCallback() must check the type before
     * casting. Only the constructor assigns it, so it is non-null from then on.
     */
    private Object mInternalTelephonyCallback = null;

    /**
     * Constructs an instance of {@link InternalTelephonyCallbackHolder} holding a new
     * {@link InternalTelephonyCallback}.
     *
     * @param onSubscriptionIdChanged listener to the active data subscription id changed event.
     * @param onCellInfoChanged listener to the cell info changed event.
     * @param onCellLocationChanged listener to the cell location changed event.
     * @param onDisplayInfoChanged listener to the telephony display info changed event.
     * @param onSignalStrengthsChanged listener to the phone signal strength changed event.
     * @param onDataConnectionStateChanged listener to the data connection state (cellular)
     *                                     changed event.
     * @param onDataActivity listener to the telephony manager data activity state changed event.
     */
    public InternalTelephonyCallbackHolder(Consumer<Integer> onSubscriptionIdChanged, Consumer<List<CellInfo>> onCellInfoChanged, Consumer<CellLocation> onCellLocationChanged, Consumer<TelephonyDisplayInfo> onDisplayInfoChanged, Consumer<SignalStrength> onSignalStrengthsChanged, BiConsumer<Integer, Integer> onDataConnectionStateChanged, Consumer<Integer> onDataActivity) {
        // Each holder creates and owns exactly one new callback; the same instance is returned by
        // both getters.
        this.mInternalTelephonyCallback = new InternalTelephonyCallback(onSubscriptionIdChanged, onCellInfoChanged, onCellLocationChanged, onDisplayInfoChanged, onSignalStrengthsChanged, onDataConnectionStateChanged, onDataActivity);
    }

    /**
     * Check if the TelephonyCallback class can be found via its class name.
     *
     * @return '{@code true}' if the class 'android.telephony.TelephonyCallback' can be loaded, or
     *         '{@code false}' otherwise.
     */
    public static boolean checkClassPresence() {
        // Only Exception is caught, for example ClassNotFoundException where the class is absent.
        // Any Error thrown while loading or initialising still propagates.
        try {
            //noinspection ResultOfMethodCallIgnored
            Class.forName("android.telephony.TelephonyCallback");
            // This is reached only when the class loaded without an exception.
            return true;
        } catch (Exception exception) {
            // The failure is logged with its stack trace and then reported to the caller as false
            // rather than rethrown.
            Log.e(InternalTelephonyCallbackHolder.class.getName(), "Couldn't find class 'android.telephony.TelephonyCallback'!", exception);
        }
        return false;
    }

    /**
     * Returns this holder's internal reference to the callback.
     *
     * @return the held callback as 'Object'.
     */
    public Object getAsObject() {
        // This returns the same reference on every call, without any type check.
        return this.mInternalTelephonyCallback;
    }

    /**
     * Returns this holder's internal reference to the callback.
     *
     * @return the held callback as 'TelephonyCallback', or {@code null} if there is none.
     */
    public TelephonyCallback getAsTelephonyCallback() {
        // It yields null instead of throwing ClassCastException when the held object is not a
        // TelephonyCallback.
        if ((this.mInternalTelephonyCallback == null) || !(this.mInternalTelephonyCallback instanceof TelephonyCallback)) {
            return null;
        }
        return (TelephonyCallback) this.mInternalTelephonyCallback;
    }
}
