// Stand-in for the Flutter embedding (io.flutter.*), which no registry serves: no engine, no Dart.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
  private final Activity activity;
  private final List<RequestPermissionsResultListener> listeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
    listeners.add(listener);
  }

  public void removeRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
    listeners.remove(listener);
  }

  /** Every listener hears the result; true if any handled it. */
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean handled = false;
    for (RequestPermissionsResultListener listener : new ArrayList<>(listeners)) {
      handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
    }
    return handled;
  }
}
