/*
 * Runs OsCommandTask with real commands of this Linux machine, covering the exit code, separate
 * stdout and stderr line lists, an environment variable added before execute, input lines, command
 * and file lookup and the failure on an unknown command, and checks SystemDetection's OS checks
 * and version comparison.
 */
package ch.dorlavo.speedtest.library.utils.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OsCommandTaskTest {

    @Test
    public void runsCommandsOfThisLinuxMachine() throws Exception {
        assertTrue(SystemDetection.isUnix());
        assertFalse(SystemDetection.isWindows() || SystemDetection.isMac());
        assertTrue(new CheckOsAccess().haveOsAccess());

        OsCommandTask task = new OsCommandTask("sh", "-c", "echo \"$GREETING\"; echo oops >&2; exit 3");
        task.getEnvironment().put("GREETING", "hello world");
        task.execute();
        assertEquals(3, task.getReturnValue());
        assertEquals(List.of("hello world"), task.getStdoutLines());
        assertEquals(List.of("oops"), task.getStderrLines());

        // The list reaches cat as its input lines, which cat prints back unchanged.
        OsCommandTask cat = new OsCommandTask("cat", Arrays.asList("first", "second"));
        cat.execute();
        assertEquals(List.of("first", "second"), cat.getStdoutLines());

        assertTrue(OsCommandTask.findUnixCommand("sh").get().endsWith("/sh"));
        assertFalse(OsCommandTask.findUnixCommand("no-such-command-here").isPresent());
        assertEquals("/proc/version", OsCommandTask.findUnixFile("/proc/version").get());
        assertFalse(OsCommandTask.findUnixFile("/no/such/file").isPresent());
        assertThrows(RuntimeException.class, () -> new OsCommandTask("no-such-command-here").execute());
    }

    @Test
    public void comparesVersionsPartByPart() {
        assertEquals(1, SystemDetection.compareSystemVersion("10.10", "10.8"));
        // Parts compare as numbers, so 10 beats 8 in 10.10 against 10.8, and a version that ends
        // early ranks below a longer one with the same start.
        assertEquals(-1, SystemDetection.compareSystemVersion("6.1", "6.1.7601"));
        assertEquals(0, SystemDetection.compareSystemVersion("6.1", "6.1"));
    }
}
