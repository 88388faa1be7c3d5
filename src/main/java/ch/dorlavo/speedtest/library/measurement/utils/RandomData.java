/*
 * Holds one shared 500,000-byte buffer of pseudo-random bytes that generateRandomDataBytes fills
 * and getRandomDataBytes hands out; the getter returns null until generation has run.
 */
package ch.dorlavo.speedtest.library.measurement.utils;

import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;

import java.util.Random;

public final class RandomData {

  private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(RandomData.class.getName());

  private static byte[] randomDataBytes;

  private RandomData() {
    super();
  }

  /**
   * Each call replaces the buffer with a new array, so arrays already handed out keep their old
   * contents.
   */
  public static void generateRandomDataBytes() {
    LOGGER.debug("generateRandomDataBytes() Start");
    randomDataBytes = new byte[500000];
    Random random = new Random();
    random.nextBytes(randomDataBytes);
    LOGGER.debug("generateRandomDataBytes() End");
  }

  public static byte[] getRandomDataBytes() {
    LOGGER.debug("getRandomDataBytes()");
    return randomDataBytes;
  }
}
