package ch.dorlavo.speedtest.library.measurement.utils.os;

/**
 * os tasks
 */
public interface OsTask {
}
