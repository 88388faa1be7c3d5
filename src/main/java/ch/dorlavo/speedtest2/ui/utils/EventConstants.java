/*
 * Defines string event names, each built from this class's simple name plus a dotted suffix, so
 * every value differs from the others. The names fall into mode switches, update notifications,
 * keys nested under updateMeasurement, and sorting and filtering events. Nested keys are built by
 * appending to a parent constant, so they share its prefix.
 */
package ch.dorlavo.speedtest2.ui.utils;

public final class EventConstants {

    /**
     * getSimpleName omits the package, so this value is "EventConstants.switchAdvMode".
     */
    public static final String switchAdvMode = EventConstants.class.getSimpleName() + ".switchAdvMode";
    public static final String switchAvgMaxMode = EventConstants.class.getSimpleName() + ".switchAvgMaxMode";
    /**
     * The suffix is written "switchUILayout", so the value differs in case from the field name.
     */
    public static final String switchUiLayout = EventConstants.class.getSimpleName() + ".switchUILayout";
    public static final String switchShowUiOptions = EventConstants.class.getSimpleName() + ".switchShowUIOptions";
    public static final String switchTabletShowMeasurementAction = EventConstants.class.getSimpleName() + ".switchTabletShowMeasurementAction";
    public static final String switchShowRunDialog = EventConstants.class.getSimpleName() + ".switchShowRunDialog";

    /**
     * Base name for the measurement keys below; its value is "EventConstants.updateMeasurement".
     */
    public static final String updateMeasurement = EventConstants.class.getSimpleName() + ".updateMeasurement";
    public static final String updateLocation = EventConstants.class.getSimpleName() + ".updateLocation";
    public static final String updateCell = EventConstants.class.getSimpleName() + ".updateCell";
    public static final String clearLastMeasurement = EventConstants.class.getSimpleName() + ".clearLastMeasurement";
    public static final String updateTestSettings = EventConstants.class.getSimpleName() + ".updateTestSettings";
    public static final String stopRequested = EventConstants.class.getSimpleName() + ".stopRequested";
    public static final String settingsChanged = EventConstants.class.getSimpleName() + ".settingsChanged";
    public static final String serverListUpdated = EventConstants.class.getSimpleName() + ".serverListUpdated";

    /**
     * Constants for events handling if new measurement data is available
     */
    public static final String measurementStatusInfo = updateMeasurement + ".statusInfo";
    /**
     * Each measurement key appends to updateMeasurement, so measurementDl becomes
     * "EventConstants.updateMeasurement.dl". These values are computed at class initialization in
     * textual order, so updateMeasurement must stay declared above them.
     */
    public static final String measurementEnableStart = updateMeasurement + ".enableStart";
    public static final String measurementDl = updateMeasurement + ".dl";
    public static final String measurementDlMax = updateMeasurement + ".dlMax";
    public static final String measurementUl = updateMeasurement + ".ul";
    public static final String measurementUlMax = updateMeasurement + ".ulMax";
    public static final String measurementRtt = updateMeasurement + ".rtt";
    public static final String measurementRttMin = updateMeasurement + ".rttMin";
    public static final String measurementFct = updateMeasurement + ".fct";
    public static final String measurementData = updateMeasurement + ".data";
    public static final String measurementAskedUser = updateMeasurement + ".askedUser";
    public static final String measurementProgress = updateMeasurement + ".progress";
    /**
     * These two nest one level deeper: progressMax is
     * "EventConstants.updateMeasurement.progress.max". measurementProgress must stay above them,
     * or they would read it as null and start with "null".
     */
    public static final String progressMax = measurementProgress + ".max";
    public static final String progressFull = measurementProgress + ".full";
    public static final String measurementDownVal = updateMeasurement + ".downVal";
    public static final String measurementUpVal = updateMeasurement + ".upVal";
    public static final String measurementDownStart = updateMeasurement + ".downStart";
    public static final String measurementUpStart = updateMeasurement + ".upStart";
    public static final String measurementStartStopCounter = updateMeasurement + ".startStopCounter";
    public static final String measurementCanceled = updateMeasurement + ".canceled";

    /**
     * Sorting and filtering
     */
    public static final String updateSort = EventConstants.class.getSimpleName() + ".updateSort";
    /**
     * The sorting and filtering names are top-level like the switches and are not nested under
     * updateMeasurement; for example, updateFilterRepeat is "EventConstants.updateFilterRepeat".
     */
    public static final String updateFilter = EventConstants.class.getSimpleName() + ".updateFilter";
    public static final String updateFilterRepeat = EventConstants.class.getSimpleName() + ".updateFilterRepeat";
    public static final String revealMarker = EventConstants.class.getSimpleName() + ".revealMarker";
    public static final String revealItem = EventConstants.class.getSimpleName() + ".revealItem";
    public static final String stopLoader = EventConstants.class.getSimpleName() + ".stopLoader";

}
