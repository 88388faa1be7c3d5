/*
 * Holds one entry of an IcaProblems list: a description and description text, a confidence, an
 * impact and two impact bitrates, each mapped to its own XML element. All six are kept as text and
 * none is parsed or validated, so numeric-looking values such as confidence or the bitrates reach
 * callers as strings for them to convert.
 */
package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonPropertyOrder({"description", "descriptionText", "confidence", "impact", "impactAttainBitrateDown", "impactAttainBitrateUp"})
public class IcaProblem
{

    // description and descriptionText are stored independently; neither is derived from the other
    // here.
    @JacksonXmlProperty(localName = "Description")
    protected String description;
    @JacksonXmlProperty(localName = "DescriptionText")
    protected String descriptionText;
    @JacksonXmlProperty(localName = "Confidence")
    protected String confidence;
    @JacksonXmlProperty(localName = "Impact")
    protected String impact;
    // The Down and Up impact values are separate elements, and nothing here ties them to each
    // other or to impact.
    @JacksonXmlProperty(localName = "ImpactAttainBitrateDown")
    protected String impactAttainBitrateDown;
    @JacksonXmlProperty(localName = "ImpactAttainBitrateUp")
    protected String impactAttainBitrateUp;

    public String getConfidence()
    {
        return confidence;
    }

    public String getDescription()
    {
        return description;
    }

    public String getDescriptionText()
    {
        return descriptionText;
    }

    public String getImpact()
    {
        return impact;
    }

    public String getImpactAttainBitrateDown()
    {
        return impactAttainBitrateDown;
    }

    public String getImpactAttainBitrateUp()
    {
        return impactAttainBitrateUp;
    }

    public void setConfidence(String value)
    {
        this.confidence = value;
    }

    public void setDescription(String value)
    {
        this.description = value;
    }

    public void setDescriptionText(String value)
    {
        this.descriptionText = value;
    }

    public void setImpact(String value)
    {
        this.impact = value;
    }

    public void setImpactAttainBitrateDown(String value)
    {
        this.impactAttainBitrateDown = value;
    }

    public void setImpactAttainBitrateUp(String value)
    {
        this.impactAttainBitrateUp = value;
    }
}
