package com.zaldelin.tucky.providers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Hub address and the periodic full refresh that runs while a user is signed in.
 */
public class ProviderUtils {

    /**
     * Base URL of the hub. The "tucky.hub.url" system property names another one, such as a local
     * stand-in; without it, the real hub is used.
     */
    public static String getHubUrl() {
        return System.getProperty("tucky.hub.url", "https://www.hubnumerique.fr/hub/v2");
    }

    /**
     * Repeats ProviderService ACTION_REQUEST_ALL every 15 minutes. Starting again replaces the
     * earlier schedule, because the same pending intent is used.
     */
    public static void startProviderScheduler(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, getSchedulerIntent(context));
    }

    public static void stopProviderScheduler(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getSchedulerIntent(context));
    }

    private static PendingIntent getSchedulerIntent(Context context) {
        Intent intent = new Intent(context, ProviderService.class);
        intent.setAction(ProviderService.ACTION_REQUEST_ALL);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
