// Stand-in for MPAndroidChart 3.0.x XAxisRenderer (the library is not served here): computes the
// x axis label values for the visible range and draws the axis line and labels below the chart.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRenderer {

    protected XAxis mXAxis;
    protected ViewPortHandler mViewPortHandler;
    protected Transformer mTrans;
    protected Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mAxisLinePaint = new Paint();

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        mViewPortHandler = viewPortHandler;
        mXAxis = xAxis;
        mTrans = trans;
    }

    public Transformer getTransformer() {
        return mTrans;
    }

    /** Sets the label values for the visible range min..max. */
    public void computeAxis(float min, float max) {
        computeAxisValues(min, max);
    }

    protected void computeAxisValues(float min, float max) {
        mXAxis.computeEntries(min, max);
        computeSize();
    }

    /** Measures the widest and tallest label of the current values. */
    protected void computeSize() {
        mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
        Paint.FontMetrics metrics = mAxisLabelPaint.getFontMetrics();
        float width = 0f;
        for (int i = 0; i < mXAxis.mEntryCount; i++) {
            width = Math.max(width, mAxisLabelPaint.measureText(mXAxis.getFormattedLabel(i)));
        }
        mXAxis.mLabelWidth = Math.round(width);
        mXAxis.mLabelHeight = Math.round(metrics.descent - metrics.ascent);
    }

    public void renderAxisLine(Canvas c) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        RectF content = mViewPortHandler.getContentRect();
        mAxisLinePaint.setColor(mXAxis.getAxisLineColor());
        c.drawLine(content.left, content.bottom, content.right, content.bottom, mAxisLinePaint);
    }

    /** Draws a label under each value that falls inside the chart area. */
    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return;
        }
        mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
        RectF content = mViewPortHandler.getContentRect();
        float y = content.bottom + mXAxis.getXOffset();
        MPPointF anchor = new MPPointF(0.5f, 0f);
        for (int i = 0; i < mXAxis.mEntryCount; i++) {
            float[] pts = new float[]{mXAxis.mEntries[i], 0f};
            mTrans.pointValuesToPixel(pts);
            if (pts[0] >= content.left - 0.5f && pts[0] <= content.right + 0.5f) {
                drawLabel(c, mXAxis.getFormattedLabel(i), pts[0], y, anchor, 0f);
            }
        }
    }

    /** Draws a label whose anchor point (fractions of its width and height) sits at x, y. */
    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        Paint.FontMetrics metrics = mAxisLabelPaint.getFontMetrics();
        float width = mAxisLabelPaint.measureText(formattedLabel);
        float height = metrics.descent - metrics.ascent;
        c.save();
        c.rotate(angleDegrees, x, y);
        c.drawText(formattedLabel, x - width * anchor.x, y - metrics.ascent - height * anchor.y, mAxisLabelPaint);
        c.restore();
    }
}
