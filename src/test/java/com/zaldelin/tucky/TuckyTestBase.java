package com.zaldelin.tucky;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.providers.AuthProvider;
import com.zaldelin.tucky.providers.OnAnalyseRedirectUriListener;
import com.zaldelin.tucky.providers.OnGetLoginUriListener;
import com.zaldelin.tucky.services.BluetoothService;
import com.zaldelin.tucky.utils.GaTracker;
import com.zaldelin.tucky.utils.GuestMode;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import hubstub.HubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests. Robolectric builds a new AppController for each test, but static
 * singletons outlive it; they are dropped here after (and the database also before) each test.
 * One hub stand-in runs for all tests, emptied before each, and "tucky.hub.url" names it.
 *
 * The main looper is paused: posted work runs only on shadowOf(getMainLooper()).idle() (tasks due
 * now) or idleFor(...) (advances the clock). AppController.logOut posts System.exit 500 ms later,
 * so a test that logs out must never advance the main looper's clock by 500 ms or more after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TuckyTestBase {

    private static HubServer sHub;

    protected static HubServer hub() {
        return sHub;
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void setUpTucky() throws Exception {
        if (sHub == null) {
            sHub = HubServer.start();
        }
        sHub.reset();
        System.setProperty("tucky.hub.url", sHub.baseUrl());
        resetDatabase();
        // The tracker of an earlier test's AppController is replaced by this one's.
        setStatic(AppController.class, "sTracker", null);
        Field tracker = GaTracker.class.getDeclaredField("mTracker");
        tracker.setAccessible(true);
        tracker.set(GaTracker.getInstance(), AppController.getInstance().getDefaultTracker());
    }

    @After
    public void tearDownTucky() throws Exception {
        resetDatabase();
        setStatic(User.class, "mInstance", null);
        setStatic(FirebaseMessaging.class, "sInstance", null);
        setStatic(BluetoothService.class, "uniqInstance", null);
        setStatic(AuthProvider.class, "pendingState", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Signs in as LoginActivity does once the browser has come back: a login page from the hub,
     * its redirect, then AuthProvider.analyseRedirectUri (User.login, UserProvider). Returns the
     * token the hub issued.
     */
    protected static String signInThroughHub() throws Exception {
        final AtomicReference<Uri> page = new AtomicReference<>();
        final CountDownLatch pageLatch = new CountDownLatch(1);
        AuthProvider.getLoginUri(new OnGetLoginUriListener() {
            @Override
            public void onSuccess(Uri uri) {
                page.set(uri);
                pageLatch.countDown();
            }

            @Override
            public void onFailure() {
                pageLatch.countDown();
            }
        });
        assertTrue(pageLatch.await(10, TimeUnit.SECONDS));
        assertNotNull(page.get());

        final AtomicBoolean signedIn = new AtomicBoolean();
        final CountDownLatch signInLatch = new CountDownLatch(1);
        AuthProvider.analyseRedirectUri(openLoginPage(page.get()), new OnAnalyseRedirectUriListener() {
            @Override
            public void onSuccess() {
                signedIn.set(true);
                signInLatch.countDown();
            }

            @Override
            public void onCancel() {
                signInLatch.countDown();
            }

            @Override
            public void onFailure() {
                signInLatch.countDown();
            }
        });
        assertTrue(signInLatch.await(10, TimeUnit.SECONDS));
        assertTrue(signedIn.get());
        return User.getInstance().getToken();
    }

    /**
     * What the browser does with the hub's login page: returns the address it redirects to.
     */
    protected static Uri openLoginPage(Uri page) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return Uri.parse(location);
    }

    /**
     * Demo mode as LoginActivity's "demo" button enters it.
     */
    protected static void startDemoMode() {
        User.getInstance().loginGuest();
        GuestMode.loadData(app());
    }

    /**
     * Runs the main looper's due work until the condition holds (10 s at most), for results that
     * come from other threads (okhttp callbacks, services' workers).
     */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            Thread.sleep(20);
        }
    }

    private static void resetDatabase() throws Exception {
        Field field = AppDatabase.class.getDeclaredField("mInstance");
        field.setAccessible(true);
        AppDatabase database = (AppDatabase) field.get(null);
        if (database != null) {
            database.close();
        }
        field.set(null, null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
