// Stand-in for MPAndroidChart 3.0.x Transformer (the library is not served here): maps chart values
// to pixels, from the visible value window onto the chart area.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class Transformer {

    private ViewPortHandler mViewPortHandler;
    private float mXMin, mXRange, mYMin, mYRange;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /** The values shown: x from xMin over xRange, y from yMin over yRange. */
    public void setValueWindow(float xMin, float xRange, float yMin, float yRange) {
        mXMin = xMin;
        mXRange = xRange;
        mYMin = yMin;
        mYRange = yRange;
    }

    /** Turns x/y value pairs into pixel pairs, in place. */
    public void pointValuesToPixel(float[] pts) {
        RectF content = mViewPortHandler.getContentRect();
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = content.left + (pts[i] - mXMin) / mXRange * content.width();
            pts[i + 1] = content.bottom - (pts[i + 1] - mYMin) / mYRange * content.height();
        }
    }
}
