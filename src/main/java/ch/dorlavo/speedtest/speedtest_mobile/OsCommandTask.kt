/*
 * Runs an external command as a child process with optional stdin and extra environment variables,
 * and keeps its exit code, stdout and stderr in memory. A caller builds the task, may call
 * environment() to add variables, then invokes run(), directly or on a thread. The results are
 * filled in only after run() returns. Failures are logged and then raised as RuntimeException.
 */
package ch.dorlavo.speedtest.speedtest_mobile

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream

class OsCommandTask : Runnable {
    private val command: String

    var stdoutInputStream: ByteArrayInputStream? = null
        private set

    var stderrInputStream: ByteArrayInputStream? = null
        private set

    /**
     * Exit code from waitFor, which reads 0 until run() has finished.
     */
    var returnValue = 0
        private set

    private val input: InputStream?
    private var parameters: List<String>
    private var environment: MutableMap<String, String>? = null

    /**
     * The cast to InputStream? selects the stream constructor over the List one, since a bare null
     * would match both.
     */
    constructor(command: String, vararg parameters: String) : this(command, null as InputStream?, *parameters)

    /**
     * Each line is written as UTF-8 followed by the system line separator, including the last
     * line, so the lines a and b become a, newline, b, newline; the bytes are buffered up front.
     */
    constructor(command: String, input: List<String>?, vararg parameters: String) {
        this.command = command
        if (input != null) {
            val os = ByteArrayOutputStream()
            for (str in input) {
                try {
                    os.write(str.toByteArray(Charsets.UTF_8))
                    os.write(System.getProperty("line.separator").toByteArray(Charsets.UTF_8))
                } catch (e: IOException) {
                    logE("error creating stdin for process", e)
                    throw RuntimeException("error creating process")
                }
            }
            this.input = ByteArrayInputStream(os.toByteArray())
        } else {
            this.input = null
        }
        this.parameters = parameters.toList()
    }

    constructor(command: String, input: InputStream?, vararg parameters: String) {
        this.command = command
        this.input = input
        this.parameters = parameters.toList()
    }


    /**
     * Creates the map on first use and hands it to op. Returning this allows chaining, and the
     * variables take effect only if they are set before run().
     */
    fun environment(op: (MutableMap<String, String>) -> Unit): OsCommandTask {
        if (environment == null) environment = mutableMapOf()
        op.invoke(environment!!)
        return this
    }

    /**
     * Copies in to out in 8 KB chunks until read reports end of stream (-1), then closes both
     * streams. A read or write error is logged and not rethrown.
     */
    class StreamCollector(private val out: OutputStream, private val `in`: InputStream) : Runnable {
        override fun run() {
            var len: Int
            val buf = ByteArray(8192)
            try {
                while (`in`.read(buf).also { len = it } > 0) {
                    out.write(buf, 0, len)
                }
                out.close()
                `in`.close()
            } catch (e: IOException) {
                logE("error reading input from process", e)
            }
        }
    }

    /**
     * This function convert an input stream to a list of strings.
     *
     * @param is the stream to read
     * @return java.util.List<String> output
     */
    private fun convertStreamToLines(`is`: ByteArrayInputStream): List<String> {
        val lines: MutableList<String> = ArrayList()
        val r = BufferedReader(InputStreamReader(`is`))
        try {
            var l = r.readLine()
            while (l != null) {
                lines.add(l)
                l = r.readLine()
            }
        } catch (e: IOException) {
            logE("error converting process output", e)
            throw Exception("error converting process output", e)
        }
        return lines
    }

    /**
     * This function will return the standard output of the executed process as lines of text
     *
     * @return List<String> output
     */
    val stdoutLines: List<String>
        get() = if (stdoutInputStream == null) ArrayList() else convertStreamToLines(stdoutInputStream!!)

    /**
     * This function will return the error output of the executed process as lines of text
     * @return List<String> output
     */
    val stderrLines: List<String>
        get() = if (stderrInputStream == null) ArrayList() else convertStreamToLines(stderrInputStream!!)

    /**
     * run
     * executes the process
     */
    override fun run() {
        val cmdAndParams: MutableList<String> = ArrayList(parameters.size + 1)
        cmdAndParams.add(command)
        cmdAndParams.addAll(parameters)

        val pb = ProcessBuilder(cmdAndParams)

        // Entries are placed on top of the environment that ProcessBuilder inherits from this
        // process, replacing any variable with the same name.
        if (!environment.isNullOrEmpty()) {
            for ((key, value) in environment!!) {
                pb.environment()[key] = value
            }
        }

        try {
            logD("executing process: $cmdAndParams")

            val p = pb.start()

            val stdout = ByteArrayOutputStream()
            val stderr = ByteArrayOutputStream()

            // Both pipes are drained on their own threads while stdin is written and the process
            // is awaited, so a child that fills an output pipe is not left blocked.
            val stdoutThread = Thread(StreamCollector(stdout, p.inputStream))
            val stderrThread = Thread(StreamCollector(stderr, p.errorStream))
            stdoutThread.start()
            stderrThread.start()

            val stdin = p.outputStream
            if (input != null) {
                var len: Int
                val bytes = ByteArray(8192)
                while (input.read(bytes).also { len = it } > 0) {
                    stdin.write(bytes, 0, len)
                }
                stdin.flush()
            }
            // stdin is closed even when there is no input, so the child sees end of input instead
            // of waiting for more.
            stdin.close()

            try {
                // Joining after waitFor ensures the collectors have copied all output before the
                // buffers are read below.
                returnValue = p.waitFor()
                stdoutThread.join()
                stderrThread.join()
            } catch (e: InterruptedException) {
                logD("error executing command $cmdAndParams", e)
                // The interrupt flag is restored before rethrowing so callers higher up can still
                // see the interruption.
                Thread.currentThread().interrupt()
                throw RuntimeException("error executing command")
            }

            // These are set only on success. Until then, stdoutLines and stderrLines return empty
            // lists, and each getter reads its stream forward from where the last read stopped.
            stdoutInputStream = ByteArrayInputStream(stdout.toByteArray())
            stderrInputStream = ByteArrayInputStream(stderr.toByteArray())
        } catch (e: IOException) {
            logD("error executing command $cmdAndParams")
            throw RuntimeException("error executing command", e)
        }
    }
}
