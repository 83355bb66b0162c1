// Stand-in for MPAndroidChart 3.0.x XAxis (the library is not served here): the horizontal axis,
// labelled below the chart area.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    /** Size in pixels of the widest label, set by the renderer's computeSize. */
    public int mLabelWidth = 1;
    public int mLabelHeight = 1;

    /** BOTTOM is the only position: labels are drawn below the chart area. */
    public void setPosition(XAxisPosition pos) {
    }
}
