// Stand-in for MPAndroidChart 2.2.x (see charts/LineChart).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    String getLabel();
    int getEntryCount();
    Entry getEntryForIndex(int index);
    boolean addEntry(Entry e);
}
