/*
 * Holds a flat record of text attributes plus two nested objects, IcaResult and
 * MobileSubscriptionInfo, as a mutable bean that Jackson reads from and writes to XML. Every
 * String field goes through the nested EmptyDataHandler serializer and deserializer pair. The two
 * nested objects have no such converters, so Jackson binds them as ordinary beans. The class-level
 * order list, not the field declaration order, decides the sequence in which properties are
 * written. Accessors only read and assign fields with no checks, so any value, including null,
 * passes through unchanged, and no call order is required.
 */
package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ch.dorlavo.speedtest.library.data.model.converter.EmptyDataHandler;
import ch.dorlavo.speedtest.library.data.model.mobile.MobileSubscriptionInfo;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Fixes the write order of the properties. Jackson emits them in this sequence, so accessID comes
 * out first and mobileSubscriptionInfo last, even though aNode is the first field declared.
 * Entries use the Java field names, not the XML element names. A property added to the class but
 * left out of this list is written after all listed ones, so a new field should be added here
 * where it belongs in the output.
 */
@JsonPropertyOrder({"accessID", "lastRadiusUpdate", "street", "streetNumber", "postalCode", "city", "connectionType", "portType", "accessSpeedDownStream", "accessSpeedUpStream", "shapingSpeedDownStream", "shapingSpeedUpStream", "shapingSpeedDownStreamUnity", "shapingSpeedUpStreamUnity", "allIpCustomerIsPaired", "custTypeDescription", "deviceType", "iptvService", "voipService", "ansNr", "aNode", "zNode", "accessSwitch", "metro", "edgeCorePrimary", "edgeCoreSecondary", "flexFlexProfile", "pendingAccessProfileAction", "attainableBitrateDowstream", "attainableBitrateUpstream", "interleavedMode", "sessionType", "serviceType", "poolType", "lineType", "realDistance", "icaResult", "mobileSubscriptionInfo"
})
public class AccessInfoServer implements ch.dorlavo.speedtest.library.data.model.AccessInfo {
    // Maps to the element ANode. As with every String field here, the EmptyDataHandler converters
    // run in both directions, so any special handling of empty text lives in those nested classes
    // and not in this bean. Adding a new String field without these two annotations would skip
    // that handling for the new field only.
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "ANode")
    protected String aNode;
    // Declared second but written first, because it heads the order list. The XML element is
    // AccessID, with both ID letters in upper case, so the local name must keep that exact
    // spelling to match incoming documents.
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "AccessID")
    protected String accessID;
    // Kept as raw text exactly as deserialized. No number parsing or unit conversion happens in
    // this class, so code that compares or adds speeds must parse this value itself and must
    // handle text that is not a number.
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "AccessSpeedDownStream")
    protected String accessSpeedDownStream;
    // Same text-only handling as the downstream speed. Up and down values are independent fields,
    // and nothing here checks that they are consistent with each other.
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "AccessSpeedUpStream")
    protected String accessSpeedUpStream;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "AccessSwitch")
    protected String accessSwitch;
    // Stored as a String rather than a boolean, so whatever text arrives is kept verbatim. No
    // true/false conversion takes place, and callers must compare the text themselves.
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "AllIpCustomerIsPaired")
    protected String allIpCustomerIsPaired;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "AnsNr")
    protected String ansNr;
    // Raw text with the same spelling in both the field name and the XML element
    // AttainableBitrateDowstream. Renaming one without the other, or without the matching entry in
    // the order list, would break the mapping or the output position.
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "AttainableBitrateDowstream")
    protected String attainableBitrateDowstream;
    // Text only, like the other rate fields; parsing to a number is left to the caller.
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "AttainableBitrateUpstream")
    protected String attainableBitrateUpstream;
    // Written after postalCode and before connectionType, following the order list, although it is
    // declared much earlier among the fields.
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "City")
    protected String city;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "ConnectionType")
    protected String connectionType;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "CustTypeDescription")
    protected String custTypeDescription;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "DeviceType")
    protected String deviceType;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "EdgeCorePrimary")
    protected String edgeCorePrimary;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "EdgeCoreSecondary")
    protected String edgeCoreSecondary;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "FlexFlexProfile")
    protected String flexFlexProfile;
    // Has no EmptyDataHandler converters, so Jackson uses its default bean binding for IcaResult.
    // An absent IcaResult element leaves this field null rather than an empty object.
    @JacksonXmlProperty(localName = "IcaResult")
    protected IcaResult icaResult;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "InterleavedMode")
    protected String interleavedMode;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "IptvService")
    protected String iptvService;
    // Kept as an unparsed String, so any time or format the source uses is stored unchanged.
    // Ordering or comparing these values needs parsing outside this class.
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "LastRadiusUpdate")
    protected String lastRadiusUpdate;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "LineType")
    protected String lineType;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "Metro")
    protected String metro;
    // Bound with Jackson's default object handling, like icaResult. As the last entry in the order
    // list, it is written after every other property.
    @JacksonXmlProperty(localName = "MobileSubscriptionInfo")
    protected MobileSubscriptionInfo mobileSubscriptionInfo;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "PendingAccessProfileAction")
    protected String pendingAccessProfileAction;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "PoolType")
    protected String poolType;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "PortType")
    protected String portType;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "PostalCode")
    protected String postalCode;
    // Text, not a number, so a value such as "1200" stays a String here. Any arithmetic on it
    // needs an explicit parse that can fail.
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "RealDistance")
    protected String realDistance;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "ServiceType")
    protected String serviceType;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "SessionType")
    protected String sessionType;
    // The shaping speeds and their Unity companions are separate Strings. The class never combines
    // them, so a reader must pair shapingSpeedDownStream with shapingSpeedDownStreamUnity, and
    // shapingSpeedUpStream with shapingSpeedUpStreamUnity, on its own.
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "ShapingSpeedDownStream")
    protected String shapingSpeedDownStream;
    // Written right after shapingSpeedUpStream, per the order list, and not next to its downstream
    // speed as the declaration order suggests.
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "ShapingSpeedDownStreamUnity")
    protected String shapingSpeedDownStreamUnity;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "ShapingSpeedUpStream")
    protected String shapingSpeedUpStream;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "ShapingSpeedUpStreamUnity")
    protected String shapingSpeedUpStreamUnity;
    // The address fields (street, streetNumber, postalCode, city) sit together near the top of the
    // order list, right after lastRadiusUpdate.
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "Street")
    protected String street;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "StreetNumber")
    protected String streetNumber;
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "VoipService")
    protected String voipService;
    // Maps to element ZNode. Although declared last, it is written between aNode and accessSwitch
    // because of its place in the order list.
    @JsonDeserialize(
            using = EmptyDataHandler.EmptyStringDeserializer.class
    )
    @JsonSerialize(
            using = EmptyDataHandler.EmptyStringSerializer.class
    )
    @JacksonXmlProperty(localName = "ZNode")
    protected String zNode;

    // Getters return the stored reference directly. A field that no incoming element filled
    // returns null, so callers must be ready for null from any of them.
    public String getANode() {
        return this.aNode;
    }

    public String getAccessID() {
        return this.accessID;
    }

    public String getAccessSpeedDownStream() {
        return this.accessSpeedDownStream;
    }

    public String getAccessSpeedUpStream() {
        return this.accessSpeedUpStream;
    }

    public String getAccessSwitch() {
        return this.accessSwitch;
    }

    public String getAllIpCustomerIsPaired() {
        return this.allIpCustomerIsPaired;
    }

    public String getAnsNr() {
        return this.ansNr;
    }

    public String getAttainableBitrateDowstream() {
        return this.attainableBitrateDowstream;
    }

    public String getAttainableBitrateUpstream() {
        return this.attainableBitrateUpstream;
    }

    public String getCity() {
        return this.city;
    }

    public String getConnectionType() {
        return this.connectionType;
    }

    public String getCustTypeDescription() {
        return this.custTypeDescription;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public String getEdgeCorePrimary() {
        return this.edgeCorePrimary;
    }

    public String getEdgeCoreSecondary() {
        return this.edgeCoreSecondary;
    }

    public String getFlexFlexProfile() {
        return this.flexFlexProfile;
    }

    // Returns the same IcaResult instance held by this record, so changes made through the
    // returned object change this record as well.
    public IcaResult getIcaResult() {
        return this.icaResult;
    }

    public String getInterleavedMode() {
        return this.interleavedMode;
    }

    public String getIptvService() {
        return this.iptvService;
    }

    public String getLastRadiusUpdate() {
        return this.lastRadiusUpdate;
    }

    public String getLineType() {
        return this.lineType;
    }

    public String getMetro() {
        return this.metro;
    }

    // Returns the held instance itself, with the same shared-reference effect as getIcaResult.
    public MobileSubscriptionInfo getMobileSubscriptionInfo() {
        return this.mobileSubscriptionInfo;
    }

    public String getPendingAccessProfileAction() {
        return this.pendingAccessProfileAction;
    }

    public String getPoolType() {
        return this.poolType;
    }

    public String getPortType() {
        return this.portType;
    }

    public String getPostalCode() {
        return this.postalCode;
    }

    public String getRealDistance() {
        return this.realDistance;
    }

    public String getServiceType() {
        return this.serviceType;
    }

    public String getSessionType() {
        return this.sessionType;
    }

    public String getShapingSpeedDownStream() {
        return this.shapingSpeedDownStream;
    }

    public String getShapingSpeedDownStreamUnity() {
        return this.shapingSpeedDownStreamUnity;
    }

    public String getShapingSpeedUpStream() {
        return this.shapingSpeedUpStream;
    }

    public String getShapingSpeedUpStreamUnity() {
        return this.shapingSpeedUpStreamUnity;
    }

    public String getStreet() {
        return this.street;
    }

    public String getStreetNumber() {
        return this.streetNumber;
    }

    public String getVoipService() {
        return this.voipService;
    }

    public String getZNode() {
        return this.zNode;
    }

    // Setters assign without validation, trimming or copying. Passing null clears the field, and
    // on output that null is handed to the EmptyDataHandler serializer like any other value.
    public void setANode(String aNode) {
        this.aNode = aNode;
    }

    public void setAccessID(String accessID) {
        this.accessID = accessID;
    }

    public void setAccessSpeedDownStream(String accessSpeedDownStream) {
        this.accessSpeedDownStream = accessSpeedDownStream;
    }

    public void setAccessSpeedUpStream(String accessSpeedUpStream) {
        this.accessSpeedUpStream = accessSpeedUpStream;
    }

    public void setAccessSwitch(String accessSwitch) {
        this.accessSwitch = accessSwitch;
    }

    public void setAllIpCustomerIsPaired(String allIpCustomerIsPaired) {
        this.allIpCustomerIsPaired = allIpCustomerIsPaired;
    }

    public void setAnsNr(String ansNr) {
        this.ansNr = ansNr;
    }

    public void setAttainableBitrateDowstream(String attainableBitrateDowstream) {
        this.attainableBitrateDowstream = attainableBitrateDowstream;
    }

    public void setAttainableBitrateUpstream(String attainableBitrateUpstream) {
        this.attainableBitrateUpstream = attainableBitrateUpstream;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public void setCustTypeDescription(String custTypeDescription) {
        this.custTypeDescription = custTypeDescription;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setEdgeCorePrimary(String edgeCorePrimary) {
        this.edgeCorePrimary = edgeCorePrimary;
    }

    public void setEdgeCoreSecondary(String edgeCoreSecondary) {
        this.edgeCoreSecondary = edgeCoreSecondary;
    }

    public void setFlexFlexProfile(String flexFlexProfile) {
        this.flexFlexProfile = flexFlexProfile;
    }

    // Keeps the caller's reference, so later changes the caller makes to that IcaResult show up in
    // this record.
    public void setIcaResult(IcaResult icaResult) {
        this.icaResult = icaResult;
    }

    public void setInterleavedMode(String interleavedMode) {
        this.interleavedMode = interleavedMode;
    }

    public void setIptvService(String iptvService) {
        this.iptvService = iptvService;
    }

    public void setLastRadiusUpdate(String lastRadiusUpdate) {
        this.lastRadiusUpdate = lastRadiusUpdate;
    }

    public void setLineType(String lineType) {
        this.lineType = lineType;
    }

    public void setMetro(String metro) {
        this.metro = metro;
    }

    // Stores the reference as given, so this record and the caller share one
    // MobileSubscriptionInfo object.
    public void setMobileSubscriptionInfo(MobileSubscriptionInfo mobileSubscriptionInfo) {
        this.mobileSubscriptionInfo = mobileSubscriptionInfo;
    }

    public void setPendingAccessProfileAction(String pendingAccessProfileAction) {
        this.pendingAccessProfileAction = pendingAccessProfileAction;
    }

    public void setPoolType(String poolType) {
        this.poolType = poolType;
    }

    public void setPortType(String portType) {
        this.portType = portType;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setRealDistance(String realDistance) {
        this.realDistance = realDistance;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    public void setShapingSpeedDownStream(String shapingSpeedDownStream) {
        this.shapingSpeedDownStream = shapingSpeedDownStream;
    }

    public void setShapingSpeedDownStreamUnity(String shapingSpeedDownStreamUnity) {
        this.shapingSpeedDownStreamUnity = shapingSpeedDownStreamUnity;
    }

    public void setShapingSpeedUpStream(String shapingSpeedUpStream) {
        this.shapingSpeedUpStream = shapingSpeedUpStream;
    }

    public void setShapingSpeedUpStreamUnity(String shapingSpeedUpStreamUnity) {
        this.shapingSpeedUpStreamUnity = shapingSpeedUpStreamUnity;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public void setVoipService(String voipService) {
        this.voipService = voipService;
    }

    public void setZNode(String zNode) {
        this.zNode = zNode;
    }
}
