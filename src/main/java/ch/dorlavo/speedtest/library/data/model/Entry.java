package ch.dorlavo.speedtest.library.data.model;

import B.PropertyOrder;

import h0.ElementName;

/**
 * The order listed here (name, value, description) differs from the field declaration order below.
 * Keep the list as is when moving fields.
 */
@PropertyOrder({"attributeName", "attributeValue", "attributeDescription"})
public class Entry
{

    @ElementName(localName = "AttributeDescription")
    protected String attributeDescription;
    @ElementName(localName = "AttributeName")
    protected String attributeName;
    @ElementName(localName = "AttributeValue")
    protected String attributeValue;

    public String getAttributeDescription()
    {
        return attributeDescription;
    }

    public String getAttributeName()
    {
        return attributeName;
    }

    public String getAttributeValue()
    {
        return attributeValue;
    }

    public void setAttributeDescription(String value)
    {
        this.attributeDescription = value;
    }

    public void setAttributeName(String value)
    {
        this.attributeName = value;
    }

    public void setAttributeValue(String value)
    {
        this.attributeValue = value;
    }
}
