/*
 * Runs a token-based login through the hub and ends the session. getLoginUri creates a random
 * state and nonce, keeps the state in pendingState, posts the login parameters to the hub and
 * passes the URI from the Location header to the listener. analyseRedirectUri then reads the
 * redirect fragment, accepts it only if its state equals pendingState, stores the token and expiry
 * on the user and loads the user's information before reporting success. getLoginUri must
 * therefore be called before analyseRedirectUri, or every redirect fails. logout sends a DELETE
 * with the bearer token and only logs the outcome.
 */
package com.zaldelin.tucky.providers;

import android.net.Uri;
import android.util.Log;

import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.interfaces.UserProviderInformationCallback;
import com.zaldelin.tucky.models.User;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthProvider {

    private static final String TAG = AuthProvider.class.getSimpleName();

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One shared secure generator supplies both the state and the nonce values.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Holds the state of the latest login request until a matching redirect consumes it; volatile
     * because it is written by the caller of getLoginUri and read by whichever thread runs
     * analyseRedirectUri, and each new login request overwrites it, so only the most recent
     * request's redirect can match.
     */
    private static volatile String pendingState;

    /**
     * Turns 16 random bytes into a 32-character lowercase hex string; masking with 0xff turns a
     * negative byte such as -1 into 255, so it prints as "ff" and not as a sign-extended value.
     */
    private static String randomValue () {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Get Login URI
     */
    public static void getLoginUri (final OnGetLoginUriListener listener) {
        JSONObject data = new JSONObject();
        try {
            String state = randomValue();
            // Stored before the request is sent so that the later redirect can be checked against
            // it.
            pendingState = state;
            data.put("client_id", "YOUR_CLIENT_ID");
            data.put("redirect_uri", "tucky://redirectApp");
            data.put("scope", "identity:read devices:constructor:e-TakesCare:read devices:constructor:e-TakesCare:write data:constructor:e-TakesCare:read data:constructor:e-TakesCare:write");
            // The token type asks for the access token in the redirect fragment, which is where
            // analyseRedirectUri looks for it.
            data.put("response_type", "token");
            data.put("state", state);
            data.put("nonce", randomValue());
        }
        catch (JSONException jsonException) {
            Log.w(TAG, jsonException.getMessage());
            listener.onFailure();
        }
        Request request = new Request.Builder()
                .url(ProviderUtils.getHubUrl() + "/oauth/redirect-uri")
                .post(RequestBody.create(JSON, data.toString())).build();

        AppController.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure (Call call, IOException e) {
                Log.w(TAG, e.getMessage());
                listener.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only 201 counts as success; the callback runs on an OkHttp worker thread, so the
                // listener is called there too.
                if (response.code() == 201) {
                    response.close();
                    listener.onSuccess(Uri.parse(response.header("Location")));
                }
                else {
                    Log.w(TAG, String.format(Locale.getDefault(), "[%d] %s", response.code(), response.body().string()));
                    listener.onFailure();
                }
            }
        });
    }

    /**
     * Analyse redirect URI
     */
    public static void analyseRedirectUri (Uri redirectUri, final OnAnalyseRedirectUriListener listener) {
        if (redirectUri != null) {
            Map<String, String> response = new HashMap<>();
            String fragment = redirectUri.getFragment();
            if (fragment != null) {
                String[] parts = fragment.split("&");
                String[] keyValue;
                for (String part : parts) {
                    // A limit of 2 keeps any '=' inside a value, so "a=b=c" gives key "a" and
                    // value "b=c", and a part with no '=' maps to an empty string.
                    keyValue = part.split("=", 2);
                    response.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
                }
                String expectedState = pendingState;
                // No pending login or a different state fails without touching pendingState, so a
                // later correct redirect can still succeed.
                if (expectedState == null || !expectedState.equals(response.get("state"))) {
                    listener.onFailure();
                    return;
                }
                // Cleared once matched so the same redirect cannot be accepted twice.
                pendingState = null;
                String accessToken = response.get("access_token");
                // An error redirect carries the state but neither a token nor an expiry.
                if (accessToken == null || response.get("expires_in") == null) {
                    listener.onFailure();
                    return;
                }
                // expires_in is in seconds; for example 3600 gives an expiry 3,600,000 ms after
                // now.
                Date expirationDate = new Date(System.currentTimeMillis() + (Long.parseLong(response.get("expires_in")) * 1000L));
                User.getInstance().login(accessToken, expirationDate);
                // The user information is fetched on a new thread, so on this path the listener is
                // called from that thread, not from the caller's.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UserProvider.getInformation(new UserProviderInformationCallback() {
                            @Override
                            public void onSuccess() {
                                listener.onSuccess();
                            }

                            @Override
                            public void onFailed() {
                                listener.onFailure();
                            }
                        });
                    }
                }).start();
            }
            else if (redirectUri.getQueryParameter("state") != null) {
                // Cancelled
                listener.onCancel();
            }
            else {
                // Reached when the redirect has neither a fragment nor a state query parameter.
                listener.onFailure();
            }
        }
        else {
            listener.onFailure();
        }
    }

    /**
     * Logout
     */
    public static void logout (String token) {
        // Nothing is reported back to the caller; a failed or unexpected response is only logged.
        Request request = new Request.Builder()
                .url(ProviderUtils.getHubUrl() + "/oauth/logout")
                .header("Authorization", "Bearer " + token)
                .delete().build();

        AppController.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure (Call call, IOException e) {
                Log.w(TAG, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 204 is the expected reply; any other code logs its body.
                if (response.code() != 204) {
                    Log.w(TAG, String.format(Locale.getDefault(), "[%d] %s", response.code(), response.body().string()));
                }
                response.close();
            }
        });
    }

}
