// Stand-in for the Flutter embedding (io.flutter.*), which no registry serves: no engine, no Dart.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import java.util.ArrayList;
import java.util.List;

/** A plugin is attached to the engine when added, then to the activity if one is attached. */
public class PluginRegistry {
  private final List<FlutterPlugin> plugins = new ArrayList<>();
  private final FlutterPlugin.FlutterPluginBinding pluginBinding;
  private ActivityPluginBinding activityBinding;

  public PluginRegistry(FlutterPlugin.FlutterPluginBinding pluginBinding) {
    this.pluginBinding = pluginBinding;
  }

  /**
   * Registers duplicates of one class too; Flutter's registry skips an already registered plugin
   * class.
   */
  public void add(FlutterPlugin plugin) {
    plugins.add(plugin);
    plugin.onAttachedToEngine(pluginBinding);
    if (activityBinding != null && plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
  }

  public void attachToActivity(Activity activity) {
    activityBinding = new ActivityPluginBinding(activity);
    for (FlutterPlugin plugin : plugins) if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
  }

  public void detachFromActivity() {
    for (FlutterPlugin plugin : plugins) if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
    activityBinding = null;
  }

  /**
   * Skips activity detaching; Flutter's removal first detaches activity-aware plugins from an
   * attached activity.
   */
  public void removeAll() {
    for (FlutterPlugin plugin : plugins) plugin.onDetachedFromEngine(pluginBinding);
    plugins.clear();
  }

  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    return activityBinding != null && activityBinding.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
}
