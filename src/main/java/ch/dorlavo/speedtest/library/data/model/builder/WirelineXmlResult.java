/*
 * Turns the download, upload and round-trip results of one wireline speed test, plus the
 * subscription data, into a single XML report built once at construction. Some fields hold server
 * markers for another party to replace. The constructor stores the four inputs and throws
 * PerformanceException if any is null. Only then does it call buildXml, which writes the whole
 * document, in order, into the xml builder: header and hash, UserData, UserInstallation,
 * TestResult with Download, Upload and ResponseTime, TCPParameter, and the placeholder sections.
 * Most settings are read from the configs carried by the results. getXml and getXmlString only
 * read the builder that construction filled.
 */
package ch.dorlavo.speedtest.library.data.model.builder;

import ch.dorlavo.speedtest.library.data.subscription.wireline.WirelineSubscriptionData;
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

public class WirelineXmlResult {
    /**
     * Filled by buildXml during construction. getXml hands out this same instance, so edits made
     * through that reference show up in later getXmlString calls.
     */
    private StringBuilder xml;

    private final TcpDownloadResult downloadResult;
    private final TcpUploadResult uploadResult;
    private final TcpRttResult rttResult;
    private final WirelineSubscriptionData subscriptionData;

    // Placeholders that are filled in on the server side.
    private static final String SERVER_TAG_TIME = "###SERVER_TIME###";
    private static final String SERVER_TAG_PUBLICIP = "###SERVER_PUBLICIP###";
    private static final String SERVER_TAG_CLIENTNAME = "###SERVER_CLIENTNAME###";
    /**
     * These two lack the closing marker because buildXml appends a stream index and then
     * SERVER_TAG_TAG, giving ###SERVER_DOWNLOADFILE0### for the first download stream.
     */
    private static final String SERVER_TAG_DOWNLOADFILE = "###SERVER_DOWNLOADFILE";
    private static final String SERVER_TAG_UPLOADFILE = "###SERVER_UPLOADFILE";
    private static final String SERVER_TAG_TAG = "###";
    private static final String SERVER_TAG_ACCESSINFO = "###SERVER_ACCESSINFO###";

    /**
     * Starts a fresh builder and reads only the final fields, so it relies on the constructor's
     * null checks having passed. Everything is appended in document order; the only edits to text
     * already written are the deleteCharAt calls that drop trailing commas.
     */
    private void buildXml(){
        xml = new StringBuilder();

        xml.append("<?xml version=\"1.0\"?>\n");
        xml.append("<!DOCTYPE PerformanceApplet SYSTEM \"http://speedtest.example/services/HSI-PAB.dtd\">\n");
        // The Hash attribute is computed by DorlavoHash from the download config and the three
        // result objects, not from the XML text appended after it. The false flag is passed
        // through unchanged.
        xml.append(String.format("<PerformanceApplet Hash=\"%s\">\n", DorlavoHash.getHashString(false, downloadResult.getConfig(),
                downloadResult, uploadResult, rttResult)));

        //======================== UserData
        {
            xml.append(XmlTagGenerator.openTag("UserData"));
            // UserID and most later settings come from downloadResult's config; only the
            // upload-specific values below read uploadResult's own config.
            xml.append(XmlTagGenerator.element("UserID", downloadResult.getConfig().getUserId()));
            xml.append(XmlTagGenerator.element("ConnectionType", subscriptionData.getConnectionType()));
            xml.append(XmlTagGenerator.element("ConnectionTypeDetail", subscriptionData.getConnectionTypeDetail()));
            xml.append(XmlTagGenerator.element("ConnectionLocal", subscriptionData.getConnectionLocal()));
            xml.append(XmlTagGenerator.element("PostalCode", subscriptionData.getPostalCode()));
            xml.append(XmlTagGenerator.element("City", subscriptionData.getCity()));
            xml.append(XmlTagGenerator.element("Country", subscriptionData.getCountry()));
            xml.append(XmlTagGenerator.element("Language", subscriptionData.getLanguage()));
            xml.append(XmlTagGenerator.element("BrowserGeoLocationData", subscriptionData.getBrowserGeoLocationData()));
            xml.append(XmlTagGenerator.closeTag("UserData"));
        }
        //======================== UserInstallation
        {
            xml.append(XmlTagGenerator.openTag("UserInstallation"));
            xml.append(XmlTagGenerator.element("AppletVersion", subscriptionData.getAppletVersion()));
            xml.append(XmlTagGenerator.element("JavaVersion", subscriptionData.getJavaVersion()));
            xml.append(XmlTagGenerator.element("JavaVendor", subscriptionData.getJavaVendor()));
            xml.append(XmlTagGenerator.element("Browser", subscriptionData.getBrowser()));
            xml.append(XmlTagGenerator.element("OS", subscriptionData.getOs()));
            xml.append(XmlTagGenerator.element("Proxy", subscriptionData.getProxy()));
            xml.append(XmlTagGenerator.closeTag("UserInstallation"));
        }

        //======================== TestResult
        {
            xml.append(XmlTagGenerator.openTag("TestResult"));

            xml.append(XmlTagGenerator.element("TestID", (long) downloadResult.getConfig().getTestId()));
            xml.append(XmlTagGenerator.element("SeriesID", (long) downloadResult.getConfig().getTestSeriesId()));
        
            xml.append(XmlTagGenerator.element("TestServer", downloadResult.getConfig().getReferenceServer()));

            // Taken when buildXml runs, which is during construction, not when the measurements
            // were made.
            xml.append(XmlTagGenerator.element("ClientTime", System.currentTimeMillis()));
            // Only the marker text is written here; the real server time, public IP and client
            // name are meant to replace these markers.
            xml.append(XmlTagGenerator.element("ServerTime", SERVER_TAG_TIME));
            xml.append(XmlTagGenerator.element("PublicIP", SERVER_TAG_PUBLICIP));
            xml.append(XmlTagGenerator.element("Domain", SERVER_TAG_CLIENTNAME));

            {
                //===================== Download
                xml.append(XmlTagGenerator.openTag("Download"));
                // Validity is written as 1 or 0, and Limited is always written as 0 in this
                // builder.
                xml.append(XmlTagGenerator.element("Valid", (downloadResult.isValid()) ? 1 : 0));
                xml.append(XmlTagGenerator.element("Limited", 0));
                xml.append(XmlTagGenerator.element("Testport", downloadResult.getConfig().getTestPort()));
                xml.append(XmlTagGenerator.element("Duration", downloadResult.getTestDuration()*1000L));     //in milli sec.
                xml.append(XmlTagGenerator.element("Interval", downloadResult.getConfig().getImportInterval()*1000L));     //in milli sec.
                xml.append(XmlTagGenerator.element("Min", downloadResult.getDataRateMin()));
                xml.append(XmlTagGenerator.element("Avg", downloadResult.getDataRateAvg()));
                xml.append(XmlTagGenerator.element("Max", downloadResult.getDataRateMax()));
                xml.append(XmlTagGenerator.element("MaxPause", downloadResult.getMaxPauseTime()));

                {
                    //========= Bytes
                    xml.append(XmlTagGenerator.openTag("Bytes"));
                    // The series is written only for a valid result; an invalid one leaves an
                    // empty Bytes element. Each map value is followed by a comma, and deleteCharAt
                    // then drops the last comma, so values 10, 20, 30 become 10,20,30.
                    if (downloadResult.isValid()){
                        for (Map.Entry<Long, Long> entry:downloadResult.getDownloadByteToTimeMap().entrySet()){
                            xml.append(entry.getValue());
                            xml.append(",");
                        }
                        xml.deleteCharAt(xml.length()-1);
                        xml.append("\n");
                    }
                    xml.append(XmlTagGenerator.closeTag("Bytes"));
                    //========
                }

                xml.append(XmlTagGenerator.element("BytesTotal", downloadResult.getAllTransferredBytes()));
                // This reports the configured stream count, while Stream elements below are
                // written only for valid streams, so fewer Stream elements than this number can
                // appear.
                xml.append(XmlTagGenerator.element("NumberOfStreams", downloadResult.getConfig().getNumberOfParallelDownloadStreams()));
                for (TcpDownloadStreamResult streamResult:downloadResult.getStreamResults()){
                    if (streamResult.isValid()){
                        xml.append(XmlTagGenerator.openTag("Stream"));

                        {
                            //======== Bytes
                            xml.append(XmlTagGenerator.openTag("Bytes"));

                            // Bucket boundaries are multiples of this raw import interval and are
                            // compared directly with the stream map's keys, unlike the Interval
                            // element above, which is scaled by 1000.
                            long interval = downloadResult.getConfig().getImportInterval();
                            // bytes summed up per import interval; intervals without data get 0
                            SortedMap<Long, Long> result = new TreeMap<Long, Long>();

                            long value = 0;
                            int i = 1;
                            // Walks the entries in key order. Values add up in value until a key
                            // passes the boundary i*interval. The running sum is then stored under
                            // that boundary and value restarts from the current entry. The inner
                            // loop stores 0 for each further boundary that same key also passes.
                            // With interval 100, entries 50→10, 80→4, 120→5 and 350→7 store
                            // 100→14, 200→5 and 300→0.
                            for (Map.Entry<Long, Long> entry:streamResult.getDownloadByteToTimeMap().entrySet()){
                                if (entry.getKey() > i*interval){
                                    result.put(i*interval, value);
                                    value = entry.getValue();
                                    i++;
                                    while (entry.getKey() > i*interval){ //maybe increase more than one time
                                        result.put(i*interval, 0L);
                                        i++;
                                    }
                                }
                                else{
                                    value += entry.getValue();
                                }
                            }

                            // The TreeMap keeps boundaries ascending, so the comma list comes out
                            // in time order regardless of the order in which puts happened.
                            for (Map.Entry<Long, Long> entry:result.entrySet()){
                                xml.append(entry.getValue());
                                xml.append(",");
                            }

                            // Removes the comma after the last bucket value before the line break
                            // and closing tag.
                            xml.deleteCharAt(xml.length()-1);
                            xml.append("\n");
                            xml.append(XmlTagGenerator.closeTag("Bytes"));
                            //=========
                        }

                        xml.append(XmlTagGenerator.closeTag("Stream"));
                    }
                }
                xml.append(XmlTagGenerator.closeTag("Download"));
                //=====================
            }

            {
                //===================== Upload
                xml.append(XmlTagGenerator.openTag("Upload"));
                // Built like the download section, except that Min, Avg, Max, MaxPause and
                // BytesTotal take the server-side figures. The client's own measurements follow
                // later under the *Client elements.
                xml.append(XmlTagGenerator.element("Valid", (uploadResult.isValid())? 1:0));
                xml.append(XmlTagGenerator.element("Limited", 0));
                xml.append(XmlTagGenerator.element("Testport", uploadResult.getConfig().getTestPort()));
                xml.append(XmlTagGenerator.element("Duration", uploadResult.getTestDuration()*1000L));     //in milli sec.
                xml.append(XmlTagGenerator.element("Interval", uploadResult.getConfig().getImportInterval()*1000L));     //in milli sec.
                xml.append(XmlTagGenerator.element("Min", uploadResult.getDataRateMinServer()));
                xml.append(XmlTagGenerator.element("Avg", uploadResult.getDataRateAvgServer()));
                xml.append(XmlTagGenerator.element("Max", uploadResult.getDataRateMaxServer()));
                xml.append(XmlTagGenerator.element("MaxPause", uploadResult.getMaxPauseTimeServer()));

                {
                    //========= Bytes
                    xml.append(XmlTagGenerator.openTag("Bytes"));
                    // Same rule as the download series: the values are written only when valid,
                    // comma-joined, with the last comma removed.
                    if (uploadResult.isValid()){
                        for (Map.Entry<Long, Long> entry:uploadResult.getUploadByteToTimeMap().entrySet()){
                            xml.append(entry.getValue());
                            xml.append(",");
                        }
                        xml.deleteCharAt(xml.length()-1);
                        xml.append("\n");
                    }
                    xml.append(XmlTagGenerator.closeTag("Bytes"));
                    //=========
                }

                xml.append(XmlTagGenerator.element("BytesTotal", uploadResult.getAllTransferredBytesServer()));
                // Client-side counterparts of the server figures above, read from the plain
                // getters of the same upload result.
                xml.append(XmlTagGenerator.element("MinClient", uploadResult.getDataRateMin()));
                xml.append(XmlTagGenerator.element("AvgClient", uploadResult.getDataRateAvg()));
                xml.append(XmlTagGenerator.element("MaxClient", uploadResult.getDataRateMax()));
                xml.append(XmlTagGenerator.element("MaxPauseClient", uploadResult.getMaxPauseTime()));
                xml.append(XmlTagGenerator.element("BytesTotalClient", uploadResult.getAllTransferredBytes()));
                // The configured upload stream count; as with download, only valid streams produce
                // a Stream element.
                xml.append(XmlTagGenerator.element("NumberOfStreams", uploadResult.getConfig().getNumberOfParallelUploadStreams()));
                for (TcpUploadStreamResult streamResult:uploadResult.getStreamResults()){
                    if (streamResult.isValid()){
                        xml.append(XmlTagGenerator.openTag("Stream"));

                        {
                            //======== Bytes
                            xml.append(XmlTagGenerator.openTag("Bytes"));

                            // Uses the upload config's import interval, which can differ from the
                            // download one, as the bucket width.
                            long interval = uploadResult.getConfig().getImportInterval();
                            // bytes summed up per import interval; intervals without data get 0
                            SortedMap<Long, Long> result = new TreeMap<Long, Long>();

                            long value = 0;
                            int i = 1;
                            // Same bucketing as the download streams. With interval 100 and
                            // entries 30→2, 250→6, the sum 2 is stored under 100, then 200 gets 0
                            // because key 250 also passes that boundary.
                            for (Map.Entry<Long, Long> entry:streamResult.getUploadByteToTimeMap().entrySet()){
                                if (entry.getKey() > i*interval){
                                    result.put(i*interval, value);
                                    value = entry.getValue();
                                    i++;
                                    while (entry.getKey() > i*interval){
                                        result.put(i*interval, 0L);
                                        i++;
                                    }
                                }
                                else{
                                    value += entry.getValue();
                                }
                            }

                            for (Map.Entry<Long, Long> entry:result.entrySet()){
                                xml.append(entry.getValue());
                                xml.append(",");
                            }

                            xml.deleteCharAt(xml.length()-1);
                            xml.append("\n");
                            xml.append(XmlTagGenerator.closeTag("Bytes"));
                            //=========
                        }
                        xml.append(XmlTagGenerator.closeTag("Stream"));
                    }
                }

                xml.append(XmlTagGenerator.closeTag("Upload"));
                //======================
            }

            {
                //===================== ResponseTime  (the daily use name is RTT - round trip time)
                xml.append(XmlTagGenerator.openTag("ResponseTime"));
                // The Testport here comes from rttResult itself, not from a config as in the
                // download and upload sections.
                xml.append(XmlTagGenerator.element("Valid", (rttResult.isValid())? 1:0));
                xml.append(XmlTagGenerator.element("Testport", rttResult.getTestPort()));
                xml.append(XmlTagGenerator.element("Min", rttResult.getRttMin()/1000L));    //in msec
                xml.append(XmlTagGenerator.element("Avg", rttResult.getRttAvg()/1000L));    //in msec
                xml.append(XmlTagGenerator.element("Max", rttResult.getRttMax()/1000L));    //in msec
                xml.append(XmlTagGenerator.closeTag("ResponseTime"));
            }

            // TestResult closes here, so TCPParameter and the placeholder sections that follow are
            // children of PerformanceApplet even though they sit inside the same brace block.
            xml.append(XmlTagGenerator.closeTag("TestResult"));

            {
                //============================= TCPParameter
                xml.append(XmlTagGenerator.openTag("TCPParameter"));
                // All TCP parameters come from the download config's remote values; LocalIP and
                // LocalIP80 both carry the same IPv4 address.
                xml.append(XmlTagGenerator.element("LocalIP", downloadResult.getConfig().getRemoteValues().getLocalIp4()));
                xml.append(XmlTagGenerator.element("LocalIP80", downloadResult.getConfig().getRemoteValues().getLocalIp4()));
                xml.append(XmlTagGenerator.element("LocalIPv6", downloadResult.getConfig().getRemoteValues().getLocalIp6()));
                // Inverted flag: 1 when no Web100 error is reported, 0 when one is.
                xml.append(XmlTagGenerator.element("Web100Output", (downloadResult.getConfig().getRemoteValues().isWeb100Error())?0:1));
                xml.append(XmlTagGenerator.element("MSS", downloadResult.getConfig().getRemoteValues().getTcpMss()));
                xml.append(XmlTagGenerator.element("RWIN", downloadResult.getConfig().getRemoteValues().getTcpRwinResv()));
                xml.append(XmlTagGenerator.element("WScale", downloadResult.getConfig().getRemoteValues().getTcpWscaleResv()));
                // RWIN_Used is the configured fixed socket buffer size, not a value read from the
                // remote values like its neighbours.
                xml.append(XmlTagGenerator.element("RWIN_Used", downloadResult.getConfig().getFixSocketBufferSize()));
                xml.append(XmlTagGenerator.element("Timestamps", (long) downloadResult.getConfig().getRemoteValues().getRemoteTimestamp()));
                xml.append(XmlTagGenerator.element("SACK", downloadResult.getConfig().getRemoteValues().getTcpSack()));
                xml.append(XmlTagGenerator.closeTag("TCPParameter"));
            }

            //====================== server data placeholders
            for (int i=0;i<downloadResult.getConfig().getNumberOfParallelDownloadStreams();i++) {
                // One CDATA block per configured download stream, indexed from 0; with three
                // streams the markers run from ###SERVER_DOWNLOADFILE0### to
                // ###SERVER_DOWNLOADFILE2###. CDATA lets the replacement text go in without XML
                // escaping.
                xml.append(XmlTagGenerator.openTag("ServerDataDownload"));
                xml.append("<![CDATA[\n");
                xml.append(SERVER_TAG_DOWNLOADFILE + i + SERVER_TAG_TAG);
                xml.append("\n]]>\n");
                xml.append(XmlTagGenerator.closeTag("ServerDataDownload"));
            }

            for (int i=0;i<uploadResult.getConfig().getNumberOfParallelUploadStreams();i++) {
                // The count here comes from the upload config's parallel upload stream setting, so
                // it can differ from the number of download blocks.
                xml.append(XmlTagGenerator.openTag("ServerDataUpload"));
                xml.append("<![CDATA[\n");
                xml.append(SERVER_TAG_UPLOADFILE + i + SERVER_TAG_TAG);
                xml.append("\n]]>\n");
                xml.append(XmlTagGenerator.closeTag("ServerDataUpload"));
            }
            //======================

            xml.append(XmlTagGenerator.element("JavaConsoleOutput", ""));

            //server access info placeholder
            xml.append(XmlTagGenerator.element("AccessInfo", SERVER_TAG_ACCESSINFO));
        }

        // Closes the root element; nothing is appended to the builder after this.
        xml.append(XmlTagGenerator.closeTag("PerformanceApplet"));
        //=======================
    }

    /**
     * Fields are assigned before the checks, but buildXml runs only after all four pass. A null
     * input therefore throws PerformanceException before any XML is built, and the caller never
     * receives the object.
     */
    public WirelineXmlResult(TcpDownloadResult downloadResult, TcpUploadResult uploadResult, TcpRttResult rttResult, TcpFirstConnectResult firstConnectResult,
            WirelineSubscriptionData subscriptionData) throws PerformanceException{
        this.downloadResult = downloadResult;
        this.uploadResult = uploadResult;
        this.rttResult = rttResult;
        this.subscriptionData = subscriptionData;

        if (downloadResult == null){
            throw new PerformanceException("Please provide a download result, to XmlTagGenerator.generate the XML result!");
        }
        if (uploadResult == null){
            throw new PerformanceException("Please provide a upload result, to XmlTagGenerator.generate the XML result!");
        }
        if (rttResult == null){
            throw new PerformanceException("Please provide a response time result, to XmlTagGenerator.generate the XML result!");
        }
        if (subscriptionData == null){
            throw new PerformanceException("Please provide the wireline description, to XmlTagGenerator.generate the XML result!");
        }

        // The XML is built only here; the getters never rebuild it, so later changes to the result
        // objects are not reflected.
        buildXml();
    }

    /**
     * Returns the builder itself, so appending to it changes what getXmlString returns afterwards.
     */
    public StringBuilder getXml(){
        return xml;
    }

    /**
     * Copies the builder's current content into a new String on each call.
     */
    public  String getXmlString(){
        return xml.toString();
    }
}
