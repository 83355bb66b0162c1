/*
 * Entry screen that starts BluetoothService immediately and holds a partial wake lock for the
 * splash time. A background thread waits out the splash time and then routes the user. Users who
 * are not logged in go to LoginActivity. Logged-in users start the provider scheduler and a full
 * provider refresh, then go to HomeActivity.
 */
package com.zaldelin.tucky.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.providers.ProviderService;
import com.zaldelin.tucky.providers.ProviderUtils;
import com.zaldelin.tucky.services.BluetoothService;
import com.zaldelin.tucky.utils.ManageUserPreference;

public class SplashScreen extends AppCompatActivity {
    /**
     * The wait loop only reads this flag. Setting it to false ends the wait at the next 100 ms
     * check.
     */
    protected boolean _active = true;
    protected int _splashTime = 1000; // time to display the splash screen in ms
    public static final String TAG = "SplashScreen";

    // Variables
    private ManageUserPreference shared = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splach_screen);

        Intent i = new Intent(getBaseContext(), BluetoothService.class);
        startService(i);

        // thread for displaying the SplashScreen
        Thread splashTread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                    // Sleeps in 100 ms steps and counts them only while _active is true. With
                    // _splashTime at 1000 that is ten sleeps, about one second.
                    while (_active && (waited < _splashTime)) {
                        sleep(100);
                        if (_active) {
                            waited += 100;
                        }
                    }
                } catch (Exception e) {
                    // an interrupted wait ends the splash screen early
                } finally {
                    // Routing sits in finally, so it also runs if the sleep is interrupted and the
                    // wait ends early.
                    if (!User.getInstance().isLogged())
                    {
                        Intent loginIntent = new Intent(SplashScreen.this, LoginActivity.class);
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(loginIntent);
                        overridePendingTransition(0,0);
                    }
                    else
                    {
                        // The scheduler is started and the refresh is requested before home opens,
                        // so data loading begins during the transition.
                        ProviderUtils.startProviderScheduler(SplashScreen.this);

                        Intent startProviderService = new Intent(SplashScreen.this, ProviderService.class);
                        startProviderService.setAction(ProviderService.ACTION_REQUEST_ALL);
                        startService(startProviderService);

                        Intent homeIntent = new Intent(SplashScreen.this, HomeActivity.class);
                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(homeIntent);
                        overridePendingTransition(0,0);
                    }
                }
            }
        };
        splashTread.start();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off. It is held for the
        // splash time, then released by itself.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TuckyWakelock");
        wakeLock.acquire(_splashTime);
    }

    @Override
    public void finish()
    {
        // Suppresses the closing animation every time this screen finishes, matching the zero
        // transitions used when it starts the next screen.
        super.finish();
        overridePendingTransition(0, 0);
    }
}
