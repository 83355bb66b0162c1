/*
 * Robolectric tests open the child screen for a child saved in demo mode, switch it to the graph
 * from the drawer and check the line chart's axes and what it draws. Data goes straight into the
 * Room DAOs before the screen opens. draw() lays the chart out at 600 by 400 and draws it into
 * Recorder, a Canvas that keeps every text drawn and the colour of every stroked path. The
 * assertions therefore read drawn labels and curve colours instead of pixels.
 */
package com.zaldelin.tucky.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.zaldelin.tucky.R;
import com.zaldelin.tucky.TuckyTestBase;
import com.zaldelin.tucky.activities.ChildActivity;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.Day;
import com.zaldelin.tucky.models.enums.DayStatus;
import com.zaldelin.tucky.models.enums.Gender;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.models.event.Temperature;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The child screen's graph view: ChildActivity opened as Home opens it, graph chosen from
 * the drawer.
 */
public class GraphTest extends TuckyTestBase {

    /** What the chart draws: its texts and the colours of its lines. */
    static class Recorder extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<Integer> lines = new ArrayList<>();

        Recorder() {
            // The backing bitmap has the same 600 by 400 size that draw() lays the chart out at.
            super(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            // Only stroked paths are counted, so filled shapes add nothing to lines.
            if (paint.getStyle() == Paint.Style.STROKE) {
                lines.add(paint.getColor());
            }
        }
    }

    private final String childId = "graph-child";

    /**
     * Today at the given time, with milliseconds cleared so that times built from it compare
     * equal.
     */
    private static Date today(int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private AppDatabase addChild() {
        startDemoMode();
        AppDatabase db = AppDatabase.getInstance(app());
        db.childDao().save(new Child(childId, false, true));
        // The child's information is saved with a fever alert temperature of 38.
        db.childInformationDao().save(new ChildInformation(childId, true, new Date(), "Lea", "", new Date(),
                0, 0, Gender.GIRL, "", 38f, false, "", ""));
        return db;
    }

    private LineChart openGraph() {
        // The child id goes under the "child" extra. The looper is idled after the drawer click so
        // the graph can load before the chart is read.
        Intent intent = new Intent(app(), ChildActivity.class).putExtra("child", childId);
        ChildActivity activity = Robolectric.buildActivity(ChildActivity.class, intent).setup().get();
        activity.findViewById(R.id.ui_btn_graph_drawer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.fragment_graph_chart);
    }

    private static Recorder draw(LineChart chart) {
        // Exact specs force the chart to 600 by 400 whatever its layout parameters.
        chart.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 600, 400);
        Recorder recorder = new Recorder();
        chart.draw(recorder);
        return recorder;
    }

    @Test
    public void dayShowsColouredRunsOverTheReadingsRangeWithHourLabels() {
        AppDatabase db = addChild();
        // Every 5 min from 08:00:30 to 14:00:30, one reading missing at 09:00:30: green, orange,
        // then red, the green run broken by the 10 min gap.
        List<Temperature> temperatures = new ArrayList<>();
        float max = 0;
        // i runs from 0 to 72 with 12 skipped, so there are 72 readings. Green covers i below 24
        // (to 09:55:30), orange i below 48 (to 11:55:30), and red the rest. Values rise 0.03 per
        // step, so the maximum is 36.5 + 72 × 0.03 = 38.66.
        for (int i = 0; i <= 72; i++) {
            if (i == 12) {
                continue;
            }
            TemperatureColor color = i < 24 ? TemperatureColor.GREEN : i < 48 ? TemperatureColor.ORANGE : TemperatureColor.RED;
            float value = 36.5f + i * 0.03f;
            max = Math.max(max, value);
            temperatures.add(new Temperature(new Date(today(8, 0, 30).getTime() + i * 300000L), childId, value, color, true));
        }
        db.temperatureDao().save(temperatures);

        LineChart chart = openGraph();

        // The x axis is in seconds of the day: readings from 08:00:30 to 14:00:30 give a 21600 s
        // range, with entries on each whole hour from 8 to 14.
        assertEquals(6 * 3600f, chart.getXAxis().mAxisRange, 0f);
        assertArrayEquals(new float[]{8 * 3600, 9 * 3600, 10 * 3600, 11 * 3600, 12 * 3600, 13 * 3600, 14 * 3600},
                chart.getXAxis().mEntries, 0f);
        Recorder drawn = draw(chart);
        int green = app().getResources().getColor(R.color.graphCurveGreen);
        int orange = app().getResources().getColor(R.color.graphCurveOrange);
        int red = app().getResources().getColor(R.color.graphCurveRed);
        // Four stroked curves: the gap at 09:00:30 splits green in two, then come one orange and
        // one red.
        assertEquals(Arrays.asList(green, green, orange, red), drawn.lines);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        // Hour labels from 9 to 14 must be drawn in the locale's short time format, and the y axis
        // labels must include 32°C and 42°C.
        for (int hour = 9; hour <= 14; hour++) {
            assertTrue(drawn.texts.toString(), drawn.texts.contains(timeFormat.format(today(hour, 0, 0))));
        }
        assertTrue(drawn.texts.contains("32°C"));
        assertTrue(drawn.texts.contains("42°C"));

        TextView maxTemperature = chart.getRootView().findViewById(R.id.fragment_graph_max_temp);
        assertEquals(View.VISIBLE, maxTemperature.getVisibility());
        // The max text is the string resource formatted with the highest value saved.
        assertEquals(app().getString(R.string.graph_max_temperature, max), maxTemperature.getText().toString());
    }

    /**
     * Today has one reading, and yesterday has a Day row marked SYNC but no readings; the day
     * before has nothing stored.
     */
    @Test
    public void emptyDaysShowNoDataOrNoSyncText() {
        AppDatabase db = addChild();
        db.temperatureDao().save(new Temperature(today(10, 0, 0), childId, 37f, TemperatureColor.GREEN, true));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        db.dayDao().save(new Day(childId, yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH),
                yesterday.get(Calendar.DAY_OF_MONTH), DayStatus.SYNC));
        LineChart chart = openGraph();
        View arrowLeft = chart.getRootView().findViewById(R.id.ui_img_arrow_left);

        // Yesterday was synced and has no reading; the day before was never fetched.
        arrowLeft.performClick();
        Recorder drawn = draw(chart);
        // A synced day without readings draws only the no-data text and no curve, and it hides the
        // max temperature.
        assertEquals(Arrays.asList(app().getString(R.string.child_activity_no_data)), drawn.texts);
        assertTrue(drawn.lines.isEmpty());
        assertEquals(View.INVISIBLE, chart.getRootView().findViewById(R.id.fragment_graph_max_temp).getVisibility());

        // A day with no Day row at all draws the no-sync text instead.
        arrowLeft.performClick();
        assertEquals(Arrays.asList(app().getString(R.string.child_activity_no_sync)), draw(chart).texts);
    }
}
