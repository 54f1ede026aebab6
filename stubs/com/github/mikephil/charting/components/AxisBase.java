/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.components.AxisBase, v3.0.0-beta1
 * API (not the real library): the styling calls have no renderer to act on.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.AxisValueFormatter;

public abstract class AxisBase
{
    public void setEnabled(boolean enabled)
    {
    }

    public void setValueFormatter(AxisValueFormatter formatter)
    {
    }

    public void setTextSize(float size)
    {
    }

    public void setTextColor(int color)
    {
    }

    public void setDrawAxisLine(boolean enabled)
    {
    }

    public void setDrawGridLines(boolean enabled)
    {
    }

    public void setGranularity(float granularity)
    {
    }

    public void setGranularityEnabled(boolean enabled)
    {
    }

    public void setCenterAxisLabels(boolean enabled)
    {
    }

    public void setAxisMinValue(float min)
    {
    }
}
