/*
 * Runs a multi-stream TCP upload test. prepareMeasurement checks the configuration, optionally
 * sets up the server side and builds one worker per configured parallel stream. runMeasurement
 * then starts the workers with a timeout thread and, if a listener is registered, a periodic
 * reporting thread. The calling thread polls the inherited timeout flag every 100 ms and, once it
 * is set, shuts every worker down in parallel. Stream results are then gathered into a
 * TcpUploadResult, which can be extended with per-stream figures fetched from the reference server
 * over HTTP. prepareMeasurement must run before runMeasurement, and listeners must be set before
 * prepareMeasurement.
 */
package ch.dorlavo.speedtest.library.measurement.tcp;

import ch.dorlavo.speedtest.library.data.ResultType;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadStreamResult;
import ch.dorlavo.speedtest.library.data.utils.UploadAppletResult;
import ch.dorlavo.speedtest.library.data.utils.UploadByteArray;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.Measurement;
import ch.dorlavo.speedtest.library.measurement.MeasurementListener;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.measurement.utils.RandomData;
import ch.dorlavo.speedtest.library.measurement.utils.TcpMeasurementNetworkUtils;
import ch.dorlavo.speedtest.library.utils.Pair;
import ch.dorlavo.speedtest.library.utils.SpeedtestLogger;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.TimeoutListener;
import ch.dorlavo.speedtest.library.utils.TimeoutThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Acts both as the Measurement driven by the caller and as the TimeoutListener handed to its own
 * TimeoutThread, so timeout signals end the polling loop in runMeasurement.
 */
public class TcpUploadMeasurement
extends TimeoutListener
implements Measurement<Pair<Long, Long>> {
    private static final SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(TcpUploadMeasurement.class.getName());
    /**
     * Upper bound, in milliseconds, both for joining one worker and for waiting on all shutdown
     * tasks together.
     */
    private static final long FORCE_CLOSE_TIME = 10000L;
    private MeasurementListener bytesListener;
    private MeasurementListener dataRateListener;
    private final MeasurementConfiguration config;
    /**
     * Created in prepareMeasurement only when at least one listener is already set; otherwise it
     * stays null.
     */
    private MeasurementServiceThread serviceThread;
    /**
     * Each entry pairs a started Thread with the Runnable it runs, so shutdown can act on the
     * thread while results and live counters come from the worker.
     */
    private final List<Pair<Thread, TcpUploadMeasurementThread>> uploadThreads;
    /**
     * Filled once per run, after the workers stop, in the same order as uploadThreads.
     */
    private final List<TcpUploadStreamResult> streamResults;
    private TimeoutThread timeoutThread;
    /**
     * Null until runMeasurement has finished collecting stream results, so getResult returns null
     * before that.
     */
    private TcpUploadResult tcpUploadResult;
    private final TcpMeasurementNetworkUtils tcpMeasurementNetworkUtils;
    /**
     * Milliseconds spent in prepareMeasurement, passed into the final result.
     */
    private long initWaitTime;

    /**
     * Sums the live rate and byte counters of every prepared worker; the key is the data rate and
     * the value the byte count. With no workers it returns (0, 0). It is synchronized because both
     * the reporting thread and outside callers read it.
     */
    @Override
    public synchronized Pair<Long, Long> getCurrentResult() {
        long currentDataRate = 0L;
        long currentBytes = 0L;
        for (Pair<Thread, TcpUploadMeasurementThread> threadObject : this.uploadThreads) {
            currentDataRate += threadObject.getValue().getCurrentDataRate();
            currentBytes += threadObject.getValue().getCurrentBytes();
        }
        return Pair.of(currentDataRate, currentBytes);
    }

    @Override
    public TcpUploadResult getResult() {
        return this.tcpUploadResult;
    }

    public TcpUploadMeasurement(MeasurementConfiguration cfg) {
        this.config = cfg;
        this.tcpMeasurementNetworkUtils = new TcpMeasurementNetworkUtils(cfg.isHttps());
        // Writes back into the shared configuration: the first listed test port wins, and an empty
        // list falls back to port 80.
        this.config.setTestPort(!this.config.getTestPortList().isEmpty() ? this.config.getTestPortList().get(0) : 80);
        this.uploadThreads = new ArrayList<Pair<Thread, TcpUploadMeasurementThread>>();
        this.streamResults = new ArrayList<TcpUploadStreamResult>();
    }

    /**
     * Needs tcpUploadResult to exist already, which runMeasurement ensures by building it first.
     * Returns false on any I/O failure or when no stream yields a parseable result, leaving the
     * server fields untouched.
     */
    private boolean setUploadServerResults() {
        LOGGER.debug("Get Upload Results from Server ...");
        List<UploadAppletResult> uploadAppletResults = new ArrayList();
        // The test id is left off the URL here so each stream can append its own id in the loop
        // below.
        String url = String.format("http://%s/%s%s?testuserid=%d&seriesid=%d&testid=", this.config.getReferenceServer(), this.config.getCgiPath(), this.config.getUploadAppletResultFilename(), this.config.getUserId(), this.config.getTestSeriesId());
        LOGGER.info("Download Results from: " + url);
        OkHttpClient httpClient = new OkHttpClient();
        for (int i = 0; i < this.config.getNumberOfParallelUploadStreams(); ++i) {
            try {
                // Each stream gets its own id: for test id 5, stream 0 asks for 3000005 and stream
                // 1 for 3100005.
                Response resp = httpClient.newCall(new Request.Builder().url(String.format("%s%d", url, this.config.getTestId() + 3000000 + 100000 * i)).build()).execute();
                // A failed status or empty body yields null, which counts as a missing stream
                // rather than an error.
                String clob = resp.isSuccessful() && resp.body() != null ? resp.body().string() : null;
                resp.close();
                ObjectMapper parser = new ObjectMapper();
                UploadAppletResult uploadAppletResult = null;
                if (clob != null) {
                    try {
                        uploadAppletResult = parser.readValue(clob, UploadAppletResult.class);
                    }
                    catch (IOException ex) {
                        LOGGER.error("Exception while parsing the data from JSON: " + clob, ex.fillInStackTrace());
                    }
                }
                // Streams that return nothing or fail JSON parsing are skipped, and the remaining
                // streams are still merged.
                if (uploadAppletResult != null) {
                    uploadAppletResults.add(uploadAppletResult);
                    continue;
                }
                LOGGER.debug("Could not get Server Results");
            }
            catch (IOException | NumberFormatException e) {
                LOGGER.warn("Could not read Server Response " + e.getLocalizedMessage(), e);
                return false;
            }
        }
        if (uploadAppletResults.isEmpty()) {
            return false;
        }
        // Sorting by timestamp makes the first entry the earliest stream start, the reference
        // point for every offset below.
        Collections.sort(uploadAppletResults, (u1, u2) -> u1.getTimestamp().compareTo(u2.getTimestamp()));
        long startTime = uploadAppletResults.get(0).getTimestamp();
        int msecForLoop = 0;
        for (UploadAppletResult uploadAppletResult : uploadAppletResults) {
            msecForLoop = Math.max(msecForLoop, uploadAppletResult.getByteArray().size());
        }
        // The extra 20 slots leave room for the ten-slot lookahead of the window loop and for
        // small start offsets.
        long[] fullByteArray = new long[msecForLoop + 20];
        long dataRateAvg = 0L;
        long allBytes = 0L;
        long maxPause = 0L;
        for (UploadAppletResult uploadAppletResult : uploadAppletResults) {
            int startPos = 0;
            dataRateAvg+=uploadAppletResult.getDataRateAvg();
            allBytes+=uploadAppletResult.getBytesTotal();
            if (uploadAppletResult.getMaxPause() > maxPause) {
                maxPause = uploadAppletResult.getMaxPause();
            }
            // A stream that started within 100 of the earliest one is aligned at slot 0. Otherwise
            // integer division runs before Math.round, so a gap of 250 gives startPos 2.
            if (uploadAppletResult.getTimestamp() - startTime > 100L) {
                startPos = Math.round((uploadAppletResult.getTimestamp() - startTime) / 100L);
            }
            List<UploadByteArray> uploadByteArray = uploadAppletResult.getByteArray();
            // Samples are ordered by time before being added slot by slot, so slot i gets the i-th
            // earliest sample.
            Collections.sort(uploadByteArray, (b1, b2) -> b1.getTime().compareTo(b2.getTime()));
            for (int i = 0; i < uploadByteArray.size(); ++i) {
                int n = i + startPos;
                // Samples that would fall past the end of the array are dropped rather than
                // extending it.
                if (n < 0 || n >= fullByteArray.length) break;
                fullByteArray[n] = fullByteArray[n] + uploadByteArray.get(i).getBytes();
            }
        }
        long bitsPerSecond = 0L;
        long dataRateMax = 0L;
        long dataRateMin = Long.MAX_VALUE;
        int i = 0;
        // Slides a window of ten slots: the value for position i is slot i+10 minus slot i. For
        // example, slot 0 = 1000 and slot 10 = 51000 gives 50000, stored as 400000 after the ×8
        // below.
        while (i < msecForLoop + 10) {
            bitsPerSecond = fullByteArray[i + 10];
            // The first empty slot at the far end of the window ends the scan, so trailing unused
            // slots do not register as a minimum of zero.
            if (bitsPerSecond == 0L) break;
            bitsPerSecond = fullByteArray[i + 10] - fullByteArray[i];
            if (bitsPerSecond > dataRateMax) {
                dataRateMax = bitsPerSecond;
            }
            if (bitsPerSecond < dataRateMin) {
                dataRateMin = bitsPerSecond;
            }
            ++i;
        }
        // If no window was evaluated, the minimum is still Long.MAX_VALUE and is reported as 0.
        // Min and max are multiplied by 8, while the average is taken as summed from the streams.
        this.tcpUploadResult.setDataRateMinServer(dataRateMin == Long.MAX_VALUE ? 0L : dataRateMin * 8L);
        this.tcpUploadResult.setDataRateMaxServer(dataRateMax * 8L);
        this.tcpUploadResult.setDataRateAvgServer(dataRateAvg);
        this.tcpUploadResult.setAllTransferredBytesServer(allBytes);
        this.tcpUploadResult.setMaxPauseTimeServer(maxPause);
        LOGGER.debug("Finished Get Upload Results from Server ...");
        return true;
    }

    /**
     * Forwards the flag to every prepared worker; threads that failed preparation were never added
     * and are not reached.
     */
    public void abortHard(boolean die) {
        for (Pair<Thread, TcpUploadMeasurementThread> threadObject : this.uploadThreads) {
            threadObject.getValue().dieHard(die);
        }
    }

    /**
     * Pushes one snapshot to each registered listener, the rate to the data-rate listener and the
     * byte count to the bytes listener, so both see the same moment.
     */
    @Override
    public void notifyListener() {
        Pair<Long, Long> currentData = this.getCurrentResult();
        if (this.dataRateListener != null) {
            this.dataRateListener.notifyListener(currentData.getKey());
        }
        if (this.bytesListener != null) {
            this.bytesListener.notifyListener(currentData.getValue());
        }
    }

    @Override
    public void prepareMeasurement() throws PerformanceException {
        long startTime = System.currentTimeMillis();
        LOGGER.info("Create Random Data");
        RandomData.generateRandomDataBytes();
        if (!this.config.isValidConfig()) {
            String message = "No valid download configuration is given.";
            LOGGER.fatal(message);
            throw new PerformanceException(message);
        }
        // Server-side setup runs only for server measurements, and both steps must succeed or the
        // whole preparation fails.
        if (this.config.isServerMeasurement()) {
            LOGGER.info("Initialize Server Measurement");
            if (!this.tcpMeasurementNetworkUtils.initializeServerMeasurement(this.config)) {
                String message = "Could not initialize server measurement, cancel ...";
                LOGGER.fatal(message);
                throw new PerformanceException(message);
            }
            LOGGER.info("Select Upload Port");
            if (!this.tcpMeasurementNetworkUtils.selectMeasurementPort(this.config, ResultType.TCP_UPLOAD_RESULT)) {
                String message = "Could not set up measurement, cancel ...";
                LOGGER.fatal(message);
                throw new PerformanceException(message);
            }
        }
        LOGGER.debug("Create Upload TimeoutThread");
        // Both the soft and the hard limit are counted from the configured upload duration plus
        // their own margin.
        this.timeoutThread = new TimeoutThread(this.config.getUploadDuration() + this.config.getSoftTimeout(), this.config.getUploadDuration() + this.config.getHardTimeout(), this);
        if (this.dataRateListener != null || this.bytesListener != null) {
            LOGGER.debug("Create MeasurementServiceThread");
            this.serviceThread = new MeasurementServiceThread(this.config.getMeasurementServiceUpdates());
        }
        // A worker whose preparation fails is skipped without error, so fewer threads than
        // configured streams can run, possibly none.
        for (int i = 0; i < this.config.getNumberOfParallelUploadStreams(); ++i) {
            LOGGER.debug("Create TcpUploadMeasurementThread " + i);
            TcpUploadMeasurementThread uploadMeasurementObject = new TcpUploadMeasurementThread(i, this.config.isHttps());
            if (!uploadMeasurementObject.prepareUploadMeasurementThread(this.config)) continue;
            Thread uploadThreadObject = new Thread(uploadMeasurementObject);
            uploadThreadObject.setName("UploadThread_" + i);
            this.uploadThreads.add(Pair.of(uploadThreadObject, uploadMeasurementObject));
        }
        this.initWaitTime = System.currentTimeMillis() - startTime;
    }

    @Override
    public void runMeasurement() throws PerformanceException {
        LOGGER.info("Start Upload Measurement");
        Date startDate = new Date();
        // The timeouts are reset right before start so the upload duration is counted from here,
        // not from preparation.
        this.timeoutThread.resetTimeouts();
        this.timeoutThread.start();
        // Uses the same listener check as prepareMeasurement, which is why listeners cannot be
        // added between the two calls.
        if (this.dataRateListener != null || this.bytesListener != null) {
            this.serviceThread.start();
        }
        for (Pair<Thread, TcpUploadMeasurementThread> threadObject : this.uploadThreads) {
            threadObject.getKey().start();
        }
        // Exits only through the timeout branch below or an interrupt during its shutdown.
        // Otherwise it checks the flag every 100 ms.
        measurementLoop : while (true) {
            if (this.isTimeout()) {
                LOGGER.info("Finished Upload Measurement");
                LOGGER.info("Wait for terminating Threads");
                // One pool thread per worker lets all workers be joined at the same time, so total
                // shutdown takes about FORCE_CLOSE_TIME rather than that time per worker. The pool
                // is sized at least 1 because an empty worker list is allowed.
                ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, this.uploadThreads.size()));
                try {
                    // Each task interrupts its worker, waits up to 10 s for it, sets dieHard,
                    // pauses 100 ms and forcibly stops the thread if it is still running.
                    List<Future<Boolean>> futures = executorService.invokeAll(this.uploadThreads.stream().map(p -> (Callable<Boolean>) () -> {
                        if (p.getKey().isAlive() || !p.getKey().isInterrupted()) {
                            p.getKey().interrupt();
                        }
                        try {
                            p.getKey().join(FORCE_CLOSE_TIME);
                        }
                        catch (InterruptedException e) {
                            LOGGER.warn("Interrupted!", e);
                            Thread.currentThread().interrupt();
                        }
                        p.getValue().dieHard(true);
                        Thread.sleep(100L);
                        if (p.getKey().isAlive()) {
                            LOGGER.error("The Thread " + p.getKey().getName() + " is not returning after 10000 ms. We have to kill him!");
                            p.getKey().stop();
                        }
                        return true;
                    }).collect(Collectors.toList()));
                    // shutdown lets the already submitted tasks finish while accepting no new
                    // ones.
                    executorService.shutdown();
                    long timeMillis = System.currentTimeMillis();
                    // A second 10 s budget over all tasks; once it passes, the remaining futures
                    // are cancelled and the measurement moves on anyway.
                    while (true) {
                        if (futures.stream().allMatch(Future::isDone)) break measurementLoop;
                        if (System.currentTimeMillis() - timeMillis > FORCE_CLOSE_TIME) {
                            futures.forEach(r -> r.cancel(true));
                            break measurementLoop;
                        }
                        Thread.sleep(100L);
                    }
                }
                catch (InterruptedException e) {
                    LOGGER.warn("Interrupted!", e);
                    executorService.shutdown();
                    Thread.currentThread().interrupt();
                    break measurementLoop;
                }
            }
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException e) {
                LOGGER.warn("Interrupted!", e);
                Thread.currentThread().interrupt();
            }
        }
        // The reporting thread is stopped after the workers, so listeners can get updates during
        // shutdown; it gets at most 1 s to end.
        if (this.dataRateListener != null || this.bytesListener != null) {
            if (this.serviceThread.isAlive() || !this.serviceThread.isInterrupted()) {
                try {
                    this.serviceThread.interrupt();
                    this.serviceThread.join(1000L);
                }
                catch (InterruptedException e) {
                    LOGGER.warn("Interrupted!", e);
                    Thread.currentThread().interrupt();
                }
            }
        }
        LOGGER.info("Calculate Upload Measurement");
        // Stream results are read only after shutdown, so each worker's final state is captured.
        for (Pair<Thread, TcpUploadMeasurementThread> threadObject : this.uploadThreads) {
            this.streamResults.add(threadObject.getValue().getStreamResult());
        }
        this.tcpUploadResult = new TcpUploadResult(startDate, this.initWaitTime, this.streamResults, this.config);
        // The server query runs only when configured, thanks to short-circuit evaluation, and its
        // success decides whether server figures count as available.
        this.tcpUploadResult.setAvailableServerResults(this.config.isGetUploadServerResults() && this.setUploadServerResults());
        LOGGER.info("END of Upload Measurement");
    }

    /**
     * Must be called before prepareMeasurement to get periodic updates.
     */
    public void setBytesListener(MeasurementListener listener) {
        this.bytesListener = listener;
    }

    public void setDataRateListener(MeasurementListener listener) {
        this.dataRateListener = listener;
    }

    /**
     * A hard timeout is treated the same as an ordinary one: it sets the inherited flag that the
     * polling loop in runMeasurement checks through isTimeout.
     */
    @Override
    public void setHardTimeout() {
        this.setTimeout();
    }

    /**
     * Inner class, so it reports through the enclosing measurement's notifyListener and listeners.
     */
    public class MeasurementServiceThread
    extends Thread {
        private long updateInterval;

        public MeasurementServiceThread(long updateInterval) {
            // Intervals below 500 ms are raised to 500, so a requested 200 ms becomes 500 ms.
            if (updateInterval < 500L) {
                this.updateInterval = 500L;
                LOGGER.warn("The measurement service update interval must be greater or equal 500 ms.");
            } else {
                this.updateInterval = updateInterval;
            }
        }

        @Override
        public void run() {
            LOGGER.debug("Start Measurement Service Thread");
            this.setName("MeasurementServiceThread");
            // Reports once right at start and then once per interval until the thread is
            // interrupted.
            while (!this.isInterrupted()) {
                TcpUploadMeasurement.this.notifyListener();
                try {
                    Thread.sleep(this.updateInterval);
                }
                catch (InterruptedException e) {
                    LOGGER.info("Service Thread Interrupted!");
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            LOGGER.debug("Finished Measurement Service Thread");
        }
    }
}
