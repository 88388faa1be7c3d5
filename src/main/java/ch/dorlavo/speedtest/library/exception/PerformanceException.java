package ch.dorlavo.speedtest.library.exception;

/**
 * Exception that is thrown if something goes wrong while running the measurements.
 */
public class PerformanceException extends Exception {

  /**
   * Fixed serial version; keep it unless serialized instances must stop being compatible.
   */
  private static final long serialVersionUID = 1L;

  public PerformanceException(String message) {
    super(message);
  }

  public PerformanceException(String message, Throwable cause) {
    super(message, cause);
  }

  public PerformanceException(Throwable cause) {
    super(cause);
  }

  public PerformanceException() {
    super();
  }

}
