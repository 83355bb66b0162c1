/*
 * Keeps the local child list and the hub's object list in step. mergeChildList first pushes local
 * children not yet sent, then pending deletions, and stops with false at the first failure. It
 * then fetches the hub's objects, keeps those whose box number is "child", and adds local records
 * for serial numbers only on the hub and removes local children missing there. All requests use
 * blocking execute, so these methods must run off the Android main thread. createChild and
 * deleteChild change the local row only after the hub has accepted the request.
 */
package com.zaldelin.tucky.providers;

import android.content.Context;
import android.util.Log;

import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildBattery;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.ChildPosition;
import com.zaldelin.tucky.models.User;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildProvider {

    private static final String TAG = ChildProvider.class.getSimpleName();

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Merge child list
     */
    static boolean mergeChildList (Context context) {
        // Prepare
        AppDatabase appDatabase = AppDatabase.getInstance(context);
        // Create new children
        for (Child child : appDatabase.childDao().getNotSent()) {
            // Unsent children are pushed first; the first failure ends the merge with false, so
            // the fetch and comparison below never run against a hub that is only partly updated.
            Log.d(TAG, "Create child " + child.getId() + "...");
            if (createChild(context, child)) {
                continue;
            }
            Log.d(TAG, "Failed");
            return false;
        }
        // Delete children
        for (Child child : appDatabase.childDao().getDeleted()) {
            // Pending deletions go next, under the same stop-at-first-failure rule.
            Log.d(TAG, "Delete child " + child.getId() + "...");
            if (deleteChild(context, child)) {
                continue;
            }
            Log.d(TAG, "Failed");
            return false;
        }
        // Get children list on API
        ArrayList<String> serialNumberDistant = new ArrayList<>();
        try {
            Request request = new Request.Builder()
                    .url(ProviderUtils.getHubUrl() + "/objects")
                    .header("Authorization", "Bearer " + User.getInstance().getToken())
                    .get().build();

            // Blocking call; it returns only when the hub has replied or the request has failed.
            Response response = AppController.getInstance().getOkHttpClient().newCall(request).execute();
            if (response.code() != 200) {
                throw new IOException(String.format(Locale.getDefault(), "[%d] %s", response.code(), response.body().string()));
            }

            JSONObject jsonObject = new JSONObject(response.body().string());
            JSONArray jsonArray = jsonObject.getJSONArray("results");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                // Objects of any other box number are ignored, so only children take part in the
                // comparison.
                if (!object.getString("boxNumber").equals("child")) {
                    continue;
                }
                serialNumberDistant.add(object.getString("serialNumber"));
            }
            // Check children list
            ArrayList<String> serialNumberLocal = new ArrayList<>();
            // The local list is read after the create and delete passes, so children sent just now
            // are included; for remote [A, B] and local [B, C], A is created locally, C is deleted
            // locally and B is left alone.
            for (Child child : AppDatabase.getInstance(context).childDao().getAll()) {
                serialNumberLocal.add(child.getId());
            }
            for (String serialNumber : serialNumberDistant) {
                if (!serialNumberLocal.contains(serialNumber)) {
                    Log.d(TAG, "Create child " + serialNumber + " locally...");
                    // Each child found only on the hub gets its own information, position and
                    // battery rows, all keyed by its serial number.
                    Child child = new Child(serialNumber, false, true);
                    ChildInformation childInformation = new ChildInformation(serialNumber);
                    ChildPosition childPosition = new ChildPosition(serialNumber);
                    ChildBattery childBattery = new ChildBattery(serialNumber);
                    appDatabase.childDao().save(child);
                    appDatabase.childInformationDao().save(childInformation);
                    appDatabase.childBatteryDao().save(childBattery);
                    appDatabase.childPositionDao().save(childPosition);

                    // Subscribing to a topic named after the serial number lets messages for this
                    // child reach the app, and the app controller is signalled after each added
                    // child.
                    FirebaseMessaging.getInstance().subscribeToTopic(serialNumber);
                    AppController.getInstance().signalChildUpdate();

                    DataProvider.getLastInformation(context, child);
                }
            }
            for (String serialNumber : serialNumberLocal) {
                if (!serialNumberDistant.contains(serialNumber)) {
                    Log.d(TAG, "Delete child " + serialNumber + " locally...");
                    // The stored row is looked up by serial number so that the full entity is
                    // passed to delete.
                    appDatabase.childDao().delete(appDatabase.childDao().get(serialNumber));
                    AppController.getInstance().signalChildUpdate();
                }
            }
            return true;
        }
        catch (JSONException | IOException e) {
            // Any HTTP or parsing error returns false; local rows added or deleted before the
            // error stay as they are.
            Log.w(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Create a new child
     */
    private static boolean createChild (Context context, Child child) {
        try {
            String data = new JSONObject()
                    .put("boxNumber", "child")
                    .put("serialNumber", child.getId())
                    .put("provider", "e-TakesCare")
                    .put("model", "Tucky")
                    .put("name", "Tucky")
                    .toString();
            Request request = new Request.Builder()
                    .url(ProviderUtils.getHubUrl() + "/objects")
                    .header("Authorization", "Bearer " + User.getInstance().getToken())
                    .post(RequestBody.create(JSON, data))
                    .build();

            Response response = AppController.getInstance().getOkHttpClient().newCall(request).execute();
            // 201 and 409 Conflict are both accepted, so a child the hub already knows is still
            // marked as sent.
            if (response.code() != 201 && response.code() != 409) {
                throw new IOException(String.format(Locale.getDefault(), "[%d] %s", response.code(), response.body().string()));
            }

            response.close();

            // Marked as sent only after the hub accepts it; a failure leaves the child among the
            // unsent ones, to be tried again on the next merge.
            child.setSent(true);
            AppDatabase.getInstance(context).childDao().update(child);

            // Pending data is pushed once the hub has accepted the child.
            DataProvider.sendData(context);

            return true;
        }
        catch (JSONException | IOException e) {
            Log.w(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Delete a child
     */
    private static boolean deleteChild (Context context, Child child) {
        try {
            // The object is addressed by its box number "child" and its serial number.
            String url = String.format("%s/objects/boxNumber/%s/serialNumber/%s", ProviderUtils.getHubUrl(), "child", child.getId());
            Request request = new Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer " + User.getInstance().getToken())
                    .delete()
                    .build();
            Response response = AppController.getInstance().getOkHttpClient().newCall(request).execute();
            // Only 204 counts as success; the local row is removed afterwards, so a failed
            // deletion stays in the deleted list for the next merge.
            if (response.code() != 204) {
                throw new IOException(String.format(Locale.getDefault(), "[%d] %s", response.code(), response.body().string()));
            }
            response.close();
            AppDatabase.getInstance(context).childDao().delete(child);
            return true;
        }
        catch (IOException e) {
            // Only I/O errors can occur here, because no JSON is built or parsed.
            Log.w(TAG, e.getMessage());
            return false;
        }
    }

}
