/*
 * Fixed set of network limitation codes, NL000 to NL008. Each constant holds a code string equal
 * to its own name plus a short description text, both public final fields set by the constructor.
 */
package ch.dorlavo.speedtest.library.measurement.utils;

/**
 * Known network limitations.
 */
public enum NetworkLimitations {
    NL000("NL000", "NoLimitation."),
    NL001("NL001", "100MLimitation"),
    NL002("NL002", "10MLimitation"),
    NL003("NL003", "SubscriptionLimitedBy100MConnection"),
    NL004("NL004", "SubscriptionLimitedBy10MConnection"),
    NL005("NL005", "WlanDataRateLimitation"),
    NL006("NL006", "WlanSignalPegelWeak50"),
    NL007("NL007", "WlanSignalPegelWeak20"),
    NL008("NL008", "WlanSignalPegelWeak10");

    // Code of the limitation, e.g. NL000
    public final String code;

    // Short description of the limitation
    public final String description;

    /**
     * Runs once per constant when the enum class is initialized.
     */
    NetworkLimitations(String code, String description) {
        this.code = code;
        this.description = description;
    }
}
