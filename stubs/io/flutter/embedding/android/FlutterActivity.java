// Stand-in for the Flutter embedding (io.flutter.*), which no registry serves: no engine, no Dart.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

/** Creates the engine, attaches itself to it, then lets configureFlutterEngine add plugins. */
public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try { // LaunchTheme shows until the app starts; then the NormalTheme of the meta-data applies
      ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
      int normalTheme = info.metaData == null ? 0 : info.metaData.getInt("io.flutter.embedding.android.NormalTheme");
      if (normalTheme != 0) setTheme(normalTheme);
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    flutterEngine.getPlugins().attachToActivity(this);
    configureFlutterEngine(flutterEngine);
  }

  /** The real one registers the Dart packages' plugins (GeneratedPluginRegistrant); there are none here. */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    flutterEngine.getPlugins().onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onDestroy() {
    flutterEngine.getPlugins().detachFromActivity();
    flutterEngine.getPlugins().removeAll();
    super.onDestroy();
  }
}
