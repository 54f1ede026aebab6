/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.data.Entry, v3.0.0-beta1 API (not
 * the real library): one point of a data set.
 */
package com.github.mikephil.charting.data;

public class Entry
{
    private final float mY;

    public Entry(float x, float y)
    {
        mY = y;
    }

    public float getY()
    {
        return mY;
    }
}
