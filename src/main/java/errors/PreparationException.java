package errors;

/**
 * Exception that is thrown if a measurement can't be prepared (see Measurement.prepareMeasurement).
 */
public class PreparationException extends Exception {

  private static final long serialVersionUID = 1L;

  public PreparationException(String message) {
    super(message);
  }

  public PreparationException(String message, Throwable cause) {
    super(message, cause);
  }

  public PreparationException(Throwable cause) {
    super(cause);
  }

  public PreparationException() {
    super();
  }

}
