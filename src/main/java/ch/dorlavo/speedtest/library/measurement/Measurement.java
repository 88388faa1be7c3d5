package ch.dorlavo.speedtest.library.measurement;

import errors.PreparationException;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.exception.PerformanceException;

import java.net.UnknownHostException;

/**
 * Basic definition of what a test should offer.
 */
public interface Measurement<T> {

  /**
   * Get the current result of the test.
   */
  T getCurrentResult();

  /**
   * Get the result of the complete test.
   */
  Result getResult();

  /**
   * Inform the current active listener about the
   * current result
   */
  void notifyListener();

  /**
   * Prepare the test to run.
   */
  void prepareMeasurement() throws PreparationException, PerformanceException, UnknownHostException;

  /**
   * Run the measurement.
   */
  void runMeasurement() throws PerformanceException;
}
