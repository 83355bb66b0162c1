/*
 * Checks the day timeline of one child as ChildActivity shows it, from events saved in the
 * database to the rows its list adapter builds. The first test reads every row and the fragment's
 * maximum-temperature text. It also reuses one row's cell for another position. The second test
 * feeds a list of events straight to TimelineHelper.parseEvents and reads each resulting row's
 * value or title. The last test checks that Tools measures a thirty-day gap without losing minutes
 * or seconds.
 */
package com.zaldelin.tucky.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.TuckyTestBase;
import com.zaldelin.tucky.activities.ChildActivity;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildBattery;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.ChildPosition;
import com.zaldelin.tucky.models.Day;
import com.zaldelin.tucky.models.Events;
import com.zaldelin.tucky.models.enums.CommentType;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.enums.DayStatus;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.models.event.Comment;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.models.event.Event;
import com.zaldelin.tucky.models.event.Temperature;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The day timeline as ChildActivity shows it: TimelineFragment, TimelineHelper, EventListAdapter
 * and EventCell.
 */
public class TimelineTest extends TuckyTestBase {

    /**
     * Seconds and milliseconds are zeroed so each event falls on a whole minute and shows as
     * "HH:mm", e.g. today(8, 5) as "08:05".
     */
    private static Date today(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The id must name a TextView in that row, or the cast fails.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void dayWithMixedEventsShowsNewestFirst() {
        AppDatabase db = AppDatabase.getInstance(app());
        Calendar now = Calendar.getInstance();
        db.childDao().save(new Child("c1", false, true));
        ChildInformation information = new ChildInformation("c1");
        // The first name feeds the fever and normal titles, which read "Lea".
        information.setFirstName("Lea");
        db.childInformationDao().save(information);
        db.childBatteryDao().save(new ChildBattery("c1"));
        db.childPositionDao().save(new ChildPosition("c1"));
        // The day row takes the year, month and date straight from the Calendar fields.
        db.dayDao().save(new Day("c1", now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), DayStatus.SYNC));
        // No reading: its row shows nothing.
        db.temperatureDao().save(new Temperature(today(6, 0), "c1", 0f, TemperatureColor.UNDEFINE, true));
        db.temperatureDao().save(new Temperature(today(8, 0), "c1", 36.8f, TemperatureColor.GREEN, true));
        db.temperatureDao().save(new Temperature(today(8, 5), "c1", 37.0f, TemperatureColor.GREEN, true));
        db.commentDao().save(new Comment(today(9, 0), "c1", CommentType.EAT, "bottle", true));
        db.temperatureDao().save(new Temperature(today(10, 0), "c1", 38.2f, TemperatureColor.ORANGE, true));
        db.connectionDao().save(new Connection(today(11, 0), "c1", ConnectionStatus.DISCONNECTED, true));

        Intent intent = new Intent(app(), ChildActivity.class);
        intent.putExtra("child", "c1");
        // setup() runs the activity through create, start and resume, so the timeline fragment has
        // its view.
        ChildActivity activity = Robolectric.buildActivity(ChildActivity.class, intent).setup().get();

        View timeline = activity.getFragmentManager().findFragmentById(R.id.ui_timeline).getView();
        ListView list = timeline.findViewById(R.id.fragment_timeline_timeline);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing no view to reuse makes the adapter build a fresh row for each position.
            rows.add(adapter.getView(i, null, list));
        }

        // Six rows come from six events: the 08:00 and 08:05 readings share one row, and the
        // orange reading adds a fever title row of its own.
        assertEquals(6, rows.size());
        assertEquals(app().getString(R.string.timeline_disconnected), text(rows.get(0), R.id.ui_txt_label_right_one));
        assertEquals(String.format("%.1f°C", 38.2f), text(rows.get(1), R.id.ui_txt_temperature));
        assertEquals("10:00", text(rows.get(1), R.id.ui_txt_hour));
        assertEquals(app().getString(R.string.timeline_fever, "Lea"), text(rows.get(2), R.id.ui_txt_label_right_one));
        assertEquals(app().getString(R.string.comment_eat), text(rows.get(3), R.id.ui_txt_title_event_third));
        assertEquals("bottle", text(rows.get(3), R.id.ui_txt_desc_event_third));
        assertEquals("09:00", text(rows.get(3), R.id.ui_txt_hour_event_third));
        // The two close green readings make one part, shown with the later one.
        assertEquals(String.format("%.1f°C", 37.0f), text(rows.get(4), R.id.ui_txt_temperature));
        assertEquals("08:05", text(rows.get(4), R.id.ui_txt_hour));
        // The 06:00 row with no reading shows its hour in color 0, fully transparent.
        assertEquals(0, ((TextView) rows.get(5).findViewById(R.id.ui_txt_hour)).getCurrentTextColor());
        // The empty row's cell, reused for a reading, shows its hour again.
        View reused = adapter.getView(1, rows.get(5), list);
        assertEquals("10:00", text(reused, R.id.ui_txt_hour));
        assertTrue(Color.alpha(((TextView) reused.findViewById(R.id.ui_txt_hour)).getCurrentTextColor()) > 0);
        // The maximum is the highest reading of the day, 38.2.
        assertEquals(app().getString(R.string.timeline_max_temperature, 38.2f),
                text(timeline, R.id.fragment_timeline_max_temp));
    }

    @Test
    public void transitionsAreTitledAndCloseConnectionChangesHidden() {
        AppDatabase db = AppDatabase.getInstance(app());
        db.childDao().save(new Child("c1", false, true));
        ChildInformation information = new ChildInformation("c1");
        information.setFirstName("Lea");
        db.childInformationDao().save(information);
        // Events are listed oldest first; none of them are saved to the database.
        List<Event> events = new ArrayList<>();
        events.add(new Connection(today(7, 0), "c1", ConnectionStatus.ASSOCIATED, true));
        events.add(new Connection(today(7, 1), "c1", ConnectionStatus.CONNECTED, true));
        events.add(new Temperature(today(7, 2), "c1", 39.0f, TemperatureColor.RED, true));
        events.add(new Temperature(today(7, 10), "c1", 38.0f, TemperatureColor.ORANGE, true));
        events.add(new Connection(today(7, 30), "c1", ConnectionStatus.DISCONNECTED, true));
        events.add(new Connection(today(7, 31), "c1", ConnectionStatus.CONNECTED, true));
        events.add(new Temperature(today(9, 0), "c1", 37.0f, TemperatureColor.GREEN, true));

        List<String> rows = new ArrayList<>();
        for (Events row : new TimelineHelper().parseEvents(app(), db.childDao().get("c1"), events)) {
            // Type 1 rows carry a reading, shown by value; the others are shown by title.
            rows.add(row.getType() == 1 ? String.valueOf(row.getValue()) : row.getTitle());
        }

        // Each connect one minute after an association or a disconnect gives no row. A
        // red-to-orange step is titled a fever decrease and an orange-to-green step "normal", each
        // placed before the reading it leads to.
        assertEquals("[" + app().getString(R.string.timeline_associated) + ", 39.0, "
                + app().getString(R.string.timeline_fever_decrease) + ", 38.0, "
                + app().getString(R.string.timeline_normal, "Lea") + ", 37.0]", rows.toString());
    }

    @Test
    public void gapsOfAMonthCountInWholeMinutesAndSeconds() {
        // The span TimelineHelper measures from an association to a later connection
        Date connected = today(9, 0);
        // Thirty days in milliseconds is 2,592,000,000, above the int maximum of 2,147,483,647,
        // hence the long factor 30L.
        Date associated = new Date(connected.getTime() - 30L * 24 * 60 * 60 * 1000);

        // 30 × 24 × 60 = 43,200 minutes, with the earlier date passed first.
        assertEquals(30 * 24 * 60, Tools.minutesDiff(associated, connected));
        // 2,592,000 seconds, this time with the later date passed first.
        assertEquals(30 * 24 * 60 * 60, Tools.secondsDiff(connected, associated));
    }
}
