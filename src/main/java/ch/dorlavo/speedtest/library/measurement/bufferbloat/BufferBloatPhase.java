package ch.dorlavo.speedtest.library.measurement.bufferbloat;

/**
 * The phases of a bufferbloat measurement, as sent to BufferBloatListener.notifyPhase.
 */
public enum BufferBloatPhase {
	INIT,
	UNSATURATED,
	SATURATED_DOWNLOAD,
	SATURATED_UPLOAD,
	FAILED
}
