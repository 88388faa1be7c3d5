package ch.dorlavo.speedtest.library.measurement.utils;

/**
 * Severity attached to each NetworkLimitationCode; every NL00x code uses Legacy.
 */
public enum  LimitationLevel {
  @Deprecated
  Legacy,
  Restriction,
  /**
   * just provide information about the network environment
   */
  Info;
}
