package ch.dorlavo.speedtest.connection

/**
 * Network fields fall back to this object's own mcc, mnc and operatorAlphaLong when no network
 * info or name is passed, but SIM fields have no fallback and stay null. Enums are exported as
 * their value, so the map holds no enum objects.
 */
internal fun MobileConnectionInfo.toMap(
    simInfo           : MobileConnectionInfo? = null,
    simCountryIso     : String?               = null,
    simOperatorName   : String?               = null,
    networkInfo       : MobileConnectionInfo? = null,
    networkCountryIso : String?               = null,
    networkOperatorName: String?              = null,
): Map<String, Any?> = mapOf(
    "ts"                  to timestamp,
    "registered"          to registered,
    "subscriptionId"      to subscriptionId,
    "simMcc"              to simInfo?.mcc,
    "simMnc"              to simInfo?.mnc,
    "simCountryIso"       to simCountryIso,
    "simOperator"         to simOperatorName,
    "networkMcc"          to (networkInfo?.mcc ?: mcc),
    "networkMnc"          to (networkInfo?.mnc ?: mnc),
    "networkCountryIso"   to networkCountryIso,
    "networkOperator"     to (networkOperatorName ?: operatorAlphaLong),
    "type"                to connectionTechnology?.value,
    "simpleType"          to connectionType?.value,
    "cid"                 to cid,
    "mcc"                 to mcc,
    "mnc"                 to mnc,
    "operatorAlphaShort"  to operatorAlphaShort,
    "operatorAlphaLong"   to operatorAlphaLong,
    "cellConnectionStatus" to cellConnectionStatus?.value,
    "level"               to level,
    "asu"                 to asu,
    "dbm"                 to dbm,
    "cellIdentity"        to cellIdentity,
    "cellSignalStrength"  to cellSignalStrength,
    "cellConfig"          to cellConfig,
    "cellLocation"        to cellLocation,
)
