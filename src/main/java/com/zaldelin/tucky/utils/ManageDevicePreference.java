package com.zaldelin.tucky.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.zaldelin.tucky.models.Device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the Tuckys remembered in the "devices" preferences: a JSON array under "devices" whose
 * items hold identifier, userId and status.
 */
public class ManageDevicePreference {

    private static final String PREFS_NAME = "devices";
    private static final String KEY_DEVICES = "devices";

    /**
     * Never null. Nothing stored, or stored text that does not parse, gives an empty list.
     */
    public ArrayList<Device> getDevices(Activity activity) {
        ArrayList<Device> devices = new ArrayList<>();
        SharedPreferences preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        try {
            JSONArray array = new JSONArray(preferences.getString(KEY_DEVICES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                devices.add(new Device(item.getString("identifier"), item.getString("userId"), item.getInt("status")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return devices;
    }
}
