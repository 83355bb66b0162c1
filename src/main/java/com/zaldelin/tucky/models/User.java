/*
 * Keeps the signed-in account as one shared in-memory object mirrored to the private "USER"
 * preferences file. load must run first because it supplies the Context that save, getRingtoneUri
 * and clearData use. login and logout both pass through clearData, which empties the account
 * fields, saves them, and then dissociates, unsubscribes and deletes the children returned by
 * ChildDao.getAll. isLogged treats a nonempty, unexpired token as signed in and runs a full logout
 * as soon as it finds the token expired. The guest flag is held only in memory and is never
 * written to preferences.
 */
package com.zaldelin.tucky.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.dao.ChildDao;
import com.zaldelin.tucky.models.dao.ChildInformationDao;
import com.zaldelin.tucky.providers.AuthProvider;
import com.zaldelin.tucky.providers.ProviderUtils;
import com.zaldelin.tucky.services.BluetoothService;
import com.zaldelin.tucky.utils.GaTracker;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Date;

public class User {

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static User mInstance;

    private final static String PREFS_USER = "USER";
    private final static String PREFS_USER_EMAIL = "USER_EMAIL";
    private final static String PREFS_USER_FIRSTNAME = "USER_FIRSTNAME";
    private final static String PREFS_USER_LASTNAME = "USER_LASTNAME";
    private final static String PREFS_USER_IS_LOGIN = "USER_IS_LOGIN";
    private final static String PREFS_USER_TOKEN = "USER_TOKEN";
    private final static String PREFS_USER_TOKEN_EXPIRATION_DATE = "USER_TOKEN_EXPIRATION_DATE";
    /**
     * Only read, by getRingtoneUri; nothing in this class writes it.
     */
    private final static String PREFS_USER_RINGTONE = "ringtone";

    /**
     * Null until load is called, so save, getRingtoneUri and clearData need load to have run
     * first.
     */
    private Context mContext;

    private String email = "";

    private String firstname = "";

    private String lastname = "";

    private boolean isLogin = false;

    private String token = "";
    /**
     * Epoch zero marks "no token"; load returns it when nothing is stored and clearData resets to
     * it.
     */
    private Date tokenExpiration = new Date(0);

    /**
     * Not part of save, so a new process always starts with guest false.
     */
    private boolean guest = false;

    private User(){}

    /**
     * Every key falls back to an empty string, false or zero, so a fresh install loads as signed
     * out.
     */
    public void load(Context context) {
        mContext = context;

        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);

        email = preferences.getString(PREFS_USER_EMAIL, "");
        firstname = preferences.getString(PREFS_USER_FIRSTNAME, "");
        lastname = preferences.getString(PREFS_USER_LASTNAME, "");
        isLogin = preferences.getBoolean(PREFS_USER_IS_LOGIN, false);
        token = preferences.getString(PREFS_USER_TOKEN, "");
        tokenExpiration = new Date(preferences.getLong(PREFS_USER_TOKEN_EXPIRATION_DATE, 0));
    }

    public void save() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE).edit();

        editor.putString(PREFS_USER_EMAIL, email);
        editor.putString(PREFS_USER_FIRSTNAME, firstname);
        editor.putString(PREFS_USER_LASTNAME, lastname);
        editor.putBoolean(PREFS_USER_IS_LOGIN, isLogin);
        editor.putString(PREFS_USER_TOKEN, token);
        editor.putLong(PREFS_USER_TOKEN_EXPIRATION_DATE, tokenExpiration.getTime());

        // apply writes to disk asynchronously, but later reads through the same preferences
        // already see the new values.
        editor.apply();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public Uri getRingtoneUri() {

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
        // When no ringtone has been stored, the system default ringtone URI is returned.
        return Uri.parse(prefs.getString(PREFS_USER_RINGTONE, Settings.System.DEFAULT_RINGTONE_URI.toString()));
    }

    /**
     * Calling this can have side effects: an expired token triggers logout, which stops the
     * scheduler, notifies AuthProvider and deletes children.
     */
    public boolean isLogged() {
        if(token.equals("")) {
            return false;
        }
        else if(tokenExpiration.before(new Date())) {
            logout();
            return false;
        }
        else {
            return true;
        }
    }

    public boolean isGuest() {
        return guest;
    }

    public String getToken() {
        return token;
    }

    public void login(String token, Date expiration) {

        // The scheduler is started before the old data is wiped and the new token is stored.
        ProviderUtils.startProviderScheduler(AppController.getInstance().getApplicationContext());

        // Clears the previous session first, so the new token is saved with empty name and email
        // fields.
        clearData();
        this.token = token;
        this.tokenExpiration = expiration;

        save();
    }

    /**
     * The token stays empty, so isLogged reports false while guest is true.
     */
    public void loginGuest() {
        clearData();

        guest = true;

        firstname = "Demo";
        lastname = "Demo";

        GaTracker.getInstance().setUserId();
    }

    /**
     * AuthProvider receives the token before clearData erases it; in the reverse order it would
     * get an empty string.
     */
    public void logout() {

        ProviderUtils.stopProviderScheduler(AppController.getInstance().getApplicationContext());

        AuthProvider.logout(token);
        clearData();
    }

    /**
     * Saves the emptied fields, then resets guest, then removes each child that getAll returns.
     */
    private void clearData() {
        email = "";
        firstname = "";
        lastname = "";
        token = "";
        tokenExpiration = new Date(0);

        save();

        guest = false;

        ChildDao childDao = AppDatabase.getInstance(mContext).childDao();
        ChildInformationDao childInformationDao = AppDatabase.getInstance(mContext).childInformationDao();

        for(Child child : childDao.getAll()) {
            // Dissociate the Tucky if the child is associated to one
            ChildInformation childInformation = childInformationDao.get(child.getId());

            // An empty associated address means no device is linked, so only linked children are
            // dissociated over Bluetooth.
            if(!childInformation.getAssociateTuckyAddress().equals("")) {
                BluetoothService.getInstance().dissociate(child);
            }

            // Unsubscribe child for notifications
            FirebaseMessaging.getInstance().unsubscribeFromTopic(child.getId());

            // Delete child
            childDao.delete(child);
        }
    }

    /**
     * synchronized so two threads calling it for the first time cannot create two instances.
     */
    public static synchronized User getInstance() {
        if (mInstance == null) {
            mInstance = new User();
        }

        return mInstance;
    }
}
