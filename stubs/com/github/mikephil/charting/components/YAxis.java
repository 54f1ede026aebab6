/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.components.YAxis, v3.0.0-beta1 API
 * (not the real library).
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase
{
    /**
     * The axis a data set is plotted against.
     */
    public enum AxisDependency
    {
        LEFT, RIGHT
    }

    public void setDrawZeroLine(boolean enabled)
    {
    }
}
