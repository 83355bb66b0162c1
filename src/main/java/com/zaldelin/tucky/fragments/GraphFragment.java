/*
 * Draws one day's temperature readings as a line chart, with x as whole seconds since the day's
 * start and y in °C on a fixed 32 to 42 axis. onCreateView must run before update, because update
 * writes to the chart and text views found there. update picks the no-data message from the day's
 * sync status, then updateTemperatures splits the readings into coloured segments, sets the zoom
 * window and shows the maximum. The fragment is also the formatter for both axes and turns x back
 * into a clock time with mStartOfDate, which updateTemperatures sets. An inner renderer places x
 * ticks on round minute, quarter-hour or hour marks.
 */
package com.zaldelin.tucky.fragments;

import android.app.Fragment;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.Day;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.models.event.Temperature;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GraphFragment extends Fragment implements IAxisValueFormatter {
    private static String TAG = GraphFragment.class.getSimpleName();

    private Child mChild;
    private LineChart mChart;
    private TextView mMaxTemperature;
    private TextView mTemperatureInformation;

    /**
     * Short clock-time format in the device locale, used only for x-axis labels.
     */
    private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    /**
     * Reference instant for every x value: x = (reading time − this) / 1000. Only set when there
     * is at least one reading.
     */
    private Date mStartOfDate;
    private AppDatabase mDatabase;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_graph, container, false);
        mChart = view.findViewById(R.id.fragment_graph_chart);
        mMaxTemperature = view.findViewById(R.id.fragment_graph_max_temp);
        mTemperatureInformation = view.findViewById(R.id.fragment_graph_information_07);

        mChart.setNoDataTextColor(getResources().getColor(R.color.graphLine));
        mChart.getLegend().setEnabled(false);
        // Vertical zoom is off so the fixed 32 to 42 °C range always stays in view.
        mChart.setScaleYEnabled(false);
        mChart.setDescription(null);
        mChart.setHighlightPerTapEnabled(false);
        mChart.setHighlightPerDragEnabled(false);
        mChart.setExtraTopOffset(10.f);
        mChart.setExtraRightOffset(5.f);
        mChart.setMinOffset(0.f);
        mChart.setDoubleTapToZoomEnabled(false);
        mChart.setExtraBottomOffset(10f);

        YAxis yAxisLeft = mChart.getAxisLeft();
        yAxisLeft.setAxisMinimum(32.f);
        yAxisLeft.setAxisMaximum(42.f);
        yAxisLeft.setGridColor(getResources().getColor(R.color.graphLine));
        yAxisLeft.setAxisLineColor(getResources().getColor(R.color.graphLine));
        yAxisLeft.setTextColor(getResources().getColor(R.color.graphLine));
        yAxisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxisLeft.setValueFormatter(this);

        // The right axis is enabled with no labels and no grid lines, so only its axis line is
        // drawn, closing the chart on the right.
        YAxis yAxisRight = mChart.getAxisRight();
        yAxisRight.setEnabled(true);
        yAxisRight.setDrawLabels(false);
        yAxisRight.setDrawGridLines(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setGridColor(getResources().getColor(R.color.graphLine));
        xAxis.setAxisLineColor(getResources().getColor(R.color.graphLine));
        xAxis.setTextColor(getResources().getColor(R.color.graphLine));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setValueFormatter(this);

        // The custom renderer gets the chart's own view port and transformer, so its ticks map to
        // the same pixels as the data.
        mChart.setXAxisRenderer(new MyXAxisRenderer(mChart.getViewPortHandler(), xAxis, mChart.getRendererXAxis().getTransformer()));

        return view;
    }

    public void setChild(Child child) {
        this.mChild = child;
    }

    /**
     * The no-data text is set on every call but only appears when updateTemperatures leaves the
     * chart without data, which happens when the list is empty.
     */
    public void update(Day day, List<Temperature> temperatures) {
        switch (day.getStatus()) {
            case NO_SYNC:
                mChart.setNoDataText(getResources().getString(R.string.child_activity_no_sync));
                break;
            case SYNC_FAILED:
                mChart.setNoDataText(getResources().getString(R.string.child_activity_sync_failed));
                break;
            default:
                mChart.setNoDataText(getResources().getString(R.string.child_activity_no_data));
                break;
        }

        updateTemperatures(day, temperatures);
    }

    /**
     * Readings become one or more line data sets. A new set starts at the first reading and after
     * any gap over 300 seconds, which leaves a break in the line. A colour change also starts a
     * new set, but the boundary reading is added to both sets so the curve stays joined. Example:
     * green at 0 s and 120 s, orange at 240 s and 900 s gives a green set {0, 120, 240}, an orange
     * set {240}, then a new orange set {900} after the 660 s gap.
     */
    private void updateTemperatures(Day day, List<Temperature> temperatures) {
        if (temperatures.size() == 0) {
            mChart.setData(null);
            mMaxTemperature.setVisibility(View.INVISIBLE);
            mTemperatureInformation.setVisibility(View.INVISIBLE);
        } else {
            mStartOfDate = day.getStartDate();
            List<ILineDataSet> dataSets = new ArrayList<>();

            // The running maximum starts at 0, so the displayed maximum is never below 0.
            float maxTemperature = 0;
            Temperature previousTemperature = null;
            for (Temperature currentTemperature : temperatures) {
                maxTemperature = Math.max(maxTemperature, currentTemperature.getValue());

                // Whole seconds since the start of the day
                float x = (currentTemperature.getDate().getTime() - mStartOfDate.getTime()) / 1000L;
                Entry entry = new Entry(x, currentTemperature.getValue());

                // The gap is compared with the previous reading in list order, in truncated whole
                // seconds. A 300.9 s gap counts as 300 and does not break the line.
                if (previousTemperature == null || (currentTemperature.getDate().getTime() - previousTemperature.getDate().getTime()) / 1000 > 300) {
                    dataSets.add(newDataSet(currentTemperature.getColor()));
                } else if (!previousTemperature.getColor().equals(currentTemperature.getColor())) {
                    // Closes the old-colour set at this reading before the new-colour set begins
                    // at the same point.
                    dataSets.get(dataSets.size() - 1).addEntry(entry);
                    dataSets.add(newDataSet(currentTemperature.getColor()));
                }

                dataSets.get(dataSets.size() - 1).addEntry(entry);

                previousTemperature = currentTemperature;
            }

            mChart.setData(new LineData(dataSets));

            // mAxisRange is the data's x span, filled in by the chart when setData runs, so this
            // must come after setData.
            float visibleXRange = mChart.getXAxis().mAxisRange;
            // Spans over an hour allow horizontal zoom, limited by the six-hour and one-hour
            // window values passed here. Shorter spans lock zoom and show the whole span at once.
            if (visibleXRange > 3600) {
                mChart.setScaleXEnabled(true);
                mChart.setVisibleXRange(6 * 60 * 60, 60 * 60);
            } else {
                mChart.setScaleXEnabled(false);
                mChart.setVisibleXRange(visibleXRange, visibleXRange);
            }
            if (temperatures.size() > 0) {
                // Scrolls the view to the x position of the last reading in the list.
                mChart.moveViewToX((temperatures.get(temperatures.size() - 1).getDate().getTime() - mStartOfDate.getTime()) / 1000);
            }
            mMaxTemperature.setVisibility(View.VISIBLE);
            mMaxTemperature.setText(getString(R.string.graph_max_temperature, maxTemperature));
            mTemperatureInformation.setVisibility(View.VISIBLE);
        }
        // Redraws in both branches, so clearing the data also takes effect at once.
        mChart.invalidate();
    }

    /**
     * Builds an empty data set drawn as a straight-segment line with an opaque fill. GREEN, ORANGE
     * and RED get their own curve and fill colours, and any other TemperatureColor falls back to
     * grey. The label is never shown because the legend is disabled.
     */
    private LineDataSet newDataSet(TemperatureColor temperatureColor) {
        LineDataSet dataSet = new LineDataSet(new ArrayList<>(), "Label");
        dataSet.setDrawCircles(false);
        dataSet.setDrawValues(false);
        dataSet.setDrawFilled(true);
        dataSet.setLineWidth(2f);
        dataSet.setMode(LineDataSet.Mode.LINEAR);
        dataSet.setFillAlpha(255);
        switch (temperatureColor) {
            case GREEN:
                dataSet.setColor(getResources().getColor(R.color.graphCurveGreen));
                dataSet.setFillColor(getResources().getColor(R.color.graphFillGreen));
                break;
            case ORANGE:
                dataSet.setColor(getResources().getColor(R.color.graphCurveOrange));
                dataSet.setFillColor(getResources().getColor(R.color.graphFillOrange));
                break;
            case RED:
                dataSet.setColor(getResources().getColor(R.color.graphCurveRed));
                dataSet.setFillColor(getResources().getColor(R.color.graphFillRed));
                break;
            default:
                dataSet.setColor(getResources().getColor(R.color.graphCurveGrey));
                dataSet.setFillColor(getResources().getColor(R.color.graphFillGrey));
                break;
        }

        return dataSet;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // Both axes share this formatter, so the axis object decides which format is used. An x
        // value is seconds after mStartOfDate. For example, 5400 adds 5,400,000 ms (90 minutes)
        // before formatting, and the long cast drops any fraction of a second.
        if (axis.equals(mChart.getXAxis())) {
            Date newTemperatureDate = new Date(mStartOfDate.getTime() + (long) value * 1000);
            return timeFormat.format(newTemperatureDate);
        } else {
            // Y labels are truncated, not rounded: 37.9 becomes "37°C".
            return String.valueOf((int) value) + "°C";
        }
    }

    /**
     * X-axis renderer that chooses tick positions from the visible time span and draws a short
     * tick mark above each label.
     */
    class MyXAxisRenderer extends XAxisRenderer {

        /**
         * Durations are in seconds, the same unit as the chart's x values.
         */
        private float SECONDS_IN_MINUTE = 60.0f;
        private float SECONDS_IN_FIVE_MINUTES = 300.0f;
        private float SECONDS_IN_QUARTER = 900f;
        private float SECONDS_IN_HALF = 1800f;
        private float SECONDS_IN_HOUR = 3600.0f;

        MyXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        @Override
        protected void computeAxisValues(float min, float max) {
            Log.i(TAG, "computeAxisValues min=" + String.valueOf(min) + " max=" + String.valueOf(max));

            if (min < max) {
                float step = SECONDS_IN_MINUTE;
                float range = Math.abs(max - min);
                if (range > 4 * SECONDS_IN_HOUR) {
                    step = SECONDS_IN_HOUR;
                } else if (range > 2 * SECONDS_IN_HOUR) {
                    step = SECONDS_IN_HALF;
                } else if (range > SECONDS_IN_HALF) {
                    step = SECONDS_IN_QUARTER;
                } else if (range > SECONDS_IN_FIVE_MINUTES) {
                    step = SECONDS_IN_FIVE_MINUTES;
                }
                int firstStep = (int) Math.floor(min / step);
                int lastStep = (int) Math.floor(max / step);
                float[] entries = new float[lastStep - firstStep + 1];
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = (firstStep + i) * step;
                }
                // Writes the ticks straight into the axis fields. computeSize then measures label
                // sizes for these new entries.
                mXAxis.mEntries = entries;
                mXAxis.mEntryCount = entries.length;
                super.computeSize();
            } else {
                super.computeAxisValues(min, max);
            }
        }

        @Override
        protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {

            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.graphLine));
            paint.setStrokeWidth(2);
            c.drawLine(x, y - mXAxis.getXOffset(), x, y, paint);
            super.drawLabel(c, formattedLabel, x, y, anchor, angleDegrees);
        }
    }
}
