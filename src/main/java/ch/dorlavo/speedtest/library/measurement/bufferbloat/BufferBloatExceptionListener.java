package ch.dorlavo.speedtest.library.measurement.bufferbloat;

/**
 * Receives an exception from a measurement that runs on its own thread.
 */
@FunctionalInterface
public interface BufferBloatExceptionListener {
	void notifyException(Exception e);
}
