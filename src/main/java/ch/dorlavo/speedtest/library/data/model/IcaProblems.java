/*
 * Wraps the list of IcaProblem entries that a Problem carries under its IcaProblems element.
 */
package ch.dorlavo.speedtest.library.data.model;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

public class IcaProblems
{
    @JacksonXmlProperty(localName = "IcaProblem")
    protected List<IcaProblem> icaProblem;

    /**
     * Creates the list on first call, so callers get a non-null list they fill directly, as there
     * is no setter.
     */
    public List<IcaProblem> getIcaProblem()
    {
        if (icaProblem == null)
        {
            icaProblem = new ArrayList<IcaProblem>();
        }
        return this.icaProblem;
    }
}
