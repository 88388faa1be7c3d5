/*
 * Registers the app's Flutter plugins on the engine when the activity configures it, after the
 * default registration done by the superclass.
 */
package ch.dorlavo.speedtest.speedtest_mobile

import android.os.Build
import ch.dorlavo.speedtest.connection.ConnectionHelper
import ch.dorlavo.speedtest.connection.FlutterConnectionPlugin
import ch.dorlavo.speedtest.connection.WifiScanPlugin
import ch.dorlavo.speedtest.device.FlutterUIModeType
import ch.dorlavo.speedtest.location.FlutterFallbackLocation
import ch.dorlavo.speedtest.measurement.FlutterMeasurementPlugin
import ch.dorlavo.speedtest.ping.FlutterPing
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {

        // The superclass call comes first so its default plugin setup runs before the custom
        // plugins are added.
        super.configureFlutterEngine(flutterEngine)

        val registry = flutterEngine.plugins

        registry.add(FlutterConnectionPlugin())
        registry.add(FlutterUIModeType())
        registry.add(FlutterPing())
        registry.add(FlutterMeasurementPlugin())

        // The fallback location plugin is added only on API level 23 (M) or later, and an
        // exception while creating or adding it is logged and skipped, so WifiScanPlugin is still
        // registered.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                registry.add(FlutterFallbackLocation())
            }
        } catch (e: Exception) {
            ConnectionHelper.logE(e.message.toString(), e)
        }
        registry.add(WifiScanPlugin())
    }
}
