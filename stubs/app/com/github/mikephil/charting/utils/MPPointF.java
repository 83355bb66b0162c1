// Stand-in for MPAndroidChart 3.0.x MPPointF (the library is not served here): a point, used as a
// label anchor (0..1 of the label's width and height).
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
