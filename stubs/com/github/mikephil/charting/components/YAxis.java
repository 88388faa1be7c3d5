// Stand-in for MPAndroidChart 2.2.x (see charts/LineChart).
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis extends ComponentBase {

    /**
     * The library also has RIGHT; only LEFT exists here.
     */
    public enum AxisDependency { LEFT }

    private boolean drawLabels = true;
    private YAxisValueFormatter valueFormatter;

    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }
    public void setValueFormatter(YAxisValueFormatter formatter) { valueFormatter = formatter; }
    public YAxisValueFormatter getValueFormatter() { return valueFormatter; }
}
