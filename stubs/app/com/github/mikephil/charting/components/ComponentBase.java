// Stand-in for MPAndroidChart 3.0.x ComponentBase (the library is not served here): what every chart
// part has (shown or not, text colour and size, label offset).
package com.github.mikephil.charting.components;

import android.content.res.Resources;
import android.graphics.Color;

public abstract class ComponentBase {

    protected boolean mEnabled = true;
    protected int mTextColor = Color.BLACK;
    protected float mTextSize = 10f * Resources.getSystem().getDisplayMetrics().scaledDensity;
    protected float mXOffset = 5f * Resources.getSystem().getDisplayMetrics().density;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public float getTextSize() {
        return mTextSize;
    }

    /** Gap in pixels between the chart area and the labels. */
    public float getXOffset() {
        return mXOffset;
    }
}
