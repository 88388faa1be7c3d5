/*
 * Probes at construction whether the program can run operating-system commands, by launching a
 * directory listing suited to the detected platform and recording success in a flag.
 */
package ch.dorlavo.speedtest.library.measurement.utils.os;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

/**
 * Check the running os and if os access is possible.
 * 
 * 
 */
public class CheckOsAccess {

	private final SpeedtestLogger   logger    = SpeedtestLoggerFactory
			                                          .getLogger(CheckOsAccess.class.getName());
	/**
	 * Becomes true only when the probe's execute call returns without throwing, and stays false on
	 * failure or on a platform that none of the three checks recognises.
	 */
	Boolean                 hasOsAccess       = false;

	/**
	 * Constructor
	 * 
	 */
	public CheckOsAccess() {

		logger.debug("Detect System OS ...");

		if (SystemDetection.isWindows()) {
			logger.debug("Analyse Windows ...");
			try {
				// The Windows probe runs dir through the command interpreter with /c, since dir is
				// a shell built-in rather than a program of its own.
				OsCommandTask task = new OsCommandTask("cmd.exe", new String[] {
					"/c", "dir" }, (byte) 0);
				task.execute();
			} catch (Exception e) {
				logger.debug("No access to os.");
				// Returning here skips the assignment below, which leaves the flag false.
				return;
			}
			hasOsAccess = true;
		} else if (SystemDetection.isMac()) {
			logger.debug("Analyse MacOs ...");

			try {
				OsCommandTask task = new OsCommandTask("ls",
						new String[] {}, (byte) 0);
				task.execute();
			} catch (Exception e) {
				logger.debug("No access to os.");
				return;
			}
			hasOsAccess = true;
		} else if (SystemDetection.isLinux()) {
			logger.debug("Analyse Linux ...");

			try {
				OsCommandTask task = new OsCommandTask("ls", new String[] {}, (byte) 0);
				task.execute();
			} catch (Exception e) {
				logger.debug("No access to os.");
				return;
			}
			hasOsAccess = true;
		}

	}

}
