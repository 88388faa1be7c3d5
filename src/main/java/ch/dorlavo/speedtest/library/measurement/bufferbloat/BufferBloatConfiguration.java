/*
 * Collects the settings for a buffer-bloat run through a nested builder, checks them, and turns
 * them into a MeasurementConfiguration for the ping and saturation tests. The builder writes
 * straight into the private fields of one instance, and build() then derives the phase duration
 * from the ping count and interval. getConfiguration() runs isValid() first, which both rejects
 * missing values and fills in some defaults, and it returns null when the check fails.
 */
package ch.dorlavo.speedtest.library.measurement.bufferbloat;

import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BufferBloatConfiguration {

    /**
     * Chooses whether latency is probed with ICMP echo or with TCP round trips.
     */
    public enum Type {
		ICMP, TCP
	};
	private static final Logger LOG = LogManager.getLogger(BufferBloatConfiguration.class);
	private String referenceHostname;
	/**
	 * Defaults to 100; isValid() raises values below 10 to 10 and logs any value other than 100.
	 */
	private int importInterval = 100;
	private List<Integer> testPorts;
	private Long userId;
	private Integer seriesId;
	private Integer testId;
    private boolean useHttps = false;
    /**
     * Zero means unset: isValid() replaces 0 with 1 for both stream counts, while negative counts
     * pass unchanged.
     */
    private int streamsDownload;
    private int streamsUpload;
    /**
     * No builder method sets this; only build() does, from pingsPerPhase and pingInterval.
     */
    private int durationMs;
    private int pingsPerPhase;
    private int pingInterval;
    private Type type;
    private boolean isSatelliteConnection;
    private boolean forceIPv4 = false;

    private BufferBloatConfiguration(){
	}

	/**
	 * Download and upload get the same durationMs, and the TCP and ICMP settings share the ping
	 * count and interval, so whichever type is chosen reads the same values. Connect timeouts are
	 * fixed at 5000 ms. Each call builds a new object and reruns the validation.
	 */
	public MeasurementConfiguration getConfiguration(){
		if (!isValid())
			return null;
		MeasurementConfiguration conf = new MeasurementConfiguration();
		conf.setReferenceServer(referenceHostname);
		conf.setTestPortList(testPorts);
		conf.setUserId(userId);
		conf.setTestSeriesId(seriesId);
		conf.setTestId(testId);
		conf.setImportInterval(importInterval);
	    conf.setHttps(useHttps);
		conf.setDownloadDuration(durationMs);
		conf.setNumberOfParallelDownloadStreams(streamsDownload);
        conf.setUploadDuration(durationMs);
        conf.setNumberOfParallelUploadStreams(streamsUpload);
        conf.setNumberOfTcpResponseTimeTests(pingsPerPhase);
        conf.setNumberOfIcmpResponseTimeTests(pingsPerPhase);
	    conf.setTcpRttConnectTimeoutMs(5000);
        conf.setIcmpRttConnectTimeoutMs(5000);
        conf.setTcpRttIntervalMs(pingInterval);
        conf.setIcmpRttIntervalMs(pingInterval);
        conf.setSatConnection(isSatelliteConnection);
        conf.setForceIpv4(forceIPv4);

		return conf;
	}

	public int getDurationMs() {
		return durationMs;
	}

	public int getPingsPerPhase() {
		return pingsPerPhase;
	}

	public Type getType() {
		return type;
	}

	public boolean isForceIPv4() {
		return forceIPv4;
	}

	/**
	 * Checks run in order and stop at the first missing value. It also writes the corrected
	 * importInterval and stream counts back into the fields. A pingInterval of 49 fails and 50
	 * passes; durationMs is 0, and so fails, whenever pingsPerPhase or pingInterval was 0 at
	 * build().
	 */
	public boolean isValid(){
		if (type == null){
			LOG.info("isValid - ping type not set");
			return false;
		}
		if (referenceHostname == null || referenceHostname.isEmpty()){
			LOG.info("isValid - referenceHostname not set");
			return false;
		}
		if (testPorts == null || testPorts.isEmpty()){
			LOG.info("isValid - no test ports set");
			return false;
		}
		if (userId == null){
			LOG.info("isValid - userId is not set");
			return false;
		}
		if (seriesId == null){
			LOG.info("isValid - seriesId is not set");
			return false;
		}
		if (testId == null){
			LOG.info("isValid - testId is not set");
			return false;
		}
		if (importInterval < 10){
			LOG.info("isValid - import interval should at least be 10, using 10");
			importInterval = 10;
		}
		if (importInterval != 100){
			LOG.info("isValid - non standard import interval used");
		}
		if (streamsDownload == 0) {
			LOG.info("isValid - streamsDownload not set, using 1");
			streamsDownload = 1;
		}
		if (streamsUpload == 0) {
			LOG.info("isValid - streamsUpload not set, using 1");
			streamsUpload = 1;
		}
		if (durationMs <= 0){
			LOG.info("isValid - duration is not set");
			return false;
		}
		if (pingsPerPhase == 0){
			LOG.info("isValid - pings per phase not set");
			return false;
		}
		if (pingInterval < 50){
			LOG.info("isValid - ping interval too short");
			return false;
		}
		return true;
	}

	public void setForceIPv4(boolean forceIPv4) {
		this.forceIPv4 = forceIPv4;
	}

	/**
	 * durationMs is not recomputed here, so it keeps the value derived in build().
	 */
	public void setPingsPerPhase(int pingsPerPhase) {
		this.pingsPerPhase = pingsPerPhase;
	}

	public static class Builder {

		private final BufferBloatConfiguration configuration;

        public Builder() {
            configuration = new BufferBloatConfiguration();
        }


		public static Builder create()
        {
            return new Builder();
        }

		public BufferBloatConfiguration build(){
            // Each phase lasts twice the nominal ping time, for example 10 pings at 200 ms give 10
            // * 200 * 2 = 4000 ms. Calling build() again returns the same instance with the
            // duration recomputed.
            configuration.durationMs = configuration.pingsPerPhase * configuration.pingInterval * 2;
			return configuration;
		}

		public Builder forceIPv4(boolean forceIPv4){
			configuration.forceIPv4 = forceIPv4;
			return this;
		}

		public Builder importInterval(int importInterval){
			configuration.importInterval = importInterval;
			return this;
		}

		public Builder numberOfPings(int pingsPerPhase){
			configuration.pingsPerPhase = pingsPerPhase;
			return this;
		}

		public Builder numberOfStreams(int download, int upload){
			configuration.streamsDownload = download;
			configuration.streamsUpload = upload;
			return this;
		}

		public Builder pingInterval(int interval){
			configuration.pingInterval = interval;
			return this;
		}

		public Builder pingType(Type type){
			configuration.type = type;
			return this;
		}

		/**
		 * The argument is unboxed into a boolean field, so passing null throws
		 * NullPointerException.
		 */
		public Builder satelliteConnection(Boolean satelliteConnection){
            configuration.isSatelliteConnection = satelliteConnection;
            return this;
        }

		public Builder seriesId(int seriesId){
			configuration.seriesId = seriesId;
			return this;
		}

		public Builder testId(int testId){
			configuration.testId = testId;
			return this;
		}

		public Builder useHttps(boolean useHttps){
		    configuration.useHttps = useHttps;
		    return this;
        }

		public Builder userId(Long userId){
			configuration.userId = userId;
			return this;
		}

		/**
		 * The list is stored as given and must be non-empty for isValid() to pass.
		 */
		public Builder usingReferenceServer(String serverHostname, List<Integer> tests){
			configuration.referenceHostname = serverHostname;
			configuration.testPorts = tests;
			return this;
		}
	}
}
