package com.zaldelin.tucky.providers;

import android.util.Log;

import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.interfaces.UserProviderInformationCallback;
import com.zaldelin.tucky.models.User;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the signed-in account from the hub.
 */
public class UserProvider {

    private static final String TAG = UserProvider.class.getSimpleName();

    /**
     * Reads the account's e-mail, first and last name into User and saves them. The request runs
     * on the calling thread, so call it off the main thread.
     */
    public static void getInformation (UserProviderInformationCallback callback) {
        try {
            Request request = new Request.Builder()
                    .url(ProviderUtils.getHubUrl() + "/identity")
                    .header("Authorization", "Bearer " + User.getInstance().getToken())
                    .get().build();

            Response response = AppController.getInstance().getOkHttpClient().newCall(request).execute();
            if (response.code() != 200) {
                throw new IOException(String.format(Locale.getDefault(), "[%d] %s", response.code(), response.body().string()));
            }

            JSONObject identity = new JSONObject(response.body().string());
            User user = User.getInstance();
            user.setEmail(identity.getString("email"));
            user.setFirstname(identity.getString("firstname"));
            user.setLastname(identity.getString("lastname"));
            user.save();
        }
        catch (JSONException | IOException e) {
            Log.w(TAG, e.getMessage());
            callback.onFailed();
            return;
        }
        callback.onSuccess();
    }

}
