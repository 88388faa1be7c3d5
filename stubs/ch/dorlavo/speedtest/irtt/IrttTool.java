/*
 * STAND-IN for the project's irtt tool module (not in this repository), which provides the irtt
 * binary for an OS and architecture in a tool directory. This stand-in does not ship binaries: it
 * keeps an executable <toolDir>/irtt[.exe] that is already there, or else links the irtt that the
 * system has on its PATH (Debian's package irtt) into the tool directory.
 */
package ch.dorlavo.speedtest.irtt;

import ch.dorlavo.speedtest.irtt.util.LogEntry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.function.Consumer;

public class IrttTool {

    private final Path toolDir;
    private final String classifiedOsName;
    private final String classifiedOsArchitecture;
    private Consumer<LogEntry> logEntryConsumer = entry -> { };

    public IrttTool(Path toolDir, String classifiedOsName, String classifiedOsArchitecture) {
        this.toolDir = toolDir;
        this.classifiedOsName = classifiedOsName;
        this.classifiedOsArchitecture = classifiedOsArchitecture;
    }

    public void setLogEntryConsumer(Consumer<LogEntry> logEntryConsumer) {
        this.logEntryConsumer = logEntryConsumer;
    }

    /** The path of the executable irtt in the tool directory, or empty if none can be provided. */
    public Optional<Path> verifyOrExtract() {
        String name = classifiedOsName != null && classifiedOsName.toLowerCase().contains("windows") ? "irtt.exe" : "irtt";
        Path tool = toolDir.resolve(name);
        if (Files.isExecutable(tool)) {
            log(LogEntry.Level.DEBUG, "irtt found at " + tool, null);
            return Optional.of(tool);
        }
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            Path system = Paths.get(dir, name);
            if (!dir.isEmpty() && Files.isExecutable(system)) {
                try {
                    Files.createDirectories(toolDir);
                    Files.deleteIfExists(tool);
                    Files.createSymbolicLink(tool, system.toAbsolutePath());
                    log(LogEntry.Level.INFO, "irtt for " + classifiedOsName + "/" + classifiedOsArchitecture + " linked from " + system, null);
                    return Optional.of(tool);
                } catch (IOException | UnsupportedOperationException e) {
                    log(LogEntry.Level.ERROR, "Could not provide irtt in " + toolDir, e);
                    return Optional.empty();
                }
            }
        }
        log(LogEntry.Level.ERROR, "No irtt for " + classifiedOsName + "/" + classifiedOsArchitecture, null);
        return Optional.empty();
    }

    private void log(LogEntry.Level level, String message, Throwable throwable) {
        logEntryConsumer.accept(new LogEntry(level, message, throwable));
    }
}
