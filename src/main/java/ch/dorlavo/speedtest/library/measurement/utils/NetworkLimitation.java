/*
 * Value object pairing one NetworkLimitationCode with a map of named metadata; instances are made
 * only through the static of factories, and equality and hashing look at the code alone.
 */
package ch.dorlavo.speedtest.library.measurement.utils;

import java.util.HashMap;

public class NetworkLimitation {
  private NetworkLimitationCode code;
  private HashMap<String, Object> metadata = new HashMap<>();

  private NetworkLimitation() {}

  /**
   * Stores exactly one metadata entry; more entries can be added through the map returned by
   * getMetaData.
   */
  public static NetworkLimitation of(NetworkLimitationCode code, String key, Object metaData)  {
    NetworkLimitation ret = new NetworkLimitation(code);
    ret.metadata.put(key, metaData);
    return ret;
  }
  public static NetworkLimitation of(NetworkLimitationCode code) {
    return new NetworkLimitation(code);
  }

  private NetworkLimitation(NetworkLimitationCode code) {
    this();
    this.code = code;
  }

  /**
   * Metadata is ignored, so two limitations with the same code but different values count as equal
   * and a HashSet keeps only one.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    NetworkLimitation that = (NetworkLimitation) o;
    return this.code == that.code;
  }

  @Override
  public int hashCode() {
    return code != null ? code.hashCode() : 0;
  }

  public NetworkLimitationCode getCode() {
    return code;
  }

  public HashMap<String, Object> getMetaData() {
    return metadata;
  }

  public Object getMetaValue(String key) {
    return metadata.get(key);
  }
}
