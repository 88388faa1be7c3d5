package ch.dorlavo.speedtest.library.data.model;

import B.PropertyOrder;

import h0.ElementName;

/**
 * All six fields are plain Strings with no EmptyDataHandler converters, including confidence and
 * the bitrate impacts. Callers parse them if they need numbers.
 */
@PropertyOrder({"description", "descriptionText", "confidence", "impact", "impactAttainBitrateDown", "impactAttainBitrateUp"})
public class IcaProblem
{

    @ElementName(localName = "Description")
    protected String description;
    @ElementName(localName = "DescriptionText")
    protected String descriptionText;
    @ElementName(localName = "Confidence")
    protected String confidence;
    @ElementName(localName = "Impact")
    protected String impact;
    @ElementName(localName = "ImpactAttainBitrateDown")
    protected String impactAttainBitrateDown;
    @ElementName(localName = "ImpactAttainBitrateUp")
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
