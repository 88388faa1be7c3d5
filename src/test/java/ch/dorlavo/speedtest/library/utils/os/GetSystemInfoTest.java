/*
 * Checks GetSystemInfo on the Linux machine running the tests against the kernel's and the
 * distribution's own files, and checks how the Linux, macOS and Windows info classes classify an
 * architecture and pick an address width from constructor values alone. read returns a whole file
 * as a string, trimmed of surrounding whitespace such as the final newline.
 */
package ch.dorlavo.speedtest.library.utils.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;

import org.junit.Test;

public class GetSystemInfoTest {

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file))).trim();
    }

    @Test
    public void collectsThisMachinesSystemInformation() throws Exception {
        SystemInfoLinux info = (SystemInfoLinux) GetSystemInfo.collect(true);
        assertEquals("linux", info.getClassifiedOsName());
        assertEquals(System.getProperty("os.arch"), info.getOsArchitecture());
        assertEquals(read("/proc/sys/kernel/osrelease"), info.getKernelRelease());
        // hostnamectl, or else lsb_release, gives the distribution's pretty name.
        String prettyName = Files.readAllLines(Paths.get("/etc/os-release")).stream()
                .filter(l -> l.startsWith("PRETTY_NAME=")).findFirst().get().substring(12).replace("\"", "");
        assertEquals(prettyName, info.getOsDetailedName());
        // uptime -s gives the boot time.
        double upSeconds = Double.parseDouble(read("/proc/uptime").split(" ")[0]);
        LocalDateTime boot = LocalDateTime.now().minusSeconds((long) upSeconds);
        assertTrue(Math.abs(Duration.between(boot, info.getOsUpSince()).getSeconds()) < 120);
        assertTrue(info.getDetectedAddressWidth() == 64 || info.getDetectedAddressWidth() == 32);
    }

    @Test
    public void classifiesArchitecturesAndWidths() {
        assertEquals("arm_32", new SystemInfoLinux("Linux", "6", "arm", false, null, null, null, null, null, null).getClassifiedOsArchitecture());
        // With no width given, the width follows from the architecture name: ppc gives 32.
        assertEquals(32, new SystemInfoLinux("Linux", "6", "ppc", false, null, null, null, null, null, null).getDetectedAddressWidth());
        assertEquals("aarch_64", new SystemInfoLinux("Linux", "6", "aarch64", false, null, null, null, null, null, null).getClassifiedOsArchitecture());
        assertEquals("osx", new SystemInfoMac("Mac OS X", "14", "aarch64", false, null, null, null, null, null, null).getClassifiedOsName());
        // A width that Windows reports wins over the one the architecture gives.
        assertEquals(64, new SystemInfoWindows("Windows 10", "10.0", "x86", true, null, null, null, 64, null, null, null, null).getDetectedAddressWidth());
        assertEquals(32, new SystemInfoWindows("Windows 10", "10.0", "x86", true, null, null, null, null, null, null, null, null).getDetectedAddressWidth());
    }
}
