// Stand-in for MPAndroidChart 3.0.x ILineDataSet (the library is not served here): what the chart
// reads from a line data set to draw it.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    boolean addEntry(Entry e);

    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    int getFillColor();

    int getFillAlpha();

    float getLineWidth();

    boolean isDrawFilledEnabled();
}
