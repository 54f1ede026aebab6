/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.AxisValueFormatter,
 * v3.0.0-beta1 API (not the real library): turns an axis value into its label.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface AxisValueFormatter
{
    String getFormattedValue(float value, AxisBase axis);

    int getDecimalDigits();
}
