package ch.dorlavo.speedtest.connection;

import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import java.util.List;

/**
 * {@link TelephonyCallback} implementing several listener interfaces, forwarding each event to
 * the matching consumer if one was given.
 */
@RequiresApi(api = Build.VERSION_CODES.S)
public class InternalTelephonyCallback extends TelephonyCallback implements TelephonyCallback.ActiveDataSubscriptionIdListener, TelephonyCallback.SignalStrengthsListener, TelephonyCallback.CellLocationListener, TelephonyCallback.CellInfoListener, TelephonyCallback.DisplayInfoListener, TelephonyCallback.DataConnectionStateListener, TelephonyCallback.DataActivityListener {

    /**
     * Every consumer may be null, and its event is then silently dropped, so callers pass only the
     * listeners they need. The fields are final, so the set of forwarded events is fixed at
     * construction.
     */
    private final Consumer<Integer> onSubscriptionIdChanged;

    private final Consumer<List<CellInfo>> onCellInfoChanged;

    private final Consumer<CellLocation> onCellLocationChanged;

    private final Consumer<TelephonyDisplayInfo> onDisplayInfoChanged;

    private final Consumer<SignalStrength> onSignalStrengthsChanged;

    /**
     * This receives the connection state first and the network type second, in the order the
     * platform passes them.
     */
    private final BiConsumer<Integer, Integer> onDataConnectionStateChanged;

    private final Consumer<Integer> onDataActivity;

    /**
     * @param onSubscriptionIdChanged listener to the active data subscription id changed event.
     * @param onCellInfoChanged listener to the cell info changed event.
     * @param onCellLocationChanged listener to the cell location changed event.
     * @param onDisplayInfoChanged listener to the telephony display info changed event.
     * @param onSignalStrengthsChanged listener to the phone signal strength changed event.
     * @param onDataConnectionStateChanged listener to the data connection state (cellular)
     *                                     changed event.
     * @param onDataActivity listener to the telephony manager data activity state changed event.
     */
    public InternalTelephonyCallback(Consumer<Integer> onSubscriptionIdChanged, Consumer<List<CellInfo>> onCellInfoChanged, Consumer<CellLocation> onCellLocationChanged, Consumer<TelephonyDisplayInfo> onDisplayInfoChanged, Consumer<SignalStrength> onSignalStrengthsChanged, BiConsumer<Integer, Integer> onDataConnectionStateChanged, Consumer<Integer> onDataActivity) {
        // The consumers are stored exactly as given, without wrapping or checking; a null here
        // simply disables that event.
        this.onSubscriptionIdChanged = onSubscriptionIdChanged;
        this.onCellInfoChanged = onCellInfoChanged;
        this.onCellLocationChanged = onCellLocationChanged;
        this.onDisplayInfoChanged = onDisplayInfoChanged;
        this.onSignalStrengthsChanged = onSignalStrengthsChanged;
        this.onDataConnectionStateChanged = onDataConnectionStateChanged;
        this.onDataActivity = onDataActivity;
    }

    /**
     * Consumers run on whatever thread invokes this callback. Nothing here synchronises, so any
     * shared state they touch must guard itself.
     */
    @Override
    public void onActiveDataSubscriptionIdChanged(int subId) {
        // A missing consumer makes the event a no-op instead of a NullPointerException.
        if (this.onSubscriptionIdChanged == null) {
            return;
        }
        // The primitive id is boxed to Integer because the Consumer is generic.
        this.onSubscriptionIdChanged.accept(subId);
    }

    @Override
    public void onCellInfoChanged(@NonNull List<CellInfo> cellInfo) {
        if (this.onCellInfoChanged == null) {
            return;
        }
        // The list object received is handed on as is; this method makes no copy.
        this.onCellInfoChanged.accept(cellInfo);
    }

    @Override
    public void onCellLocationChanged(@NonNull CellLocation location) {
        if (this.onCellLocationChanged == null) {
            return;
        }
        this.onCellLocationChanged.accept(location);
    }

    @Override
    public void onDataActivity(int direction) {
        if (this.onDataActivity == null) {
            return;
        }
        // The direction int is boxed and forwarded unchanged, with no mapping of its value.
        this.onDataActivity.accept(direction);
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        if (this.onDataConnectionStateChanged == null) {
            return;
        }
        // Both ints are boxed and forwarded in the order received.
        this.onDataConnectionStateChanged.accept(state, networkType);
    }

    @Override
    public void onDisplayInfoChanged(@NonNull TelephonyDisplayInfo telephonyDisplayInfo) {
        if (this.onDisplayInfoChanged == null) {
            return;
        }
        this.onDisplayInfoChanged.accept(telephonyDisplayInfo);
    }

    @Override
    public void onSignalStrengthsChanged(@NonNull SignalStrength signalStrength) {
        if (this.onSignalStrengthsChanged == null) {
            return;
        }
        this.onSignalStrengthsChanged.accept(signalStrength);
    }
}
