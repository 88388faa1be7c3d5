// Stand-in for MPAndroidChart 2.2.x (see charts/LineChart).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    /**
     * The library's enum holds more positions.
     */
    public enum LegendPosition { ABOVE_CHART_RIGHT }

    private LegendPosition position;

    public void setPosition(LegendPosition position) { this.position = position; }
    public LegendPosition getPosition() { return position; }
}
