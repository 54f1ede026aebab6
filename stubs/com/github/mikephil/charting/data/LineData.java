/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineData, v3.0.0-beta1 API (not
 * the real library): keeps the data sets of a line chart.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData
{
    private final List<ILineDataSet> mDataSets;

    public LineData(List<ILineDataSet> dataSets)
    {
        mDataSets = new ArrayList<>(dataSets);
    }

    public ILineDataSet getDataSetByIndex(int index)
    {
        return mDataSets.get(index);
    }

    public void setValueTextColor(int color)
    {
    }

    public void setValueTextSize(float size)
    {
    }
}
