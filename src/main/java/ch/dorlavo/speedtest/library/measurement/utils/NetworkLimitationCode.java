/*
 * Fixed catalogue of network limitation codes, each carrying a code string, a LimitationLevel and
 * a slash-separated description that groups it under a category such as Ethernet, WLAN, Mobile,
 * RefServer, OS or Special. Callers read the three public final fields directly; the enum itself
 * offers no lookup by code string, so matching a received code means comparing against
 * limitationCode.
 */
package ch.dorlavo.speedtest.library.measurement.utils;

public enum NetworkLimitationCode {


  /**
   * All NL0xx entries use the deprecated Legacy level; the other codes, apart from NO_LIMIT, start
   * with NLE.
   */
  NL000("NL000", LimitationLevel.Legacy, "NoLimitation.")             ,
  NL001("NL001", LimitationLevel.Legacy, "100MLimitation")            ,
  NL002("NL002", LimitationLevel.Legacy, "10MLimitation")             ,
  NL003("NL003", LimitationLevel.Legacy, "SubscriptionLimitedBy100MConnection"),
  NL004("NL004", LimitationLevel.Legacy, "SubscriptionLimitedBy10MConnection"),
  NL005("NL005", LimitationLevel.Legacy, "WlanDataRateLimitation")    ,
  NL006("NL006", LimitationLevel.Legacy, "WlanSignalPegelWeak50"),
  NL007("NL007", LimitationLevel.Legacy, "WlanSignalPegelWeak20"),
  NL008("NL008", LimitationLevel.Legacy, "WlanSignalPegelWeak10"),

  /**
   * Same link speeds as the next group but at Info level: the connection is reported, not treated
   * as a restriction.
   */
  NLE01001("NLE01001", LimitationLevel.Info, "Ethernet/NoLimitation/10G"),
  NLE01002("NLE01002", LimitationLevel.Info, "Ethernet/NoLimitation/5G"),
  NLE01003("NLE01003", LimitationLevel.Info, "Ethernet/NoLimitation/2.5G"),
  NLE01004("NLE01004", LimitationLevel.Info, "Ethernet/NoLimitation/1G"),
  NLE01005("NLE01005", LimitationLevel.Info, "Ethernet/NoLimitation/100M"),
  NLE01006("NLE01006", LimitationLevel.Info, "Ethernet/NoLimitation/10M"),

  /**
   * Restriction-level twins of the Info entries above, one per link speed named in the
   * description.
   */
  NLE01101("NLE01101", LimitationLevel.Restriction, "Ethernet/SubscriptionLimited/10G"),
  NLE01102("NLE01102", LimitationLevel.Restriction, "Ethernet/SubscriptionLimited/5G"),
  NLE01103("NLE01103", LimitationLevel.Restriction, "Ethernet/SubscriptionLimited/2.5G"),
  NLE01104("NLE01104", LimitationLevel.Restriction, "Ethernet/SubscriptionLimited/1G"),
  NLE01105("NLE01105", LimitationLevel.Restriction, "Ethernet/SubscriptionLimited/100M"),
  NLE01106("NLE01106", LimitationLevel.Restriction, "Ethernet/SubscriptionLimited/10M"),

  NLE01201("NLE01201", LimitationLevel.Info, "Ethernet/HWLimited"),


  NLE02001("NLE02001", LimitationLevel.Restriction, "WLAN/SignalAndInformation"),

  NLE02002("NLE02002", LimitationLevel.Info, "WLAN/Standard"),

  NLE02003("NLE02003", LimitationLevel.Restriction, "WLAN/LowSpeed/100M"),

  NLE03001("NLE03001", LimitationLevel.Info, "Mobile/SpeedAndSignal"),

  NLE04001("NLE04001", LimitationLevel.Info, "RefServer/NotISP"),

  NLE04002("NLE04002", LimitationLevel.Restriction, "RefServer/BetterBandwidth"),


  NLE05001("NLE05001", LimitationLevel.Info, "OS/Windows8OrOlder"),

  NLE99001("NLE99001", LimitationLevel.Info, "Special/USB-Ethernet"),

  NLE99002("NLE99002", LimitationLevel.Info, "Special/Satellite"),

  /**
   * Only constant whose limitationCode differs from its name: it is "NO", with description "-".
   */
  NO_LIMIT("NO", LimitationLevel.Info, "-"),
  ; //end of enum



  /**
   * Set once by the constructor below and read directly, without getters.
   */
  public final String limitationCode;
  public final LimitationLevel level;
  public final String description;

  NetworkLimitationCode(String limitationCode, LimitationLevel level, String description) {
    this.limitationCode = limitationCode;
    this.level = level;
    this.description = description;
  }

}
