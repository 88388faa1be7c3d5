/*
 * Holds one detected problem: a detection flag, potential and gain bitrates for each direction,
 * description codes and a problem type, all as text, plus a nested IcaProblems object. Instances
 * sit in IcaResult's list, and each may carry its own IcaProblems list of IcaProblem entries.
 * Nothing is parsed, so callers convert the strings they need.
 */
package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonPropertyOrder({"problemDetected", "potentialAttainBitrateDown", "potentialAttainBitrateUp", "accessSpeedGainDown", "accessSpeedGainUp", "problemDescriptionCodes", "accessProblemType", "icaProblems"})
public class Problem
{

    // problemDetected is a string, not a boolean, so callers compare its text themselves.
    @JacksonXmlProperty(localName = "ProblemDetected")
    protected String problemDetected;
    @JacksonXmlProperty(localName = "PotentialAttainBitrateDown")
    protected String potentialAttainBitrateDown;
    @JacksonXmlProperty(localName = "PotentialAttainBitrateUp")
    protected String potentialAttainBitrateUp;
    @JacksonXmlProperty(localName = "AccessSpeedGainDown")
    protected String accessSpeedGainDown;
    @JacksonXmlProperty(localName = "AccessSpeedGainUp")
    protected String accessSpeedGainUp;
    // Kept as one string exactly as read; nothing here splits or checks it.
    @JacksonXmlProperty(localName = "ProblemDescriptionCodes")
    protected String problemDescriptionCodes;
    @JacksonXmlProperty(localName = "AccessProblemType")
    protected String accessProblemType;
    @JacksonXmlProperty(localName = "IcaProblems")
    protected IcaProblems icaProblems;

    public String getAccessProblemType()
    {
        return accessProblemType;
    }

    public String getAccessSpeedGainDown()
    {
        return accessSpeedGainDown;
    }

    public String getAccessSpeedGainUp()
    {
        return accessSpeedGainUp;
    }

    // Unlike the list getters in this package, this returns the field as is. It is null when no
    // IcaProblems element was read or set, so check it before calling getIcaProblem.
    public IcaProblems getIcaProblems()
    {
        return icaProblems;
    }

    public String getPotentialAttainBitrateDown()
    {
        return potentialAttainBitrateDown;
    }

    public String getPotentialAttainBitrateUp()
    {
        return potentialAttainBitrateUp;
    }

    public String getProblemDescriptionCodes()
    {
        return problemDescriptionCodes;
    }

    public String getProblemDetected()
    {
        return problemDetected;
    }

    public void setAccessProblemType(String value)
    {
        this.accessProblemType = value;
    }

    public void setAccessSpeedGainDown(String value)
    {
        this.accessSpeedGainDown = value;
    }

    public void setAccessSpeedGainUp(String value)
    {
        this.accessSpeedGainUp = value;
    }

    // Replaces the nested object outright; a list obtained earlier from the old object is not
    // carried over.
    public void setIcaProblems(IcaProblems value)
    {
        this.icaProblems = value;
    }

    public void setPotentialAttainBitrateDown(String value)
    {
        this.potentialAttainBitrateDown = value;
    }

    public void setPotentialAttainBitrateUp(String value)
    {
        this.potentialAttainBitrateUp = value;
    }

    public void setProblemDescriptionCodes(String value)
    {
        this.problemDescriptionCodes = value;
    }

    public void setProblemDetected(String value)
    {
        this.problemDetected = value;
    }
}
