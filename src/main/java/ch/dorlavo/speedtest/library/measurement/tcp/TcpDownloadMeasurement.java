/*
 * Runs a multi-stream TCP download test. prepareMeasurement checks the config, optionally sets up
 * the server side and port, and builds the timeout thread, an optional listener thread and one
 * prepared worker per configured stream. runMeasurement starts them and polls until the timeout
 * flag is set. It then stops every worker and merges their stream results into one
 * TcpDownloadResult. prepareMeasurement must run first, because runMeasurement uses the threads it
 * builds. While the test runs, the inner service thread repeatedly sums the workers' live counters
 * and passes them to the listeners.
 */
package ch.dorlavo.speedtest.library.measurement.tcp;

import ch.dorlavo.speedtest.library.data.ResultType;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadStreamResult;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.Measurement;
import ch.dorlavo.speedtest.library.measurement.MeasurementListener;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.measurement.utils.TcpMeasurementNetworkUtils;
import ch.dorlavo.speedtest.library.utils.Pair;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.TimeoutListener;
import ch.dorlavo.speedtest.library.utils.TimeoutThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

public class TcpDownloadMeasurement extends TimeoutListener implements Measurement<Pair<Long,Long>> {

	private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(TcpDownloadMeasurement.class.getName());
    /**
     * Milliseconds allowed for each worker to join, and also the limit on the overall wait for the
     * shutdown tasks.
     */
    private static final long FORCE_CLOSE_TIME = 10000;
	private final MeasurementConfiguration config;
	private final TcpMeasurementNetworkUtils tcpMeasurementNetworkUtils;
	/**
	 * Pairs each started Thread with its runnable so the runnable's counters and result stay
	 * reachable. Only streams whose socket preparation succeeded are added.
	 */
	private final List<Pair<Thread, TcpDownloadMeasurementThread>> downloadThreads;
	private final List<TcpDownloadStreamResult> streamResults;
	private TcpDownloadResult tcpDownloadResult;
	/**
	 * Time spent in prepareMeasurement, passed into the final result.
	 */
	private long initWaitTime;
	private MeasurementListener bytesListener;
	private MeasurementListener dataRateListener;
	private TimeoutThread timeoutThread;
	private MeasurementServiceThread serviceThread;

	@Override
	public synchronized Pair<Long, Long> getCurrentResult() {
		long currentDataRate = 0;
		long currentBytes = 0;
		for (Pair<Thread, TcpDownloadMeasurementThread> dmt : downloadThreads) {
			currentDataRate += dmt.getValue().getCurrentDataRate();
            currentBytes += dmt.getValue().getCurrentBytes();
		}
		return Pair.of(currentDataRate, currentBytes);
	}

    @Override
    public TcpDownloadResult getResult() {
        return this.tcpDownloadResult;
    }

    public TcpDownloadMeasurement(MeasurementConfiguration config) {
		this.config = config;
		this.tcpMeasurementNetworkUtils = new TcpMeasurementNetworkUtils(config.isHttps());
		// Writes the chosen port back into the shared config before the streams build their Host
		// header: the first listed port, or 80 when the list is empty.
		this.config.setTestPort(!this.config.getTestPortList().isEmpty()?this.config.getTestPortList().get(0):80);
		this.downloadThreads = new ArrayList<>();
		this.streamResults = new ArrayList<>();
	}

	/**
	 * Sets every worker's abort flag; with closeSocket true, each socket is also destroyed, which
	 * ends blocked reads.
	 */
	public void abortHard(boolean closeSocket) {
		for (Pair<Thread, TcpDownloadMeasurementThread> dmt : this.downloadThreads) {
            dmt.getValue().dieHard(closeSocket);
        }
	}

	@Override
	public void notifyListener() {
		// One snapshot feeds both listeners, so the rate and byte values cover the same interval.
		Pair<Long, Long> currentResult = getCurrentResult();
		if(dataRateListener != null)
		    dataRateListener.notifyListener(currentResult.getKey());
		if(bytesListener != null)
            bytesListener.notifyListener(currentResult.getValue());
	}

    @Override
    public void prepareMeasurement() throws PerformanceException {
        LOGGER.debug("Prepare measurement prepareMeasurement()");
        long startTime = System.currentTimeMillis();

        if (!this.config.isValidConfig()) {
            LOGGER.fatal("No valid download configuration is given.");
            throw new PerformanceException("No valid download configuration is given.");
        }

        // Server-side init and port selection apply only to server measurements; a failure in
        // either aborts with an exception.
        if (config.isServerMeasurement()) {
            LOGGER.info("Initialize Server Measurement");
            if (!this.tcpMeasurementNetworkUtils.initializeServerMeasurement(this.config)) {
                LOGGER.fatal("Could not initialize server measurement, cancel ...");
                throw new PerformanceException("Could not initialize server measurement, cancel ...");
            }
            LOGGER.info("Select Download Port");
            if (!this.tcpMeasurementNetworkUtils.selectMeasurementPort(this.config, ResultType.TCP_DOWNLOAD_RESULT)) {
                LOGGER.fatal("Could not set up measurement, cancel ...");
                throw new PerformanceException("Could not set up measurement, cancel ...");
            }
        }
        LOGGER.info("Create Download, Service and Timeout Threads");
        // Both timeouts are counted from the download duration plus an offset. A hard timeout
        // calls setHardTimeout, which sets the flag the polling loop in runMeasurement waits on.
        this.timeoutThread = new TimeoutThread(this.config.getDownloadDuration() + this.config.getSoftTimeout(), this.config.getDownloadDuration() + this.config.getHardTimeout(), this);
        // Listeners must be set before this call, because runMeasurement starts serviceThread
        // whenever a listener is non-null.
        if(dataRateListener != null || bytesListener != null)
            this.serviceThread = new MeasurementServiceThread(this.config.getMeasurementServiceUpdates());

        // Create download threads
        for (int i = 0; i < this.config.getNumberOfParallelDownloadStreams(); i++) {
            // The stream index names the thread and offsets the test id sent to the server.
            TcpDownloadMeasurementThread dmt = new TcpDownloadMeasurementThread(i, config.isHttps());
            // Failed streams are logged and dropped, so downloadThreads may hold fewer entries
            // than configured, or none.
            if (dmt.prepareDownloadMeasurementThread(this.config)) {
                LOGGER.debug("dmt.prepareDownloadMeasurementThread sucessfull");
                Thread t1 = new Thread(dmt);
                t1.setName("DownloadThread_" + i);
                this.downloadThreads.add(Pair.of(t1, dmt));
            }
            else
                LOGGER.debug("dmt.prepareDownloadMeasurementThread failed");
        }
        this.initWaitTime = System.currentTimeMillis() - startTime;
    }

    @Override
	public void runMeasurement() throws PerformanceException {
		LOGGER.debug("Start Download Measurement runMeasurement()");

        Date start = new Date();
        // Timeouts are reset just before start so that preparation time does not count against the
        // test.
        this.timeoutThread.resetTimeouts();
        this.timeoutThread.start();

        if(dataRateListener != null || bytesListener != null)
            this.serviceThread.start();

        for (Pair<Thread, TcpDownloadMeasurementThread> dmt : this.downloadThreads) {
            dmt.getKey().start();
        }

        // The loop ends only when the timeout flag is set; an interrupt is logged and the polling
        // continues.
        while(!this.isTimeout()){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                LOGGER.warn("Interrupted!", e);
                Thread.currentThread().interrupt();
            }
        }

        LOGGER.info("Finished Download Measurement");

        LOGGER.info("Wait for terminating Threads");
        // At least one pool thread, because a fixed pool of size zero is rejected when
        // downloadThreads is empty.
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, downloadThreads.size()));
        //wait for the download thread to terminate
        try {
            // One shutdown task per stream runs in parallel. Each task interrupts the worker and
            // joins it for up to FORCE_CLOSE_TIME. It then forces an abort with the socket closed
            // and, if the thread is still alive 100 ms later, stops it.
            List<Future<Boolean>> futures = executor.invokeAll(downloadThreads.stream().map(tuple -> (Callable<Boolean>) () -> {
                if (tuple.getKey().isAlive() || !tuple.getKey().isInterrupted())
                    tuple.getKey().interrupt();
                try {
                    tuple.getKey().join(FORCE_CLOSE_TIME);
                } catch (InterruptedException e) {
                    LOGGER.warn("Interrupted!", e);
                    Thread.currentThread().interrupt();
                }
                // Closing the socket unblocks a worker stuck in a read that an interrupt alone
                // would not end.
                tuple.getValue().dieHard(true);
                Thread.sleep(100);
                if (tuple.getKey().isAlive()) {
                    LOGGER.error("The Thread " + tuple.getKey().getName() + " is not returning after " + FORCE_CLOSE_TIME + " ms. We have to kill him!");
                    tuple.getKey().stop();
                }

                return true;
            }).collect(Collectors.toList()));
            executor.shutdown();
            long startTime = System.currentTimeMillis();
            // Cancels every future if they are not all done within FORCE_CLOSE_TIME.
            while(!futures.stream().allMatch(Future::isDone)) {
                if (System.currentTimeMillis() - startTime > FORCE_CLOSE_TIME) {
                    futures.forEach(future ->  future.cancel(true));
                    break;
                }
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            LOGGER.warn("Interrupted!", e);
            executor.shutdown();
            Thread.currentThread().interrupt();
        }

        // The service loop exits on interrupt; the join waits at most 1 s.
        if((dataRateListener != null || bytesListener != null) && (serviceThread.isAlive() || !serviceThread.isInterrupted())) {
            try {
                serviceThread.interrupt();
                serviceThread.join(1000);
            } catch (InterruptedException e) {
                LOGGER.warn("Interrupted!", e);
                Thread.currentThread().interrupt();
            }
        }
        LOGGER.info("Calculate Download Measurement");

        //create total download result from stream results
        for (Pair<Thread, TcpDownloadMeasurementThread> dmt : this.downloadThreads) {
            // Each worker sets its stream result in a finally block, so a result exists even after
            // an I/O failure.
            this.streamResults.add(dmt.getValue().getStreamResult());
        }

        this.tcpDownloadResult = new TcpDownloadResult(start, this.initWaitTime, this.streamResults, this.config);

		// A zero average marks the result invalid before throwing; getResult still returns it with
		// valid set to false.
		if(this.tcpDownloadResult.getDataRateAvg() == 0) {
            this.tcpDownloadResult.setValid(false);
		    LOGGER.warn("No download data measured, set measurement to invalid.");
            throw new PerformanceException("No download data measured, set measurement to invalid.");
        }

		LOGGER.info("END of Download Measurement");
	}

    public void setBytesListener(MeasurementListener bytesListener) {
        this.bytesListener = bytesListener;
    }

    public void setDataRateListener(MeasurementListener dataRateListener) {
        this.dataRateListener = dataRateListener;
    }

    @Override
    public void setHardTimeout() {
        this.setTimeout();
    }

    /**
     * An inner class, so it can call the outer notifyListener and reach the same workers.
     */
    public class MeasurementServiceThread extends Thread {

        private long updateInterval;

        /**
         * Pass the interval periode to check the data usage on a socket.
         *
         * @param updateInterval is the interval in milliseconds. 500ms is the minimum
         */
        public MeasurementServiceThread(long updateInterval) {
            // Values below 500 are raised to 500, so 200 becomes 500 ms.
            if (updateInterval < 500) {
                this.updateInterval = 500;
                LOGGER.warn("The measurement service update interval must be greater or equal 500 ms.");
            } else {
                this.updateInterval = updateInterval;
            }
        }

        @Override
        public void run() {
            LOGGER.debug("Start Measurement Service Thread");
            setName("MeasurementServiceThread");
            // start Measurement Service
            while (!isInterrupted()) {

                  // Notify the Measurement Listener
                  notifyListener();

                try {
                    // An interrupt during the sleep restores the flag and leaves the loop.
                    Thread.sleep(updateInterval);
                } catch (InterruptedException e) {
                    LOGGER.info("Service Thread Interrupted!");
                    Thread.currentThread().interrupt();
                    break;
                }

            }
            LOGGER.debug("Finished Measurement Service Thread");
        }
    }


}
