/*
 * Holds one name, value and description triple as text, each mapped to its own XML element, with
 * plain getters and setters and no checks.
 */
package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Sets the write order to name, value, then description, though the fields are declared in a
 * different order.
 */
@JsonPropertyOrder({"attributeName", "attributeValue", "attributeDescription"})
public class Entry
{

    @JacksonXmlProperty(localName = "AttributeDescription")
    protected String attributeDescription;
    @JacksonXmlProperty(localName = "AttributeName")
    protected String attributeName;
    @JacksonXmlProperty(localName = "AttributeValue")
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
