/*
 * Maps Android Configuration UI mode type codes to enum entries, each carrying the lowercase
 * string that FlutterUIModeType sends back. Any code not listed, including UI_MODE_TYPE_UNDEFINED,
 * becomes UNDEFINED.
 */
package ch.dorlavo.speedtest.device

import android.content.res.Configuration

enum class UIMode(val value: String) {
    APPLIANCE("appliance"),
    CAR("car"),
    DESK("desk"),
    NORMAL("normal"),
    TV("tv"),
    VR("vr"),
    WATCH("watch"),
    UNDEFINED("undefined");

    companion object {
        /**
         * The argument is a UI_MODE_TYPE code such as UiModeManager.currentModeType returns.
         */
        fun fromModeType(value: Int): UIMode {
            return when (value) {
                Configuration.UI_MODE_TYPE_APPLIANCE -> APPLIANCE
                Configuration.UI_MODE_TYPE_CAR -> CAR
                Configuration.UI_MODE_TYPE_DESK -> DESK
                Configuration.UI_MODE_TYPE_NORMAL -> NORMAL
                Configuration.UI_MODE_TYPE_TELEVISION -> TV
                Configuration.UI_MODE_TYPE_VR_HEADSET -> VR
                Configuration.UI_MODE_TYPE_WATCH -> WATCH
                else -> UNDEFINED
            }
        }
    }
}
