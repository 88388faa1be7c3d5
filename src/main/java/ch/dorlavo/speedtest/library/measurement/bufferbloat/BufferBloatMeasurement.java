/*
 * Measures buffer bloat by running latency probes in three phases: idle, while a TCP download
 * loads the link, and while a TCP upload does. Each phase builds a new ICMP or TCP ping
 * measurement with this object as its listener, so each ping arrives in notify() and is passed on
 * in ms to the optional BufferBloatListener, together with byte counts and data rates from the
 * loading transfer. The loaded phases run pings and transfer on separate threads and stop the
 * transfer once the pings end. Results are kept per phase in fields that getCombinedResult()
 * merges.
 */
package ch.dorlavo.speedtest.library.measurement.bufferbloat;

import errors.PreparationException;

import ch.dorlavo.speedtest.library.data.Result;
import ch.dorlavo.speedtest.library.data.bufferbloat.BufferBloatPhaseResult;
import ch.dorlavo.speedtest.library.data.bufferbloat.BufferBloatResult;
import ch.dorlavo.speedtest.library.data.icmp.IcmpResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.Measurement;
import ch.dorlavo.speedtest.library.measurement.MeasurementListener;
import ch.dorlavo.speedtest.library.measurement.icmp.IcmpMeasurement;
import ch.dorlavo.speedtest.library.measurement.tcp.TcpDownloadMeasurement;
import ch.dorlavo.speedtest.library.measurement.tcp.TcpResponseTimeMeasurement;
import ch.dorlavo.speedtest.library.measurement.tcp.TcpUploadMeasurement;

import java.net.UnknownHostException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BufferBloatMeasurement implements IcmpMeasurement.Listener, TcpResponseTimeMeasurement.Listener {

	@Override
	public void notify(long timestamp, IcmpResult value) {
		// Reading the field once into a local keeps a concurrent setListener(null) from clearing
		// it between the check and the call; in the loaded phases this runs on the ping thread.
		BufferBloatListener c = listener;	// copy
		if (c != null){
			// Only the newest entry is forwarded. An empty list would throw
			// IndexOutOfBoundsException. The first argument is the run count, the entry is in ns.
			c.notifyPings(System.currentTimeMillis(), toMs(value.getIcmpList().get(value.getIcmpList().size()-1)));
		}
	}

	@Override
	public void notify(long timestamp, TcpRttResult value) {
		BufferBloatListener c = listener;	// copy
		if (c != null){
			// As in the ICMP case, only the last RTT in the list is sent, stamped with the current
			// wall-clock time rather than the timestamp argument.
			c.notifyPings(System.currentTimeMillis(), toMs(value.getRttList().get(value.getRttList().size()-1)));
		}
	}

	// ns to ms; a lost ping (-1) stays -1
	private static long toMs(long ns) {
		return ns < 0 ? ns : ns / 1_000_000L;
	}

	private static final Logger LOG = LogManager.getLogger(BufferBloatMeasurement.class);
	private final BufferBloatConfiguration configuration;
	private BufferBloatListener listener;

	/**
	 * Each stays null until its phase completes, and a later run of that phase overwrites it.
	 */
	private Result pingResultsUnsaturated = null;
	private Result pingResultsSaturatedDownload = null;
	private Result pingResultsSaturatedUpload = null;
	private TcpDownloadResult downloadResults = null;
	private TcpUploadResult uploadResults = null;

	/**
	 * Adapters created once in the constructor; each routes a transfer callback to a notify method
	 * that rereads the current listener, so setListener() after construction still takes effect.
	 */
	private final MeasurementListener downloadBytesListener;
	private final MeasurementListener downloadDataRateListener;
	private final MeasurementListener uploadBytesListener;
	private final MeasurementListener uploadDataRateListener;

	public BufferBloatMeasurement(BufferBloatConfiguration configuration) {
		downloadBytesListener = l -> notifyDownloadBytesListener(l);
		downloadDataRateListener = l -> notifyDownloadDataRateListener(l);
		uploadBytesListener = l -> notifyUploadBytesListener(l);
		uploadDataRateListener = l -> notifyUploadDataRateListener(l);
		this.configuration = configuration;
	}

	private void notifyDownloadBytesListener(long changeInBytes){
		BufferBloatListener c = listener;	// copy
		if (c != null){
			c.notifyDownloadBytes(changeInBytes);
		}
	}

	private void notifyDownloadDataRateListener(long dataRate){
		BufferBloatListener c = listener;	// copy
		if (c != null){
			c.notifyDownloadDataRate(dataRate);
		}
	}

	private void notifyUploadBytesListener(long changeInBytes){
		BufferBloatListener c = listener;	// copy
		if (c != null){
			c.notifyUploadBytes(changeInBytes);
		}
	}

	private void notifyUploadDataRateListener(long dataRate){
		BufferBloatListener c = listener;	// copy
		if (c != null){
			c.notifyUploadDataRate(dataRate);
		}
	}

	/**
	 * Returns a new, unprepared measurement on each call and logs and returns null for a type
	 * outside the switch. The configuration is converted anew here, which reruns isValid().
	 */
	public Measurement<Long> createPingMeasurement(){
		Measurement<Long> measurement = null;
		switch(configuration.getType()){
			case ICMP:
				IcmpMeasurement icmp = new IcmpMeasurement(configuration.getConfiguration());
				measurement = icmp;
				icmp.setListener(this);
				break;
			case TCP:
                TcpResponseTimeMeasurement tcpPing = new TcpResponseTimeMeasurement(configuration.getConfiguration());
				measurement = tcpPing;
				tcpPing.setListener(this);
				break;
			default:
				LOG.warn("runUnsaturatedMeasurement - invalid ping type in configuration");
				break;
		}
		return measurement;
	}

	/**
	 * Wraps the fields as they stand now, so a phase not yet run contributes its null field to
	 * BufferBloatPhaseResult.from.
	 */
	public BufferBloatResult getCombinedResult() {
	    return BufferBloatResult.from(BufferBloatPhaseResult.from(pingResultsUnsaturated),
                            BufferBloatPhaseResult.from(pingResultsSaturatedDownload),
                            BufferBloatPhaseResult.from(pingResultsSaturatedUpload));
    }

	public TcpDownloadResult getDownloadResults() {
		return downloadResults;
	}

	public BufferBloatListener getListener() {
		return listener;
	}

	public Result getPingResultsSaturatedDownload() {
		return pingResultsSaturatedDownload;
	}

	public Result getPingResultsSaturatedUpload() {
		return pingResultsSaturatedUpload;
	}

	public Result getPingResultsUnsaturated() {
		return pingResultsUnsaturated;
	}

	public TcpUploadResult getUploadResults() {
		return uploadResults;
	}

	/**
	 * Only validates: it emits INIT first, then FAILED as well when the configuration is rejected.
	 * The run methods do not call it.
	 */
	public boolean prepareMeasurement(){
		Optional.ofNullable(listener).ifPresent(l -> l.notifyPhase(BufferBloatPhase.INIT));
		if (!configuration.isValid()) {
			LOG.warn("prepareMeasurement failed - invalid configuration");
            Optional.ofNullable(listener).ifPresent(l -> l.notifyPhase(BufferBloatPhase.FAILED));
			return false;
		}
        return true;
    }

	/**
	 * The phases run strictly one after another; the first PerformanceException stops the rest,
	 * emits FAILED and is rethrown, while other exceptions pass without a FAILED phase.
	 */
	public void runFullMeasurement() throws PreparationException, PerformanceException, UnknownHostException{
        try{
            runUnsaturatedMeasurement();
            runSaturatedDownloadMeasurement();
            runSaturatedUploadMeasurement();
        }
        catch (PerformanceException pe){
            Optional.ofNullable(listener).ifPresent(l -> l.notifyPhase(BufferBloatPhase.FAILED));
            throw pe;
        }
	}

	@SneakyThrows
	public void runSaturatedDownloadMeasurement(){
		Optional.ofNullable(listener).ifPresent(l -> l.notifyPhase(BufferBloatPhase.SATURATED_DOWNLOAD));

		Measurement<Long> pingMeasurement = createPingMeasurement();
		TcpDownloadMeasurement download = new TcpDownloadMeasurement(configuration
				.getConfiguration());
		download.setBytesListener(downloadBytesListener);
		download.setDataRateListener(downloadDataRateListener);
		// Set from either worker thread when its measurement throws, and read only after both
		// threads have been joined.
		AtomicBoolean ab = new AtomicBoolean(false);

		// Both are prepared on the calling thread before any thread starts, so a preparation error
		// escapes before the download begins.
		pingMeasurement.prepareMeasurement();
		download.prepareMeasurement();

		BufferBloatExceptionListener bbel = e -> {
			LOG.error("Exception in download measurement:", e);
			ab.set(true);
		};
        LOG.debug("Setting up measurements");

        try {
            Thread pingMeasurementThread = new Thread(() -> {
				try {
					pingMeasurement.runMeasurement();
				} catch (PerformanceException e) {
					bbel.notifyException(e);
				}
			});
            Thread downloadTimeoutThread = new Thread(() -> {
				try {
					download.runMeasurement();
				} catch (PerformanceException e) {
					bbel.notifyException(e);
				}
			});
            LOG.debug("Starting up measurements");

            // The download starts first so the link is already loaded when the pings begin.
            downloadTimeoutThread.start();
            pingMeasurementThread.start();

            // the saturating download runs until the pings are done
            pingMeasurementThread.join();

            LOG.debug("Pings finished - stopping saturation measurement");
            // The end of the ping thread sets the phase length; these calls stop the download, and
            // the join below waits for its thread so getResult() is read after it has returned.
            download.setTimeout();
            download.abortHard(false);

            downloadTimeoutThread.join();

            LOG.debug("buffer bloat measurement done - gathering results");
            pingResultsSaturatedDownload = pingMeasurement.getResult();
            downloadResults = download.getResult();

            // Both results are stored before this check, so they stay readable even when the phase
            // fails.
            if (ab.get()){
                throw new PerformanceException("exception in ping or download measurement");
            }
        } catch (InterruptedException e1) {
            LOG.error("threads interrupted",e1);
            // Restores the interrupt flag and still stops the download before failing; the ping
            // thread is not stopped here.
            Thread.currentThread().interrupt();
            download.setTimeout();
            download.abortHard(false);
            throw new PerformanceException("download measurement interrupted");
        }
	}

	@SneakyThrows
	public void runSaturatedUploadMeasurement(){
		Optional.ofNullable(listener).ifPresent(l -> l.notifyPhase(BufferBloatPhase.SATURATED_UPLOAD));

		Measurement<Long> pingMeasurement = createPingMeasurement();
		TcpUploadMeasurement upload = new TcpUploadMeasurement(configuration
				.getConfiguration());
		upload.setBytesListener(uploadBytesListener);
		upload.setDataRateListener(uploadDataRateListener);
		AtomicBoolean ab = new AtomicBoolean(false);

		pingMeasurement.prepareMeasurement();
		upload.prepareMeasurement();

		BufferBloatExceptionListener bbel = e -> {
			LOG.error("Exception in upload measurement:", e);
			ab.set(true);
		};
        LOG.debug("Setting up measurements");

        try {
            Thread pingMeasurementThread = new Thread(() -> {
				try {
					pingMeasurement.runMeasurement();
				} catch (PerformanceException e) {
					bbel.notifyException(e);
				}
			});
            Thread uploadTimeoutThread = new Thread(() -> {
				try {
					upload.runMeasurement();
				} catch (PerformanceException e) {
					bbel.notifyException(e);
				}
			});
            LOG.debug("Starting up measurements");

            // Upload first, then pings; the upload is stopped only after the ping thread returns.
            uploadTimeoutThread.start();
            pingMeasurementThread.start();

            // the saturating upload runs until the pings are done
            pingMeasurementThread.join();

            LOG.debug("Pings finished - stopping saturation measurement");
            upload.setTimeout();
            upload.abortHard(false);

            uploadTimeoutThread.join();

            LOG.debug("buffer bloat measurement done - gathering results");
            pingResultsSaturatedUpload = pingMeasurement.getResult();
            uploadResults = upload.getResult();

            if (ab.get()){
                throw new PerformanceException("exception in ping or download measurement");
            }
        } catch (InterruptedException e1) {
            LOG.error("threads interrupted",e1);
            Thread.currentThread().interrupt();
            upload.setTimeout();
            upload.abortHard(false);
            throw new PerformanceException("upload measurement interrupted");
        }
	}

	/**
	 * Everything runs on the calling thread with no load, and unlike the loaded phases a null ping
	 * measurement is turned into a PerformanceException.
	 */
	public void runUnsaturatedMeasurement() throws PreparationException, PerformanceException, UnknownHostException{
		Optional.ofNullable(listener).ifPresent(l -> l.notifyPhase(BufferBloatPhase.UNSATURATED));
		Measurement<Long> measurement = createPingMeasurement();
		if (measurement == null)
			throw new PerformanceException("failed to create ping measurement");
		measurement.prepareMeasurement();
		measurement.runMeasurement();
		pingResultsUnsaturated = measurement.getResult();
	}

	/**
	 * May be set or replaced at any time; each callback reads the field once, and null silences
	 * every callback.
	 */
	public void setListener(BufferBloatListener listener){
		this.listener = listener;
	}

}
