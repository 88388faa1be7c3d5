/*
 * Builds a complete PerformanceMobile XML report as text from one set of TCP download, upload,
 * round-trip-time and first-connect results plus a description of the mobile device. The
 * constructor checks its inputs and then writes the whole document at once, so the text is fixed
 * before any getter is called. Sections appear in a fixed order: user data, installation, test
 * results per measurement, TCP parameters, mobile details, then per-stream server data blocks.
 * Some values are written as literal ###...### tokens rather than measured data, and they stay in
 * the returned text.
 */
package ch.dorlavo.speedtest.library.data.model.builder;

import ch.dorlavo.speedtest.library.data.model.mobile.MobileDescription;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadStreamResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpFirstConnectResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadStreamResult;
import ch.dorlavo.speedtest.library.data.utils.DorlavoHash;
import ch.dorlavo.speedtest.library.exception.PerformanceException;
import ch.dorlavo.speedtest.library.utils.XmlTagGenerator;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Turns measurement results into one XML string; each instance holds a single report built once in
 * the constructor and never rebuilt.
 */
public class MobileXmlResult {

    /**
     * Holds the generated document; it is assigned only by buildXml, and getXml hands out this
     * same builder.
     */
    private StringBuilder xml;

    /**
     * Apart from the download result's own values, its configuration also supplies the user, test
     * and series IDs, the server, the hash input and the TCP parameter section.
     */
    private final TcpDownloadResult downloadResult;
    private final TcpUploadResult uploadResult;
    private final TcpRttResult rttResult;
    private final TcpFirstConnectResult firstConnectResult;
    /**
     * Supplies connection type, app and Android versions, schedule data, per-phase start and end
     * locations, and the Mobile section values.
     */
    private final MobileDescription mobileDescription;

    /**
     * Constructor
     * @param downloadResult TCP download result
     * @param uploadResult TCP upload result
     * @param rttResult TCP RTT result
     * @param firstConnectResult TCP first connect result
     * @param mobileDescription Mobile device specific settings
     * @throws PerformanceException if the download, upload, RTT result or the mobile description is missing
     */
    public MobileXmlResult(final TcpDownloadResult downloadResult,
                           final TcpUploadResult uploadResult, final TcpRttResult rttResult,
                           final TcpFirstConnectResult firstConnectResult,
                           final MobileDescription mobileDescription)
            throws PerformanceException {

        // Fields are assigned before validation; a failed check throws out of the constructor, so
        // no partly built instance reaches the caller.
        this.downloadResult = downloadResult;
        this.uploadResult = uploadResult;
        this.rttResult = rttResult;
        this.firstConnectResult = firstConnectResult;
        this.mobileDescription = mobileDescription;

        // Each required input is checked in turn, and the first missing one determines the
        // exception message.
        if (downloadResult == null) {
            throw new PerformanceException(
                    "Please provide a download result, to XmlTagGenerator.generate the XML result!");
        }

        if (uploadResult == null) {
            throw new PerformanceException(
                    "Please provide a upload result, to XmlTagGenerator.generate the XML result!");
        }

        if (rttResult == null) {
            throw new PerformanceException(
                    "Please provide a response time result, to XmlTagGenerator.generate the XML result!");
        }

        if (mobileDescription == null) {
            throw new PerformanceException(
                    "Please provide a mobile description, to XmlTagGenerator.generate the XML result!");
        }

        // Building here, after every check has passed, means getXml and getXmlString never see a
        // null builder.
        this.buildXml();
    }


    /**
     * Builds the XML
     */
    private void buildXml() {

        // A fresh builder is created on each call, so the document never holds content appended
        // twice.
        this.xml = new StringBuilder();

        this.xml.append("<?xml version=\"1.0\"?>\n");
        this.xml.append("<!DOCTYPE PerformanceMobile SYSTEM \"http://performance.example/services/HSI-PAB-Mobile-Test.dtd\">\n");

        // The hash covers the download configuration and the download, upload and RTT results, and
        // is written as the root element's Hash attribute.
        String hash = DorlavoHash.getHashString(true, this.downloadResult.getConfig(), this.downloadResult, this.uploadResult, this.rttResult);
        this.xml.append(String.format("<PerformanceMobile Hash=\"%s\">\n", hash));

        this.xml.append(XmlTagGenerator.openTag("UserData"));
        this.xml.append(XmlTagGenerator.createTag("UserID", this.downloadResult.getConfig().getUserId()));

        this.xml.append(XmlTagGenerator.createTag("ConnectionType", this.mobileDescription.getConnectionType()));

        this.xml.append(XmlTagGenerator.closeTag("UserData"));
        this.xml.append(XmlTagGenerator.openTag("UserInstallation"));
        this.xml.append(XmlTagGenerator.openTag("AppletVersion"));
        // The app version and revision are joined by one space inside AppletVersion, for example
        // "2.1 345".
        this.xml.append(this.mobileDescription.getAppVersion() + " ");
        this.xml.append(this.mobileDescription.getAppRevision());
        this.xml.append(XmlTagGenerator.closeTag("AppletVersion"));

        this.xml.append(XmlTagGenerator.openTag("OS"));
        // The OS text is always prefixed with "AndroidOS ", whatever the platform value in the
        // Mobile section says.
        this.xml.append("AndroidOS " + this.mobileDescription.getAndroidVersion());
        this.xml.append(XmlTagGenerator.closeTag("OS"));
        this.xml.append(XmlTagGenerator.closeTag("UserInstallation"));

        this.xml.append(XmlTagGenerator.openTag("TestResult"));
        // The test and series IDs are cast to long before being passed to createTag.
        this.xml.append(XmlTagGenerator.createTag("TestID", (long) this.downloadResult.getConfig().getTestId()));
        this.xml.append(XmlTagGenerator.createTag("SeriesID", (long) this.downloadResult.getConfig().getTestSeriesId()));

        // ScheduleInfo is written only in schedule mode, as
        // "currentLoop,numberOfLoops,schedulerDuration" followed by a newline, for example
        // "2,5,60".
        if(mobileDescription.isScheduleMode()){
            this.xml.append(XmlTagGenerator.openTag("ScheduleInfo"));
            this.xml.append(this.mobileDescription.getCurrentLoop() + "," + this.mobileDescription.getNumberOfLoops() + "," + this.mobileDescription.getSchedulerDuration() + "\n");
            this.xml.append(XmlTagGenerator.closeTag("ScheduleInfo"));
        }

        this.xml.append(XmlTagGenerator.createTag("TestServer", this.downloadResult.getConfig().getReferenceServer()));
        // ClientTime is the local clock in milliseconds at the moment the XML is built, not when
        // the tests ran.
        this.xml.append(XmlTagGenerator.createTag("ClientTime", System.currentTimeMillis()));
        // These three elements get literal placeholder tokens instead of values, and the text from
        // getXml still contains them.
        this.xml.append(XmlTagGenerator.createTag("ServerTime", "###SERVER_TIME###"));
        this.xml.append(XmlTagGenerator.createTag("PublicIP", "###SERVER_PUBLICIP###"));
        this.xml.append(XmlTagGenerator.createTag("Domain", "###SERVER_CLIENTNAME###"));

        /*
         * Generate download part
         */
        this.xml.append(XmlTagGenerator.openTag("Download"));
        this.xml.append(XmlTagGenerator.createTag("TestStartTime", this.downloadResult.getTestStartTime().toString()));
        // Validity is written as 1 or 0 rather than true or false; Limited is always 0 in this
        // report.
        this.xml.append(XmlTagGenerator.createTag("Valid", this.downloadResult.isValid() == true ? 1 : 0));
        this.xml.append(XmlTagGenerator.createTag("Limited", 0));
        this.xml.append(XmlTagGenerator.createTag("Testport", this.downloadResult.getConfig().getTestPort()));
        // Duration is multiplied by 1000, so a test duration of 10 is written as 10000; the
        // Interval below is scaled the same way.
        this.xml.append(XmlTagGenerator.createTag("Duration", this.downloadResult.getTestDuration() * 1000L));
        this.xml.append(XmlTagGenerator.createTag("InitWaitTime", this.downloadResult.getInitWaitTime()));
        this.xml.append(XmlTagGenerator.createTag("MaxPauseTime",this.downloadResult.getMaxPauseTime()));
        this.xml.append(XmlTagGenerator.createTag("Interval", this.downloadResult.getConfig().getImportInterval() * 1000L));
        this.xml.append(XmlTagGenerator.createTag("Min", this.downloadResult.getDataRateMin()));
        this.xml.append(XmlTagGenerator.createTag("Avg", this.downloadResult.getDataRateAvg()));
        this.xml.append(XmlTagGenerator.createTag("Max", this.downloadResult.getDataRateMax()));
        // Each location is written as time, latitude, longitude and altitude, each followed by a
        // space; a null location leaves the element empty.
        this.xml.append(XmlTagGenerator.openTag("StartLocation"));

        if (this.mobileDescription.getDownloadLocationStart() != null) {
            this.xml.append(this.mobileDescription.getDownloadLocationStart().getTime() + " ");
            this.xml.append(this.mobileDescription.getDownloadLocationStart().getLatitude() + " ");
            this.xml.append(this.mobileDescription.getDownloadLocationStart().getLongitude() + " ");
            this.xml.append(this.mobileDescription.getDownloadLocationStart().getAltitude() + " ");
        }
        this.xml.append(XmlTagGenerator.closeTag("StartLocation"));

        this.xml.append(XmlTagGenerator.openTag("EndLocation"));
        if (this.mobileDescription.getDownloadLocationEnd() != null) {
            this.xml.append(this.mobileDescription.getDownloadLocationEnd().getTime() + " ");
            this.xml.append(this.mobileDescription.getDownloadLocationEnd().getLatitude() + " ");
            this.xml.append(this.mobileDescription.getDownloadLocationEnd().getLongitude() + " ");
            this.xml.append(this.mobileDescription.getDownloadLocationEnd().getAltitude() + " ");
        }
        this.xml.append(XmlTagGenerator.closeTag("EndLocation"));
        this.xml.append(XmlTagGenerator.openTag("Bytes"));
        // Only the values of the download map are written, comma-separated in the map's iteration
        // order; an invalid result leaves Bytes empty.
        if (this.downloadResult.isValid() == true) {
            for (Map.Entry<Long, Long> bytesTime: this.downloadResult.getDownloadByteToTimeMap().entrySet()) {
                this.xml.append(bytesTime.getValue());
                this.xml.append(",");
            }
            // Removes the comma written after the last value before the closing newline.
            this.xml.deleteCharAt(this.xml.length() - 1);
            this.xml.append("\n");
        }
        this.xml.append(XmlTagGenerator.closeTag("Bytes"));

        this.xml.append(XmlTagGenerator.createTag("BytesTotal", this.downloadResult.getAllTransferredBytes()));
        this.xml.append(XmlTagGenerator.createTag("NumberOfStreams", this.downloadResult.getConfig().getNumberOfParallelDownloadStreams()));

        // Only valid streams get a StreamBytes element, so the number of these elements can be
        // smaller than NumberOfStreams.
        for (TcpDownloadStreamResult streamResult : this.downloadResult.getStreamResults()) {
            if (streamResult.isValid() == true) {
                this.xml.append(XmlTagGenerator.openTag("StreamBytes"));
                // Sum the stream bytes per import interval, intervals without data get 0
                SortedMap<Long, Long> results = new TreeMap<Long, Long>();
                // Map keys are compared with multiples of this import interval, so they must be in
                // the same unit as the interval.
                long interval = this.downloadResult.getConfig().getImportInterval();
                long value = 0;
                // The counter selects the current bucket; bucket n covers keys above
                // interval*(n-1) up to interval*n.
                int counter = 1;
                for (Map.Entry<Long, Long> bytesTime: streamResult.getDownloadByteToTimeMap().entrySet()) {
                    // Example with interval 1000 and entries 200→10, 800→20, 1500→5, 3600→7: 200
                    // and 800 sum to 30; 1500 stores 1000→30 and starts 5; 3600 stores 2000→5,
                    // then 3000→0, and starts 7.
                    if (bytesTime.getKey() > interval * counter) {
                        results.put(interval * counter, value);
                        value = bytesTime.getValue();
                        counter++;
                        // Buckets skipped without any entry are filled with 0, which keeps the
                        // output's positions aligned with time.
                        while (bytesTime.getKey() > (interval * counter)) {
                            results.put((interval * counter), 0L);
                            counter++;
                        }
                    } else {
                        // Entries at or below the current bucket boundary are added to the running
                        // total.
                        value = value + bytesTime.getValue();
                    }
                }
                // The TreeMap returns buckets in ascending key order, so values are written in
                // time order; in the example above the text is "30,5,0".
                for (Map.Entry<Long, Long> bytesTime : results.entrySet()) {
                    this.xml.append(bytesTime.getValue());
                    this.xml.append(",");
                }
                // Removes the trailing comma left by the loop above.
                this.xml.deleteCharAt(this.xml.length() - 1);
                this.xml.append("\n");
                this.xml.append(XmlTagGenerator.closeTag("StreamBytes"));
            }
        }

        this.xml.append(XmlTagGenerator.closeTag("Download"));

        /*
         * Generate upload part
         */
        this.xml.append(XmlTagGenerator.openTag("Upload"));
        // The upload section has the same layout as the download section, with the upload result
        // and upload stream count.
        this.xml.append(XmlTagGenerator.createTag("TestStartTime", this.uploadResult.getTestStartTime().toString()));
        this.xml.append(XmlTagGenerator.createTag("Valid", this.uploadResult.isValid() == true ? 1 : 0));
        this.xml.append(XmlTagGenerator.createTag("Limited", 0));
        this.xml.append(XmlTagGenerator.createTag("Testport", this.uploadResult.getConfig().getTestPort()));
        this.xml.append(XmlTagGenerator.createTag("Duration", this.uploadResult.getTestDuration() * 1000L));
        this.xml.append(XmlTagGenerator.createTag("InitWaitTime", this.uploadResult.getInitWaitTime()));
        this.xml.append(XmlTagGenerator.createTag("MaxPauseTime", this.uploadResult.getMaxPauseTime()));
        this.xml.append(XmlTagGenerator.createTag("Interval", this.uploadResult.getConfig().getImportInterval() * 1000L));
        // Min, Avg and Max come from the server-side upload rates, while the client-measured rates
        // go into ClientMin, ClientAvg and ClientMax.
        this.xml.append(XmlTagGenerator.createTag("Min", this.uploadResult.getDataRateMinServer()));
        this.xml.append(XmlTagGenerator.createTag("Avg", this.uploadResult.getDataRateAvgServer()));
        this.xml.append(XmlTagGenerator.createTag("Max", this.uploadResult.getDataRateMaxServer()));
        this.xml.append(XmlTagGenerator.createTag("ClientMin", this.uploadResult.getDataRateMin()));
        this.xml.append(XmlTagGenerator.createTag("ClientAvg", this.uploadResult.getDataRateAvg()));
        this.xml.append(XmlTagGenerator.createTag("ClientMax", this.uploadResult.getDataRateMax()));
        this.xml.append(XmlTagGenerator.openTag("StartLocation"));
        if (this.mobileDescription.getUploadLocationStart() != null) {
            this.xml.append(this.mobileDescription.getUploadLocationStart().getTime() + " ");
            this.xml.append(this.mobileDescription.getUploadLocationStart().getLatitude() + " ");
            this.xml.append(this.mobileDescription.getUploadLocationStart().getLongitude() + " ");
            this.xml.append(this.mobileDescription.getUploadLocationStart().getAltitude() + " ");
        }
        this.xml.append(XmlTagGenerator.closeTag("StartLocation"));

        this.xml.append(XmlTagGenerator.openTag("EndLocation"));
        if (this.mobileDescription.getUploadLocationEnd() != null) {
            this.xml.append(this.mobileDescription.getUploadLocationEnd().getTime() + " ");
            this.xml.append(this.mobileDescription.getUploadLocationEnd().getLatitude() + " ");
            this.xml.append(this.mobileDescription.getUploadLocationEnd().getLongitude() + " ");
            this.xml.append(this.mobileDescription.getUploadLocationEnd().getAltitude() + " ");
        }
        this.xml.append(XmlTagGenerator.closeTag("EndLocation"));
        this.xml.append(XmlTagGenerator.openTag("Bytes"));

        // An invalid upload result leaves Bytes empty, as in the download section.
        if (this.uploadResult.isValid() == true) {
            for (Map.Entry<Long, Long> bytesTime: this.uploadResult.getUploadByteToTimeMap().entrySet()) {
                this.xml.append(bytesTime.getValue());
                this.xml.append(",");
            }

            this.xml.deleteCharAt(this.xml.length() - 1);
            this.xml.append("\n");
        }
        this.xml.append(XmlTagGenerator.closeTag("Bytes"));

        this.xml.append(XmlTagGenerator.createTag("BytesTotal", this.uploadResult.getAllTransferredBytes()));
        this.xml.append(XmlTagGenerator.createTag("NumberOfStreams", this.uploadResult.getConfig().getNumberOfParallelUploadStreams()));

        // The per-interval bucketing is the same as in the download section, using the upload map
        // and the upload configuration's interval.
        for (TcpUploadStreamResult streamResult : this.uploadResult.getStreamResults()) {
            if (streamResult.isValid() == true) {
                this.xml.append(XmlTagGenerator.openTag("StreamBytes"));
                // Sum the stream bytes per import interval, intervals without data get 0
                SortedMap<Long, Long> results = new TreeMap<Long, Long>();
                long interval = this.uploadResult.getConfig().getImportInterval();
                long value = 0;
                int counter = 1;
                for (Map.Entry<Long, Long> bytesTime : streamResult.getUploadByteToTimeMap().entrySet()) {
                    if (bytesTime.getKey() > interval * counter) {
                        results.put(interval * counter, value);
                        value = bytesTime.getValue();
                        counter++;
                        while (bytesTime.getKey() > (interval * counter)) {
                            results.put((interval * counter), 0L);
                            counter++;
                        }
                    } else {
                        value = value + bytesTime.getValue();
                    }
                }

                for (Map.Entry<Long, Long> bytesTime : results.entrySet()) {
                    this.xml.append(bytesTime.getValue());
                    this.xml.append(",");
                }

                this.xml.deleteCharAt(this.xml.length() - 1);
                this.xml.append("\n");
                this.xml.append(XmlTagGenerator.closeTag("StreamBytes"));
            }
        }

        this.xml.append(XmlTagGenerator.closeTag("Upload"));

        /*
         * Generate response time part
         */
        this.xml.append(XmlTagGenerator.openTag("ResponseTime"));
        this.xml.append(XmlTagGenerator.createTag("TestStartTime", this.rttResult.getTestStartTime().toString()));
        this.xml.append(XmlTagGenerator.createTag("Valid", this.rttResult.isValid() == true ? 1 : 0));
        this.xml.append(XmlTagGenerator.createTag("Limited", 0));
        this.xml.append(XmlTagGenerator.createTag("Testport", this.rttResult.getTestPort()));
        this.xml.append(XmlTagGenerator.createTag("Duration", this.rttResult.getTestDuration() * 1000L));
        // The round-trip times are divided by 1000 before writing; the test port comes from the
        // RTT result itself, not from the configuration.
        this.xml.append(XmlTagGenerator.createTag("Min", this.rttResult.getRttMin() / 1000L));
        this.xml.append(XmlTagGenerator.createTag("Avg", this.rttResult.getRttAvg() / 1000L));
        this.xml.append(XmlTagGenerator.createTag("Max", this.rttResult.getRttMax() / 1000L));

        this.xml.append(XmlTagGenerator.openTag("StartLocation"));
        if (this.mobileDescription.getRttLocationStart() != null) {
            this.xml.append(this.mobileDescription.getRttLocationStart().getTime() + " ");
            this.xml.append(this.mobileDescription.getRttLocationStart().getLatitude() + " ");
            this.xml.append(this.mobileDescription.getRttLocationStart().getLongitude() + " ");
            this.xml.append(this.mobileDescription.getRttLocationStart().getAltitude() + " ");
        }
        this.xml.append(XmlTagGenerator.closeTag("StartLocation"));

        this.xml.append(XmlTagGenerator.openTag("EndLocation"));
        if (this.mobileDescription.getRttLocationEnd() != null) {
            this.xml.append(this.mobileDescription.getRttLocationEnd().getTime() + " ");
            this.xml.append(this.mobileDescription.getRttLocationEnd().getLatitude() + " ");
            this.xml.append(this.mobileDescription.getRttLocationEnd().getLongitude() + " ");
            this.xml.append(this.mobileDescription.getRttLocationEnd().getAltitude() + " ");
        }
        this.xml.append(XmlTagGenerator.closeTag("EndLocation"));
        this.xml.append(XmlTagGenerator.closeTag("ResponseTime"));

        /*
         * Generate FirstConnectTime part
         */
        this.xml.append(XmlTagGenerator.openTag("FirstConnectTime"));
        this.xml.append(XmlTagGenerator.createTag("TestStartTime", this.firstConnectResult.getTestStartTime().toString()));
        // The first-connect section has only a start time, the FCT value and locations, with no
        // Valid or Limited elements.
        this.xml.append(XmlTagGenerator.createTag("FCT", this.firstConnectResult.getFirstConnectTime()));

        this.xml.append(XmlTagGenerator.openTag("StartLocation"));
        if (this.mobileDescription.getFctLocationStart() != null) {
            this.xml.append(this.mobileDescription.getFctLocationStart().getTime() + " ");
            this.xml.append(this.mobileDescription.getFctLocationStart().getLatitude() + " ");
            this.xml.append(this.mobileDescription.getFctLocationStart().getLongitude() + " ");
            this.xml.append(this.mobileDescription.getFctLocationStart().getAltitude() + " ");
        }
        this.xml.append(XmlTagGenerator.closeTag("StartLocation"));

        this.xml.append(XmlTagGenerator.openTag("EndLocation"));
        if (this.mobileDescription.getFctLocationEnd() != null) {
            this.xml.append(this.mobileDescription.getFctLocationEnd().getTime() + " ");
            this.xml.append(this.mobileDescription.getFctLocationEnd().getLatitude() + " ");
            this.xml.append(this.mobileDescription.getFctLocationEnd().getLongitude() + " ");
            this.xml.append(this.mobileDescription.getFctLocationEnd().getAltitude() + " ");
        }
        this.xml.append(XmlTagGenerator.closeTag("EndLocation"));
        this.xml.append(XmlTagGenerator.closeTag("FirstConnectTime"));

        this.xml.append(XmlTagGenerator.closeTag("TestResult"));

        /*
         * TCP parameter
         */
        this.xml.append(XmlTagGenerator.openTag("TCPParameter"));
        // Both LocalIP and LocalIP80 are filled from the same local IPv4 value of the download
        // configuration's remote values.
        this.xml.append(XmlTagGenerator.createTag("LocalIP", this.downloadResult.getConfig().getRemoteValues().getLocalIp4()));
        this.xml.append(XmlTagGenerator.createTag("LocalIP80", this.downloadResult.getConfig().getRemoteValues().getLocalIp4()));
        // Web100Output is 0 when the remote values report a web100 error and 1 otherwise.
        this.xml.append(XmlTagGenerator.createTag("Web100Output", this.downloadResult.getConfig().getRemoteValues().isWeb100Error() == true ? 0 : 1));
        this.xml.append(XmlTagGenerator.createTag("MSS", this.downloadResult.getConfig().getRemoteValues().getTcpMss()));
        this.xml.append(XmlTagGenerator.createTag("RWIN", this.downloadResult.getConfig().getRemoteValues().getTcpRwinResv()));
        this.xml.append(XmlTagGenerator.createTag("WScale", this.downloadResult.getConfig().getRemoteValues().getTcpWscaleResv()));
        this.xml.append(XmlTagGenerator.createTag("Timestamps", (long) this.downloadResult.getConfig().getRemoteValues().getRemoteTimestamp()));
        this.xml.append(XmlTagGenerator.createTag("SACK", this.downloadResult.getConfig().getRemoteValues().getTcpSack()));
        this.xml.append(XmlTagGenerator.closeTag("TCPParameter"));


        /*
         * Mobile specific values
         */
        this.xml.append(XmlTagGenerator.openTag("Mobile"));

        // The device and network details are copied as they are from the mobile description into
        // the Mobile element.
        this.xml.append(XmlTagGenerator.createTag("UUID", this.mobileDescription.getUuid()));
        this.xml.append(XmlTagGenerator.createTag("Platform", this.mobileDescription.getPlatform()));
        this.xml.append(XmlTagGenerator.createTag("Model", this.mobileDescription.getModel()));
        this.xml.append(XmlTagGenerator.createTag("Manufacturer", this.mobileDescription.getManufacturer()));

        this.xml.append(XmlTagGenerator.createTag("Location", this.mobileDescription.getLocation()));

        this.xml.append(XmlTagGenerator.createTag("Network", this.mobileDescription.getNetwork()));
        this.xml.append(XmlTagGenerator.createTag("MNC", this.mobileDescription.getMnc()));
        this.xml.append(XmlTagGenerator.createTag("MCC", this.mobileDescription.getMcc()));
        this.xml.append(XmlTagGenerator.createTag("NetworkCountryISO", this.mobileDescription.getCountyIso()));
        // NetworkSpecial is always written empty.
        this.xml.append(XmlTagGenerator.createTag("NetworkSpecial", ""));

        this.xml.append(XmlTagGenerator.openTag("Sim"));
        this.xml.append(XmlTagGenerator.createTag("Operator", this.mobileDescription.getSimOperator()));
        this.xml.append(XmlTagGenerator.createTag("MNC", this.mobileDescription.getSimMnc()));
        this.xml.append(XmlTagGenerator.createTag("MCC", this.mobileDescription.getSimMcc()));
        this.xml.append(XmlTagGenerator.createTag("CountryISO", this.mobileDescription.getSimCountyIso()));
        this.xml.append(XmlTagGenerator.closeTag("Sim"));

        this.xml.append(XmlTagGenerator.createTag("LAC", this.mobileDescription.getLac()));

        this.xml.append(XmlTagGenerator.createTag("CellIDs", this.mobileDescription.getCellIds()));

        this.xml.append(XmlTagGenerator.createTag("LocationPath", this.mobileDescription.getLocationPath()));

        this.xml.append(XmlTagGenerator.openTag("Log"));
        // The interval log is appended between the Log tags as raw text, without passing through
        // XmlTagGenerator.
        this.xml.append(this.mobileDescription.getMobileIntervalLog());
        this.xml.append(XmlTagGenerator.closeTag("Log"));

        this.xml.append("</Mobile>");

        /*
         * Server download data
         */
        for (int i = 0; i < this.downloadResult.getConfig().getNumberOfParallelDownloadStreams(); i++) {
            // One element per configured download stream, numbered from 0; three streams give
            // SERVER_DOWNLOADFILE0 to SERVER_DOWNLOADFILE2 inside CDATA sections.
            this.xml.append(XmlTagGenerator.openTag("ServerDataDownload"));
            this.xml.append("<![CDATA[\n");
            this.xml.append("###SERVER_DOWNLOADFILE" + i + "###");
            this.xml.append("\n]]>\n");
            this.xml.append(XmlTagGenerator.closeTag("ServerDataDownload"));
        }

        /*
         * Server upload data
         */
        for (int i = 0; i < this.uploadResult.getConfig().getNumberOfParallelUploadStreams(); i++) {
            // Likewise one CDATA placeholder per configured upload stream, for example
            // SERVER_UPLOADFILE0 and SERVER_UPLOADFILE1 for two streams.
            this.xml.append(XmlTagGenerator.openTag("ServerDataUpload"));
            this.xml.append("<![CDATA[\n");
            this.xml.append("###SERVER_UPLOADFILE" + i + "###");
            this.xml.append("\n]]>\n");
            this.xml.append(XmlTagGenerator.closeTag("ServerDataUpload"));
        }

        // JavaConsoleOutput is always written empty, and AccessInfo holds a placeholder token.
        this.xml.append(XmlTagGenerator.createTag("JavaConsoleOutput", ""));

        this.xml.append(XmlTagGenerator.createTag("AccessInfo", "###SERVER_ACCESSINFO###"));

        // Closing the root element ends the document; nothing is appended after it.
        this.xml.append(XmlTagGenerator.closeTag("PerformanceMobile"));
    }


    /**
     * Get the XML result (with placeholders for server data)
     * @return XML result (with placeholders for server data)
     */
    public StringBuilder getXml() {
        // Returns the builder itself rather than a copy, so anything appended through it also
        // shows up in later getXmlString results.
        return this.xml;
    }

    public String getXmlString() {
        // Produces a String snapshot of the builder's current content.
        return this.xml.toString();
    }

}
