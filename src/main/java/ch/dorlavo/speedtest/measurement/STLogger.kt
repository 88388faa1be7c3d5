/*
 * Adapts the library's SpeedtestLogger interface onto the app's logV/logD/logI/logW/logE helpers,
 * so messages from the speedtest library go to the same log output as the app. Each method drops a
 * null message without logging, and otherwise forwards it to the matching level, along with its
 * throwable when one is given.
 */
package ch.dorlavo.speedtest.measurement

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger
import ch.dorlavo.speedtest.speedtest_mobile.logD
import ch.dorlavo.speedtest.speedtest_mobile.logE
import ch.dorlavo.speedtest.speedtest_mobile.logI
import ch.dorlavo.speedtest.speedtest_mobile.logV
import ch.dorlavo.speedtest.speedtest_mobile.logW

/**
 * The target is used only in the construction log line, and no instance state is kept, so every
 * method simply forwards.
 */
class STLogger(target: Any): SpeedtestLogger {
    init {
        logV("Init SpeedtestLogger for $target")
    }

    override fun debug(message: String?) {
        if (message != null) {
            logD(message)
        }
    }

    override fun error(message: String?) {
        if (message != null) {
            logE(message)
        }
    }

    /**
     * There is no separate fatal level here, so fatal is logged through logE just like error.
     */
    override fun fatal(message: String?) {
        if (message != null) {
            logE(message)
        }
    }

    override fun info(message: String?) {
        if (message != null) {
            logI(message)
        }
    }

    override fun trace(message: String?) {
        if (message != null) {
            logV(message)
        }
    }

    override fun warn(message: String?) {
        if (message != null) {
            logW(message)
        }
    }

    /**
     * The throwable is passed by name as e and is forwarded even when null, but a null message
     * still suppresses the whole call.
     */
    override fun debug(message: String?, throwable: Throwable?) {
        if (message != null) {
            logD(message, e = throwable)
        }
    }

    override fun error(message: String?, throwable: Throwable?) {
        if (message != null) {
            logE(message, e = throwable)
        }
    }

    override fun fatal(message: String?, throwable: Throwable?) {
        if (message != null) {
            logE(message, e = throwable)
        }
    }

    override fun info(message: String?, throwable: Throwable?) {
        if (message != null) {
            logI(message, e = throwable)
        }
    }

    override fun trace(message: String?, throwable: Throwable?) {
        if (message != null) {
            logV(message, e = throwable)
        }
    }

    override fun warn(message: String?, throwable: Throwable?) {
        if (message != null) {
            logW(message, e = throwable)
        }
    }
}
