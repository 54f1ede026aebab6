/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.interfaces.datasets.ILineDataSet,
 * v3.0.0-beta1 API (not the real library): a labelled line of entries.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet
{
    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);
}
