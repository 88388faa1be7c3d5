// Stand-in for MPAndroidChart 2.2.x (see charts/LineChart): x labels and the data sets of a chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final List<String> xVals;
    private final List<ILineDataSet> dataSets;

    public LineData() {
        this(new ArrayList<String>(), new ArrayList<ILineDataSet>());
    }

    public LineData(List<String> xVals, List<ILineDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    /** The data set at the index, or null when there is none. */
    public ILineDataSet getDataSetByIndex(int index) {
        return index < 0 || index >= dataSets.size() ? null : dataSets.get(index);
    }

    public int getDataSetCount() { return dataSets.size(); }
    public void addDataSet(ILineDataSet set) { dataSets.add(set); }
    public int getXValCount() { return xVals.size(); }
    public List<String> getXVals() { return xVals; }
    public void addXValue(String xVal) { xVals.add(xVal); }

    /** Adds the entry to the data set at the index; an index without a data set adds nothing. */
    public void addEntry(Entry e, int dataSetIndex) {
        ILineDataSet set = getDataSetByIndex(dataSetIndex);
        if (set != null) {
            set.addEntry(e);
        }
    }

    /** Removes every data set and the x labels. */
    public void clearValues() {
        dataSets.clear();
        xVals.clear();
    }
}
