package ch.dorlavo.speedtest.library.data.model.builder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.core.JsonGenerator;

import ch.dorlavo.speedtest.library.data.model.AccessInfoClient;
import ch.dorlavo.speedtest.library.data.model.Download;
import ch.dorlavo.speedtest.library.data.model.FirstConnectTime;
import ch.dorlavo.speedtest.library.data.model.ResponseTime;
import ch.dorlavo.speedtest.library.data.model.ServerDataDownload;
import ch.dorlavo.speedtest.library.data.model.ServerDataUpload;
import ch.dorlavo.speedtest.library.data.model.StreamBytes;
import ch.dorlavo.speedtest.library.data.model.TCPParameter;
import ch.dorlavo.speedtest.library.data.model.TestResult;
import ch.dorlavo.speedtest.library.data.model.UserData;
import ch.dorlavo.speedtest.library.data.model.Upload;
import ch.dorlavo.speedtest.library.data.model.UserInstallation;
import ch.dorlavo.speedtest.library.data.model.mobile.Log;
import ch.dorlavo.speedtest.library.data.model.mobile.LogEntry;
import ch.dorlavo.speedtest.library.data.model.mobile.Mobile;
import ch.dorlavo.speedtest.library.data.model.mobile.MobileDescription;
import ch.dorlavo.speedtest.library.data.model.mobile.PerformanceMobile;
import ch.dorlavo.speedtest.library.data.model.mobile.Sim;
import ch.dorlavo.speedtest.library.data.model.mobile.UploadMobile;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadStreamResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpFirstConnectResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadStreamResult;
import net.iharder.Base64;
import ch.dorlavo.speedtest.library.data.utils.DorlavoHash;
import ch.dorlavo.speedtest.library.data.utils.DoubleLocation;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;

import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class creates the mobile result model from the given results and is used
 * to store the result model as XML.
 * 
 */
public class MobileResult
{
	/**
	 * These constants feed the header that writeXml writes by hand before the mapper output.
	 */
	private final static String XML_DOCTYPE_NAME = "PerformanceMobile";
	private final static String XML_DOCTYPE_REF = "http://performance.dorlavo.ch/services/HSI-PAB-Mobile-Test.dtd";
	private final static String XML_DECLARATION_VERSION = "1.0";
	private final static String XML_DECLARATION_ENCODING = "UTF-8";

	/**
	 * Builds the mapper shared by reading and writing, so both sides see the same XML shape.
	 */
	public static ObjectMapper createObjectMapper()
	{
		JacksonXmlModule xmlModule = new JacksonXmlModule();
		// Lists are written as repeated elements with no wrapping parent element.
		xmlModule.setDefaultUseWrapper(false);
		ObjectMapper mapper = new XmlMapper(xmlModule);
		mapper.enable(SerializationFeature.INDENT_OUTPUT);
		// Null fields are left out of the XML. This is why the builder sets "" and 0 explicitly
		// wherever an element must still appear.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		// Only fields are mapped, at any visibility; getters and setters are ignored.
		mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
		mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
		// TestResult's Upload is read back as the mobile upload.
		mapper.registerModule(new SimpleModule().addAbstractTypeMapping(Upload.class, UploadMobile.class));
		// writeXml flushes the writer after the body, and the callers own their writers: left open.
		mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
		return mapper;
	}

	public static PerformanceMobile readMobileResultFromXml(File rawValue) throws IOException {
		ObjectMapper mapper = createObjectMapper();
		return mapper.readValue(rawValue, PerformanceMobile.class);
	}

	/**
	 * Closing the writer also closes the given Base64 stream.
	 */
	public static void storeMobileResultAsXml(PerformanceMobile rawValue, Base64.OutputStream output) throws IOException {
		try (OutputStreamWriter writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
			writeXml(writer, rawValue);
		}
	}

	public static PerformanceMobile readMobileResultFromXml(InputStream rawValue) throws IOException {
		ObjectMapper mapper = createObjectMapper();
		return mapper.readValue(rawValue, PerformanceMobile.class);
	}

	/**
	 * The file's writer is opened and closed here. The Writer overload leaves closing to its caller.
	 */
	public static void storeMobileResultAsXml(PerformanceMobile rawValue, File output) throws IOException {
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(output), StandardCharsets.UTF_8)) {
			storeMobileResultAsXml(rawValue, writer);
		}
	}

	public static PerformanceMobile readMobileResultFromXml(Reader rawValue) throws IOException {
		ObjectMapper mapper = createObjectMapper();
		return mapper.readValue(rawValue, PerformanceMobile.class);
	}

	/**
	 * Does not close output; the caller owns it.
	 */
	public static void storeMobileResultAsXml(PerformanceMobile rawValue, Writer output) throws IOException {
		writeXml(output, rawValue);
	}

	private final MeasurementConfiguration config;

	private final TcpDownloadResult downloadResult;
	private final TcpUploadResult uploadResult;
	private final TcpRttResult rttResult;
	private final TcpFirstConnectResult fctResult;
	private final MobileDescription mobileDescription;
	private final List<LogEntry> mobileIntervalLogEntries;
	/**
	 * Set only by createMobileResultModel and replaced on each call.
	 */
	private PerformanceMobile mobileResultModel;

	/**
	 * Constructor for this builder with the needed results and descriptions.
	 * 
	 * @param config
	 *            The configuration describing the measurement.
	 * @param downloadResult
	 *            The TCP download result for this measurement.
	 * @param uploadResult
	 *            The TCP upload result for this measurement.
	 * @param rttResult
	 *            The TCP round-trip-time result for this measurement.
	 * @param fctResult
	 *            The TCP first connect time result for this measurement.
	 * @param mobileDescription
	 *            The mobile description data set during this measurement.
	 * @param mobileIntervalLogEntries
	 *            All interval log entries that were recorded during this
	 *            measurement.
	 */
	public MobileResult(MeasurementConfiguration config,
			TcpDownloadResult downloadResult, TcpUploadResult uploadResult,
			TcpRttResult rttResult, TcpFirstConnectResult fctResult,
			MobileDescription mobileDescription,
			List<LogEntry> mobileIntervalLogEntries) {
		this.config = config;
		this.downloadResult = downloadResult;
		this.uploadResult = uploadResult;
		this.rttResult = rttResult;
		this.fctResult = fctResult;
		this.mobileDescription = mobileDescription;
		this.mobileIntervalLogEntries = mobileIntervalLogEntries;
	}

	/**
	 * Adds a StreamBytes element for each stream to the given Download
	 * element. The elements are filled with the values from the given
	 * TcpDownloadResult but only if the stream is marked as valid.
	 * 
	 * @param downloadElement
	 *            The Download element the StreamBytes are added to.
	 * @param downloadResult
	 *            The TcpDownloadResult containing the transfer data.
	 * @param config
	 *            The MeasurementConfiguration describing the measurement.
	 */
	private void addDownloadStreamByteElements(Download downloadElement,
			TcpDownloadResult downloadResult,
			MeasurementConfiguration config) {
		// Invalid streams are skipped. The StreamBytes list can therefore be shorter than the
		// stream count, and a position need not match a stream index.
		List<StreamBytes> downloadStreamBytes = downloadElement
				.getStreamBytes();
		for (TcpDownloadStreamResult streamResult : downloadResult
				.getStreamResults()) {
			if (streamResult.isValid()) {
				StreamBytes currentStreamBytes = new StreamBytes();
				// The unscaled import interval is passed here. The byte map keys must use the same
				// unit, while the Interval element is written multiplied by 1000.
				currentStreamBytes
						.setValue(BuilderUtils.createStreamBytesString(
								streamResult.getDownloadByteToTimeMap().entrySet(),
								config.getImportInterval()));
				downloadStreamBytes.add(currentStreamBytes);
			}
		}
	}

	private void addServerDataDownloadElements(
			PerformanceMobile mobileResultModel,
			MeasurementConfiguration config) {
		List<ServerDataDownload> downloadServerData = mobileResultModel
				.getServerDataDownload();
		// Adds one literal placeholder per configured download stream, numbered from 0. Two
		// streams give "###SERVER_DOWNLOADFILE0###" and "###SERVER_DOWNLOADFILE1###".
		for (int i = 0; i < config.getNumberOfParallelDownloadStreams(); i++) {
			ServerDataDownload currentServerData = new ServerDataDownload();
			currentServerData.setValue("###SERVER_DOWNLOADFILE" + i + "###");
			downloadServerData.add(currentServerData);
		}
	}

	private void addServerDataUploadElements(
			PerformanceMobile mobileResultModel,
			MeasurementConfiguration config) {
		List<ServerDataUpload> uploadServerData = mobileResultModel
				.getServerDataUpload();
		// Adds one literal placeholder per configured upload stream, numbered from 0, in the same
		// way as the download side.
		for (int i = 0; i < config.getNumberOfParallelUploadStreams(); i++) {
			ServerDataUpload currentServerData = new ServerDataUpload();
			currentServerData.setValue("###SERVER_UPLOADFILE" + i + "###");
			uploadServerData.add(currentServerData);
		}
	}

	/**
	 * Adds a StreamBytes element for each stream to the given Upload
	 * element. The elements are filled with the values from the given
	 * TcpUploadResult but only if the stream is marked as valid.
	 * 
	 * @param uploadElement
	 *            The UploadMobile element the StreamBytes are added to.
	 * @param uploadResult
	 *            The TcpUploadResult containing the transfer data.
	 * @param config
	 *            The MeasurementConfiguration describing the measurement.
	 */
	private void addUploadStreamByteElements(UploadMobile uploadElement,
			TcpUploadResult uploadResult, MeasurementConfiguration config)
	{
		List<StreamBytes> uploadStreamBytes = uploadElement.getStreamBytes();
		for (TcpUploadStreamResult streamResult : uploadResult
				.getStreamResults())
		{
			if (streamResult.isValid())
			{
				StreamBytes currentStreamBytes = new StreamBytes();
				currentStreamBytes
						.setValue(BuilderUtils.createStreamBytesString(
								streamResult.getUploadByteToTimeMap().entrySet(),
								config.getImportInterval()));
				uploadStreamBytes.add(currentStreamBytes);
			}
		}
	}

	/**
	 * Creates a String of the transferred bytes containing the value of each
	 * entry in the given set, separated by commas.
	 * 
	 * @param valid
	 *            The boolean indicating whether this transfer has to be
	 *            considered valid. If not, an empty String is returned.
	 * @param downloadBytes
	 *            A Set of Entries with the transfer end time as key and
	 *            transferred bytes as value.
	 * @return A String of comma-separated values with an entry for each
	 *         set entry.
	 */
	private String createByteString(boolean valid,
			Set<Map.Entry<Long, Long>> downloadBytes) {
		// Unlike BuilderUtils, no interval bucketing happens here. Each entry yields one value, in
		// the set's iteration order, and an empty set gives "".
		StringBuilder bytes = new StringBuilder();
		if (valid) {
			for (Map.Entry<Long, Long> entry : downloadBytes) {
				bytes.append(entry.getValue());
				bytes.append(",");
			}

			if (bytes.length() > 0)
				bytes.deleteCharAt(bytes.length() - 1);
		}
		return bytes.toString();
	}

	/**
	 * Extracts a formatted String from the given DoubleLocation, creating a
	 * String in the format:
	 * 
	 * <pre>
	 * [time] [latitude] [longitude] [altitude]
	 * </pre>
	 * 
	 * @param location
	 *            The DoubleLocation the String is created from.
	 * @return The created String containing the location data.
	 */
	private String createLocationString(DoubleLocation location) {
		// A null location gives "" rather than null, so the element stays in the XML.
		StringBuilder builder = new StringBuilder();
		if (location != null) {
			builder.append(location.getTime() + " ");
			builder.append(location.getLatitude() + " ");
			builder.append(location.getLongitude() + " ");
			builder.append(location.getAltitude());
		}

		return builder.toString();
	}

	public static void writeXml(Writer output, Object rawValue) throws IOException {
		// The mapper as configured writes no XML declaration, so the declaration and DOCTYPE are
		// written here first.
		String xmlDeclaration = String.format("<?xml version=\"%s\" encoding=\"%s\"?>", XML_DECLARATION_VERSION, XML_DECLARATION_ENCODING);
		// Falls back to "\n" when the property is unset.
		String lineSeparator = System.getProperty("line.separator", "\n");
		String xmlDoctype = String.format("<!DOCTYPE %s SYSTEM \"%s\">", XML_DOCTYPE_NAME, XML_DOCTYPE_REF);
		output.write(xmlDeclaration);
		output.write(lineSeparator);
		output.write(xmlDoctype);
		output.write(lineSeparator);
		// Flushes so the header reaches the underlying output before the mapper writes the body.
		output.flush();
		ObjectMapper mapper = createObjectMapper();
		mapper.writeValue(output, rawValue);
		output.flush();
	}

	/**
	 * Creates the mobile result model from the results and descriptions given
	 * in the constructor.
	 * 
	 * @return The mobile result model created.
	 */
	public PerformanceMobile createMobileResultModel()
	{
		// Each call builds a fresh model and replaces the one held by this builder.
		mobileResultModel = new PerformanceMobile();

		// The hash covers the configuration and the download, upload and RTT results. The first
		// connect result and the mobile description are not part of it.
		mobileResultModel.setHash(DorlavoHash.getHashString(
				true,
				this.config,
				this.downloadResult,
				this.uploadResult,
				this.rttResult));

		/*
		 * Extract user data.
		 */
		UserData userDataElement = new UserData();
		// mobileDescription is used without a null check throughout, so it must be non-null. The
		// result objects may be null.
		userDataElement.setUserID(this.config.getUserId());
		userDataElement.setConnectionType(this.mobileDescription
				.getConnectionType());
		mobileResultModel.setUserData(userDataElement);

		/*
		 * Extract app and OS version.
		 */
		UserInstallation userInstallationElement = new UserInstallation();
		// Version and revision are joined by a single space, e.g. "2.1" and "345" give "2.1 345".
		userInstallationElement.setAppletVersion(mobileDescription.getAppVersion() + " " + this.mobileDescription.getAppRevision());
		userInstallationElement.setOs("AndroidOS "
				+ this.mobileDescription.getAndroidVersion());
		mobileResultModel.setUserInstallation(userInstallationElement);

		/*
		 * Create test result element.
		 */
		TestResult testResultElement = new TestResult();
		testResultElement.setTestID(this.config.getTestId());
		testResultElement.setSeriesID(this.config.getTestSeriesId());

		/* Add additional information for scheduler measurements */
		if (this.mobileDescription.isScheduleMode())
			testResultElement.setScheduleInfo(mobileDescription.getCurrentLoop()
					+ "," + mobileDescription.getNumberOfLoops() + ","
					+ mobileDescription.getSchedulerDuration());

		testResultElement.setTestServer(this.config.getReferenceServer());
		// This is the time the model is built, not the time the measurement ran.
		testResultElement.setClientTime(System.currentTimeMillis());
		// These tokens are written literally into the result.
		testResultElement.setServerTime("###SERVER_TIME###");
		testResultElement.setPublicIP("###SERVER_PUBLICIP###");
		testResultElement.setDomain("###SERVER_CLIENTNAME###");

		/*
		 * Create download XML element.
		 */
		Download downloadElement = new Download();
		if (downloadResult != null)
		{
			downloadElement.setTestStartTime(downloadResult.getTestStartTime()
					.toString());

			// Flags are written as 1 or 0 rather than booleans.
			downloadElement.setValid(downloadResult.isValid() ? 1 : 0);
			downloadElement.setLimited(downloadResult.isLimited() ? 1 : 0);

			downloadElement.setTestport(config.getTestPort());

			downloadElement.setHttpGetResponseTime(this.downloadResult
					.getHttpGetTime());
			// The duration is scaled by 1000, so 10 becomes 10000.
			downloadElement
					.setDuration(this.downloadResult.getTestDuration() * 1000L);
			downloadElement
					.setInitWaitTime(this.downloadResult.getInitWaitTime());
			downloadElement
					.setMaxPauseTime(this.downloadResult.getMaxPauseTime());

			downloadElement.setInterval(this.config.getImportInterval() * 1000L);
			downloadElement.setMin(this.downloadResult.getDataRateMin());
			downloadElement.setAvg(this.downloadResult.getDataRateAvg());
			downloadElement.setMax(this.downloadResult.getDataRateMax());

			downloadElement.setStartLocation(this
					.createLocationString(this.mobileDescription
							.getDownloadLocationStart()));
			downloadElement.setEndLocation(this
					.createLocationString(this.mobileDescription
							.getDownloadLocationEnd()));

			// Passing the valid flag makes an invalid download produce an empty Bytes value.
			downloadElement.setBytes(this.createByteString(
					this.downloadResult.isValid(), this.downloadResult
							.getDownloadByteToTimeMap().entrySet()));
			downloadElement.setBytesTotal(this.downloadResult
					.getAllTransferredBytes());

			downloadElement.setNumberOfStreams(this.config
					.getNumberOfParallelDownloadStreams());
			this.addDownloadStreamByteElements(downloadElement,
					this.downloadResult, this.config);
		}
		else
		{
			// Explicit zeros and empty strings keep these elements in the XML despite the NON_NULL
			// setting. TestStartTime and the other fields not set here are omitted.
			downloadElement.setValid(0);
			downloadElement.setLimited(0);
			downloadElement.setTestport(0);
			downloadElement.setDuration(0L);
			downloadElement.setInterval(0L);
			downloadElement.setMin(0L);
			downloadElement.setAvg(0L);
			downloadElement.setMax(0L);
			downloadElement.setStartLocation("");
			downloadElement.setEndLocation("");
			downloadElement.setBytes("");
			downloadElement.setBytesTotal(0L);
			downloadElement.getStreamBytes();
		}
		testResultElement.setDownload(downloadElement);

		/*
		 * Create upload XML element.
		 */
		UploadMobile uploadElement = new UploadMobile();
		if (uploadResult != null)
		{
			uploadElement.setTestStartTime(uploadResult.getTestStartTime()
					.toString());
			uploadElement.setValid(uploadResult.isValid() ? 1 : 0);
			uploadElement.setLimited(uploadResult.isLimited() ? 1 : 0);

			uploadElement.setTestport(config.getTestPort());

			uploadElement.setDuration(this.uploadResult.getTestDuration() * 1000L);
			uploadElement.setInitWaitTime(this.uploadResult.getInitWaitTime());
			uploadElement.setMaxPauseTime(this.uploadResult.getMaxPauseTime());

			uploadElement.setInterval(this.config.getImportInterval() * 1000L);

			/* Values given by the test server. */
			uploadElement.setMin(this.uploadResult.getDataRateMinServer());
			uploadElement.setAvg(this.uploadResult.getDataRateAvgServer());
			uploadElement.setMax(this.uploadResult.getDataRateMaxServer());

			/* Values determined by the client. */
			uploadElement.setClientMin(this.uploadResult.getDataRateMin());
			uploadElement.setClientAvg(this.uploadResult.getDataRateAvg());
			uploadElement.setClientMax(this.uploadResult.getDataRateMax());

			uploadElement.setStartLocation(this
					.createLocationString(this.mobileDescription
							.getUploadLocationStart()));
			uploadElement.setEndLocation(this
					.createLocationString(this.mobileDescription
							.getUploadLocationEnd()));

			// An invalid upload produces an empty Bytes value.
			uploadElement.setBytes(this.createByteString(
					this.uploadResult.isValid(), this.uploadResult
							.getUploadByteToTimeMap().entrySet()));
			uploadElement
					.setBytesTotal(this.uploadResult.getAllTransferredBytes());

			uploadElement.setNumberOfStreams(this.config
					.getNumberOfParallelUploadStreams());
			this.addUploadStreamByteElements(uploadElement, this.uploadResult,
					this.config);
		}
		else
		{
			// Explicit zeros and empty strings keep these elements in the XML. TestStartTime and
			// the client rates are omitted.
			uploadElement.setValid(0);
			uploadElement.setLimited(0);
			uploadElement.setTestport(0);
			uploadElement.setDuration(0L);
			uploadElement.setInterval(0L);
			uploadElement.setMin(0L);
			uploadElement.setAvg(0L);
			uploadElement.setMax(0L);
			uploadElement.setStartLocation("");
			uploadElement.setEndLocation("");
			uploadElement.setBytes("");
			uploadElement.setBytesTotal(0L);
			uploadElement.getStreamBytes();
		}
		testResultElement.setUpload(uploadElement);

		/*
		 * Create RTT XML element.
		 */
		ResponseTime rttElement = new ResponseTime();
		if (rttResult != null)
		{
			rttElement.setTestStartTime(rttResult.getTestStartTime().toString());
			rttElement.setValid(rttResult.isValid() ? 1 : 0);
			rttElement.setLimited(rttResult.isLimited() ? 1 : 0);

			// The port comes from the RTT result itself, not from the configuration as in download
			// and upload.
			rttElement.setTestport(rttResult.getTestPort());

			rttElement.setDuration(rttResult.getTestDuration() * 1000L);

			// RTT values are divided by 1000, so 12000 becomes 12.
			rttElement.setMin(this.rttResult.getRttMin() / 1000L);
			rttElement.setAvg(this.rttResult.getRttAvg() / 1000L);
			rttElement.setMax(this.rttResult.getRttMax() / 1000L);

			rttElement.setStartLocation(this
					.createLocationString(this.mobileDescription
							.getRttLocationStart()));
			rttElement.setEndLocation(this
					.createLocationString(this.mobileDescription
							.getRttLocationEnd()));
		}
		else
		{
			// Limited, Duration and TestStartTime are not set here, so they are omitted from the
			// XML.
			rttElement.setValid(0);
			rttElement.setTestport(0);
			rttElement.setMin(0L);
			rttElement.setAvg(0L);
			rttElement.setMax(0L);
			rttElement.setStartLocation("");
			rttElement.setEndLocation("");
		}
		testResultElement.setResponseTime(rttElement);

		/*
		 * Create FirstConnectTime XML element.
		 */
		FirstConnectTime fctElement = new FirstConnectTime();
		if (fctResult != null) {
			fctElement.setTestStartTime(fctResult.getTestStartTime().toString());
			// A present first connect result is always marked valid; no validity check is made.
			fctElement.setValid(1);

			fctElement.setFCT(fctResult.getFirstConnectTime());

			fctElement.setStartLocation(this.createLocationString(this.mobileDescription.getFctLocationStart()));
			fctElement.setEndLocation(this.createLocationString(this.mobileDescription.getFctLocationEnd()));
		} else {
			// An empty start time is set here, so this element keeps TestStartTime even without a
			// result.
			fctElement.setTestStartTime("");
			fctElement.setValid(0);
			fctElement.setFCT(0L);
			fctElement.setStartLocation("");
			fctElement.setEndLocation("");
		}
		testResultElement.setFirstConnectTime(fctElement);

		mobileResultModel.setTestResult(testResultElement);

		/*
		 * Insert TCP connection parameters.
		 */
		TCPParameter tcpElement = new TCPParameter();
		if (this.config.getRemoteValues() != null)
		{
			if (this.config.getRemoteValues().getLocalIp4() != null)
			{
				tcpElement.setLocalIP(this.config.getRemoteValues()
						.getLocalIp4());
			}
			else
			{
				tcpElement.setLocalIP("");

			}

			if (this.config.getRemoteValues().getLocalIp4() != null)
			{
				tcpElement.setLocalIP80(this.config.getRemoteValues()
						.getLocalIp4());
			}
			else
			{
				tcpElement.setLocalIP80("");
			}

			// The value is inverted: a web100 error gives 0, otherwise 1.
			tcpElement.setWeb100Output(this.config.getRemoteValues()
					.isWeb100Error() ? 0 : 1);

			tcpElement.setMSS(this.config.getRemoteValues().getTcpMss());
			tcpElement.setRWIN(this.config.getRemoteValues().getTcpRwinResv());
			tcpElement.setWScale(this.config.getRemoteValues()
					.getTcpWscaleResv());
			tcpElement.setTimestamps(this.config.getRemoteValues()
					.getRemoteTimestamp());
			tcpElement.setSACK(this.config.getRemoteValues().getTcpSack());
		}
		else
		{
			// Without remote values, every TCP parameter is written as "" or 0.
			tcpElement.setLocalIP("");
			tcpElement.setLocalIP80("");
			tcpElement.setWeb100Output(0);
			tcpElement.setMSS(0);
			tcpElement.setRWIN(0);
			tcpElement.setWScale(0);
			tcpElement.setTimestamps(0L);
			tcpElement.setSACK(0);
		}
		mobileResultModel.setTCPParameter(tcpElement);

		/*
		 * Insert all mobile and log data.
		 */
		Mobile mobileElement = new Mobile();
		// A missing UUID is written as "n/a" so the element is always present.
		mobileElement
				.setUUID(this.mobileDescription.getUuid() == null ? "n/a"
						: this.mobileDescription.getUuid());
		mobileElement.setPlatform(this.mobileDescription.getPlatform());
		mobileElement.setModel(this.mobileDescription.getModel());
		mobileElement.setManufacturer(this.mobileDescription.getManufacturer());
		mobileElement.setLocation(this.mobileDescription.getLocation());
		mobileElement.setNetwork(this.mobileDescription.getNetwork());
		mobileElement.setMNC(this.mobileDescription.getMnc());
		mobileElement.setMCC(this.mobileDescription.getMcc());
		mobileElement.setNetworkCountryISO(this.mobileDescription.getCountyIso());
		mobileElement.setNetworkSpecial(""); // Empty atm
		mobileElement.setLAC(this.mobileDescription.getLac());
		// Missing cell IDs become "". Other mobile fields that are null are omitted from the XML.
		mobileElement
				.setCellIDs(this.mobileDescription.getCellIds() == null ? ""
						: this.mobileDescription.getCellIds());
		mobileElement.setLocationPath(this.mobileDescription.getLocationPath());

		Sim simElement = new Sim();
		simElement.setOperator(this.mobileDescription.getSimOperator());
		simElement.setMNC(this.mobileDescription.getSimMnc());
		simElement.setMCC(this.mobileDescription.getSimMcc());
		simElement.setCountryISO(this.mobileDescription.getSimCountyIso());
		mobileElement.setSim(simElement);

		Log logElement = new Log();
		List<LogEntry> logEntryElements = logElement.getLogEntry();
		// Entries are copied into the log's own list. A null list gives an empty log.
		if (mobileIntervalLogEntries != null)
			logEntryElements.addAll(mobileIntervalLogEntries);
		mobileElement.setLog(logElement);
		mobileResultModel.setMobile(mobileElement);

		/*
		 * Insert server data.
		 */
		this.addServerDataDownloadElements(mobileResultModel, config);
		this.addServerDataUploadElements(mobileResultModel, config);
		mobileResultModel.setJavaConsoleOutput(""); // Empty atm

		AccessInfoClient accessInfo = new AccessInfoClient();
		accessInfo.setValue("###SERVER_ACCESSINFO###");
		mobileResultModel.setAccessInfo(accessInfo);

		return mobileResultModel;
	}

	/**
	 * Returns the mobile result model built by this builder instance. If the
	 * model has not been created, null will be returned.
	 * 
	 * @return The mobile result model built by this builder instance.
	 */
	public PerformanceMobile getMobileResultModel() {
		// Returns null until createMobileResultModel has run.
		return mobileResultModel;
	}

}
