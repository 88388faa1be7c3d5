/*
 * Builds the XML result document for a wireline speed test, and reads and writes such documents.
 * An instance holds the raw measurement results passed to the constructor. createAppletResultModel
 * turns them into a PerformanceApplet tree and caches it for getAppletResultModel. Missing
 * download, upload and response-time results become zeroed sections, while missing ICMP, DNS and
 * traceroute results are left out. The static read and store methods share the mapper setup from
 * createObjectMapper, and every store path ends in writeXml, which writes the XML declaration and
 * DOCTYPE ahead of the serialised body. Several values are fixed marker strings of the form
 * ###NAME###.
 */
package ch.dorlavo.speedtest.library.data.model.builder;

import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.core.JsonGenerator;

import ch.dorlavo.speedtest.library.data.dns.DnsResult;
import ch.dorlavo.speedtest.library.data.icmp.IcmpResult;
import ch.dorlavo.speedtest.library.data.model.AccessInfoClient;
import ch.dorlavo.speedtest.library.data.model.DnsTime;
import ch.dorlavo.speedtest.library.data.model.Download;
import ch.dorlavo.speedtest.library.data.model.IcmpTime;
import ch.dorlavo.speedtest.library.data.model.ResponseTime;
import ch.dorlavo.speedtest.library.data.model.ServerDataDownload;
import ch.dorlavo.speedtest.library.data.model.ServerDataUpload;
import ch.dorlavo.speedtest.library.data.model.Stream;
import ch.dorlavo.speedtest.library.data.model.StreamInternalBytes;
import ch.dorlavo.speedtest.library.data.model.TCPParameter;
import ch.dorlavo.speedtest.library.data.model.TestResult;
import ch.dorlavo.speedtest.library.data.model.TraceHop;
import ch.dorlavo.speedtest.library.data.model.Traceroute;
import ch.dorlavo.speedtest.library.data.model.Upload;
import ch.dorlavo.speedtest.library.data.model.UserData;
import ch.dorlavo.speedtest.library.data.model.UserInstallation;
import ch.dorlavo.speedtest.library.data.model.WifiAccessPoint;
import ch.dorlavo.speedtest.library.data.model.WifiInformation;
import ch.dorlavo.speedtest.library.data.model.wireline.PerformanceApplet;
import ch.dorlavo.speedtest.library.data.model.wireline.UploadWireline;
import ch.dorlavo.speedtest.library.data.model.wireline.WirelineDescription;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadStreamResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpFirstConnectResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadStreamResult;
import ch.dorlavo.speedtest.library.data.traceroute.TraceHopData;
import ch.dorlavo.speedtest.library.data.traceroute.TraceRouteResult;
import net.iharder.Base64;
import ch.dorlavo.speedtest.library.data.utils.DorlavoHash;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.measurement.configuration.MeasurementConfiguration;
import ch.dorlavo.speedtest.library.measurement.traceroute.TraceRouteMeasurement;
import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory;
import ch.dorlavo.speedtest.library.utils.network.InterfaceInformation;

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

public class WirelineResult
{
  /**
   * The declaration version and encoding are written into the prolog by writeXml; the encoding
   * matches the UTF-8 writers that the store methods create.
   */
  private static final String XML_DECLARATION_ENCODING = "UTF-8";

  private static final String XML_DECLARATION_VERSION = "1.0";

  /**
   * Root name and system identifier placed in the DOCTYPE line that writeXml writes before the
   * body.
   */
  private static final String XML_DOCTYPE_NAME = "PerformanceApplet";

  private static final String XML_DOCTYPE_REF = "http://performance.example/services/HSI-PAB.dtd";

  /**
   * Null until createAppletResultModel runs; each run replaces it with a freshly built tree.
   */
  private PerformanceApplet appletResultModel;

  /**
   * Required: createAppletResultModel throws PerformanceException when it is null.
   */
  private final MeasurementConfiguration config;

  /**
   * This and the following results may each be null; createAppletResultModel then writes a zeroed
   * section or leaves the section out.
   */
  private final TcpDownloadResult downloadResult;

  private final TcpUploadResult uploadResult;

  private final TcpRttResult rttResult;

  private final IcmpResult icmpResult;

  private final DnsResult dnsResult;

  private final TraceRouteResult traceRouteResult;

  private final TcpFirstConnectResult fctResult;

  /**
   * Required like config; supplies the user and installation description fields.
   */
  private final WirelineDescription wirelineDescription;

  /**
   * Optional; when null, the client network details and the DNS server details are not filled in.
   */
  private final InterfaceInformation interfaceInformation;

  /**
   * Builds a new mapper on every call, so the readers and writeXml share only configuration, never
   * mapper state. Only fields are bound, whatever their visibility, and getters and setters are
   * ignored.
   */
  public static ObjectMapper createObjectMapper()  {
    final JacksonXmlModule module = new JacksonXmlModule();
    // Without default wrappers, a List field is written as repeated elements directly under its
    // parent, and it is read back the same way.
    module.setDefaultUseWrapper(false);
    ObjectMapper mapper = new XmlMapper(module);
    mapper.enable(SerializationFeature.INDENT_OUTPUT);
    // Null fields are dropped from the output, which is how the optional sections and unparsable
    // Wi-Fi numbers disappear from the XML.
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
    mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    // TestResult's Upload is read back as the wireline upload.
    mapper.registerModule(new SimpleModule().addAbstractTypeMapping(Upload.class, UploadWireline.class));
    // writeXml flushes the writer after the body, and the callers own their writers: left open.
    mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

    return mapper;
  }

  /**
   * The three overloads differ only in their source. Each builds a fresh mapper, and malformed XML
   * surfaces as an IOException because Jackson's processing exceptions extend it.
   */
  public static PerformanceApplet readAppletResultFromXml(final File f)
    throws IOException
  {
    return createObjectMapper().readValue(f, PerformanceApplet.class);
  }

  public static PerformanceApplet readAppletResultFromXml(final Reader reader)
    throws IOException
  {
    return createObjectMapper().readValue(reader, PerformanceApplet.class);
  }

  public static PerformanceApplet readAppletResultFromXml(final InputStream in)
    throws IOException
  {
      return createObjectMapper().readValue(in, PerformanceApplet.class);
  }

  public static void storeAppletResultAsXml(final PerformanceApplet model,
                                            final File f)
    throws IOException
  {
    // try-with-resources closes the writer even when serialisation throws.
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
      storeAppletResultAsXml(model, writer);
    }
  }

  /**
   * Closing the OutputStreamWriter also closes out, so the Base64 stream is finished here and the
   * caller cannot write to it afterwards.
   */
  public static void storeAppletResultAsXml(final PerformanceApplet model,
                                            final Base64.OutputStream out)
    throws IOException
  {
    try(Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)){
      storeAppletResultAsXml(model, writer);
    }
  }

  /**
   * Leaves the writer open; writeXml flushes it, and closing it is up to the caller.
   */
  public static void storeAppletResultAsXml(final PerformanceApplet model,
                                            final Writer writer)
    throws IOException
  {
    writeXml(writer, model);
  }

  /**
   * Only stores references and validates nothing; the null checks happen later in
   * createAppletResultModel.
   */
  public WirelineResult(final MeasurementConfiguration config,
                        final TcpDownloadResult downloadResult,
                        final TcpUploadResult uploadResult,
                        final TcpRttResult rttResult,
                        final IcmpResult icmpResult,
                        final DnsResult dnsResult,
                        final TraceRouteResult traceRouteResult,
                        final TcpFirstConnectResult fctResult,
                        final WirelineDescription wirelineDescription,
                        final InterfaceInformation interfaceInformation)
  {
    super();
    this.config = config;
    this.downloadResult = downloadResult;
    this.uploadResult = uploadResult;
    this.rttResult = rttResult;
    this.icmpResult = icmpResult;
    this.dnsResult = dnsResult;
    this.traceRouteResult = traceRouteResult;
    this.fctResult = fctResult;
    this.wirelineDescription = wirelineDescription;
    this.interfaceInformation = interfaceInformation;
  }

  /**
   * Adds one Stream element per valid per-stream download result to the Download's stream list, in
   * the order the results are returned.
   */
  private void addDownloadStreamElements(final Download wireline,
                                         final TcpDownloadResult downloadResult,
                                         final MeasurementConfiguration config)
  {
    final List<Stream> xmlTargetDownloadStreamList = wireline.getStream();

    for (TcpDownloadStreamResult streamResult : downloadResult.getStreamResults())
    {
      // Invalid streams are skipped, so there can be fewer Stream elements than parallel streams;
      // for example, four streams with one invalid give three elements.
      if (streamResult.isValid())
      {
        Stream xmlStream = new Stream();
        StreamInternalBytes xmlStreamBytes = new StreamInternalBytes();
        // The per-stream byte-to-time map and the configured import interval go to BuilderUtils,
        // which produces the text stored in the stream's bytes element.
        String importString =
          BuilderUtils.createStreamBytesString(
            streamResult.getDownloadByteToTimeMap().entrySet(),
            config.getImportInterval());

        xmlStreamBytes.setValue(importString);
        xmlStream.setBytes(xmlStreamBytes);

        xmlTargetDownloadStreamList.add(xmlStream);
      }
    }
  }

  /**
   * Adds one marker per configured parallel download stream, indexed from zero: three streams give
   * ###SERVER_DOWNLOADFILE0### through ###SERVER_DOWNLOADFILE2###. A count of zero or less adds
   * nothing.
   */
  private void addServerDataDownloadElements(PerformanceApplet appletResultsModel, MeasurementConfiguration config)
  {
    final List<ServerDataDownload> serverDataDownloadList = appletResultsModel.getServerDataDownload();
    for (int i = 0; i < config.getNumberOfParallelDownloadStreams(); i++)
    {
      ServerDataDownload m = new ServerDataDownload();
      m.setValue("###SERVER_DOWNLOADFILE" + i + "###");
      serverDataDownloadList.add(m);
    }
  }

  /**
   * Upload counterpart of the download markers, sized by the configured number of parallel upload
   * streams.
   */
  private void addServerDataUploadElements(PerformanceApplet appletResultsModel, MeasurementConfiguration config)
  {
    final List<ServerDataUpload> serverDataUploadList = appletResultsModel.getServerDataUpload();
    for (int i = 0; i < config.getNumberOfParallelUploadStreams(); i++)
    {
      ServerDataUpload m = new ServerDataUpload();
      m.setValue("###SERVER_UPLOADFILE" + i + "###");
      serverDataUploadList.add(m);
    }
  }

  /**
   * Mirrors addDownloadStreamElements for upload results, writing into the UploadWireline's stream
   * list.
   */
  private void addUploadStreamElements(final UploadWireline wireline,
                                       final TcpUploadResult uploadResult,
                                       final MeasurementConfiguration config)
  {
    final List<Stream> xmlTargetUploadStreamList = wireline.getStream();

    for (TcpUploadStreamResult streamResult : uploadResult.getStreamResults())
    {
      if (streamResult.isValid())
      {
        Stream xmlStream = new Stream();
        StreamInternalBytes xmlStreamBytes = new StreamInternalBytes();
        String importString =
          BuilderUtils.createStreamBytesString(
            streamResult.getUploadByteToTimeMap().entrySet(),
            config.getImportInterval());

        xmlStreamBytes.setValue(importString);
        xmlStream.setBytes(xmlStreamBytes);

        xmlTargetUploadStreamList.add(xmlStream);
      }
    }
  }

  /**
   * Joins the values of the map entries, in the set's iteration order, with commas. Values 120,
   * 250 and 380 give "120,250,380". An invalid result or an empty set gives the empty string.
   */
  private String createByteString(final boolean valid,
                                  final Set<Map.Entry<Long, Long>> byteToTimeMapEntrySet)
  {
    StringBuilder byteList = new StringBuilder();

    if (valid)
    {
      for (Map.Entry<Long, Long> byteToTimeMapEntry : byteToTimeMapEntrySet)
      {
        byteList.append(byteToTimeMapEntry.getValue());
        byteList.append(",");
      }

      // Every value is followed by a comma, so the last character is dropped; the length check
      // avoids deleting from an empty builder.
      int strLength = byteList.length();

      if (strLength > 0)
      {
        byteList.deleteCharAt(strLength - 1);
      }
    }

    return byteList.toString();
  }

  /**
   * Renders the value as decimal text, so 1500 becomes "1500", for the string-typed max pause
   * field of the download element.
   */
  private String getStringFromLongString(Long longVal) {
    try {
      longVal.longValue();
    } catch (NumberFormatException e) {
      SpeedtestLoggerFactory.getLogger(TraceRouteMeasurement.class.getName())
        .debug("Could not convert Long to String");
      longVal = 0L;
    }

    return Long.toString(longVal);
  }

  /**
   * Returns null for null, empty or unparsable input, so the field is omitted from the XML. "2412"
   * gives 2412 and "-67" gives -67. "11a" and " 6" give null, because parseInt does not trim.
   */
  private Integer parseString(String toParse) {
    if (toParse == null || toParse.isEmpty()) {
      return null;
    }

    try {
      return Integer.parseInt(toParse);
    }
    catch (NumberFormatException e) {
      return null;
    }
  }


  /**
   * Writes the prolog by hand: declaration, line separator, DOCTYPE, line separator, then the
   * mapper's body. Any object can be passed, but the DOCTYPE always names the same root.
   */
  public static  void writeXml(final Writer writer, final Object obj)
    throws IOException
  {
    final String xmlDec =
      String.format("<?xml version=\"%s\" encoding=\"%s\"?>", XML_DECLARATION_VERSION, XML_DECLARATION_ENCODING);
    // Uses the platform line separator, falling back to "\n" when the property is missing.
    final String separator = System.getProperty("line.separator", "\n");
    final String doctype =
      String.format("<!DOCTYPE %s SYSTEM \"%s\">", XML_DOCTYPE_NAME, XML_DOCTYPE_REF);
    writer.write(xmlDec);
    writer.write(separator);
    writer.write(doctype);
    writer.write(separator);
    // Pushes the prolog out before serialisation starts, so it reaches the target even if
    // writeValue throws.
    writer.flush();
    // The mapper disables AUTO_CLOSE_TARGET, so the writer stays open for the final flush and for
    // the caller.
    createObjectMapper().writeValue(writer, obj);
    writer.flush();
  }


  /**
   * Assembles the whole result tree from the stored results, stores it in appletResultModel and
   * returns it. Calling it again builds a new tree, with a new client time.
   */
  public PerformanceApplet createAppletResultModel()
    throws PerformanceException {
    if (config == null) {
      throw new PerformanceException("No config for result creation, cancel.");
    }

    if (wirelineDescription == null) {
      throw new PerformanceException("No wireline description for result creation, cancel.");
    }

    // The model is replaced before any section is filled in, so a failure later in this method
    // leaves a partially built tree in appletResultModel.
    this.appletResultModel = new PerformanceApplet();

    // The hash covers the config and the download, upload and RTT results, any of which may be
    // null; the other results do not enter it.
    final String hash = DorlavoHash.getHashString(false,
      config, this.downloadResult, this.uploadResult, this.rttResult);
    this.appletResultModel.setHash(hash);

    UserData userData = new UserData();

    userData.setUserID(config.getUserId());
    userData.setConnectionType(wirelineDescription.getConnectionType());
    userData.setConnectionTypeDetail(wirelineDescription.getConnectionTypeDetail());
    userData.setConnectionLocal(wirelineDescription.getConnectionLocal());
    userData.setPostalCode(wirelineDescription.getPostalCode());
    userData.setCity(wirelineDescription.getCity());
    userData.setCountry(wirelineDescription.getCountry());
    userData.setLanguage(wirelineDescription.getLanguage());
    userData.setBrowserGeoLocationData(wirelineDescription.getBrowserGeoLocationData());

    this.appletResultModel.setUserData(userData);

    UserInstallation userInstallation = new UserInstallation();

    userInstallation.setAppletVersion(wirelineDescription.getAppletVersion());
    userInstallation.setJavaVersion(wirelineDescription.getJavaVersion());
    userInstallation.setJavaVendor(wirelineDescription.getJavaVendor());
    userInstallation.setBrowser(wirelineDescription.getBrowser());
    userInstallation.setOs(wirelineDescription.getOs());
    userInstallation.setProxy(wirelineDescription.getProxy());

    // Without interface information, only the description-based installation fields are set and
    // every client network field stays unset.
    if (interfaceInformation != null) {
      userInstallation.setClientIpv4(interfaceInformation.getIpv4Address());
      userInstallation.setClientIpv6(interfaceInformation.getIpv6Address());
      userInstallation.setClientDefaultGatewayIpv4(interfaceInformation.getDefaultGatewayIpv4());
      userInstallation.setClientDefaultGatewayIpv6(interfaceInformation.getDefaultGatewayIpv6());
      userInstallation.setClientMacAddress(interfaceInformation.getMacAddress());
      userInstallation.setClientDefaultGatewayMacAddress(interfaceInformation.getDefaultGatewayMac());
      userInstallation.setClientPhyNicSpeed(interfaceInformation.getSpeed());

      // WLAN fields need hasWlan. The radio, rate, channel and signal details additionally need
      // isWlanMeasurement, while the scanned Wi-Fi list needs only hasWlan.
      if (interfaceInformation.hasWlan()) {
        userInstallation.setClientWlanMeasure(interfaceInformation.isWlanMeasurement());
        userInstallation.setClientWlanChip(interfaceInformation.getWlanChip());
        userInstallation.setClientWlanMacAddress(interfaceInformation.getWlanMac());

        if (interfaceInformation.isWlanMeasurement()) {
          userInstallation.setClientWlanRadioType(interfaceInformation.getWlanRadioType());
          userInstallation.setClientWlanRouterMacAddress(interfaceInformation.getWlanRouterMac());
          userInstallation.setClientWlanResvRate(interfaceInformation.getWlanResv());
          userInstallation.setClientWlanTransRate(interfaceInformation.getWlanTrans());
          userInstallation.setClientWlanChannel(interfaceInformation.getWlanChannel());
          userInstallation.setClientWlanSignalPegel(interfaceInformation.getWlanSignalPegel());
        }

        // wifi information
        if (interfaceInformation.getWlanInfo() != null && !interfaceInformation.getWlanInfo().isEmpty()) {
          WifiInformation wifiInformation = new WifiInformation();
          interfaceInformation.getWlanInfo().forEach(wlanInformation -> {
            String ssid = wlanInformation.getSsid();
            wlanInformation.getBssidList().forEach(bssidInformation -> {
              WifiAccessPoint wifiAccessPoint = new WifiAccessPoint();
              // Bandwidth is set to the fixed value 20 for every access point, not taken from the
              // scan.
              wifiAccessPoint.setBandwidth(20);
              wifiAccessPoint.setBssid(bssidInformation.getBssid());
              String channel = bssidInformation.getChannel();

              // only the part before the first comma is the channel number
              if (channel.contains(",")) {
                channel = channel.split(",")[0];
              }

              // A channel text of "6,1" becomes "6" and then 6; text that does not parse becomes
              // null and is omitted.
              wifiAccessPoint.setChannel(parseString(channel));
              wifiAccessPoint.setConnected(bssidInformation.isConnected());
              wifiAccessPoint.setSsid(ssid);
              wifiAccessPoint.setFrequency(parseString(bssidInformation.getFrequency()));
              wifiAccessPoint.setSignalPower(parseString(bssidInformation.getSignalPegel()));
              wifiInformation.getAccessPoints().add(wifiAccessPoint);
            });
          });
          appletResultModel.setWifiInformation(wifiInformation);
        }
      }

      // Mobile fields are copied only when a mobile interface is reported, independently of the
      // WLAN branch.
      if (interfaceInformation.hasMobile()) {
        userInstallation.setClientMobileMeasure(interfaceInformation.isMobileMeasurement());
        userInstallation.setClientMobileMacAddress(interfaceInformation.getMobileMac());
        userInstallation.setClientMobileClass(interfaceInformation.getMobileClass());
        userInstallation.setClientMobileChip(interfaceInformation.getMobileChip());
        userInstallation.setClientMobileProvider(interfaceInformation.getMobileProvider());
        userInstallation.setClientMobileSignalPegel(interfaceInformation.getMobileSignalPegel());
        userInstallation.setClientMobileRssi(interfaceInformation.getMobileRssi());
        userInstallation.setClientMobileRscp(interfaceInformation.getMobileRscp());
        userInstallation.setClientMobileMcc(interfaceInformation.getMobileMcc());
        userInstallation.setClientMobileMnc(interfaceInformation.getMobileMnc());
        userInstallation.setClientMobileConnectionType(interfaceInformation.getMobileConnectionType());
      }
    }

    this.appletResultModel.setUserInstallation(userInstallation);

    TestResult testResult = new TestResult();

    testResult.setTestID(config.getTestId());
    testResult.setSeriesID(config.getTestSeriesId());
    testResult.setTestServer(config.getReferenceServer());
    // Taken at build time, so two builds of the same results differ here.
    testResult.setClientTime(System.currentTimeMillis());
    // Server time, public IP and client name are fixed marker strings, not measured values.
    testResult.setServerTime("###SERVER_TIME###");
    testResult.setPublicIP("###SERVER_PUBLICIP###");
    testResult.setDomain("###SERVER_CLIENTNAME###");
    testResult.setTLS(config.isHttps());

    Download download = new Download();

    // Durations and intervals are multiplied by 1000 as longs: a test duration of 10 becomes
    // 10000.
    if (this.downloadResult != null)
    {
      download.setValid(this.downloadResult.isValid() ? 1 : 0);
      download.setLimited(this.downloadResult.isLimited() ? 1 : 0);
      download.setTestport(config.getTestPort());
      download.setHttpGetResponseTime(this.downloadResult.getHttpGetTime());
      download.setDuration(this.downloadResult.getTestDuration() * 1000L);
      download.setInitWaitTime(this.downloadResult.getInitWaitTime());
      download.setInterval(config.getImportInterval() * 1000L);
      download.setMin(this.downloadResult.getDataRateMin());
      download.setAvg(this.downloadResult.getDataRateAvg());
      download.setMax(this.downloadResult.getDataRateMax());
      // Unlike upload, the download max pause is stored as text, produced by
      // getStringFromLongString.
      download.setMaxPause(getStringFromLongString(this.downloadResult.getMaxPauseTime()));
      // The bytes text is empty when the result is invalid, so invalid results carry no
      // per-interval data.
      download.setBytes(this.createByteString(this.downloadResult.isValid(),
        this.downloadResult.getDownloadByteToTimeMap().entrySet()));
      download.setBytesTotal(this.downloadResult.getAllTransferredBytes());
      download.setNumberOfStreams(config.getNumberOfParallelDownloadStreams());

      this.addDownloadStreamElements(download, downloadResult, config);
    }
    else
    {
      // Without a download result, the section is still emitted with zeros and an empty bytes
      // text. The HTTP GET time, init wait time and stream count are not set.
      download.setValid(0);
      download.setLimited(0);
      download.setTestport(0);
      download.setDuration(0L);
      download.setInterval(0L);
      download.setMin(0L);
      download.setAvg(0L);
      download.setMax(0L);
      download.setMaxPause("0");
      download.setBytes("");
      download.setBytesTotal(0L);
    }

    testResult.setDownload(download);

    UploadWireline upload = new UploadWireline();

    // Server-side rates, pause and byte total go into min, avg, max, maxPause and bytesTotal; the
    // client-measured values go into the separate client fields.
    if (this.uploadResult != null)
    {
      upload.setValid(this.uploadResult.isValid() ? 1 : 0);
      upload.setLimited(this.uploadResult.isLimited() ? 1 : 0);
      upload.setTestport(config.getTestPort());
      upload.setDuration(this.uploadResult.getTestDuration() * 1000L);
      upload.setInterval(config.getImportInterval() * 1000L);
      upload.setMin(this.uploadResult.getDataRateMinServer());
      upload.setAvg(this.uploadResult.getDataRateAvgServer());
      upload.setMax(this.uploadResult.getDataRateMaxServer());
      upload.setMaxPause(this.uploadResult.getMaxPauseTimeServer());
      upload.setBytes(this.createByteString(this.uploadResult.isValid(),
        this.uploadResult.getUploadByteToTimeMap().entrySet()));
      upload.setBytesTotal(this.uploadResult.getAllTransferredBytesServer());
      upload.setClientMin(this.uploadResult.getDataRateMin());
      upload.setClientAvg(this.uploadResult.getDataRateAvg());
      upload.setClientMax(this.uploadResult.getDataRateMax());
      upload.setMaxPauseClient(this.uploadResult.getMaxPauseTime());
      upload.setBytesTotalClient(this.uploadResult.getAllTransferredBytes());
      upload.setNumberOfStreams(config.getNumberOfParallelUploadStreams());

      this.addUploadStreamElements(upload, this.uploadResult, config);
    }
    else
    {
      // The zeroed upload section leaves the client fields and the stream count unset.
      upload.setValid(0);
      upload.setLimited(0);
      upload.setTestport(0);
      upload.setDuration(0L);
      upload.setInterval(0L);
      upload.setMin(0L);
      upload.setAvg(0L);
      upload.setMax(0L);
      upload.setMaxPause(0L);
      upload.setBytes("");
      upload.setBytesTotal(0L);
    }

    testResult.setUpload(upload);

    ResponseTime responseTime = new ResponseTime();

    if (this.rttResult != null)
    {
      responseTime.setValid(this.rttResult.isValid() ? 1 : 0);
      responseTime.setTestport(this.rttResult.getTestPort());
      // Integer division by 1000 truncates: an RTT of 15678 becomes 15, and anything below 1000
      // becomes 0.
      responseTime.setMin(this.rttResult.getRttMin() / 1000);
      responseTime.setAvg(this.rttResult.getRttAvg() / 1000);
      responseTime.setMax(this.rttResult.getRttMax() / 1000);
    }
    else
    {
      responseTime.setValid(0);
      responseTime.setTestport(0);
      responseTime.setMin(0L);
      responseTime.setAvg(0L);
      responseTime.setMax(0L);
    }

    testResult.setResponseTime(responseTime);

    // Unlike download, upload and response time, a missing ICMP result leaves the element null, so
    // it is omitted from the XML.
    if (this.icmpResult != null)
    {
      IcmpTime icmpTime = new IcmpTime();

      icmpTime.setValid(this.icmpResult.isValid() ? 1 : 0);
      icmpTime.setMin(this.icmpResult.getIcmpMin() / 1000);
      icmpTime.setAvg(this.icmpResult.getIcmpAvg() / 1000);
      icmpTime.setMax(this.icmpResult.getIcmpMax() / 1000);

      testResult.setIcmpTime(icmpTime);
    }

    if (this.dnsResult != null)
    {
      DnsTime dnsTime = new DnsTime();

      dnsTime.setValid(this.dnsResult.isValid() ? 1 : 0);
      // Divided by 1000 with truncation, like the RTT values.
      dnsTime.setDnsTime1st(this.dnsResult.getDnsTime1st() / 1000);
      dnsTime.setDnsTime2nd(this.dnsResult.getDnsTime2nd() / 1000);

      // DNS server details come from the interface information, not from the DNS result, and are
      // left unset without it.
      if (this.interfaceInformation != null) {
        dnsTime.setDnsServerName(this.interfaceInformation.getDnsServerName());
        dnsTime.setDnsServerIpAddress(this.interfaceInformation.getDnsServerIpAddress());
        dnsTime.setDnsTestServer(this.interfaceInformation.getDnsTestServer());
      }

      testResult.setDnsTime(dnsTime);
    }

    if (this.traceRouteResult != null)
    {
      Traceroute traceroute = new Traceroute();

      traceroute.setValid(this.traceRouteResult.isValid() ? 1 : 0);
      traceroute.setHopCount(this.traceRouteResult.getHopCount());

      // Hops keep the order of the trace hop list; each hop's minimum ICMP time is divided by 1000
      // like the other timings.
      for (TraceHopData hopData : traceRouteResult.getTraceHopList())
      {
        TraceHop traceHop = new TraceHop(hopData.getHop(),
          hopData.getMinIcmp() / 1000,
          hopData.getHopIp(),
          hopData.getHopHostName());
        traceroute.getTraceHopList().add(traceHop);
      }

      testResult.setTraceroute(traceroute);
    }

    this.appletResultModel.setTestResult(testResult);

    TCPParameter tcpParameter = new TCPParameter();

    // Without remote values, every TCP parameter is zeroed or empty and RwinUsed is not set.
    if (config.getRemoteValues() != null)
    {
      // A null or "n/a" IPv4 address is written as the empty string.
      if (config.getRemoteValues().getLocalIp4() != null && !"n/a".equals(config.getRemoteValues().getLocalIp4())) {
        tcpParameter.setLocalIP(config.getRemoteValues().getLocalIp4());
      } else {
        tcpParameter.setLocalIP("");
      }

      // LocalIP80 is filled from the same IPv4 value as LocalIP.
      if (config.getRemoteValues().getLocalIp4() != null && !"n/a".equals(config.getRemoteValues().getLocalIp4())) {
        tcpParameter.setLocalIP80(config.getRemoteValues().getLocalIp4());
      } else {
        tcpParameter.setLocalIP80("");
      }

      if (config.getRemoteValues().getLocalIp6() != null && !"n/a".equals(config.getRemoteValues().getLocalIp6())) {
        tcpParameter.setLocalIPv6(config.getRemoteValues().getLocalIp6());
      } else {
        tcpParameter.setLocalIPv6("");
      }

      // Inverted flag: a Web100 error gives 0, otherwise 1.
      tcpParameter.setWeb100Output(config.getRemoteValues().isWeb100Error() ? 0 : 1);
      tcpParameter.setMSS(config.getRemoteValues().getTcpMss());
      tcpParameter.setRWIN(config.getRemoteValues().getTcpRwinResv());
      tcpParameter.setWScale(config.getRemoteValues().getTcpWscaleResv());
      // Read from the download result's own config rather than from the config field; null when
      // there is no download result, so it is omitted.
      tcpParameter.setRwinUsed(this.downloadResult == null ? null : this.downloadResult.getConfig().getFixSocketBufferSize());
      tcpParameter.setTimestamps(config.getRemoteValues().getRemoteTimestamp());
      tcpParameter.setSACK(config.getRemoteValues().getTcpSack());
    }
    else
    {
      tcpParameter.setLocalIP("");
      tcpParameter.setLocalIP80("");
      tcpParameter.setLocalIPv6("");
      tcpParameter.setWeb100Output(0);
      tcpParameter.setMSS(0);
      tcpParameter.setRWIN(0);
      tcpParameter.setWScale(0);
      tcpParameter.setTimestamps(0L);
      tcpParameter.setSACK(0);
    }

    this.appletResultModel.setTCPParameter(tcpParameter);

    // The server data markers are sized from the configured stream counts, whatever the measured
    // results contain.
    this.addServerDataDownloadElements(appletResultModel, config);

    this.addServerDataUploadElements(appletResultModel, config);

    // An empty string is not null, so the element is still written, just without content.
    this.appletResultModel.setJavaConsoleOutput("");

    AccessInfoClient accessInfoClient = new AccessInfoClient();

    // Access info is another fixed marker string.
    accessInfoClient.setValue("###SERVER_ACCESSINFO###");

    appletResultModel.setAccessInfo(accessInfoClient);

    return appletResultModel;
  }

  /**
   * Returns null until createAppletResultModel has run; afterwards it returns the tree from the
   * most recent build.
   */
  public PerformanceApplet getAppletResultModel() {
    return this.appletResultModel;
  }
}
