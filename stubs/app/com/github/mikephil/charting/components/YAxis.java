// Stand-in for MPAndroidChart 3.0.x YAxis (the library is not served here): a vertical axis, the
// left one labelled outside the chart area.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    /** OUTSIDE_CHART is the only position: labels are drawn beside the chart area. */
    public void setPosition(YAxisLabelPosition pos) {
    }
}
