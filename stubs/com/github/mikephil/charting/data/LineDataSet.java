// Stand-in for MPAndroidChart 2.2.x (see charts/LineChart): a labelled list of entries; the drawing
// settings are kept by a renderer that this stand-in does not have.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {

    private final List<Entry> entries;
    private final String label;
    private int color;

    public LineDataSet(List<Entry> yVals, String label) {
        this.entries = yVals == null ? new ArrayList<Entry>() : yVals;
        this.label = label;
    }

    @Override public String getLabel() { return label; }
    @Override public int getEntryCount() { return entries.size(); }
    @Override public Entry getEntryForIndex(int index) { return entries.get(index); }
    @Override public boolean addEntry(Entry e) { return entries.add(e); }

    public void setColor(int color) { this.color = color; }
    public int getColor() { return color; }
    /**
     * These drawing setters store nothing here, while the library's data set keeps each value for
     * drawing.
     */
    public void setLineWidth(float width) { }
    public void setCircleColor(int color) { }
    public void setCircleRadius(float radius) { }
    public void setDrawCircleHole(boolean enabled) { }
    public void setValueTextSize(float size) { }
    public void setDrawValues(boolean enabled) { }
    public void setValueTextColor(int color) { }
    public void setAxisDependency(YAxis.AxisDependency dependency) { }
    public void setFillAlpha(int alpha) { }
    public void setFillColor(int color) { }
    public void setHighLightColor(int color) { }
}
