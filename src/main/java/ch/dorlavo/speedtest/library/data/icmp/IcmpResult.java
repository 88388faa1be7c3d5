/*
 * Holds the outcome of one ICMP ping test: per-packet round-trip, TTL and jitter samples plus
 * counts of sent and lost packets. The constructor stores the lists and at once calls
 * recalculateResult. That method runs the shared recalculate helper once per list, passing lambdas
 * that read and write the matching min, max and average fields. Only the ICMP pass can set valid.
 * The list setters leave the statistics alone, so callers call recalculateResult after replacing a
 * list.
 */
package ch.dorlavo.speedtest.library.data.icmp;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.ResultType;

import java.util.function.Consumer;
import java.util.function.Supplier;

import java.util.Date;
import java.util.List;

public class IcmpResult extends Result {
  private List<Long> ttlList;
  private List<Long> icmpList;
  private List<Long> jitterList;

  /**
   * Derived by recalculateResult from positive samples only; each is 0 when its list has no
   * positive value.
   */
  private long ttlMin, ttlMax, ttlAvg;
  private long icmpMin, icmpMax, icmpAvg;
  private long jitterMin, jitterMax, jitterAvg;

  private long pingCount;
  private boolean packetLoss;
  private long lostPackets;

  private final Date testStartTime;

  private boolean valid;
  private boolean limited;

  /**
   * The lists are kept as given; a caller's later edits to them appear in the getters but not in
   * the statistics until recalculateResult runs.
   */
  public IcmpResult(Date testStartTime, List<Long> icmpList, List<Long> ttlList, 
                    List<Long> jitterList, long pingCount, boolean packetLoss, long lostPackets) {
    this.testStartTime = testStartTime;
    this.ttlList = ttlList;
    this.icmpList = icmpList;
    this.jitterList = jitterList;
    this.pingCount = pingCount;
    this.packetLoss = packetLoss;
    this.lostPackets = lostPackets;
    // Starts false so an empty ICMP list leaves the result invalid; recalculate can only set it to
    // true.
    this.valid = false;

    recalculateResult();
  }

  // Computes min, max and average over the positive values of the list; a non-empty list marks the result valid.
  private void recalculate(List<Long> list, Supplier<Long> getMin, Consumer<Long> setMin, 
                            Supplier<Long> getMax, Consumer<Long> setMax, Consumer<Long> setAvg,
                             Consumer<Boolean> setValid) {

    // Min starts at Long.MAX_VALUE so the first positive sample replaces it; the check after the
    // loop turns it back to 0 if no sample was positive.
    setMin.accept(Long.MAX_VALUE);
    setMax.accept(0l);
    setAvg.accept(0l);

    double sum = 0;
    int nonZeroValues = 0;

    for (long value: list) {
      // Zero and negative samples are skipped, e.g. [0, 10, 30] gives min 10, max 30 and average
      // 20.
      if (value > 0) {
        sum += value;
        if (value > getMax.get()) {
          setMax.accept(value);
        }
        if (value < getMin.get() || getMin.get() == 0) {
          setMin.accept(value);
        }
        nonZeroValues += 1;
      }

    }

    if (getMin.get() == Long.MAX_VALUE) {
      setMin.accept(0l);
    }

    // Validity rests on the list being non-empty, not on having positive values: with [0, 0] the
    // division is 0.0/0, which is NaN, and Math.round(NaN) returns 0, so the average is 0 yet
    // valid is set.
    if (!list.isEmpty()) {
      setValid.accept(true);
      // The sum is a double, so the average rounds to the nearest whole value, e.g. samples 10 and
      // 15 give 12.5, which rounds to 13.
      setAvg.accept(Math.round(sum / nonZeroValues));
    } else {
      setAvg.accept(0l);
    }
  }

  public Long getIcmpAvg() {
    return icmpAvg;
  }

  public List<Long> getIcmpList() {
    return icmpList;
  }

  public Long getIcmpMax() {
    return icmpMax;
  }

  public Long getIcmpMin() {
    return icmpMin;
  }

  public long getJitterAvg() {
    return jitterAvg;
  }

  public List<Long> getJitterList() {
    return jitterList;
  }

  public long getJitterMax() {
    return jitterMax;
  }

  public long getJitterMin() {
    return jitterMin;
  }

  public long getLostPackets() {
    return lostPackets;
  }

  public double getPacketLossInPercent() {
    // Returns lost over sent as a fraction, e.g. 2 lost of 40 gives 0.05; with pingCount 0 the
    // double division yields NaN or Infinity instead of throwing.
    return (double) lostPackets / pingCount;
  }

  public long getPingCount() {
    return pingCount;
  }

  @Override
  public ResultType getResultType() {
    return ResultType.ICMP_RESULT;
  }

  public Date getTestStartTime() {
    return testStartTime;
  }

  public long getTtlAvg() {
    return ttlAvg;
  }

  public List<Long> getTtlList() {
    return ttlList;
  }

  public long getTtlMax() {
    return ttlMax;
  }

  public long getTtlMin() {
    return ttlMin;
  }

  public boolean isLimited() {
    return limited;
  }

  public boolean isPacketLoss() {
    return packetLoss;
  }

  public boolean isValid() {
    return valid;
  }

  @Override
  public void recalculateResult() {
    // The TTL and jitter passes hand in no-op consumers, so only the ICMP list decides validity.
    recalculate(icmpList, () -> icmpMin, l -> icmpMin = l, () -> icmpMax, l -> icmpMax = l,
                    l -> icmpAvg = l , b -> valid = b);
    recalculate(ttlList, () -> ttlMin, l -> ttlMin = l, () -> ttlMax, l -> ttlMax = l, 
                    l -> ttlAvg = l, b -> { });
    recalculate(jitterList, () -> jitterMin, l -> jitterMin = l, () -> jitterMax, l -> jitterMax = l,
                    l -> jitterAvg = l, b -> { });
    // Each recalculation clears limited, and nothing in this class sets it to true.
    limited = false;
  }

  /**
   * Only swaps the reference; call recalculateResult afterwards or min, max and average describe
   * the old list.
   */
  public void setIcmpList(List<Long> icmpList) {
    this.icmpList = icmpList;
  }

  public void setJitterList(List<Long> jitterList) {
    this.jitterList = jitterList;
  }

  public void setTtlList(List<Long> ttlList) {
    this.ttlList = ttlList;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    // ICMP and jitter values are labelled in nanoseconds, TTL carries no unit, and each list is
    // printed as bracketed values in list order.
    sb.append("--------------------------------------------------------------------------------\n");
    sb.append(IcmpResult.class.getName() + ": \n");
    sb.append("ICMP AVG            : " + icmpAvg + " ns" + "\n");
    sb.append("ICMP MAX            : " + icmpMax + " ns" + "\n");
    sb.append("ICMP MIN            : " + icmpMin + " ns" + "\n");
    sb.append("TTL AVG             : " + ttlAvg + "\n");
    sb.append("TTL MAX             : " + ttlMax + "\n");
    sb.append("TTL MIN             : " + ttlMin + "\n");
    sb.append("Jitter AVG          : " + jitterAvg + " ns" + "\n");
    sb.append("Jitter MAX          : " + jitterMax + " ns" + "\n");
    sb.append("Jitter MIN          : " + jitterMin + " ns" + "\n");
    sb.append("Packet Count        : " + pingCount + "\n");
    sb.append("Has Test PacketLoss?: ");
    sb.append(packetLoss ? "yes\n" : "no\n");
    sb.append("Packets lost        : " + lostPackets + "\n");
    sb.append("Is Test Valid?      : ");
    sb.append(valid ? "valid\n" : "invalid\n");
    sb.append("Is Test Limited?    : ");
    sb.append(limited ? "limited\n" : "unlimited\n");
    sb.append("ICMP LIST           : ");
    for (long value: icmpList) {
      sb.append("[" + value + "] ");
    }
    sb.append("\n");
    sb.append("TTL LIST            : ");
    for (long value: ttlList) {
      sb.append("[" + value + "] ");
    }
    sb.append("\n");
    sb.append("Jitter LIST         : ");
    for (long value: jitterList) {
      sb.append("[" + value + "] ");
    }
    sb.append("\n");
    sb.append("--------------------------------------------------------------------------------\n");
    return sb.toString();
  }
}
