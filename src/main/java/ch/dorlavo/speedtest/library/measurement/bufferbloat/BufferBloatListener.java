/*
 * Receives buffer-bloat progress callbacks; every method body is empty, so a subclass overrides
 * only the ones it needs.
 */
package ch.dorlavo.speedtest.library.measurement.bufferbloat;

public class BufferBloatListener {
	public void notifyDownloadBytes(long changeInBytes){
	}
	public void notifyDownloadDataRate(long dataRate){
	}
	public void notifyPhase(BufferBloatPhase phase){
	}
	public void notifyPings(long timestamp, long pingValueMs){
	}
	public void notifyUploadBytes(long changeInBytes){
	}
	public void notifyUploadDataRate(long dataRate){
	}
}
