/*
 * Sends analytics hits through one Tracker that AppController supplies when the singleton is first
 * built. setUserId tags each new session by login state, setScreen records screen views, and
 * sendTuckyUsed limits events for each tucky id by keeping the last send time in a map held in
 * memory.
 */
package com.zaldelin.tucky.utils;

import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.User;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class GaTracker {
    private static final GaTracker ourInstance = new GaTracker();
    private Tracker mTracker = null;
    /**
     * Last send time for each tucky id; it lives only as long as this process.
     */
    private HashMap<String, Date> previousTuckyUsed = new HashMap<>();

    private GaTracker() {
        mTracker = AppController.getInstance().getDefaultTracker();
    }

    public static GaTracker getInstance() {
        return ourInstance;
    }

    /**
     * Each branch sends a screen view that starts a new session, so the user id and custom
     * dimension 1 apply from that hit on.
     */
    public void setUserId() {
        if (User.getInstance().isLogged()) {
            mTracker.set("&uid", Tools.md5(User.getInstance().getEmail()));

            mTracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().setCustomDimension(1, "true").build());
        } else if (User.getInstance().isGuest()) {
            // Guests have no email, so the user id becomes the MD5 hash of the tracker's own
            // client id.
            mTracker.set("&uid", Tools.md5(mTracker.get("&cid")));

            mTracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().setCustomDimension(1, "false").build());
        } else {
            // Neither logged in nor guest: the user id and screen name are cleared before the new
            // session is sent.
            mTracker.set("&uid", null);
            mTracker.setScreenName(null);

            mTracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
        }
    }

    public void setScreen(String name) {
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void sendEvent(String category, String action, String label, long value) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    public void sendTuckyUsed(String tuckyId) {
        // An id not yet in the map gets the epoch as its date, so its first use always passes the
        // five-minute check.
        Date previousDate = previousTuckyUsed.containsKey(tuckyId)
                ? previousTuckyUsed.get(tuckyId)
                : new Date(0);

        Date currentDate = new Date();

        // Send event only if last event was send before 5 minutes or more
        if (TimeUnit.MILLISECONDS.toMinutes(currentDate.getTime() - previousDate.getTime()) >= 5) {
            sendEvent("tucky_used", "new_temperature", tuckyId, 0);

            previousTuckyUsed.put(tuckyId, currentDate);
        }
    }
}
