package ch.dorlavo.speedtest.speedtest_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** In the Dart side's place: starts MainActivity under FlutterApp and talks to its plugins over the messenger. */
public final class DartSide {
  public static final String PREFIX = "ch.dorlavo.speedtest.flutterapp/";
  /** The permissions that FlutterConnectionPlugin checks and requests. */
  public static final String[] ALL = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
      Manifest.permission.ACCESS_WIFI_STATE};
  public final ActivityController<MainActivity> controller;
  public final BinaryMessenger messenger;
  /** The plugins' invokeMethod calls: channel name, method, arguments. */
  public final List<Object[]> callbacks = new CopyOnWriteArrayList<>();

  private DartSide(ActivityController<MainActivity> controller) {
    this.controller = controller;
    messenger = controller.get().getFlutterEngine().getDartExecutor();
    for (String channel : new String[] {"connection", "measurement", "fallbackLocation"}) {
      messenger.setDartMethodCallHandler(PREFIX + channel, (call, result) -> callbacks.add(new Object[] {channel, call.method, call.arguments}));
    }
  }

  public static DartSide start(String... grantedPermissions) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grantedPermissions);
    return new DartSide(Robolectric.buildActivity(MainActivity.class).setup());
  }

  /**
   * An active SIM subscription (MCC 228, MNC 01), set before start; its cells are set after start with
   * ShadowTelephonyManager.setAllCellInfo. This works around two limits of Robolectric's shadows: createForSubscriptionId
   * gives null unless a manager was set for the id (so ConnectionHelper builds no helper), and registerTelephonyCallback
   * calls the first callbacks at once, inside TelephonyHelper's constructor, before MultiSIMTelephonyHelper's fields are
   * set (a device posts them to the main executor). A cell list there fails the call, and the helper's callback is never
   * registered, so the list stays null until the helper stands.
   */
  public static TelephonyManager subscription(int id) {
    Context app = RuntimeEnvironment.getApplication();
    TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(telephony).setTelephonyManagerForSubscriptionId(id, telephony);
    shadowOf(telephony).setAllCellInfo(null);
    shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
        .setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(id).setMcc("228").setMnc("01").buildSubscriptionInfo());
    return telephony;
  }

  /** Calls a method and waits for the plugin's reply. */
  public BinaryMessenger.Reply call(String channel, String method, Map<String, ?> arguments) {
    BinaryMessenger.Reply reply = messenger.invokeMethod(PREFIX + channel, method, arguments);
    await(() -> reply.done, 60_000);
    return reply;
  }

  /** Listens to an event channel; events arrive in the returned list (errors as "error:code", the end as "end"). */
  public List<Object> listen(String channel, Object arguments) {
    List<Object> events = new CopyOnWriteArrayList<>();
    messenger.listen(PREFIX + channel, arguments, new EventChannel.EventSink() {
      @Override public void success(Object event) { events.add(event); }
      @Override public void error(String code, String message, Object details) { events.add("error:" + code); }
      @Override public void endOfStream() { events.add("end"); }
    });
    idle();
    return events;
  }

  public List<Object[]> callbacks(String channel, String method) {
    List<Object[]> found = new CopyOnWriteArrayList<>();
    for (Object[] c : callbacks) if (c[0].equals(channel) && c[1].equals(method)) found.add(c);
    return found;
  }

  /** Runs the main thread's queue until the condition holds; background work posts its replies there. */
  public static void await(BooleanSupplier condition, long timeoutMillis) {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (true) {
      idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
