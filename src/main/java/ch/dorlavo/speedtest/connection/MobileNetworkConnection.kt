package ch.dorlavo.speedtest.connection

/**
 * The platform ones keep TelephonyManager's network type numbers, as the commons copy does; the
 * display-info overrides and the 5G refinements get numbers no platform type uses. SpanType
 * relies on the declaration order.
 */
enum class MobileNetworkConnection(val state: Int, val value: String) {
    UNKNOWN(0, "--"), GPRS(1, "GPRS"), EDGE(2, "EDGE"), UMTS(3, "UMTS"), CDMA(4, "CDMA"),
    EVDO_0(5, "EVDO rev. 0"), EVDO_A(6, "EVDO rev. A"), _1xRTT(7, "1xRTT"), HSDPA(8, "HSDPA"),
    HSUPA(9, "HSUPA"), HSPA(10, "HSPA"), IDEN(11, "iDen"), EVDO_B(12, "EVDO rev. B"), LTE(13, "LTE"),
    EHRPD(14, "eHRPD"), HSPAP(15, "HSPA+"), GSM(16, "GSM"), TD_SCDMA(17, "TD-SCDMA"),
    LTE_AP_O(101, "LTE-A Pro"), LTE_CA_O(102, "LTE-CA"), NR_LITE(103, "NR lite"),
    NR(20, "NR"), NR_LTE(104, "NR/LTE"), NR_A_O(105, "NR advanced"), NR_NSA_O(106, "NR NSA");

    companion object {
        fun byMobileNetworkConnectionState(state: Int): MobileNetworkConnection? =
            values().firstOrNull { it.state == state }
    }
}
