/*
 * Drives sign-in from the login screen to the hub and back, then checks what each start path
 * leaves behind. Tests click real views of Robolectric-built activities, wait with waitUntil while
 * work runs off the main thread, and read started activities, services, alarms and dialogs from
 * Robolectric shadows. openLoginPage plays the browser step and returns the redirect the hub's
 * page sends. That redirect goes either to the same LoginActivity through newIntent or to a fresh
 * one as its launch intent. The User singleton, the AppDatabase singleton and the hub from hub()
 * hold the state the assertions read.
 */
package com.zaldelin.tucky.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zaldelin.tucky.R;
import com.zaldelin.tucky.TuckyTestBase;
import com.zaldelin.tucky.activities.HomeActivity;
import com.zaldelin.tucky.activities.LoginActivity;
import com.zaldelin.tucky.activities.SplashScreen;
import com.zaldelin.tucky.activities.TutorialActivity;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.services.BluetoothService;

import hubstub.HubServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Start, sign-in through the hub, demo mode and logout.
 */
public class SignInTest extends TuckyTestBase {

    /**
     * Action string ProviderService receives for a full sync; the sign-in path, the splash and the
     * repeating alarm are each expected to carry exactly this value.
     */
    private static final String ACTION_REQUEST_ALL = "com.zaldelin.tucky.ProviderService.ACTION_REQUEST_ALL";

    /**
     * The connect button opens a browser on the hub and the redirect comes back through
     * onNewIntent; the user must end up signed in with the hub's profile and the first-run
     * tutorial open.
     */
    @Test
    public void signInFromLoginReachesStartupTutorialWithAccount() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity activity = controller.get();

        activity.findViewById(R.id.ui_start_btn_connect).performClick();
        // peekNextStartedActivity leaves the intent queued, so the wait does not consume the
        // browser intent that the next line takes with getNextStartedActivity.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // The browser follows the hub's page, which comes back to the app as a new intent.
        Uri redirect = openLoginPage(browser.getData());
        // newIntent delivers the redirect to the same, still living activity, which is the path
        // taken when the login screen survives while the browser is open.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // The startup flag marks the first-run tutorial; false is the default when the extra is
        // missing, so a missing extra fails here.
        assertTrue(tutorial.getBooleanExtra(TutorialActivity.EXTRA_STARTUP_TUTORIAL, false));
        // Sign-in also starts a full sync at once; it sits in the started-service queue alongside
        // the tutorial intent.
        assertEquals(ACTION_REQUEST_ALL, shadowOf(activity).getNextStartedService().getAction());

        User user = User.getInstance();
        assertTrue(user.isLogged());
        // The token must be one the hub issued and still accepts, not just any non-empty value.
        assertTrue(hub().isTokenValid(user.getToken()));
        assertEquals(HubServer.EMAIL, user.getEmail());
        assertEquals(HubServer.FIRSTNAME, user.getFirstname());
        assertEquals(HubServer.LASTNAME, user.getLastname());
        // Saved, so the next start reads the same account.
        User.getInstance().load(app());
        assertEquals(HubServer.EMAIL, User.getInstance().getEmail());
    }

    /**
     * The login screen is destroyed while the browser is open and a new instance is launched with
     * the redirect; sign-in still succeeds, so whatever the redirect's state is compared with has
     * to outlive the first activity instance.
     */
    @Test
    public void redirectThatRecreatesTheLoginScreenStillSignsIn() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity activity = controller.get();
        Uri redirect = redirectFromHub(activity);
        // The screen was destroyed while the browser was open.
        controller.pause().stop().destroy();

        final LoginActivity recreated = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, redirect)).setup().get();
        waitUntil(() -> shadowOf(recreated).peekNextStartedActivity() != null);

        assertEquals(TutorialActivity.class.getName(), shadowOf(recreated).getNextStartedActivity().getComponent().getClassName());
        assertTrue(User.getInstance().isLogged());
    }

    /**
     * Two redirects that must not sign in: one whose state is replaced with another hex value, and
     * one carrying the right state but an error instead of a token.
     */
    @Test
    public void redirectWithAnotherStateOrAnErrorIsRefused() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity activity = controller.get();
        Uri redirect = redirectFromHub(activity);
        String forged = redirect.toString().replaceAll("state=[0-9a-f]+", "state=0123456789abcdef0123456789abcdef");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(forged)));
        // Idling runs everything already posted to the main looper; nothing is expected to start,
        // so there is no condition to wait for.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(User.getInstance().isLogged());
        // Null is expected because redirectFromHub already took the browser intent off the queue.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The user refused access on the hub's page: the redirect has the state but no token.
        String state = Uri.parse("tucky://redirectApp?" + redirect.getFragment()).getQueryParameter("state");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tucky://redirectApp#error=access_denied&error_description=&state=" + state)));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(User.getInstance().isLogged());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * A hub address that refuses connections must show the cloud error dialog and bring back the
     * connect layout, without opening the browser.
     */
    @Test
    public void unreachableHubShowsCloudErrorAndButtonsAgain() throws Exception {
        int closedPort;
        // Binding to port 0 lets the system pick a free local port; try-with-resources closes the
        // socket before use, so connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        // The app takes its hub base URL from this system property, so every hub request in this
        // test goes to the closed port.
        System.setProperty("tucky.hub.url", "http://127.0.0.1:" + closedPort);
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        activity.findViewById(R.id.ui_start_btn_connect).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.cloud_error_title), shadowOf(dialog).getTitle().toString());
        // The connect layout must be visible again so the user can retry.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ui_start_layout_connect).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The demo button signs in as guest and opens Home with at least two demo children, each with
     * a latest temperature row.
     */
    @Test
    public void demoModeOpensHomeWithDemoChildren() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        activity.findViewById(R.id.ui_start_btn_demo).performClick();
        // Advances the main looper's clock by 300 ms, running anything the demo button posted with
        // a delay up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(User.getInstance().isGuest());
        AppDatabase database = AppDatabase.getInstance(app());
        // At least two children are required, and the loop fails if any of them lacks a
        // temperature.
        assertTrue(database.childDao().getAll().size() >= 2);
        for (Child child : database.childDao().getAll()) {
            assertNotNull(database.temperatureDao().getLast(child.getId()));
        }
    }

    /**
     * Logged out, the splash starts BluetoothService, then opens LoginActivity and starts no sync
     * service.
     */
    @Test
    public void splashOpensLoginWhenLoggedOut() throws Exception {
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        // Read before the wait: BluetoothService must already be started once the splash is set
        // up, before the login screen opens.
        assertEquals(BluetoothService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Nothing follows BluetoothService in the queue, so no full sync is requested while logged
        // out.
        assertNull(shadowOf(splash).getNextStartedService());
        // The wake lock is let go once the splash time is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Advancing one second of looper time lets the splash's delayed release run.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Logged in, the splash must open Home, start BluetoothService then the full sync, and
     * schedule a repeating alarm that requests the sync again.
     */
    @Test
    public void splashStartsSyncAndHomeWhenLoggedIn() throws Exception {
        signInThroughHub();
        // Clears the alarm that sign-in scheduled, so the alarm read below can only come from the
        // splash.
        ProviderUtils.stopProviderScheduler(app());

        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(BluetoothService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
        Intent sync = shadowOf(splash).getNextStartedService();
        assertEquals(ProviderService.class.getName(), sync.getComponent().getClassName());
        assertEquals(ACTION_REQUEST_ALL, sync.getAction());
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        // A positive interval shows the alarm repeats rather than firing once.
        assertTrue(alarm.getIntervalMs() > 0);
        // The alarm's PendingIntent must carry the same full-sync action as the started service.
        assertEquals(ACTION_REQUEST_ALL, shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    /**
     * Logout must remove stored children, unsubscribe their topics, drop the login, cancel the
     * sync alarm and revoke the token on the hub.
     */
    @Test
    public void logoutClearsChildrenTopicsScheduleAndHubToken() throws Exception {
        final String token = signInThroughHub();
        AppDatabase database = AppDatabase.getInstance(app());
        database.childDao().save(new Child("c1", false, true));
        database.childInformationDao().save(new ChildInformation("c1"));
        // A child row, its information and a topic named after its id give logout something to
        // clear.
        FirebaseMessaging.getInstance().subscribeToTopic("c1");

        User.getInstance().logout();

        assertTrue(database.childDao().getAll().isEmpty());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().isEmpty());
        assertFalse(User.getInstance().isLogged());
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        // The token is revoked on the hub asynchronously, so the test waits for the hub to stop
        // accepting it instead of checking once.
        waitUntil(() -> !hub().isTokenValid(token));
    }

    /**
     * Connect on the login screen, then the browser on the hub's page: the redirect it returns.
     */
    private static Uri redirectFromHub(final LoginActivity activity) throws Exception {
        // Taking the browser intent with getNextStartedActivity empties the queue, so callers can
        // later assert that no other activity was started.
        activity.findViewById(R.id.ui_start_btn_connect).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return openLoginPage(shadowOf(activity).getNextStartedActivity().getData());
    }
}
