package ch.dorlavo.speedtest.library.measurement.utils;

/**
 * Whether a measurement reaches the reference server by its host name or by its IP address.
 */
public enum MeasurementByType {
    HOSTNAME,
    IP
}
