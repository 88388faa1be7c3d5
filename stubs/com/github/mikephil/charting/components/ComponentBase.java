// Stand-in for MPAndroidChart 2.2.x: the settings shared by legend and axes (see charts/LineChart).
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    private boolean enabled = true;
    private int textColor;
    private float textSize = 10f;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public void setTextColor(int color) { textColor = color; }
    public int getTextColor() { return textColor; }
    public void setTextSize(float size) { textSize = size; }
    public float getTextSize() { return textSize; }
}
