package ch.dorlavo.speedtest.speedtest_mobile

import android.app.Application
import ch.dorlavo.speedtest.measurement.STLogger
import java.security.Security
import org.conscrypt.Conscrypt

/**
 * Extending Application class to set up the logger implementation and the Conscrypt security provider.
 */
class FlutterApp : Application() {

    /**
     * This runs when the Application is constructed, before onCreate. The property value is the
     * STLogger class name.
     */
    init {
        System.setProperty(
            "ch.dorlavo.speedtest.library.utils.SpeedtestLoggerInterface",
            STLogger::class.java.name
        )

        try {
            // Position 1 makes Conscrypt the most preferred provider. If its classes are missing,
            // the error is logged and startup continues.
            Security.insertProviderAt(Conscrypt.newProvider(), 1)
        } catch (nodef: NoClassDefFoundError) {
            logE(nodef.message ?: "Couldn't add Conscrypt Security Provider at position 1.", nodef)
        }
    }
}
