/*
 * Wraps the Problem list; the getter creates an empty list on first call, never returns null, and
 * is the only way to add entries.
 */
package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

public class IcaResult
{
    @JacksonXmlProperty(localName = "Problem")
    protected List<Problem> problem;

    public List<Problem> getProblem()
    {
        if (problem == null)
        {
            problem = new ArrayList<>();
        }
        return problem;
    }
}
