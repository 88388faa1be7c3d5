/*
 * Serves a Flutter method channel that reports the device's UI mode type as a string from UIMode.
 * Attaching to the engine stores the application context, registers this object as the channel
 * handler and resolves the UiModeManager. Attaching to an activity re-resolves the manager,
 * preferring the activity's application context. Detaching clears the context, activity and
 * channel but leaves uiModeManager at its last value. Each query reads the manager's current mode
 * type afresh.
 */
package ch.dorlavo.speedtest.device

import android.app.Activity
import android.app.UiModeManager
import android.content.Context

import ch.dorlavo.speedtest.speedtest_mobile.logD
import ch.dorlavo.speedtest.speedtest_mobile.logW

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterUIModeType : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  companion object {
    private const val CMD_UI_MODE_TYPE = "getUiModeType"
  }

  private var mContext: Context? = null
  private var mActivity: Activity? = null
  private var mMethodChannel: MethodChannel? = null

  /**
   * Only initUModeManager assigns this; neither stop method clears it, so it keeps the last
   * resolved manager.
   */
  internal var uiModeManager: UiModeManager? = null

  private fun startListening(context: Context, binaryMessenger: BinaryMessenger) {
    mContext = context
    MethodChannel(binaryMessenger, "ch.dorlavo.speedtest.flutterapp/uiModeType").let {
      it.setMethodCallHandler(this)
      mMethodChannel = it
    }
    initUModeManager()
    logD(this, "### Start Listening: ${FlutterUIModeType::class.simpleName}")
  }

  private fun startListeningToActivity(binding: ActivityPluginBinding) {
    mActivity = binding.activity
    initUModeManager()
    logD(this, "### Start Listening (Activity): ${FlutterUIModeType::class.simpleName}")
  }

  private fun stopListening() {
    mContext = null
    // Removing the handler stops any further calls on this channel from reaching onMethodCall.
    mMethodChannel?.let { it.setMethodCallHandler(null) }
    mMethodChannel = null
    logD(this, "### Stop Listening: ${FlutterUIModeType::class.simpleName}")
  }

  private fun stopListeningToActivity() {
    mActivity = null
    logD(this, "### Stop Listening (Activity): ${FlutterUIModeType::class.simpleName}")
  }

  fun initUModeManager() {
    // Prefer the activity's application context, fall back to the engine context
    val context: Context? = mActivity?.applicationContext ?: mContext
    // The safe cast yields null for a service of another type, and a null context also leaves the
    // manager null, so queries then answer "undefined".
    uiModeManager = context?.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    startListeningToActivity(binding)
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    startListening(binding.applicationContext, binding.binaryMessenger)
  }

  override fun onDetachedFromActivity() {
    stopListeningToActivity()
  }

  /**
   * A configuration change is handled like a full detach, and
   * onReattachedToActivityForConfigChanges resolves the manager again.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    stopListeningToActivity()
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    stopListening()
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    if (call.method == CMD_UI_MODE_TYPE) {
      // For example, UI_MODE_TYPE_TELEVISION answers "tv", and a null manager answers "undefined".
      val uiMode: UIMode = if (uiModeManager != null) UIMode.fromModeType(uiModeManager!!.currentModeType) else UIMode.UNDEFINED;
      result.success(uiMode.value);
    } else {
      logW(this, "Unknown command ${call.method}")
      // The error details argument is the boolean false.
      result.error("UNKNOWN_COMMAND", "Unknown command ${call.method}", false);
    }
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    startListeningToActivity(binding)
  }
}
