// Stand-in for MPAndroidChart 2.2.x (see charts/LineChart).
package com.github.mikephil.charting.components;

public class XAxis extends ComponentBase {

    public enum XAxisPosition { BOTTOM }

    private XAxisPosition position;

    public void setPosition(XAxisPosition position) { this.position = position; }
    public XAxisPosition getPosition() { return position; }
    /**
     * Ignored here; the library stores this flag.
     */
    public void setAvoidFirstLastClipping(boolean enabled) { }
}
