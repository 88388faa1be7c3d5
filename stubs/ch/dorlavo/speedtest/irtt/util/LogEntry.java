/*
 * STAND-IN for the log entry of the project's irtt tool module (not in this repository): a level,
 * a message and an optional throwable, handed to the consumer set on IrttTool.
 */
package ch.dorlavo.speedtest.irtt.util;

public class LogEntry {

    public enum Level { TRACE, DEBUG, INFO, WARN, ERROR, FATAL }

    private final Level level;
    private final String message;
    private final Throwable throwable;

    public LogEntry(Level level, String message, Throwable throwable) {
        this.level = level;
        this.message = message;
        this.throwable = throwable;
    }

    public Level getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public String toString() {
        return level + " " + message;
    }
}
