/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.components.XAxis, v3.0.0-beta1 API
 * (not the real library).
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase
{
}
