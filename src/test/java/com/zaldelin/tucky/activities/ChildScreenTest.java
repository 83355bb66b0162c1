package com.zaldelin.tucky.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.TuckyTestBase;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.Day;
import com.zaldelin.tucky.models.Events;
import com.zaldelin.tucky.models.enums.AlertType;
import com.zaldelin.tucky.models.enums.CommentType;
import com.zaldelin.tucky.models.enums.DayStatus;
import com.zaldelin.tucky.models.event.Alert;
import com.zaldelin.tucky.models.event.Comment;
import com.zaldelin.tucky.providers.ProviderService;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The child screen and its notes, opened as Home opens it.
 */
public class ChildScreenTest extends TuckyTestBase {

    /**
     * Looked up on every call rather than kept in a field, since TuckyTestBase closes and clears
     * the instance around each test.
     */
    static AppDatabase db() {
        return AppDatabase.getInstance(app());
    }

    /** The id of the listed child with that first name. */
    static String childNamed(String firstName) {
        // Returns the first child whose information has that first name, so with duplicate names
        // the order of getAll decides which one.
        for (Child child : db().childDao().getAll()) {
            if (db().childInformationDao().get(child.getId()).getFirstName().equals(firstName)) {
                return child.getId();
            }
        }
        throw new AssertionError(firstName);
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible before
     * returning; Home puts the child's id under the same "child" key.
     */
    static ChildActivity open(String childId) {
        Intent intent = new Intent(app(), ChildActivity.class).putExtra("child", childId);
        return Robolectric.buildActivity(ChildActivity.class, intent).setup().get();
    }

    static String text(ChildActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The main looper is paused, so idle() runs what the click posted for now; without it, that
     * work would not yet have run when the test asserts.
     */
    static void click(ChildActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The timeline fragment sits in the framework fragment manager, while the note panel used
     * further down sits in the support one; looking in the wrong manager gives null.
     */
    static ListView timeline(ChildActivity activity) {
        View timeline = activity.getFragmentManager().findFragmentById(R.id.ui_timeline).getView();
        return timeline.findViewById(R.id.fragment_timeline_timeline);
    }

    @Test
    public void demoChildShowsHeaderTimelineAndDrawer() {
        startDemoMode();
        ChildActivity activity = open(childNamed("Emma"));

        assertEquals("Emma", text(activity, R.id.ui_child_name));
        // The latest reading, red.
        assertEquals(String.format(Locale.getDefault(), "%.1f°C", 38.8f), text(activity, R.id.ui_last_event_value));
        // Robolectric records which resource a drawable was built from, which shows which coloured
        // point the screen picked.
        ImageView point = activity.findViewById(R.id.ui_img_bg_last_event_value);
        assertEquals(R.drawable.point_red, shadowOf(point.getDrawable()).getCreatedFromResId());
        assertTrue(timeline(activity).getAdapter().getCount() > 0);
        assertEquals("Emma", text(activity, R.id.ui_tx_name_child_drawer));
        assertEquals("9.5 kg - 75 cm", text(activity, R.id.ui_tx_weight_size_child_drawer));
    }

    @Test
    public void drawerAgeUsesYearAndMonthPlurals() {
        startDemoMode();
        // One month here is 30 days: 14 months plus a day is 421 days back, 25 months plus a day
        // is 751 days back, and the extra day keeps each age clear of a month boundary. The two
        // cases cover both the singular and the plural of year and month.
        long month = TimeUnit.DAYS.toMillis(30);
        String emma = childNamed("Emma");
        ChildInformation information = db().childInformationDao().get(emma);
        information.setBirthDate(new Date(System.currentTimeMillis() - 14 * month - TimeUnit.DAYS.toMillis(1)));
        db().childInformationDao().save(information);
        assertEquals("1 year 2 months", text(open(emma), R.id.ui_tx_age_child_drawer));

        information.setBirthDate(new Date(System.currentTimeMillis() - 25 * month - TimeUnit.DAYS.toMillis(1)));
        db().childInformationDao().save(information);
        assertEquals("2 years 1 month", text(open(emma), R.id.ui_tx_age_child_drawer));
    }

    @Test
    public void daysCalendarAndGraphView() {
        startDemoMode();
        String emma = childNamed("Emma");
        ChildActivity activity = open(emma);
        DateFormat full = DateFormat.getDateInstance(DateFormat.FULL);
        Calendar day = Calendar.getInstance();
        // Yesterday is the date the left arrow should show; the right arrow then brings back
        // today.
        day.add(Calendar.DATE, -1);
        click(activity, R.id.ui_img_arrow_left);
        assertEquals(full.format(day.getTime()), text(activity, R.id.ui_txt_date));
        click(activity, R.id.ui_img_arrow_right);
        assertEquals(full.format(new Date()), text(activity, R.id.ui_txt_date));

        // The calendar opens on the date label; picking a day (two days back, before the demo
        // events) shows it and closes the calendar.
        click(activity, R.id.ui_txt_date);
        View calendar = activity.findViewById(R.id.ui_ln_container_calendarView);
        assertEquals(View.VISIBLE, calendar.getVisibility());
        day.add(Calendar.DATE, -1);
        CalendarView calendarView = activity.findViewById(R.id.calendarView);
        // The listener the activity set is taken from the CalendarView's internal delegate and
        // called directly, as a tap on that day would call it; the month passed is zero-based, as
        // in both Calendar and Day.
        CalendarView.OnDateChangeListener pick = ReflectionHelpers.getField(ReflectionHelpers.getField(calendarView, "mDelegate"), "mOnDateChangeListener");
        pick.onSelectedDayChange(calendarView, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        assertEquals(View.GONE, calendar.getVisibility());
        assertEquals(full.format(day.getTime()), text(activity, R.id.ui_txt_date));
        assertEquals(0, timeline(activity).getAdapter().getCount());
        // Picking the day must leave a Day row for it whose status is still NO_SYNC.
        assertEquals(DayStatus.NO_SYNC, db().dayDao().get(emma, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE)).getStatus());

        View graph = activity.getFragmentManager().findFragmentById(R.id.ui_graph).getView();
        View timeline = activity.getFragmentManager().findFragmentById(R.id.ui_timeline).getView();
        // The two drawer buttons swap which fragment is visible; the hidden one is INVISIBLE, not
        // GONE, so it keeps its place in the layout.
        click(activity, R.id.ui_btn_graph_drawer);
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertEquals(View.INVISIBLE, timeline.getVisibility());
        click(activity, R.id.ui_btn_agenda_drawer);
        assertEquals(View.VISIBLE, timeline.getVisibility());
        assertEquals(View.INVISIBLE, graph.getVisibility());
    }

    @Test
    public void positionSwitchIsSavedAndTestAlertIsShown() {
        startDemoMode();
        String emma = childNamed("Emma");
        ChildActivity activity = open(emma);

        click(activity, R.id.ui_switch_position_alert);
        assertFalse(db().childInformationDao().get(emma).isEnablePositionAlert());

        // The test alert must be queued as one unsent TEST alert and post one notification, with
        // the button disabled until the looper clock is advanced.
        click(activity, R.id.ui_btn_test_alert);
        assertFalse(activity.findViewById(R.id.ui_btn_test_alert).isEnabled());
        List<Alert> alerts = db().alertDao().getNoSent();
        assertEquals(1, alerts.size());
        assertEquals(AlertType.TEST, alerts.get(0).getType());
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // Advancing the clock by 2 s runs the delayed step that re-enables the button.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(activity.findViewById(R.id.ui_btn_test_alert).isEnabled());
    }

    @Test
    public void dayNeverSyncedIsRefreshedThroughTheReceiver() throws Exception {
        signInThroughHub();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Adding a child from Home starts an activity whose "child" extra holds the new child's
        // id.
        home.findViewById(R.id.ui_btn_add_child).performClick();
        String childId = shadowOf(home).getNextStartedActivity().getStringExtra("child");
        ChildActivity activity = open(childId);
        Calendar today = Calendar.getInstance();
        // Opening the screen must already have stored a Day row for today that is still NO_SYNC.
        Day day = db().dayDao().get(childId, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
        assertEquals(DayStatus.NO_SYNC, day.getStatus());

        // The automatic refresh, 10 s later, pulls the day as a manual pull does.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.ui_swipe_layout);
        assertTrue(swipe.isRefreshing());
        Intent reload = null;
        // Drains every service started so far and keeps the last ACTION_RELOAD_DAY one, skipping
        // starts with other actions.
        for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
            if (ProviderService.ACTION_RELOAD_DAY.equals(started.getAction())) {
                reload = started;
            }
        }
        assertNotNull(reload);
        assertEquals(childId, reload.getStringExtra(ProviderService.EXTRA_CHILD_ID));
        assertEquals(today.get(Calendar.MONTH), reload.getIntExtra(ProviderService.EXTRA_MONTH, -1));
        assertEquals(today.get(Calendar.DATE), reload.getIntExtra(ProviderService.EXTRA_DAY, -1));

        // The service answers from its worker thread; the screen gets the answer on its own.
        Robolectric.buildService(ProviderService.class, reload).create().startCommand(0, 1);
        // waitUntil idles the main looper in a loop, so an answer posted to the main thread can
        // run and end the refresh.
        waitUntil(() -> !swipe.isRefreshing());
        day = db().dayDao().get(childId, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
        // Either SYNC or SYNC_FAILED passes, since ProviderService sets one of the two whatever
        // the hub answers.
        assertTrue(day.getStatus() != DayStatus.NO_SYNC);
    }

    @Test
    public void noteIsSavedAndShownAndBackClosesSelectorThenPanel() {
        startDemoMode();
        String lucas = childNamed("Lucas");
        ChildActivity activity = open(lucas);
        View tools = activity.findViewById(R.id.ui_rl_content_tools);
        View panel = activity.getSupportFragmentManager().findFragmentById(R.id.create_event_fragment).getView();

        // The add button opens the tool selector; a first back closes only the selector and shows
        // the add button again.
        click(activity, R.id.event_type_selector_btn_add);
        assertEquals(View.VISIBLE, tools.getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, tools.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.event_type_selector_btn_add).getVisibility());

        click(activity, R.id.event_type_selector_btn_add);
        click(activity, R.id.event_type_selector_btn_eat);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(app().getString(R.string.comment_eat), ((TextView) panel.findViewById(R.id.create_event_type_text)).getText().toString());
        // With the panel open, back must hide the panel without also finishing the activity.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertFalse(activity.isFinishing());

        click(activity, R.id.event_type_selector_btn_add);
        click(activity, R.id.event_type_selector_btn_note);
        ((TextView) panel.findViewById(R.id.create_event_content)).setText("Slept well");
        Calendar today = Calendar.getInstance();
        click(activity, R.id.create_event_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Setting the pickers and pressing their positive buttons stands in for a user choosing
        // today at 23:59.
        date.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(activity, R.id.create_event_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 23:59 puts the note at or after every other event of today, which the newest-first check
        // at the end relies on.
        time.updateTime(23, 59);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(today.getTime()), text(activity, R.id.create_event_date));
        click(activity, R.id.create_event_validate);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(View.GONE, tools.getVisibility());
        List<Comment> comments = db().commentDao().getNoSent();
        assertEquals(1, comments.size());
        assertEquals("Slept well", comments.get(0).getContent());
        assertEquals(CommentType.NOTES, comments.get(0).getType());
        // The same Calendar is reused to read the saved date's hour and minute in the device zone.
        today.setTime(comments.get(0).getDate());
        assertEquals(23, today.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, today.get(Calendar.MINUTE));
        // Newest first: the note heads the timeline.
        assertEquals("Slept well", ((Events) timeline(activity).getAdapter().getItem(0)).getDesc());
    }

    @Test
    public void childRemovedWhileTheScreenWasStoppedClosesItOnReturn() {
        startDemoMode();
        String emma = childNamed("Emma");
        ActivityController<ChildActivity> controller = Robolectric.buildActivity(ChildActivity.class,
                new Intent(app(), ChildActivity.class).putExtra("child", emma)).setup();
        // Pause and stop without destroying, so the same instance comes back through restart.
        controller.pause().stop();
        // A sync removed the child meanwhile.
        db().childDao().delete(db().childDao().get(emma));

        // On return, the screen must notice that the child row is gone and finish.
        controller.restart().start().resume();
        assertTrue(controller.get().isFinishing());
    }
}
