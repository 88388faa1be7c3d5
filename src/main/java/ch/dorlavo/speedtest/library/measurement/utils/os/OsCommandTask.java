/*
 * Launches a program with optional extra environment variables, waits for it to finish, and keeps
 * its exit code and both output streams in memory. A caller constructs the task, may add variables
 * through getEnvironment, calls execute, then reads getReturnValue and the output streams or line
 * lists. Before execute the streams are null and the line getters return empty lists.
 */
package ch.dorlavo.speedtest.library.measurement.utils.os;

import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs an external command and captures its stdout and stderr.
 */
public class OsCommandTask implements OsTask {
	static final SpeedtestLogger logger = SpeedtestLoggerFactory.getLogger(OsCommandTask.class.getName());
	/**
	 * Created lazily by getEnvironment; while null the child simply inherits the current
	 * environment.
	 */
	private Map<String, String> environment = null;
	private final String command;
	private final InputStream stdin;
	private final String[] arguments;
	private ByteArrayInputStream stdoutStream;
	private ByteArrayInputStream stderrStream;
	private int returnValue;

	/**
	 * Decodes with the platform default charset and reads the stream to its end, so a second call
	 * on the same stream yields an empty list unless the stream is reset.
	 */
	private static List<String> readLines(ByteArrayInputStream in) throws PerformanceException {
		List<String> ret = new ArrayList<>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		try {
			String line = null;
			while ((line = reader.readLine()) != null)
				ret.add(line);
		} catch (IOException e) {
			logger.error("error converting process output", e);
			throw new PerformanceException("error converting process output", e);
		}
		return ret;
	}

	private OsCommandTask(String command, String... arguments) {
		this.command = command;
		this.stdin = null;
		this.arguments = arguments;
	}

	/**
	 * The byte parameter is ignored and only selects this public signature; stdin is left null.
	 */
	public OsCommandTask(String command, String[] arguments, byte unused) {
		this(command, arguments);
	}

	public final void execute() {
		// Command first, then the arguments in order, e.g. "ping" with {"-c","1"} becomes [ping,
		// -c, 1].
		List<String> cmd = new ArrayList<>(arguments.length + 1);
		cmd.add(command);
		cmd.addAll(Arrays.asList(arguments));
		ProcessBuilder pbuilder = new ProcessBuilder(cmd);
		// Entries are added on top of the inherited environment and replace variables of the same
		// name.
		if (environment != null && !environment.isEmpty())
			for (String key : environment.keySet())
				pbuilder.environment().put(key, environment.get(key));
		try {
			logger.debug("executing process: " + cmd);
			Process process = pbuilder.start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			StreamPump pumpout = new StreamPump(out, process.getInputStream());
			StreamPump pumperr = new StreamPump(err, process.getErrorStream());
			// Both outputs are drained on separate threads while the process runs, so a child that
			// fills one pipe is not left blocked waiting for a reader.
			Thread outthread = new Thread(pumpout);
			Thread errthread = new Thread(pumperr);
			outthread.start();
			errthread.start();
			OutputStream os = process.getOutputStream();
			if (stdin != null) {
				byte[] buf = new byte[8192];
				int i;
				while ((i = stdin.read(buf)) > 0)
					os.write(buf, 0, i);
				os.flush();
			}
			// Closing the child's stdin signals end of input, so a command reading stdin does not
			// wait indefinitely.
			os.close();
			try {
				// Joining after waitFor ensures the pumps have finished writing before the buffers
				// are copied.
				returnValue = process.waitFor();
				outthread.join();
				errthread.join();
			} catch (InterruptedException e) {
				logger.debug("error executing command " + cmd, e);
				throw new RuntimeException("error executing command");
			}
			// Each execute creates fresh streams, replacing any earlier output.
			stdoutStream = new ByteArrayInputStream(out.toByteArray());
			stderrStream = new ByteArrayInputStream(err.toByteArray());
		} catch (IOException e) {
			logger.debug("error executing command " + cmd, e);
			throw new RuntimeException("error executing command", e);
		}
	}

	/**
	 * get environment for command
	 * 
	 * @return environment variables passed to the process
	 */
	public Map<String, String> getEnvironment() {
		if (environment == null)
			environment = new HashMap<>();
		return environment;
	}



	/**
	 * get return value
	 * 
	 * @return return value
	 */
	public int getReturnValue() {
		return returnValue;
	}

	public ByteArrayInputStream getStderrInputStream() {
		return stderrStream;
	}

	public List<String> getStderrLines() throws PerformanceException {
		return stderrStream == null ? new ArrayList<String>() : readLines(stderrStream);
	}

	public ByteArrayInputStream getStdoutInputStream() {
		return stdoutStream;
	}

	public List<String> getStdoutLines() throws PerformanceException {
		return stdoutStream == null ? new ArrayList<String>() : readLines(stdoutStream);
	}
}
