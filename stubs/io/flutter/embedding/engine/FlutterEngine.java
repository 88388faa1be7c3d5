// Stand-in for the Flutter embedding (io.flutter.*), which no registry serves: no engine, no Dart.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;

/** Holds the plugins and the messenger; the Dart side's place is taken by callers of the messenger. */
public class FlutterEngine {
  private final BinaryMessenger dartExecutor = new BinaryMessenger();
  private final PluginRegistry plugins;

  public FlutterEngine(Context context) {
    plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor));
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }

  public BinaryMessenger getDartExecutor() {
    return dartExecutor;
  }
}
