package ch.dorlavo.speedtest.library.data.model.mobile;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

public class NeighboringCells {

    @JacksonXmlProperty(localName = "NeighboringCell")
    protected List<NeighboringCell> neighboringCell;

    /**
     * Gets the value of the neighboringCell property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the neighboringCell property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     *    getNeighboringCell().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link NeighboringCell }
     * 
     * 
     */
    public List<NeighboringCell> getNeighboringCell() {
        // Created on first call and reused, so this getter never returns null; an instance with no
        // cells yields an empty list, while LogEntry.getNeighboringCells() may still return null.
        if (this.neighboringCell == null) {
            this.neighboringCell = new ArrayList<NeighboringCell>();
        }
        return this.neighboringCell;
    }

}
