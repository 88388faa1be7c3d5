package ch.dorlavo.speedtest.library.data.model.mobile;

import ch.dorlavo.speedtest.library.data.utils.DoubleLocation;

/**
 * Plain holder with no field annotations or handlers, so unset Strings stay null here, unlike the
 * "" that Mobile fields may get when read through EmptyStringDeserializer.
 */
public class MobileDescription {

    //Device details
    private String uuid;
    private String appVersion;
    private String appRevision;
    private String androidVersion;
    private String model;
    private String manufacturer;
    private String platform;
    private String location;
    private String locationPath;
    private String network;
    private String mnc;
    private String mcc;
    private String lac;
    private String simOperator;
    private String simMcc;
    private String simMnc;
    private String connectionType;
    /**
     * cellIds, lac, mcc and mnc are kept as text like their Mobile counterparts, but the accessor
     * case differs (getCellIds vs getCellIDs, getLac vs getLAC).
     */
    private String cellIds;
    private String countyIso;
    private String simCountyIso;

    //Test details
    private boolean scheduleMode;
    /**
     * A new instance has scheduleMode false and numberOfLoops and currentLoop 0; nothing here
     * keeps currentLoop within numberOfLoops or rejects negatives.
     */
    private int numberOfLoops;
    private int currentLoop;
    /**
     * Each DoubleLocation is stored as the reference passed in, without a copy, and is null until
     * its setter runs; start and end may be set independently.
     */
    private DoubleLocation downloadLocationStart;
    private DoubleLocation downloadLocationEnd;
    private DoubleLocation uploadLocationStart;
    private DoubleLocation uploadLocationEnd;
    private DoubleLocation rttLocationStart;
    private DoubleLocation rttLocationEnd;
    private DoubleLocation fctLocationStart;
    private DoubleLocation fctLocationEnd;
    /**
     * The unit of schedulerDuration is not stated in this class, so writers and readers must use
     * the same one.
     */
    private long schedulerDuration;
    /**
     * A single String, unlike Mobile.log, which holds a Log object with a list of entries.
     */
    private String mobileIntervalLog;

    /**
     * @return the schedulerDuration
     */
    public long getSchedulerDuration() {
        return schedulerDuration;
    }

    /**
     * @return the numberOfLoops
     */
    public int getNumberOfLoops() {
        return numberOfLoops;
    }

    /**
     * @return the androidVersion
     */
    public String getAndroidVersion() {
        return androidVersion;
    }

    /**
     * @return the appRevision
     */
    public String getAppRevision() {
        return appRevision;
    }

    /**
     * @return the appVersion
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * @return the cellIds
     */
    public String getCellIds() {
        return cellIds;
    }

    /**
     * @return the connectionType
     */
    public String getConnectionType() {
        return connectionType;
    }

    /**
     * @return the countyIso
     */
    public String getCountyIso() {
        return countyIso;
    }

    /**
     * @return the downloadLocationEnd
     */
    public DoubleLocation getDownloadLocationEnd() {
        return downloadLocationEnd;
    }

    /**
     * @return the downloadLocationStart
     */
    public DoubleLocation getDownloadLocationStart() {
        return downloadLocationStart;
    }

    /**
     * @return the location
     */
    public String getLocation() {
        return location;
    }

    /**
     * @return the lac
     */
    public String getLac() {
        return lac;
    }

    /**
     * @return the locationPath
     */
    public String getLocationPath() {
        return locationPath;
    }

    /**
     * @return the manufacturer
     */
    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * @return the mcc
     */
    public String getMcc() {
        return mcc;
    }

    /**
     * @return the mnc
     */
    public String getMnc() {
        return mnc;
    }

    /**
     * @return the model
     */
    public String getModel() {
        return model;
    }

    /**
     * @return the network
     */
    public String getNetwork() {
        return network;
    }

    /**
     * @return the platform
     */
    public String getPlatform() {
        return platform;
    }

    /**
     * @return the simCountyIso
     */
    public String getSimCountyIso() {
        return simCountyIso;
    }

    /**
     * @return the simMcc
     */
    public String getSimMcc() {
        return simMcc;
    }

    /**
     * @return the simMnc
     */
    public String getSimMnc() {
        return simMnc;
    }

    /**
     * @return the simOperator
     */
    public String getSimOperator() {
        return simOperator;
    }

    /**
     * @return the uploadLocationEnd
     */
    public DoubleLocation getUploadLocationEnd() {
        return uploadLocationEnd;
    }

    /**
     * @return the uploadLocationStart
     */
    public DoubleLocation getUploadLocationStart() {
        return uploadLocationStart;
    }

    /**
     * @return the uuid
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * The rtt and fct pairs follow the same start/end pattern as download and upload; either side
     * may be null on its own.
     */
    public DoubleLocation getRttLocationStart() {
        return rttLocationStart;
    }

    /**
     * @param rttLocationStart the rttLocationStart
     */
    public void setRttLocationStart(DoubleLocation rttLocationStart) {
        this.rttLocationStart = rttLocationStart;
    }

    public DoubleLocation getRttLocationEnd() {
        return rttLocationEnd;
    }

    /**
     * @param rttLocationEnd the rttLocationEnd
     */
    public void setRttLocationEnd(DoubleLocation rttLocationEnd) {
        this.rttLocationEnd = rttLocationEnd;
    }

    public DoubleLocation getFctLocationStart() {
        return fctLocationStart;
    }

    /**
     * @param fctLocationStart the fctLocationStart
     */
    public void setFctLocationStart(DoubleLocation fctLocationStart) {
        this.fctLocationStart = fctLocationStart;
    }

    public DoubleLocation getFctLocationEnd() {
        return fctLocationEnd;
    }

    /**
     * @param fctLocationEnd the fctLocationEnd
     */
    public void setFctLocationEnd(DoubleLocation fctLocationEnd) {
        this.fctLocationEnd = fctLocationEnd;
    }

    /**
     * @param schedulerDuration the schedulerDuration
     */
    public void setSchedulerDuration(long schedulerDuration) {
        this.schedulerDuration = schedulerDuration;
    }

    /**
     * @param numberOfLoops the numberOfLoops
     */
    public void setNumberOfLoops(int numberOfLoops) {
        this.numberOfLoops = numberOfLoops;
    }

    /**
     * @return the currentLoop
     */
    public int getCurrentLoop() {
        return currentLoop;
    }

    /**
     * @param currentLoop the currentLoop to set
     */
    public void setCurrentLoop(int currentLoop) {
        // Stored as given, even when larger than numberOfLoops or negative.
        this.currentLoop = currentLoop;
    }

    /**
     * @param androidVersion the androidVersion to set
     */
    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    /**
     * @param appRevision the appRevision to set
     */
    public void setAppRevision(String appRevision) {
        this.appRevision = appRevision;
    }

    /**
     * @param appVersion the appVersion to set
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * @param cellIds the cellIds to set
     */
    public void setCellIds(String cellIds) {
        this.cellIds = cellIds;
    }

    /**
     * @param connectionType the connectionType to set
     */
    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * @param countyIso the countyIso to set
     */
    public void setCountyIso(String countyIso) {
        this.countyIso = countyIso;
    }

    /**
     * @param downloadLocationEnd the downloadLocationEnd to set
     */
    public void setDownloadLocationEnd(DoubleLocation downloadLocationEnd) {
        this.downloadLocationEnd = downloadLocationEnd;
    }

    /**
     * @param downloadLocationStart the downloadLocationStart to set
     */
    public void setDownloadLocationStart(DoubleLocation downloadLocationStart) {
        this.downloadLocationStart = downloadLocationStart;
    }

    /**
     * @param location the location to set
     */
    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * @param lac the lac to set
     */
    public void setLac(String lac) {
        this.lac = lac;
    }

    /**
     * @param locationPath the locationPath to set
     */
    public void setLocationPath(String locationPath) {
        this.locationPath = locationPath;
    }

    /**
     * @param manufacturer the manufacturer to set
     */
    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * @param mcc the mcc to set
     */
    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    /**
     * @param mnc the mnc to set
     */
    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    /**
     * @param model the model to set
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * @param network the network to set
     */
    public void setNetwork(String network) {
        this.network = network;
    }

    /**
     * @param platform the platform to set
     */
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * @param simCountyIso the simCountyIso to set
     */
    public void setSimCountyIso(String simCountyIso) {
        this.simCountyIso = simCountyIso;
    }

    /**
     * @param simMcc the simMcc to set
     */
    public void setSimMcc(String simMcc) {
        this.simMcc = simMcc;
    }

    /**
     * @param simMnc the simMnc to set
     */
    public void setSimMnc(String simMnc) {
        this.simMnc = simMnc;
    }

    /**
     * @param simOperator the simOperator to set
     */
    public void setSimOperator(String simOperator) {
        this.simOperator = simOperator;
    }

    /**
     * @param uploadLocationEnd the uploadLocationEnd to set
     */
    public void setUploadLocationEnd(DoubleLocation uploadLocationEnd) {
        this.uploadLocationEnd = uploadLocationEnd;
    }

    /**
     * @param uploadLocationStart the uploadLocationStart to set
     */
    public void setUploadLocationStart(DoubleLocation uploadLocationStart) {
        this.uploadLocationStart = uploadLocationStart;
    }

    /**
     * @param uuid the uuid to set
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * @return the scheduleMode
     */
    public boolean isScheduleMode() {
        return scheduleMode;
    }

    /**
     * @param scheduleMode the scheduleMode to set
     */
    public void setScheduleMode(boolean scheduleMode) {
        this.scheduleMode = scheduleMode;
    }

    /**
     * @return the mobileIntervalLog
     */
    public String getMobileIntervalLog() {
        return mobileIntervalLog;
    }

    /**
     * @param mobileIntervalLog the mobileIntervalLog to set
     */
    public void setMobileIntervalLog(String mobileIntervalLog) {
        this.mobileIntervalLog = mobileIntervalLog;
    }
}
