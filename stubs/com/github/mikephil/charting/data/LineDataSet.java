/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineDataSet, v3.0.0-beta1 API
 * (not the real library): keeps its entries and label; the styling calls have no renderer to
 * act on.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet
{
    private final List<Entry> mEntries;
    private final String mLabel;

    public LineDataSet(List<Entry> entries, String label)
    {
        mEntries = new ArrayList<>(entries);
        mLabel = label;
    }

    @Override
    public String getLabel()
    {
        return mLabel;
    }

    @Override
    public int getEntryCount()
    {
        return mEntries.size();
    }

    @Override
    public Entry getEntryForIndex(int index)
    {
        return mEntries.get(index);
    }

    /**
     * Each styling setter from here on has an empty body and stores nothing, unlike
     * MPAndroidChart, which keeps these values for drawing the line.
     */
    public void setAxisDependency(YAxis.AxisDependency dependency)
    {
    }

    public void setColor(int color)
    {
    }

    public void setCircleColor(int color)
    {
    }

    public void setLineWidth(float width)
    {
    }

    public void setCircleRadius(float radius)
    {
    }

    public void setFillAlpha(int alpha)
    {
    }

    public void setFillColor(int color)
    {
    }

    public void setHighLightColor(int color)
    {
    }

    public void setDrawCircleHole(boolean enabled)
    {
    }
}
