/*
 * Collects everything about one test run. The test and series ids are fixed when it is built. It
 * also carries the server, user location and connection type strings, the TCP first-connect,
 * download, upload and round-trip results, and a start and end position for each phase. Callers
 * add location fixes to the live list returned by getAllLocations and then call calculateMovement.
 * Until that call, the velocity, distance and accuracy getters return -1 and the duration getter
 * returns 0. The success flag and error message hold the run's outcome.
 */
package ch.dorlavo.speedtest2.service;

import android.location.Location;

import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpFirstConnectResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.data.utils.DoubleLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of one test run as TestService collects it, before it is stored with
 * SpeedTestDBAccess.insertResult.
 */
public class SpeedTestResult {

    /**
     * Both ids are final and are given only through the constructor.
     */
    private final int testId;
    private final int seriesId;
    private long timestamp;
    private String testServer;
    private String userLocation;
    private String connectionType;
    /**
     * Starts as an empty list; the setter swaps in the caller's list itself, and a null passed
     * there is kept.
     */
    private List<String> connectionTypeList = new ArrayList<String>();

    private TcpFirstConnectResult fctResult;
    private TcpDownloadResult downloadResult;
    private TcpUploadResult uploadResult;
    private TcpRttResult rttResult;

    private DoubleLocation fctLocationStart;
    private DoubleLocation fctLocationEnd;
    private DoubleLocation downloadLocationStart;
    private DoubleLocation downloadLocationEnd;
    private DoubleLocation uploadLocationStart;
    private DoubleLocation uploadLocationEnd;
    private DoubleLocation rttLocationStart;
    private DoubleLocation rttLocationEnd;

    /**
     * Final and returned as is by its getter, which is the only way fixes get into it.
     */
    private final List<Location> allLocations = new ArrayList<Location>();
    /**
     * -1 means unknown for velocity, distance and accuracy; calculateMovement sets these.
     */
    private double velocity = -1;
    private double distance = -1;
    private double accuracy = -1;
    private long distanceDurationInSeconds = 0;

    private boolean success;
    private String errorMessage;

    public SpeedTestResult(int testId, int seriesId) {
        this.testId = testId;
        this.seriesId = seriesId;
    }

    /**
     * From the recorded fixes: the path length in m, the time from the first to the last fix in s,
     * the speed over it in km/h and the worst accuracy in m. With fewer than two fixes, velocity
     * and distance stay -1 (unknown).
     */
    public void calculateMovement() {
        // Resetting first lets calculateMovement run again after more fixes are added without old
        // values leaking in.
        velocity = -1;
        distance = -1;
        accuracy = -1;
        distanceDurationInSeconds = 0;
        Location first = null;
        Location previous = null;
        for (Location location : allLocations) {
            // Null entries are skipped, so they neither start the path nor break the chain between
            // two real fixes.
            if (location == null) {
                continue;
            }
            // Keeps the largest accuracy radius seen; it starts from -1, so a single fix is enough
            // to set it.
            accuracy = Math.max(accuracy, location.getAccuracy());
            if (first == null) {
                first = location;
            } else {
                // Math.max turns the starting -1 into 0 on the first segment; fixes A, B, C give
                // AB plus BC.
                distance = Math.max(distance, 0) + previous.distanceTo(location);
            }
            previous = location;
        }
        // Still negative means fewer than two non-null fixes, and then previous or first may be
        // null, so the duration step must not run.
        if (distance < 0) {
            return;
        }
        // Integer division truncates the milliseconds, so fixes 1999 ms apart count as 1 s.
        distanceDurationInSeconds = (previous.getTime() - first.getTime()) / 1000L;
        // When all fixes fall within the same second, the duration is 0; distance is then set but
        // velocity stays -1, which avoids dividing by zero.
        if (distanceDurationInSeconds > 0) {
            // m/s times 3.6 gives km/h; for example, 500 m over 100 s is 5 m/s, which is 18 km/h.
            velocity = distance / distanceDurationInSeconds * 3.6;
        }
    }

    public int getTestId() {
        return testId;
    }

    public int getSeriesId() {
        return seriesId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTestServer() {
        return testServer;
    }

    public void setTestServer(String testServer) {
        this.testServer = testServer;
    }

    public String getUserLocation() {
        return userLocation;
    }

    public void setUserLocation(String userLocation) {
        this.userLocation = userLocation;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public List<String> getConnectionTypeList() {
        return connectionTypeList;
    }

    public void setConnectionTypeList(List<String> connectionTypeList) {
        this.connectionTypeList = connectionTypeList;
    }

    public TcpFirstConnectResult getFctResult() {
        return fctResult;
    }

    public void setFctResult(TcpFirstConnectResult fctResult) {
        this.fctResult = fctResult;
    }

    public TcpDownloadResult getDownloadResult() {
        return downloadResult;
    }

    public void setDownloadResult(TcpDownloadResult downloadResult) {
        this.downloadResult = downloadResult;
    }

    public TcpUploadResult getUploadResult() {
        return uploadResult;
    }

    public void setUploadResult(TcpUploadResult uploadResult) {
        this.uploadResult = uploadResult;
    }

    public TcpRttResult getRttResult() {
        return rttResult;
    }

    public void setRttResult(TcpRttResult rttResult) {
        this.rttResult = rttResult;
    }

    public DoubleLocation getFctLocationStart() {
        return fctLocationStart;
    }

    public void setFctLocationStart(DoubleLocation fctLocationStart) {
        this.fctLocationStart = fctLocationStart;
    }

    public DoubleLocation getFctLocationEnd() {
        return fctLocationEnd;
    }

    public void setFctLocationEnd(DoubleLocation fctLocationEnd) {
        this.fctLocationEnd = fctLocationEnd;
    }

    public DoubleLocation getDownloadLocationStart() {
        return downloadLocationStart;
    }

    public void setDownloadLocationStart(DoubleLocation downloadLocationStart) {
        this.downloadLocationStart = downloadLocationStart;
    }

    public DoubleLocation getDownloadLocationEnd() {
        return downloadLocationEnd;
    }

    public void setDownloadLocationEnd(DoubleLocation downloadLocationEnd) {
        this.downloadLocationEnd = downloadLocationEnd;
    }

    public DoubleLocation getUploadLocationStart() {
        return uploadLocationStart;
    }

    public void setUploadLocationStart(DoubleLocation uploadLocationStart) {
        this.uploadLocationStart = uploadLocationStart;
    }

    public DoubleLocation getUploadLocationEnd() {
        return uploadLocationEnd;
    }

    public void setUploadLocationEnd(DoubleLocation uploadLocationEnd) {
        this.uploadLocationEnd = uploadLocationEnd;
    }

    public DoubleLocation getRttLocationStart() {
        return rttLocationStart;
    }

    public void setRttLocationStart(DoubleLocation rttLocationStart) {
        this.rttLocationStart = rttLocationStart;
    }

    public DoubleLocation getRttLocationEnd() {
        return rttLocationEnd;
    }

    public void setRttLocationEnd(DoubleLocation rttLocationEnd) {
        this.rttLocationEnd = rttLocationEnd;
    }

    public List<Location> getAllLocations() {
        return allLocations;
    }

    public double getVelocity() {
        return velocity;
    }

    public double getDistance() {
        return distance;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public long getDistanceDurationInSeconds() {
        return distanceDurationInSeconds;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
