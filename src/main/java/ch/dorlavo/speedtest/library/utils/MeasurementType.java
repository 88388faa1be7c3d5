package ch.dorlavo.speedtest.library.utils;

/**
 * The direction of a TCP throughput measurement.
 */
public enum MeasurementType {
    DOWNLOAD,
    UPLOAD
}
