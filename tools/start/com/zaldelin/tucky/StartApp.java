package com.zaldelin.tucky;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldelin.tucky.activities.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import hubstub.HubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README: "Start the app"), not a test: surefire runs it only when
 * named with -Dtest=StartApp. It plays the host's part alone: starts the hub stand-in on 127.0.0.1 and
 * points the app's hub setting at it, launches SplashScreen (the manifest's launcher, under the
 * manifest's application class), then creates in order each service and activity the app starts, as
 * Android would, and prints the screen that shows with its visible texts, saving a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        HubServer hub = HubServer.start();
        System.setProperty("tucky.hub.url", hub.baseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            ShadowApplication host = shadowOf(app);
            Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
            System.out.println("started " + screen.getClass().getSimpleName());
            // Let the app run until a second goes by, on Robolectric's clock and in real time (the
            // splash screen routes from its own thread), in which it starts nothing new and the
            // splash screen is no longer shown.
            boolean busy = true;
            for (int round = 0; busy && round < 30; round++) {
                Thread.sleep(1000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                busy = screen instanceof SplashScreen;
                Intent service;
                while ((service = host.getNextStartedService()) != null) {
                    Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                    Robolectric.buildService(type, service).create().startCommand(0, 1);
                    System.out.println("started " + type.getSimpleName() + (service.getAction() == null ? "" : " " + service.getAction()));
                    busy = true;
                }
                Intent next = host.getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    screen = Robolectric.buildActivity(type, next).setup().get();
                    System.out.println("started " + type.getSimpleName());
                    busy = true;
                }
            }
            View root = screen.getWindow().getDecorView();
            System.out.println("Screen shown: " + screen.getClass().getSimpleName());
            printTexts(root);
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file.getAbsolutePath());
        } finally {
            hub.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
