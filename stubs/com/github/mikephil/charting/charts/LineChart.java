/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart, v3.0.0-beta1 API
 * (not the real library): a view that keeps the data, axes and legend it is given.
 * It renders no chart; it shows only its background.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

public class LineChart extends View
{
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private LineData mData;

    public LineChart(Context context)
    {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setDescription(String description)
    {
    }

    /**
     * No empty-chart text is drawn here.
     */
    public void setNoDataTextDescription(String text)
    {
    }

    // Touch gestures, zoom and highlighting belong to the renderer, which this stand-in lacks.

    public void setTouchEnabled(boolean enabled)
    {
    }

    public void setDragDecelerationFrictionCoef(float coefficient)
    {
    }

    public void setDragEnabled(boolean enabled)
    {
    }

    public void setScaleEnabled(boolean enabled)
    {
    }

    public void setDrawGridBackground(boolean enabled)
    {
    }

    public void setHighlightPerDragEnabled(boolean enabled)
    {
    }

    public void setPinchZoom(boolean enabled)
    {
    }

    public Legend getLegend()
    {
        return mLegend;
    }

    public XAxis getXAxis()
    {
        return mXAxis;
    }

    public YAxis getAxisLeft()
    {
        return mAxisLeft;
    }

    public YAxis getAxisRight()
    {
        return mAxisRight;
    }

    /**
     * No animation: there is nothing drawn to animate.
     */
    public void animateX(int durationMillis)
    {
    }

    public void setData(LineData data)
    {
        mData = data;
        invalidate();
    }

    public LineData getData()
    {
        return mData;
    }
}
