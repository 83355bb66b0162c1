/*
 * Robolectric tests of the settings screen, the shop screen and the two ways to log out. The
 * helpers text and clickAndGetStarted read a TextView, or click a view and return the intent the
 * activity then started. Signed-in tests call signInThroughHub and hub() from the test base,
 * backed by a stub hub server. Both logout tests end in assertRestartsOnLogin, which lets the
 * delayed logout runnable run while refusing the process exit. It then checks that an alarm
 * starting LoginActivity was scheduled.
 */
package com.zaldelin.tucky.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.customtabs.CustomTabsIntent;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zaldelin.tucky.R;
import com.zaldelin.tucky.TuckyTestBase;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.providers.ProviderService;

import java.security.Permission;
import java.util.concurrent.TimeUnit;

import hubstub.HubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Settings, logout and the shop.
 */
public class SettingsTest extends TuckyTestBase {

    /**
     * Returns a TextView's text as a String; the id must name a TextView or the cast throws.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the view and returns the next intent the shadow recorded, or null if the click
     * started none; the returned intent is consumed.
     */
    static Intent clickAndGetStarted(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsShowAccountAndOpenEachPage() throws Exception {
        signInThroughHub();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        // The account fields must show the stub hub's sign-in values.
        assertEquals(HubServer.EMAIL, text(activity, R.id.ui_settings_email));
        assertEquals(HubServer.FIRSTNAME, text(activity, R.id.ui_settings_first_name));
        assertEquals(HubServer.LASTNAME, text(activity, R.id.ui_settings_last_name));
        assertEquals("1.0", text(activity, R.id.ui_settings_version));

        // No browser with custom tabs here: the pages open in the browser.
        Intent terms = clickAndGetStarted(activity, R.id.ui_settings_term_of_use);
        // With no custom tabs service resolvable, the link opens as a plain ACTION_VIEW intent
        // whose data is the URL.
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://www.app-vendor.example/legal", terms.getDataString());
        assertEquals(app().getString(R.string.link_web_site_help), clickAndGetStarted(activity, R.id.ui_settings_btn_help).getDataString());

        Intent sound = clickAndGetStarted(activity, R.id.ui_settings_btn_ringtone);
        // The ringtone button opens the system settings page for the alerts notification channel,
        // named by the channel id extra.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, sound.getAction());
        assertEquals("alerts_notification_channel", sound.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        assertEquals(UpdateTuckyActivity.class.getName(), clickAndGetStarted(activity, R.id.ui_settings_btn_udpate_tucky).getComponent().getClassName());
        Intent tutorial = clickAndGetStarted(activity, R.id.ui_settings_tutorial);
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // The default of true makes this fail if the extra is missing, so opening from settings
        // must pass false explicitly.
        assertFalse(tutorial.getBooleanExtra(TutorialActivity.EXTRA_STARTUP_TUTORIAL, true));

        // With a browser that serves custom tabs, the page opens in a custom tab.
        ResolveInfo browser = new ResolveInfo();
        // Registers an activity in one package that resolves VIEW intents for a web URL.
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), browser);
        // Also registers a service in the same package that answers the custom tabs service
        // action; together they make that package look like a browser with custom tabs.
        ResolveInfo tabs = new ResolveInfo();
        tabs.serviceInfo = new ServiceInfo();
        tabs.serviceInfo.packageName = "org.example.browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent("android.support.customtabs.action.CustomTabsService").setPackage("org.example.browser"), tabs);
        Intent tab = clickAndGetStarted(activity, R.id.ui_settings_btn_help);
        assertEquals(app().getString(R.string.link_web_site_help), tab.getDataString());
        // A custom tabs intent carries the session extra, which tells it apart from the plain VIEW
        // intent checked earlier.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void shopButtonsOpenTheirLinks() {
        ShopActivity activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
        // Each shop button must open the URL held in its own string resource.
        assertEquals(app().getString(R.string.link_web_site_shop_tucky), clickAndGetStarted(activity, R.id.ui_btn_buy_tuky).getDataString());
        assertEquals(app().getString(R.string.link_web_site_shop_sticker), clickAndGetStarted(activity, R.id.ui_btn_buy_sticker_pack).getDataString());
        assertEquals(app().getString(R.string.link_web_site_home), clickAndGetStarted(activity, R.id.ui_btn_website_home).getDataString());
    }

    @Test
    public void logoutFromSettingsClearsAccountAndRestartsOnLogin() throws Exception {
        final String token = signInThroughHub();
        // Gives the account one object on the hub so the sync has a topic to subscribe to.
        hub().addObject("kid-1");
        // Runs a full sync through ProviderService; the sync finishes asynchronously, so the test
        // polls until the service has stopped itself.
        final ServiceController<ProviderService> sync = Robolectric.buildService(ProviderService.class,
                new Intent(app(), ProviderService.class).setAction(ProviderService.ACTION_REQUEST_ALL)).create().startCommand(0, 1);
        waitUntil(() -> shadowOf(sync.get()).isStoppedBySelf());
        // After the sync, the device is subscribed to a messaging topic named after the hub
        // object.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("kid-1"));

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The login state, the child table and the topic subscriptions are checked right after the
        // click with no wait, so logout must clear them synchronously.
        activity.findViewById(R.id.ui_settings_btn_logout).performClick();

        assertFalse(User.getInstance().isLogged());
        assertTrue(AppDatabase.getInstance(app()).childDao().getAll().isEmpty());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().isEmpty());
        // The token revocation on the hub is asynchronous, so the test polls until the stub
        // reports the token invalid.
        waitUntil(() -> !hub().isTokenValid(token));
        assertRestartsOnLogin();
    }

    @Test
    public void logoutFromDemoRestrictionPopup() {
        // Demo path: saving a demo child shows the restriction popup, and its positive button ends
        // the demo session.
        startDemoMode();
        UpdateChildActivity edit = UpdateChildTest.fromChildDrawer(ChildScreenTest.childNamed("Lucas"));
        edit.findViewById(R.id.ui_btn_edit_validate).performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the logout work posted by the button before state is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(User.getInstance().isGuest());
        assertTrue(AppDatabase.getInstance(app()).childDao().getAll().isEmpty());
        assertRestartsOnLogin();
    }

    /**
     * AppController.logOut sets the alarm in the runnable that then calls System.exit, 500 ms
     * later: the runnable runs here with System.exit refused, so the JVM goes on.
     */
    private static void assertRestartsOnLogin() {
        // Keeps the current manager so the finally block restores it even when the assertion or
        // the idle throws.
        SecurityManager previous = System.getSecurityManager();
        // This manager grants every permission check but throws on exit, so System.exit inside the
        // runnable becomes a SecurityException.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ") refused");
            }
        });
        try {
            // Advances the main looper clock by 500 ms, which runs the delayed logout runnable;
            // its exit attempt throws out of idleFor.
            shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
            // Reached only if nothing tried to exit within those 500 ms.
            fail("System.exit was not called");
        } catch (SecurityException refused) {
            // The process would end here.
        } finally {
            System.setSecurityManager(previous);
        }
        // The alarm set before the exit must carry a pending intent that starts LoginActivity.
        ScheduledAlarm alarm = shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(LoginActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
