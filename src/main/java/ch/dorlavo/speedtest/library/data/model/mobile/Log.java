package ch.dorlavo.speedtest.library.data.model.mobile;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

public class Log {

    @JacksonXmlProperty(localName = "LogEntry")
    protected List<LogEntry> logEntry;

    /**
     * Gets the value of the logEntry property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the logEntry property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     *    getLogEntry().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LogEntry }
     * 
     * 
     */
    public List<LogEntry> getLogEntry() {
        // Created on first call, so this getter never returns null even when no LogEntry was ever
        // added; later calls return the same list.
        if (this.logEntry == null) {
            this.logEntry = new ArrayList<LogEntry>();
        }
        return this.logEntry;
    }

}
