/*
 * Checks the analytics hits the app sends while GoogleAnalytics runs dry and logs each one.
 * hitsUntil polls the Robolectric log until the newest hit holds a given text, so hits sent on
 * other threads are counted once they arrive. One test follows the tracker's user id from no
 * account, through demo mode, to a signed-in account. The other checks that a screen opens with a
 * screenview hit and that repeated tucky-used events for one tucky give one hit.
 */
package com.zaldelin.tucky.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zaldelin.tucky.TuckyTestBase;
import com.zaldelin.tucky.activities.HomeActivity;
import com.zaldelin.tucky.activities.LoginActivity;
import com.zaldelin.tucky.activities.ShopActivity;
import com.zaldelin.tucky.components.AppController;

import hubstub.HubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Analytics. GoogleAnalytics runs dry here and logs each hit it would send.
 */
public class GaTrackerTest extends TuckyTestBase {

    @Before
    public void dryRun() {
        // Dry run must be set before each test acts; hitsUntil only sees the hits dry run writes
        // to the log.
        GoogleAnalytics.getInstance(app()).setDryRun(true);
    }

    private static Tracker tracker() {
        return AppController.getInstance().getDefaultTracker();
    }

    /** The hits sent so far, once the last one holds that text. */
    private static List<String> hitsUntil(final String last) throws Exception {
        final List<String> hits = new ArrayList<>();
        // The list is rebuilt from the log on every check, so a retried check never counts a line
        // twice.
        waitUntil(() -> {
            hits.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                if (item.msg.contains("Would have sent hit")) {
                    hits.add(item.msg);
                }
            }
            // An empty log, or a newest hit without that text, keeps the wait going.
            return !hits.isEmpty() && hits.get(hits.size() - 1).contains(last);
        });
        return hits;
    }

    @Test
    public void userIdFollowsTheAccount() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertNull(tracker().get("&uid"));

        startDemoMode();
        // In demo mode the user id is the MD5 of the tracker's own client id, and the second hit
        // logged marks the session start.
        assertEquals(Tools.md5(tracker().get("&cid")), tracker().get("&uid"));
        assertTrue(hitsUntil("cd1=false").get(1).contains("sc=start"));

        signInThroughHub();
        Robolectric.buildActivity(HomeActivity.class).setup();
        // After the hub sign-in the user id becomes the MD5 of the account email.
        assertEquals(Tools.md5(HubServer.EMAIL), tracker().get("&uid"));
        assertTrue(hitsUntil("cd=home").stream().anyMatch(hit -> hit.contains("cd1=true")));
    }

    @Test
    public void screenViewsAndTuckyUsedOncePerFiveMinutesPerTucky() throws Exception {
        Robolectric.buildActivity(ShopActivity.class).setup();
        assertTrue(hitsUntil("cd=shop").get(0).contains("t=screenview"));

        GaTracker.getInstance().sendTuckyUsed("T1");
        GaTracker.getInstance().sendTuckyUsed("T1");
        GaTracker.getInstance().sendTuckyUsed("T2");
        // The screen hit is only a marker: once it is logged, the tucky hits sent before it are in
        // the log too.
        GaTracker.getInstance().setScreen("end");
        int t1 = 0;
        int t2 = 0;
        for (String hit : hitsUntil("cd=end")) {
            // The trailing comma keeps "el=T1" from also matching a longer label such as T10.
            t1 += hit.contains("ec=tucky_used") && hit.contains("el=T1,") ? 1 : 0;
            t2 += hit.contains("ec=tucky_used") && hit.contains("el=T2,") ? 1 : 0;
        }
        assertEquals(1, t1);
        assertEquals(1, t2);
    }
}
