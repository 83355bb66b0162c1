/*
 * Decides how a user enters the app: signing in through an external login page, or entering guest
 * mode. Tapping connect asks AuthProvider for a login URI and opens it in another app. The sign-in
 * result comes back to onNewIntent, which starts a full ProviderService refresh and opens the
 * startup tutorial. Guest mode logs in a guest user, loads guest data and opens the home screen. A
 * spinner replaces both button layouts while a request is pending.
 */
package com.zaldelin.tucky.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.providers.AuthProvider;
import com.zaldelin.tucky.providers.OnAnalyseRedirectUriListener;
import com.zaldelin.tucky.providers.OnGetLoginUriListener;
import com.zaldelin.tucky.providers.ProviderService;
import com.zaldelin.tucky.utils.GaTracker;
import com.zaldelin.tucky.utils.GuestMode;

public class LoginActivity extends AppCompatActivity {

    private static String TAG = "LoginActivity";

    // UI
    private ProgressBar spinner = null;
    /**
     * The two buttons and their layouts are only shown or hidden through showSpinner and
     * hideSpinner, which swap them with the spinner.
     */
    private Button connectButton = null;
    private Button demoButton = null;
    private View connectLayout = null;
    private View demoLayout = null;

    //variables
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        spinner = (ProgressBar) findViewById(R.id.ui_start_spinner);

        connectLayout = findViewById(R.id.ui_start_layout_connect);
        connectButton = (Button) findViewById(R.id.ui_start_btn_connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        demoLayout = findViewById(R.id.ui_start_layout_demo);
        demoButton = (Button) findViewById(R.id.ui_start_btn_demo);
        demoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guest();
            }
        });

        // Creating the Handler in onCreate binds it to the main thread, so the runnables that the
        // login and guest flows post run there.
        handler = new Handler();

        GaTracker.getInstance().setUserId();
        // This logout runs every time the screen is created, and it runs before any redirect in
        // the starting intent is analysed below.
        User.getInstance().logout();
        // A redirect that recreated this screen arrives in the starting intent.
        if (getIntent().getData() != null) {
            onNewIntent(getIntent());
        }
    }

    /**
     * Shows the spinner, then waits for AuthProvider's callback. On failure the buttons return and
     * an error popup appears. On success the login URI opens in another app and the buttons return
     * after a delay.
     */
    public void login() {
        showSpinner();
        AuthProvider.getLoginUri(new OnGetLoginUriListener() {
            @Override
            public void onFailure() {
                // hideSpinner switches to the UI thread by itself. The popup is posted through the
                // handler so that the dialog is built on the main thread.
                hideSpinner();
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        showPopup(getResources().getString(R.string.cloud_error_content), getResources().getString(R.string.cloud_error_title));
                    }
                });
            }

            @Override
            public void onSuccess(final Uri uri) {
                Log.i(TAG, "Login uri: " + uri);
                openLoginUri(uri);
                // Waits 1000 ms after the browser is launched before the buttons reappear, so that
                // a user who comes back without signing in can try again.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        hideSpinner();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Keeps the spinner visible for 300 ms before switching to guest mode. hideSpinner is never
     * called on this path because showHome clears the task.
     */
    public void guest() {
        showSpinner();
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                // Guest login happens before the guest data is loaded, and both happen before the
                // home screen is opened.
                User.getInstance().loginGuest();
                GuestMode.loadData(getApplicationContext());
                showHome();
            }
        }, 300);
    }

    private void openLoginUri(Uri uri) {
        // With ACTION_VIEW, the system chooses which installed app handles the login URI.
        startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
        overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
    }

    /**
     * The sign-in redirect arrives here as a new intent, or from onCreate when it recreated this
     * screen. On success, a full provider refresh
     * starts and then the tutorial opens. Cancel and failure only log, and the screen is left as
     * it was.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        AuthProvider.analyseRedirectUri(intent.getData(), new OnAnalyseRedirectUriListener() {
            @Override
            public void onSuccess() {
                // The full provider refresh is requested before the tutorial starts, so the data
                // loads while the tutorial is on screen.
                Intent startProviderService = new Intent(LoginActivity.this, ProviderService.class);
                startProviderService.setAction(ProviderService.ACTION_REQUEST_ALL);
                startService(startProviderService);
                showTutorial();
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "analyseRedirectUri cancel");
            }

            @Override
            public void onFailure() {
                Log.w(TAG, "analyseRedirectUri failure");
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The whole task goes to the background and this activity is not finished, so Back cannot
        // drop the user below the login screen.
        moveTaskToBack(true);
    }

    private void showTutorial()
    {
        Intent loginIntent = new Intent(this, TutorialActivity.class);
        // NEW_TASK together with CLEAR_TASK removes this login screen and everything else in the
        // task, so Back from the tutorial cannot return here.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // When this extra is true, closing the tutorial opens the home screen, and Back on the
        // tutorial's first page is ignored.
        loginIntent.putExtra(TutorialActivity.EXTRA_STARTUP_TUTORIAL, true);
        startActivity(loginIntent);
    }

    private void showHome()
    {
        Intent loginIntent = new Intent(this, HomeActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
    }

    /**
     * The only button on the dialog dismisses it, and the login screen stays as it was behind it.
     */
    private void showPopup(String message, String title)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setNegativeButton(R.string.cloud_error_back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        builder.setMessage(message);
        builder.setTitle(title);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showSpinner()
    {
        // Wrapped in runOnUiThread because it may be called from AuthProvider callbacks as well as
        // from click handlers.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spinner.setVisibility(View.VISIBLE);
                spinner.setEnabled(true);
                // Both button layouts are hidden, so neither button can be tapped again while a
                // request is pending.
                connectLayout.setVisibility(View.GONE);
                demoLayout.setVisibility(View.GONE);
            }
        });
    }

    private void hideSpinner()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spinner.setVisibility(View.GONE);
                spinner.setEnabled(false);
                connectLayout.setVisibility(View.VISIBLE);
                demoLayout.setVisibility(View.VISIBLE);
            }
        });
    }
}
