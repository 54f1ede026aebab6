/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend, v3.0.0-beta1 API
 * (not the real library): styling calls with no renderer to act on.
 */
package com.github.mikephil.charting.components;

public class Legend
{
    public enum LegendForm
    {
        CIRCLE
    }

    public enum LegendPosition
    {
        BELOW_CHART_LEFT
    }

    public void setForm(LegendForm form)
    {
    }

    public void setTextSize(float size)
    {
    }

    public void setTextColor(int color)
    {
    }

    public void setPosition(LegendPosition position)
    {
    }
}
