/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.components.AxisBase, v3.0.0-beta1
 * API (not the real library): keeps whether the axis is enabled and its label formatter; the
 * styling calls have no renderer to act on.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.AxisValueFormatter;

public abstract class AxisBase
{
    private boolean mEnabled = true;
    private AxisValueFormatter mValueFormatter;

    public void setEnabled(boolean enabled)
    {
        mEnabled = enabled;
    }

    public boolean isEnabled()
    {
        return mEnabled;
    }

    public void setValueFormatter(AxisValueFormatter formatter)
    {
        mValueFormatter = formatter;
    }

    public AxisValueFormatter getValueFormatter()
    {
        return mValueFormatter;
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
