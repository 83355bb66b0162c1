/*
 * Exercises ProviderService, which moves children and their events between the local AppDatabase
 * and the hub. Each test signs in through the hub, seeds the hub through hub() and the database
 * through saveChild or the DAOs, runs one service action with runService, then reads the result
 * back from both sides. Actions are plain intents named with PREFIX. ACTION_RELOAD_DAY also takes
 * child and date extras and a ProviderResultReceiver, and reloadDay returns the result code that
 * receiver gets. The last test runs the intent that ChildActivity's poll starts by itself instead
 * of one built by hand.
 */
package com.zaldelin.tucky.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zaldelin.tucky.TuckyTestBase;
import com.zaldelin.tucky.activities.ChildActivity;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildBattery;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.ChildPosition;
import com.zaldelin.tucky.models.Day;
import com.zaldelin.tucky.models.enums.AlertType;
import com.zaldelin.tucky.models.enums.CommentType;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.enums.DayStatus;
import com.zaldelin.tucky.models.enums.Gender;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.models.event.Alert;
import com.zaldelin.tucky.models.event.Comment;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.models.event.Temperature;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * ProviderService against the hub stand-in.
 */
public class SyncTest extends TuckyTestBase {

    /**
     * Every action and extra name ProviderService reads starts with this string.
     */
    private static final String PREFIX = "com.zaldelin.tucky.ProviderService.";

    private AppDatabase database() {
        return AppDatabase.getInstance(app());
    }

    /** A child as Home adds it, with its information, battery and position rows. */
    private void saveChild(String id, boolean sent) {
        // sent tells whether the hub already has the child: on a full sync a sent child missing
        // from the hub is dropped, and an unsent one is posted to it.
        database().childDao().save(new Child(id, false, sent));
        database().childInformationDao().save(new ChildInformation(id));
        database().childBatteryDao().save(new ChildBattery(id));
        database().childPositionDao().save(new ChildPosition(id));
    }

    /** Starts ProviderService as startService would and waits for its worker to finish. */
    private void runService(Intent intent) throws Exception {
        // startCommand(0, 1) calls onStartCommand with no flags and start id 1, as a first
        // startService would; Robolectric does not run started services by itself.
        final ServiceController<ProviderService> controller =
                Robolectric.buildService(ProviderService.class, intent).create().startCommand(0, 1);
        // The service stops itself once its worker is done, so isStoppedBySelf marks the end of
        // the work; destroy then runs onDestroy as the system would.
        waitUntil(() -> shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    private static Intent action(String action) {
        // An explicit intent to ProviderService that carries only the action.
        return new Intent(app(), ProviderService.class).setAction(action);
    }

    /**
     * Full sync merges both ways: a child only on the hub is created locally with its information,
     * temperature, battery and topic; a sent child missing from the hub is deleted; an unsent
     * local child is posted and marked sent.
     */
    @Test
    public void requestAllMergesChildrenWithHub() throws Exception {
        signInThroughHub();
        Date date = new Date(System.currentTimeMillis() - 60000);
        hub().addObject("hub-child");
        hub().addData(new ChildInformation("hub-child", true, date, "Lou", "Martin", new Date(0), 4.2f, 55,
                Gender.GIRL, "", 38.0f, true, "", "").toJson());
        hub().addData(new Temperature(date, "hub-child", 37.9f, TemperatureColor.GREEN, true).toJson());
        hub().addData(new ChildBattery("hub-child", true, date, 80).toJson());
        saveChild("dropped", true);
        saveChild("added", false);

        runService(action(PREFIX + "ACTION_REQUEST_ALL"));

        assertNotNull(database().childDao().get("hub-child"));
        assertEquals("Lou", database().childInformationDao().get("hub-child").getFirstName());
        assertEquals(37.9f, database().temperatureDao().getLast("hub-child").getValue(), 0.001f);
        // Full sync subscribes to a messaging topic named after each hub child's id.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("hub-child"));
        assertNull(database().childDao().get("dropped"));
        assertTrue(hub().hasObject("added"));
        assertTrue(database().childDao().get("added").isSent());
    }

    /**
     * Unsent rows of every event kind, plus the battery row, must reach the hub once and be
     * flagged sent, so a second full sync posts nothing more.
     */
    @Test
    public void unsentDataReachesHubOnceAndIsMarkedSent() throws Exception {
        signInThroughHub();
        hub().addObject("c1");
        saveChild("c1", true);
        Date date = new Date(System.currentTimeMillis() - 120000);
        database().temperatureDao().save(new Temperature(date, "c1", 38.6f, TemperatureColor.ORANGE, false));
        database().commentDao().save(new Comment(date, "c1", CommentType.NOTES, "bottle", false));
        database().connectionDao().save(new Connection(date, "c1", ConnectionStatus.CONNECTED, false));
        database().alertDao().save(new Alert(date, "c1", AlertType.FEVER, false));
        // Reuses the battery row saveChild created, giving it a value, a date and sent=false so
        // the sync treats it as new data.
        ChildBattery battery = database().childBatteryDao().get("c1");
        battery.setValue(40);
        battery.setDate(date);
        battery.setSent(false);
        database().childBatteryDao().save(battery);

        // Two runs in a row: if the first did not mark its rows sent, the second would post them
        // again and the code list below would hold duplicates.
        runService(action(PREFIX + "ACTION_REQUEST_ALL"));
        runService(action(PREFIX + "ACTION_REQUEST_ALL"));

        List<String> codes = new ArrayList<>();
        for (JSONObject row : hub().postedData()) {
            // Each posted row's value is a JSON array; the code of its first element names the
            // kind of data.
            JSONArray values = new JSONArray(row.getString("value"));
            codes.add(values.getJSONObject(0).getString("code"));
        }
        // Sorting with null uses natural String order, so the check does not depend on posting
        // order; five codes, one of each kind, means nothing was posted twice.
        codes.sort(null);
        assertEquals("[alert, battery, comment, connection, temperature]", codes.toString());
        assertTrue(database().temperatureDao().getNoSent().isEmpty());
        assertTrue(database().commentDao().getNoSent().isEmpty());
        assertTrue(database().connectionDao().getNoSent().isEmpty());
        assertTrue(database().alertDao().getNoSent().isEmpty());
        assertTrue(database().childBatteryDao().get("c1").isSent());
    }

    /**
     * Reloading a day fetches that day's events from the hub, stores them and marks the day SYNC;
     * data dated outside the day is not stored.
     */
    @Test
    public void reloadDayStoresHubEventsAndMarksSync() throws Exception {
        signInThroughHub();
        hub().addObject("c1");
        saveChild("c1", true);
        // Yesterday at noon keeps the events well inside the day, while the copy 86400000 ms later
        // falls on today, outside it.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        Date noon = calendar.getTime();
        hub().addData(new Temperature(noon, "c1", 37.2f, TemperatureColor.GREEN, true).toJson());
        hub().addData(new Comment(noon, "c1", CommentType.NOTES, "nap", true).toJson());
        hub().addData(new Connection(noon, "c1", ConnectionStatus.DISCONNECTED, true).toJson());
        hub().addData(new Temperature(new Date(noon.getTime() + 86400000L), "c1", 39.0f, TemperatureColor.RED, true).toJson());

        // Fields come straight from Calendar, so the month is zero-based, and reloadDay sends
        // these same values as extras.
        Day day = new Day("c1", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), DayStatus.NO_SYNC);
        assertEquals(Activity.RESULT_OK, reloadDay(day));

        assertEquals(DayStatus.SYNC, database().dayDao().get("c1", day.getYear(), day.getMonth(), day.getDayOfMonth()).getStatus());
        List<Temperature> temperatures = database().temperatureDao().getAllBetween("c1", day.getStartDate(), day.getEndDate());
        // Exactly one: the 39.0 reading a day later must not be stored under this day.
        assertEquals(1, temperatures.size());
        assertEquals(37.2f, temperatures.get(0).getValue(), 0.001f);
        assertEquals("nap", database().commentDao().getAllBetween("c1", day.getStartDate(), day.getEndDate()).get(0).getContent());
        assertEquals(ConnectionStatus.DISCONNECTED,
                database().connectionDao().getAllBetween("c1", day.getStartDate(), day.getEndDate()).get(0).getStatus());
    }

    /**
     * When the hub refuses the token, the reload ends with RESULT_CANCELED, the stored day becomes
     * SYNC_FAILED and no events are written.
     */
    @Test
    public void refusedDayIsSyncFailed() throws Exception {
        signInThroughHub();
        hub().addObject("c1");
        saveChild("c1", true);
        // From here the hub rejects every token it issued, including the one sign-in just stored.
        hub().revokeTokens();
        Calendar calendar = Calendar.getInstance();
        Day day = new Day("c1", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), DayStatus.NO_SYNC);
        // Saved first, so the failure updates a row that the lookup below can read.
        database().dayDao().save(day);

        assertEquals(Activity.RESULT_CANCELED, reloadDay(day));

        Day stored = database().dayDao().get("c1", day.getYear(), day.getMonth(), day.getDayOfMonth());
        assertEquals(DayStatus.SYNC_FAILED, stored.getStatus());
        assertTrue(database().temperatureDao().getAllBetween("c1", day.getStartDate(), day.getEndDate()).isEmpty());
    }

    /**
     * ChildActivity starts ACTION_REQUEST_RECENT_CHILD_DATA by itself; running that intent pulls
     * the child's latest temperature from the hub.
     */
    @Test
    public void childScreenPollsRecentData() throws Exception {
        signInThroughHub();
        hub().addObject("c1");
        saveChild("c1", true);
        hub().addData(new Temperature(new Date(System.currentTimeMillis() - 60000), "c1", 38.2f, TemperatureColor.ORANGE, true).toJson());
        Robolectric.buildActivity(ChildActivity.class, new Intent(app(), ChildActivity.class).putExtra("child", "c1")).setup();

        // The poll starts 10 s after the screen shows.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        Intent poll = null;
        // Drains the application's started-service queue and keeps the last poll intent, skipping
        // any other services started along the way.
        for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
            if ((PREFIX + "ACTION_REQUEST_RECENT_CHILD_DATA").equals(started.getAction())) {
                poll = started;
            }
        }
        assertNotNull(poll);
        // Robolectric only records the start, so the captured intent is run by hand.
        runService(poll);

        assertEquals(38.2f, database().temperatureDao().getLast("c1").getValue(), 0.001f);
    }

    /** ACTION_RELOAD_DAY as ChildActivity sends it; returns the code its receiver got. */
    private int reloadDay(Day day) throws Exception {
        // Integer.MIN_VALUE means no result yet; it differs from both RESULT_OK (-1) and
        // RESULT_CANCELED (0).
        final AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
        // The receiver's handler is on the main looper, so the result is delivered through a
        // main-looper turn, which is why it is awaited separately after runService.
        ProviderResultReceiver receiver = new ProviderResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setReceiver(new ProviderResultReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                result.set(resultCode);
            }
        });
        Intent intent = action(PREFIX + "ACTION_RELOAD_DAY");
        // Child id and the day's year, month and day select the day to reload on the hub.
        intent.putExtra(PREFIX + "EXTRA_CHILD_ID", day.getChildId());
        intent.putExtra(PREFIX + "EXTRA_YEAR", day.getYear());
        intent.putExtra(PREFIX + "EXTRA_MONTH", day.getMonth());
        intent.putExtra(PREFIX + "EXTRA_DAY", day.getDayOfMonth());
        intent.putExtra(PREFIX + "EXTRA_RECEIVER", receiver);
        runService(intent);
        waitUntil(() -> result.get() != Integer.MIN_VALUE);
        return result.get();
    }
}
