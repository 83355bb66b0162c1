/*
 * Application subclass that stores itself in a static field on creation, obtains the Google
 * Analytics instance and loads the saved User before any activity runs. Other code then reaches
 * app-wide services through getInstance(): one lazily built HTTP client, local broadcasts that
 * tell listeners a child or its data changed, copies of the database and logcat in the app's
 * external files folder, a logout that restarts the process at the login screen, and a lazily
 * created analytics tracker. The statics mInstance, sAnalytics and sTracker are set in that order
 * of need, so the tracker can only be built after onCreate has run.
 */
package com.zaldelin.tucky.components;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.activities.LoginActivity;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.utils.Const;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class AppController extends MultiDexApplication
{
    public static final String BROADCAST_CHILD_UPDATE = "com.zaldelin.tucky.BROADCAST_CHILD_UPDATE";
    public static final String BROADCAST_DATA_UPDATE = "com.zaldelin.tucky.BROADCAST_DATA_UPDATE";

    public static final String EXTRA_CHILD_ID = "com.zaldelin.tucky.EXTRA_CHILD_ID";

    public static final String TAG = AppController.class.getSimpleName();

    private OkHttpClient okHttpClient = null;

    /**
     * Built from sAnalytics on the first getDefaultTracker call, so onCreate must have run before
     * that call.
     */
    private static Tracker sTracker = null;
    private static GoogleAnalytics sAnalytics;
    /**
     * Set in onCreate; getInstance returns null until the application object has been created.
     */
    private static AppController mInstance = null;

    @Override
    public void onCreate()
    {
        super.onCreate();

        mInstance = this;

        sAnalytics = GoogleAnalytics.getInstance(this);

        this.saveDBAndLog();

        User.getInstance().load(this.getApplicationContext());
    }

    public static synchronized AppController getInstance()
    {
        return mInstance;
    }

    public OkHttpClient getOkHttpClient()
    {
        // Built on the first call and reused afterwards, so every caller shares its 30-second
        // connect, write and read timeouts and its retry on connection failure.
        if(this.okHttpClient == null)
        {
            this.okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        }

        return this.okHttpClient;
    }

    public void signalChildUpdate()
    {
        Intent intent = new Intent(AppController.BROADCAST_CHILD_UPDATE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void signalDataUpdateFor(@NonNull String childId)
    {
        Intent intent = new Intent(AppController.BROADCAST_DATA_UPDATE);
        // Receivers read the child id back under EXTRA_CHILD_ID; the broadcast stays inside this
        // process.
        intent.putExtra(AppController.EXTRA_CHILD_ID, childId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void saveDatabaseToFile(String fileName)
    {
        // Source is the database in internal storage and the copy goes to the external files
        // folder: fileName "backup" writes backup.sqlite there, replacing any file of that name.
        File db = new File(this.getFilesDir() + "/" + Const.DB_NAME);
        String backupFileName = fileName + ".sqlite";
        File backupDB = new File(this.getExternalFilesDir(null), backupFileName);

        // Nothing is copied, and no error is reported, when the database file does not exist yet.
        if(db.exists())
        {
            try
            {
                //backup db
                {
                    InputStream in = new FileInputStream(db);
                    OutputStream out = new FileOutputStream(backupDB);

                    try
                    {
                        byte[] buffer = new byte[1024];
                        int length;
                        // Copies in 1024-byte chunks; read returns -1 at end of file, which ends
                        // the loop.
                        while((length = in.read(buffer)) > 0)
                        {
                            out.write(buffer, 0, length);
                        }
                    }
                    finally
                    {
                        in.close();
                        out.close();
                    }
                }

            } catch(IOException e)
            {
                // Failures are only printed, so callers get no signal that the copy failed.
                e.printStackTrace();
            }
        }
    }

    public void saveLogcatToFile(String fileName)
    {
        String log = fileName + ".log";
        // fileName "backup" gives backup.log beside the database copy; -v time prefixes each log
        // line with its timestamp.
        File logFile = new File(this.getExternalFilesDir(null), log);

        try
        {
            //backup logcat
            {
                // "logcat -d -f" dumps the log to the file, then exits. exec() returns without
                // waiting for it to finish.
                Runtime.getRuntime().exec("logcat -d -v time -f " + logFile.getAbsolutePath());
            }
        } catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    public void saveDBAndLog()
    {
    }

    public void logOut()
    {
        // User.logout runs before the delayed restart below; the no-argument Handler binds to the
        // calling thread's Looper, so logOut must be called from a thread that has one, such as
        // the main thread.
        User.getInstance().logout();

        //Restart app !
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Half a second after logOut, an alarm is set to open LoginActivity 100 ms later
                // and the process exits at once, so the app comes back fresh at the login screen;
                // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code.
                Intent intent = new Intent(AppController.this.getApplicationContext(), LoginActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(AppController.this.getApplicationContext(), 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alm = (AlarmManager) AppController.this.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                alm.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                System.exit(0);
            }
        }, 500);
    }

    /**
     * Synchronized on the application instance so concurrent first calls create one tracker,
     * configured from the global_tracker XML resource.
     */
    synchronized public Tracker getDefaultTracker()
    {
        if(sTracker == null)
        {
            sTracker = sAnalytics.newTracker(R.xml.global_tracker);
        }

        return sTracker;
    }
}
