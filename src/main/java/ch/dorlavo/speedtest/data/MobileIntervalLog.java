/*
 * Records one timestamped sample of location, connection type, signal strength and cell id, and
 * converts it into a LogEntry model. The static create factory fills the fields from an android
 * Location and a ConnectionHelper.MobileConnectionInfo. setLogid assigns the id afterwards.
 * toLogEntry then copies everything, including the neighbouring cells, into LogEntry, Position and
 * NeighboringCells objects. setLogid has to be called before toLogEntry, otherwise the entry
 * carries the default id 0.
 */
package ch.dorlavo.speedtest.data;

import android.location.Location;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import ch.dorlavo.android.commons.network.ConnectionHelper;
import ch.dorlavo.speedtest.library.data.model.mobile.LogEntry;
import ch.dorlavo.speedtest.library.data.model.mobile.NeighboringCell;
import ch.dorlavo.speedtest.library.data.model.mobile.NeighboringCells;
import ch.dorlavo.speedtest.library.data.model.mobile.Position;

import java.util.ArrayList;
import java.util.List;

public class MobileIntervalLog {
    private int logId;
    private long timestamp;
    private String phase;
    private double latitude;
    private double longitude;
    private double altitude;
    /**
     * Set to -1 whenever a location is applied, because Location is read here only for horizontal
     * accuracy; it stays 0 when create gets a null location.
     */
    private double verticalAccuracy;
    private double horizontalAccuracy;
    /**
     * Written to the Position as 1 or 0; true only when the applied fix reports an altitude.
     */
    private boolean gpsLock;
    private String connectionType;
    /**
     * Holds the asu value from the connection info, -1 when that value is null, and 0 when create
     * had no connection info at all.
     */
    private int signalStrength;
    /**
     * Holds -1 unless create can decode an id for a 2G, 3G or 4G connection.
     */
    private int cellId;

    /**
     * Converted by the first loop in toLogEntry; create sets it to an empty list, and in that loop
     * entries whose cid is -1 are skipped.
     */
    private List<NeighboringCellInfo> neighboringCellInfos;
    /**
     * Holds a copy of the neighbour list from the connection info, converted by the second loop in
     * toLogEntry.
     */
    private List<ConnectionHelper.MobileConnectionInfo> neighboringConnections;

    public MobileIntervalLog() {

    }

    public void setLogid(int id) {
        this.logId = id;
    }

    public String getPhasename() {
        return this.phase;
    }

    public String getConnectionType() {
        return this.connectionType;
    }

    public int getSignalStrength() {
        return this.signalStrength;
    }

    public int getCellId() {
        return this.cellId;
    }

    /**
     * A null location leaves latitude, longitude and altitude at 0 and gpsLock false; a fix
     * without altitude still copies its coordinates but gets gpsLock false.
     */
    private void applyLocation(Location location) {
        if (location != null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            this.altitude = location.getAltitude();
            this.horizontalAccuracy = location.getAccuracy();
            this.verticalAccuracy = -1;

            if (location.hasAltitude()) {
                this.gpsLock = true;
            } else {
                this.gpsLock = false;
            }
        }
    }

    /**
     * Builds the sample in fixed steps: it takes the timestamp at call time, applies the location,
     * then decodes signal strength and cell id from connectionInfo. Every argument may be null,
     * and in that case the matching fields keep their "unknown" values.
     */
    public static MobileIntervalLog create(String phase, Location location,
                                           String connectionType, ConnectionHelper.MobileConnectionInfo connectionInfo) {
        MobileIntervalLog mobileIntervalLog = new MobileIntervalLog();

        //date
        mobileIntervalLog.timestamp = System.currentTimeMillis();

        //phase
        mobileIntervalLog.phase = phase;

        //location
        mobileIntervalLog.applyLocation(location);

        //connectionType
        mobileIntervalLog.connectionType = connectionType;

        //cellId
        mobileIntervalLog.cellId = -1;

        // Both lists start empty, so toLogEntry has nothing to skip when connectionInfo or its
        // network connection is missing.
        mobileIntervalLog.neighboringCellInfos = new ArrayList<>();
        mobileIntervalLog.neighboringConnections = new ArrayList<>();

        ConnectionHelper.SimpleMobileNetworkConnection simpleMobileNetworkConnection = null;

        // Without connection info the else branch stores 0 as signal strength, not -1, and only
        // logs a verbose message.
        if (connectionInfo != null) {
            //signalStrength in asu, -1 if not available
            mobileIntervalLog.signalStrength = connectionInfo.getAsu() == null ? -1 : connectionInfo.getAsu();

            // When no network connection type is known, cellId stays -1 and no neighbours are
            // copied, even if connectionInfo has a cid.
            if (connectionInfo.getMobileNetworkConnection() != null) {
                simpleMobileNetworkConnection = ConnectionHelper.SimpleMobileNetworkConnection.fromMobileNetworkConnection(connectionInfo.getMobileNetworkConnection());
                // The raw cid is decoded by connection generation: 2G keeps it whole, 3G keeps the
                // part returned by getLowerWord, and 4G keeps the result of dropLowByte. Any other
                // type, or a null cid, leaves -1.
                switch (simpleMobileNetworkConnection) {
                    case _2G:
                        mobileIntervalLog.cellId = connectionInfo.getCid() != null ? connectionInfo.getCid() : -1;
                        break;
                    case _3G:
                        mobileIntervalLog.cellId = connectionInfo.getCid() != null ? ConnectionHelper.getLowerWord(connectionInfo.getCid()) : -1;
                        break;
                    case _4G:
                        mobileIntervalLog.cellId = connectionInfo.getCid() != null ? ConnectionHelper.dropLowByte(connectionInfo.getCid()) : -1;
                        break;
                    default:
                        break;
                }
                // The new ArrayList copies the neighbour list, so later changes to the list inside
                // connectionInfo do not affect this sample.
                mobileIntervalLog.neighboringConnections = new ArrayList<>(connectionInfo.getNeighboringConnectionInfo());
            }

        } else {
            mobileIntervalLog.signalStrength = 0;

            Log.v("Mobile Interval Log - ", "No Mobile Network Connection Object!");
        }

        return mobileIntervalLog;
    }

    /**
     * Always writes RTT as -1, because the sample holds no round-trip time.
     */
    public LogEntry toLogEntry() {
        LogEntry entry = new LogEntry();
        entry.setLogId(this.logId);
        entry.setTimestamp(this.timestamp);
        entry.setPhase(this.phase);
        entry.setRTT(-1L);
        entry.setConnectionType(this.connectionType);
        entry.setSignalStrength(this.signalStrength);
        entry.setCellID(this.cellId);
        Position position = new Position();
        // Position stores the lock as an int flag: 1 for true, 0 for false.
        position.setGPSLock(this.gpsLock ? 1 : 0);
        position.setLatitude(this.latitude);
        position.setLongitude(this.longitude);
        position.setAltitude(this.altitude);
        position.setHorizontalAccuracy(this.horizontalAccuracy);
        position.setVerticalAccuracy(this.verticalAccuracy);
        entry.setPosition(position);
        NeighboringCells neighboringCells = new NeighboringCells();
        neighboringCells.getNeighboringCell();
        // Cells whose cid is -1 are dropped before their other fields are read, so they never
        // reach the entry.
        if (this.neighboringCellInfos != null) {
            for (NeighboringCellInfo info : this.neighboringCellInfos) {
                NeighboringCell cell = new NeighboringCell();
                cell.setCellID(info.getCid());
                if (-1 == cell.getCellID()) continue;
                cell.setLAC(info.getLac());
                cell.setRssi(info.getRssi());
                cell.setPsc(info.getPsc());
                // Maps six TelephonyManager network type codes to their names and
                // NETWORK_TYPE_UNKNOWN to "unknown"; any other code is stored as its decimal
                // string, so code 13 becomes "13".
                switch (info.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        cell.setNetworkType("UMTS");
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        cell.setNetworkType("HSDPA");
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        cell.setNetworkType("HSPA");
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        cell.setNetworkType("HSUPA");
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        cell.setNetworkType("EDGE");
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        cell.setNetworkType("GPRS");
                        break;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        cell.setNetworkType("unknown");
                        break;
                    default:
                        cell.setNetworkType("" + info.getNetworkType());
                        break;
                }
                neighboringCells.getNeighboringCell().add(cell);
            }
        }
        // In this loop both null and Integer.MAX_VALUE mean "not available". A missing cid skips
        // the cell, a missing lac or psc becomes -1, and a missing asu becomes 99. For example,
        // asu MAX_VALUE is stored as rssi 99.
        if (this.neighboringConnections != null) {
            for (ConnectionHelper.MobileConnectionInfo conninfo : this.neighboringConnections) {
                NeighboringCell cell = new NeighboringCell();
                cell.setCellID(conninfo.getCid() == null || conninfo.getCid() == Integer.MAX_VALUE ? -1 : conninfo.getCid());
                if (-1 == cell.getCellID()) continue;
                cell.setLAC(conninfo.getLac() == null || conninfo.getLac() == Integer.MAX_VALUE ? -1 : conninfo.getLac());
                cell.setRssi(conninfo.getAsu() == null || conninfo.getAsu() == Integer.MAX_VALUE ? 99 : conninfo.getAsu());
                cell.setPsc(conninfo.getWcdmaPsc() == null || conninfo.getWcdmaPsc() == Integer.MAX_VALUE ? -1 : conninfo.getWcdmaPsc());
                if (conninfo.getMobileNetworkConnection() == null) {
                    cell.setNetworkType("unknown");
                } else {
                    // Apart from UNKNOWN, which maps to "unknown", the network type string comes
                    // from the enum's getValue.
                    switch (conninfo.getMobileNetworkConnection()) {
                        case UNKNOWN:
                            cell.setNetworkType("unknown");
                            break;
                        default:
                            cell.setNetworkType(conninfo.getMobileNetworkConnection().getValue());
                            break;
                    }
                }
                neighboringCells.getNeighboringCell().add(cell);
            }
        }
        entry.setNeighboringCells(neighboringCells);
        return entry;
    }

}
