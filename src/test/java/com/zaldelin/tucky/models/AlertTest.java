/*
 * Robolectric tests create alerts through Alert.createAndShow and check what follows: a row in the
 * alert DAO, a post to the hub once the row is sent, and a notification. The first test waits on
 * the DAO's unsent list and the hub's posted data, so it does not depend on when the sending
 * happens. The second reads the intents behind each notification.
 */
package com.zaldelin.tucky.models;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.zaldelin.tucky.TuckyTestBase;
import com.zaldelin.tucky.models.enums.AlertType;
import com.zaldelin.tucky.models.event.Alert;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Alerts: stored, shown and sent.
 */
public class AlertTest extends TuckyTestBase {

    @Test
    public void alertIsStoredOncePerSecondAndTypeThenShownAndSent() throws Exception {
        signInThroughHub();
        hub().addObject("kid-1");
        final AppDatabase db = AppDatabase.getInstance(app());
        db.childDao().save(new Child("kid-1", false, true));
        ChildInformation information = new ChildInformation("kid-1");
        information.setFirstName("Lea");
        db.childInformationDao().save(information);
        // The current time cut to a whole second, e.g. 1 234 567 ms becomes 1 234 000, so +100 and
        // +900 ms fall in the same second.
        long second = System.currentTimeMillis() / 1000 * 1000;

        Alert.createAndShow(app(), "kid-1", new Date(second + 100), AlertType.FEVER, false);
        // Blocks until the alert is no longer unsent and the hub holds exactly one post.
        waitUntil(() -> db.alertDao().getNoSent().isEmpty() && hub().postedData().size() == 1);
        // The same second and type again is refused; another type is kept.
        Alert.createAndShow(app(), "kid-1", new Date(second + 900), AlertType.FEVER, false);
        Alert.createAndShow(app(), "kid-1", new Date(second + 900), AlertType.POSITION, false);
        waitUntil(() -> db.alertDao().getNoSent().isEmpty() && hub().postedData().size() == 2);

        // Each post's "value" is a JSON array as text; its first object's "value" is the alert
        // type as an int.
        List<JSONObject> posted = hub().postedData();
        assertEquals(AlertType.FEVER.toInt(), new JSONArray(posted.get(0).getString("value")).getJSONObject(0).getInt("value"));
        assertEquals(AlertType.POSITION.toInt(), new JSONArray(posted.get(1).getString("value")).getJSONObject(0).getInt("value"));
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(2, notifications.size());
        // The title is the first name and the alert's hour and minute; both alerts lie in the same
        // second, so they share it.
        String title = "Lea - " + new SimpleDateFormat("HH:mm").format(new Date(second));
        for (Notification notification : notifications) {
            assertEquals("alerts_notification_channel", notification.getChannelId());
            assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
    }

    /**
     * Two children each get an alert, with the looper idled between them. The last intent saved in
     * each notification's content intent must carry that child's id under "child", and the
     * collected set must hold both ids.
     */
    @Test
    public void eachChildsAlertNotificationOpensThatChild() {
        AppDatabase db = AppDatabase.getInstance(app());
        for (String id : new String[]{"kid-1", "kid-2"}) {
            db.childDao().save(new Child(id, false, true));
            ChildInformation information = new ChildInformation(id);
            information.setFirstName(id);
            db.childInformationDao().save(information);
            Alert.createAndShow(app(), id, new Date(), AlertType.FEVER, true);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Set<String> opened = new HashSet<>();
        for (Notification notification : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
            opened.add(intents[intents.length - 1].getStringExtra("child"));
        }
        assertEquals(new HashSet<>(Arrays.asList("kid-1", "kid-2")), opened);
    }
}
