/*
 * Runs one external program with optional stdin data and extra environment variables, and captures
 * its exit code, stdout and stderr. execute builds the argument list, starts the process, drains
 * both output pipes into memory buffers on two threads, then feeds and closes stdin and waits. The
 * buffers become ByteArrayInputStreams, and the line getters decode them with an override charset
 * or the detected console encoding. The static finders wrap whereis and ls to return a first path.
 * The environment must be set before execute, and execute must run before the getters have data.
 */
package ch.dorlavo.speedtest.library.utils.os;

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
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OsCommandTask implements OsTask {

    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(OsCommandTask.class.getName());

    private final String command;
    private final String[] parameters;
    private final InputStream input;
    /**
     * Created lazily by getEnvironment; its entries are laid over the environment that the child
     * process inherits.
     */
    private Map<String, String> environment = null;
    /**
     * Stays 0 until execute completes, then holds the exit code returned by waitFor.
     */
    private int returnValue;
    /**
     * Both output buffers are null before execute and after a failed run. Decoding reads a buffer
     * to its end, so a second call to the matching line getter returns an empty list.
     */
    private ByteArrayInputStream stdoutInputStream;
    private ByteArrayInputStream stderrInputStream;
    /**
     * When set, used instead of EncodingDetection.consoleEncoding to decode output lines.
     */
    private Charset overrideEncoding = null;

    public OsCommandTask(final String command, final InputStream input, final String... parameters) {
        this.command = command;
        this.input = input;
        this.parameters = parameters;
    }

    /**
     * Joins the lines into one stdin buffer, each followed by the platform line separator and
     * encoded with the default charset; for example, ["a","b"] on Linux becomes "a\nb\n". A null
     * list means no stdin data.
     */
    public OsCommandTask(final String command, final List<String> inputLines, final String... parameters) {
        this.command = command;
        if (inputLines != null) {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            for (String line : inputLines) {
                try {
                    bout.write(line.getBytes());
                    bout.write(System.getProperty("line.separator").getBytes());
                } catch (IOException e) {
                    LOGGER.fatal("error creating stdin for process", e);
                    throw new RuntimeException("error creating process");
                }
            }
            this.input = new ByteArrayInputStream(bout.toByteArray());
        } else {
            this.input = null;
        }
        this.parameters = parameters;
    }

    public OsCommandTask(final String command, final String... parameters) {
        this(command, (InputStream) null, parameters);
    }

    /**
     * Helper logic to convert a data stream from the stdout/stderr of the
     * process to text lines.
     *
     * @param stream
     *            the stream to convert
     * @return the converted stream in multiple text lines
     */
    private List<String> convertStreamToLines(final ByteArrayInputStream stream) throws PerformanceException {
        List<String> lines = new ArrayList<String>();
        String line;
        // Falls back to the console encoding, which is the JVM default until
        // EncodingDetection.initCharsetDetection has run.
        Charset charset = (overrideEncoding == null) ? EncodingDetection.consoleEncoding() : overrideEncoding;
        BufferedReader br = new BufferedReader((charset == null) ? new InputStreamReader(stream) : new InputStreamReader(stream, charset));
        try {
            // readLine splits on \n, \r or \r\n and drops the terminators, and reading moves the
            // shared stream to its end.
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            LOGGER.fatal("error converting process output", e);
            throw new PerformanceException("error converting process output", e);
        }

        return lines;
    }

    /**
     * Try to find a command under any Unix systems by calling whereis.
     *
     * @param command
     *            command name to find
     * @return optional the path of the found command, if available
     */
    public static Optional<String> findUnixCommand(final String command) {

        try {
            OsCommandTask task = new OsCommandTask("whereis", command);
            // LANG is set only in the child's environment and leaves this JVM's own environment
            // unchanged.
            task.getEnvironment().put("LANG", "EN");
            task.execute();

            // Example: the line "ls: /bin/ls /usr/share/man/man1/ls.1.gz" splits on single spaces
            // into three tokens. The filter drops the token ending in a colon and the .gz token,
            // which leaves "/bin/ls" as the result.
            List<String> paths = task.getStdoutLines().stream().flatMap(line -> {
                if (line != null && !line.isEmpty()) {
                    return Stream.of(line.split("[ ]"));
                } else {
                    return Stream.of("");
                }
            }).filter(line -> {
                return !line.endsWith(":") && !line.endsWith(".gz"); // Skip Documentation
            }).collect(Collectors.toList());

            if (!paths.isEmpty()) {
                return Optional.of(paths.get(0));
            }

        } catch (Exception e) {
            // Any failure, including a start failure that execute wraps in a RuntimeException, is
            // logged and reported as no result.
            LOGGER.error(e.getMessage(), e);
            return Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * Try to find a file under any Unix systems by calling ls.
     *
     * @param file
     *            file name to find
     * @return optional the path of the found file, if available
     */
    public static Optional<String> findUnixFile(final String file) {

        try {
            OsCommandTask task = new OsCommandTask("ls", file);
            task.getEnvironment().put("LANG", "EN");
            task.execute();

            // A non-zero exit from ls, such as for a missing file, gives an empty result before
            // any output is parsed.
            if (task.getReturnValue() != 0) {
                return Optional.empty();
            }

            // The result is the first space-separated token of the first output line; for "ls
            // /etc/hosts" that token is "/etc/hosts".
            List<String> paths = task.getStdoutLines().stream().flatMap(line -> {
                if (line != null && !line.isEmpty()) {
                    return Stream.of(line.split("[ ]"));
                } else {
                    return Stream.of("");
                }
            }).collect(Collectors.toList());

            if (!paths.isEmpty()) {
                return Optional.of(paths.get(0));
            }

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return Optional.empty();
        }
        return Optional.empty();
    }

    @Override
    public void execute() {
        // The program name goes first, followed by the parameters in order, as ProcessBuilder
        // expects.
        List<String> commands = new ArrayList<String>(this.parameters.length + 1);
        commands.add(this.command);
        commands.addAll(Arrays.asList(this.parameters));

        ProcessBuilder builder = new ProcessBuilder(commands);
        // Entries overwrite inherited variables of the same name; all other inherited variables
        // are kept.
        if (this.environment != null && !this.environment.isEmpty()) {
            for (Map.Entry<String, String> entry : this.environment.entrySet()) {
                builder.environment().put(entry.getKey(), entry.getValue());
            }
        }

        try {
            // Cleared first so that a run failing below leaves the getters returning empty lists
            // instead of the output of an earlier run.
            stdoutInputStream = null;
            stderrInputStream = null;
            LOGGER.debug("executing process: " + commands);
            final Process process = builder.start();
            ByteArrayOutputStream stdout = new ByteArrayOutputStream();
            ByteArrayOutputStream stderr = new ByteArrayOutputStream();
            // Both pipes are drained on their own threads while stdin is written, so a child that
            // fills an output pipe does not stall the whole exchange.
            StreamCollector stdoutCollector = new StreamCollector(stdout, process.getInputStream());
            StreamCollector stderrCollector = new StreamCollector(stderr, process.getErrorStream());
            Thread stdoutThread = new Thread(stdoutCollector);
            Thread stderrThread = new Thread(stderrCollector);
            stdoutThread.start();
            stderrThread.start();

            final OutputStream ops = process.getOutputStream();
            if (this.input != null) {
                byte[] data = new byte[8192];
                int size;
                // Copies stdin in chunks of up to 8192 bytes until read returns -1 at the end of
                // the data.
                while ((size = this.input.read(data)) > 0) {
                    ops.write(data, 0, size);
                }
                ops.flush();
            }
            // Closing stdin even when there is no input lets a child that reads stdin see end of
            // input instead of waiting for more.
            ops.close();
            try {
                // The joins after waitFor make sure the collectors have written and closed their
                // buffers before those buffers are copied below.
                this.returnValue = process.waitFor();
                stdoutThread.join();
                stderrThread.join();
            } catch (InterruptedException e) {
                LOGGER.debug("error executing command " + commands, e);
                // Restores the interrupt flag for callers before turning the interruption into an
                // unchecked exception.
                Thread.currentThread().interrupt();
                throw new RuntimeException("error executing command");
            }
            this.stdoutInputStream = new ByteArrayInputStream(stdout.toByteArray());
            this.stderrInputStream = new ByteArrayInputStream(stderr.toByteArray());
        } catch (IOException e) {
            // A failure to start the process or to write stdin leaves both buffers null and
            // surfaces as an unchecked RuntimeException that carries the cause.
            LOGGER.debug("error executing command " + commands);
            throw new RuntimeException("error executing command", e);
        }

        return;
    }

    /**
     * Returns the environment map, which can be used to set/modify certain
     * environment variables when executing the command.
     *
     * @return the environment map of the new process.
     */
    public Map<String, String> getEnvironment() {
        // Creates the map on first use; it is read only by execute, so changes made after execute
        // have no effect on that run.
        if (this.environment == null) {
            this.environment = new HashMap<String, String>();
        }
        return this.environment;
    }

    public int getReturnValue() {
        return returnValue;
    }

    public ByteArrayInputStream getStderrInputStream() {
        return stderrInputStream;
    }

    /**
     * Returns an empty list before execute or after a failed run; otherwise it decodes whatever
     * remains in the buffer.
     */
    public List<String> getStderrLines() throws PerformanceException {
        if (stderrInputStream == null) {
            return new ArrayList<>();
        }

        return convertStreamToLines(stderrInputStream);
    }

    public ByteArrayInputStream getStdoutInputStream() {
        return stdoutInputStream;
    }

    public List<String> getStdoutLines() throws PerformanceException {
        if (stdoutInputStream == null) {
            return new ArrayList<>();
        }
        return convertStreamToLines(stdoutInputStream);
    }

    /**
     * Used only when the line getters decode output, so it may be set before or after execute.
     */
    public void setOverrideEncoding(Charset overrideEncoding) {
        this.overrideEncoding = overrideEncoding;
    }

    /**
     * Copies one process stream into a memory buffer on its own thread and closes both streams
     * when the source ends.
     */
    public static class StreamCollector implements Runnable {
        private final OutputStream out;
        private final InputStream in;

        public StreamCollector(OutputStream out, InputStream in) {
            super();
            this.out = out;
            this.in = in;
        }

        @Override
        public void run() {
            byte[] data = new byte[8192];
            int size;
            try {
                // Stops when read returns -1 at end of stream. On an IOException it logs, skips
                // the closes and keeps the bytes copied so far.
                while ((size = this.in.read(data)) > 0) {
                    this.out.write(data, 0, size);
                }
                this.out.close();
                this.in.close();
            } catch (IOException e) {
                LOGGER.error("error reading input from process", e);
            }
        }
    }
}
