package ch.dorlavo.speedtest.library.measurement;

/**
 * Receives the intermediate values of a running measurement (data rate in bit/s or bytes).
 * The library calls notifyListener; the native app's service implements onIntermediateResult.
 */
@FunctionalInterface
public interface MeasurementListener {

  void onIntermediateResult(long value);

  default void notifyListener(long value) {
    onIntermediateResult(value);
  }
}
