// Stand-in for the Flutter embedding (io.flutter.*), which no registry serves: no engine, no Dart.
package io.flutter.plugin.common;

public interface PluginRegistry {
  interface RequestPermissionsResultListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
  }
}
