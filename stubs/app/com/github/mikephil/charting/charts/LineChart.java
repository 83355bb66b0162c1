// Stand-in for MPAndroidChart 3.0.x LineChart (the library is not served here): a plain view that
// draws its data sets as straight lines (filled below when asked) over a fixed y axis, with x
// labels from its XAxisRenderer, and the no-data text while it has no data. A horizontal drag pans
// when only part of the x range is shown; there is no zoom, highlight, legend or description.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChart extends View {

    private LineData mData;
    private String mNoDataText = "No chart data available.";
    private Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private XAxis mXAxis = new XAxis();
    private YAxis mAxisLeft = new YAxis();
    private YAxis mAxisRight = new YAxis();
    private Legend mLegend = new Legend();
    private ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private Transformer mTransformer = new Transformer(mViewPortHandler);
    private XAxisRenderer mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mTransformer);

    // Offsets in dp around the chart area.
    private float mMinOffset = 15f;
    private float mExtraTopOffset = 0f;
    private float mExtraRightOffset = 0f;
    private float mExtraBottomOffset = 0f;

    // The x values shown: from mLowestVisibleX over mVisibleXRange.
    private float mLowestVisibleX;
    private float mVisibleXRange;
    private float mLastTouchX;
    private float mLastTouchY;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInfoPaint.setColor(Color.rgb(247, 189, 51));
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(12f * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Sets the data, or none (null), and computes the axes' ranges from the entries. The whole x
     * range is shown until setVisibleXRange narrows it.
     */
    public void setData(LineData data) {
        mData = data;
        if (data != null) {
            mXAxis.calculate(data.getXMin(), data.getXMax());
            mAxisLeft.calculate(data.getYMin(), data.getYMax());
            mAxisRight.calculate(data.getYMin(), data.getYMax());
            mAxisLeft.computeEntries(mAxisLeft.mAxisMinimum, mAxisLeft.mAxisMaximum);
            mAxisRight.computeEntries(mAxisRight.mAxisMinimum, mAxisRight.mAxisMaximum);
            mLowestVisibleX = mXAxis.mAxisMinimum;
            mVisibleXRange = mXAxis.mAxisRange;
            updateViewPort();
        }
        invalidate();
    }

    /** Keeps the shown x span between the two bounds (in either order), at most the whole range. */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        float low = Math.min(minXRange, maxXRange);
        float high = Math.max(minXRange, maxXRange);
        mVisibleXRange = Math.min(mXAxis.mAxisRange, Math.max(low, Math.min(high, mVisibleXRange)));
        updateViewPort();
        invalidate();
    }

    /** Shows the x range from xValue on, or the end of the data when less is left. */
    public void moveViewToX(float xValue) {
        mLowestVisibleX = xValue;
        updateViewPort();
        invalidate();
    }

    /** Keeps the shown window inside the axis range and recomputes the x labels for it. */
    private void updateViewPort() {
        if (mData == null) {
            return;
        }
        mLowestVisibleX = Math.max(mXAxis.mAxisMinimum, Math.min(mLowestVisibleX, mXAxis.mAxisMaximum - mVisibleXRange));
        mTransformer.setValueWindow(mLowestVisibleX, mVisibleXRange, mAxisLeft.mAxisMinimum, mAxisLeft.mAxisRange);
        mXAxisRenderer.computeAxis(mLowestVisibleX, mLowestVisibleX + mVisibleXRange);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public XAxisRenderer getRendererXAxis() {
        return mXAxisRenderer;
    }

    public void setXAxisRenderer(XAxisRenderer xAxisRenderer) {
        mXAxisRenderer = xAxisRenderer;
        updateViewPort();
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextColor(int color) {
        mInfoPaint.setColor(color);
    }

    /** This stand-in draws no description. */
    public void setDescription(Description desc) {
    }

    /** This stand-in does not zoom. */
    public void setScaleXEnabled(boolean enabled) {
    }

    /** This stand-in does not zoom. */
    public void setScaleYEnabled(boolean enabled) {
    }

    /** This stand-in does not zoom. */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    /** This stand-in does not highlight values. */
    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    /** This stand-in does not highlight values. */
    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setExtraTopOffset(float offset) {
        mExtraTopOffset = offset;
    }

    public void setExtraRightOffset(float offset) {
        mExtraRightOffset = offset;
    }

    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = offset;
    }

    public void setMinOffset(float minOffset) {
        mMinOffset = minOffset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            if (!TextUtils.isEmpty(mNoDataText)) {
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            }
            return;
        }
        calculateOffsets();
        RectF content = mViewPortHandler.getContentRect();
        drawYAxis(canvas, mAxisLeft, content.left, true);
        drawYAxis(canvas, mAxisRight, content.right, false);
        mXAxisRenderer.renderAxisLine(canvas);
        mXAxisRenderer.renderAxisLabels(canvas);

        canvas.save();
        canvas.clipRect(content);
        for (ILineDataSet set : mData.getDataSets()) {
            drawDataSet(canvas, set, content);
        }
        canvas.restore();
    }

    /** Places the chart area inside the offsets, beside the y labels and above the x labels. */
    private void calculateOffsets() {
        float density = getResources().getDisplayMetrics().density;
        float min = mMinOffset * density;
        float left = min + yLabelsWidth(mAxisLeft);
        float right = min + mExtraRightOffset * density + yLabelsWidth(mAxisRight);
        float top = min + mExtraTopOffset * density;
        float bottom = min + mExtraBottomOffset * density;
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            bottom += mXAxis.mLabelHeight + mXAxis.getXOffset();
        }
        mViewPortHandler.setContentRect(left, top, getWidth() - right, getHeight() - bottom);
    }

    private float yLabelsWidth(YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return 0f;
        }
        mAxisPaint.setTextSize(axis.getTextSize());
        float width = 0f;
        for (int i = 0; i < axis.mEntryCount; i++) {
            width = Math.max(width, mAxisPaint.measureText(axis.getFormattedLabel(i)));
        }
        return width + axis.getXOffset();
    }

    /** Grid lines across the chart area, labels outside it on the axis's side, and the axis line. */
    private void drawYAxis(Canvas canvas, YAxis axis, float x, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        RectF content = mViewPortHandler.getContentRect();
        mAxisPaint.setTextSize(axis.getTextSize());
        mAxisPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        for (int i = 0; i < axis.mEntryCount; i++) {
            float[] pts = new float[]{0f, axis.mEntries[i]};
            mTransformer.pointValuesToPixel(pts);
            if (axis.isDrawGridLinesEnabled()) {
                mAxisPaint.setColor(axis.getGridColor());
                canvas.drawLine(content.left, pts[1], content.right, pts[1], mAxisPaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                mAxisPaint.setColor(axis.getTextColor());
                float centre = (mAxisPaint.descent() + mAxisPaint.ascent()) / 2f;
                canvas.drawText(axis.getFormattedLabel(i), left ? x - axis.getXOffset() : x + axis.getXOffset(), pts[1] - centre, mAxisPaint);
            }
        }
        mAxisPaint.setColor(axis.getAxisLineColor());
        canvas.drawLine(x, content.top, x, content.bottom, mAxisPaint);
    }

    /** The set's points joined by straight lines, with the area down to the x axis filled first. */
    private void drawDataSet(Canvas canvas, ILineDataSet set, RectF content) {
        int count = set.getEntryCount();
        if (count == 0) {
            return;
        }
        float[] pts = new float[count * 2];
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            pts[2 * i] = e.getX();
            pts[2 * i + 1] = e.getY();
        }
        mTransformer.pointValuesToPixel(pts);
        Path line = new Path();
        line.moveTo(pts[0], pts[1]);
        for (int i = 1; i < count; i++) {
            line.lineTo(pts[2 * i], pts[2 * i + 1]);
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(pts[2 * count - 2], content.bottom);
            fill.lineTo(pts[0], content.bottom);
            fill.close();
            mRenderPaint.setStyle(Paint.Style.FILL);
            mRenderPaint.setColor(set.getFillColor());
            mRenderPaint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, mRenderPaint);
        }
        mRenderPaint.setStyle(Paint.Style.STROKE);
        mRenderPaint.setColor(set.getColor());
        mRenderPaint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
        canvas.drawPath(line, mRenderPaint);
    }

    /** A horizontal drag pans when only part of the x range is shown. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null || mVisibleXRange >= mXAxis.mAxisRange || mViewPortHandler.getContentRect().width() <= 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A mostly horizontal move keeps the parents (pull to refresh) from taking the gesture.
                if (Math.abs(event.getX() - mLastTouchX) > Math.abs(event.getY() - mLastTouchY)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                mLowestVisibleX -= (event.getX() - mLastTouchX) / mViewPortHandler.getContentRect().width() * mVisibleXRange;
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                updateViewPort();
                invalidate();
                break;
        }
        return true;
    }
}
