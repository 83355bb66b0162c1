/*
 * Shows the current user's email, names and the app version, and links to account and app actions.
 * Web pages open in a Custom Tab when an installed browser supports that service; otherwise they
 * open in a plain browser. On Android O and later the alert sound is changed in the system
 * notification channel settings. On older versions a ringtone picker opens, and its result is
 * stored in the "USER" shared preferences under "ringtone".
 */
package com.zaldelin.tucky.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.utils.GaTracker;
import com.zaldelin.tucky.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Tools tools = new Tools();
        tools.setupActrionBar(this, getResources().getString(R.string.user_setting_title), true);

        // User fields are read only here in onCreate and are not refreshed in onResume.
        User user = User.getInstance();

        ((TextView) findViewById(R.id.ui_settings_email)).setText(user.getEmail());
        ((TextView) findViewById(R.id.ui_settings_first_name)).setText(user.getFirstname());
        ((TextView) findViewById(R.id.ui_settings_last_name)).setText(user.getLastname());
        ((TextView) findViewById(R.id.ui_settings_version)).setText(getAppVersionName());

        //LOGOUT
        Button logoutBtn = (Button) findViewById(R.id.ui_settings_btn_logout);
        // Guests see a quit-guest-mode label and signed-in users see a logout label, but both run
        // the same logout action.
        logoutBtn.setText(User.getInstance().isGuest() ? getString(R.string.user_settings_btn_quit_guest_mode) : getString(R.string.user_settings_btn_logout));
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout is handed to AppController, and this screen does not finish itself here.
                AppController.getInstance().logOut();
            }
        });

        findViewById(R.id.ui_settings_term_of_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fixed legal URL goes through showWebPage, so it may open in a Custom Tab.
                showWebPage("http://www.app-vendor.example/legal");
            }
        });



        //select alert ringtone
        findViewById(R.id.ui_settings_btn_ringtone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    // Opens the settings for the channel with this id. On O and later the sound
                    // belongs to the channel, so the "ringtone" preference is not read in this
                    // branch.
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "alerts_notification_channel");
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                }
                else
                {
                    // If nothing has been saved yet, the system default ringtone URI string is
                    // offered as the current choice.
                    String savedRingtone = getSharedPreferences("USER", Context.MODE_PRIVATE).getString("ringtone", Settings.System.DEFAULT_RINGTONE_URI.toString());

                    final Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                    // Because silent is allowed, the picker can return a null URI, which
                    // onActivityResult stores as an empty string.
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString((R.string.user_settings_btn_change_ringtone)));
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(savedRingtone));
                    // Request code 5 must match the check in onActivityResult, or the picked
                    // ringtone is never saved.
                    startActivityForResult(ringtoneIntent,5);
                }
            }
        });

        //update tucky configuration
        findViewById(R.id.ui_settings_btn_udpate_tucky).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(SettingActivity.this, UpdateTuckyActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
            }
        });

        //tutorials
        findViewById(R.id.ui_settings_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(SettingActivity.this, TutorialActivity.class);
                intent.putExtra(TutorialActivity.EXTRA_STARTUP_TUTORIAL, false);
                startActivity(intent);
                overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
            }
        });

        //help
        findViewById(R.id.ui_settings_btn_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showWebPage(getResources().getString(R.string.link_web_site_help));
            }
        });


    }


    @Override
    protected void onResume() {
        super.onResume();

        GaTracker.getInstance().setScreen("settings");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result other than RESULT_OK is ignored, so cancelling the picker keeps the stored
        // ringtone unchanged.
        if(resultCode == RESULT_OK)
        {
            if(requestCode == 5)
            {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // If the user picks Silent, uri is null and "" is stored. If the user picks a
                // sound, its URI string is stored.
                String ringtone  = (uri != null) ? uri.toString() : "";
                SharedPreferences.Editor editor = getSharedPreferences("USER", Context.MODE_PRIVATE).edit();
                editor.putString("ringtone", ringtone);
                editor.apply();
            }
        }
    }

    /**
     * Returns the versionName from the package manager, or an empty string if the lookup throws
     * NameNotFoundException.
     */
    private String getAppVersionName()
    {
        try
        {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * If no installed browser offers the Custom Tabs service, the page opens as a plain VIEW
     * intent with the app's animations; otherwise it opens as a Custom Tab without them.
     */
    private void showWebPage(String webPage)
    {
        Uri uri = Uri.parse(webPage);
        if(getCustomTabsPackages().isEmpty())
        {
            startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
            overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
        }
        else
        {
            final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(this, uri);
        }
    }

    /**
     * Finds every activity that can view an http URL, then keeps only those whose package also
     * resolves the Custom Tabs service action. The URL is only a probe to find browsers and is
     * never opened.
     */
    public  ArrayList getCustomTabsPackages()
    {
        PackageManager pm = getPackageManager();
        // Get default VIEW intent handler.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

        // Get all apps that can handle VIEW intents.
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);
        // This raw list holds ResolveInfo entries, not package-name strings, and callers only
        // check whether it is empty.
        ArrayList packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            // A package is kept only if it can view http URLs and also resolves this service
            // action.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info);
            }
        }
        return packagesSupportingCustomTabs;
    }
}
