package ch.dorlavo.speedtest.library.measurement.utils;

/**
 * Known network information flags (hints that are no limitation).
 */
public enum NetworkInformation {
    NI001("NI001", "SatelliteRoundTripTime"),
    NI002("NI002", "NoOsAccess"),
    NI003("NI003", "OsVersionTooOld");

    // Code of the information, e.g. NI002
    public final String informationCode;

    // Short description of the information
    public final String description;

    NetworkInformation(String informationCode, String description) {
        this.informationCode = informationCode;
        this.description = description;
    }
}
