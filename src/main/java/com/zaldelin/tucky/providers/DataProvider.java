/*
 * Moves the children's data between the local Room database and the hub over HTTP. The send paths
 * pull unsent rows from the DAOs, post each through send, and mark it with onSent only after a
 * 201. The read paths build a URL with dataUrl and fetch a results array through read. They turn
 * each element into a model, save it, then call signalDataUpdateFor for the child. Every request
 * carries the current user's bearer token. The public and package-level methods log network and
 * JSON failures rather than passing them on.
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
import com.zaldelin.tucky.models.Day;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.models.event.Alert;
import com.zaldelin.tucky.models.event.Comment;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.models.event.Temperature;
import com.zaldelin.tucky.utils.DateUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the children's data to the hub and reads it back. Each row is posted as its toJson; a
 * read answers {"results":[{"eventDate":..., "value":...}]} for one code of one child, which the
 * models decode. Every request runs on the calling thread.
 */
public class DataProvider {

    private static final String TAG = DataProvider.class.getSimpleName();

    /**
     * Content type of every post body; send pairs it with the row's JSON text.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Recent data covers the last 15 minutes and the next 5, the window of the temperature DAO's
     * recent reading.
     */
    private static final long RECENT_BEFORE = 15 * 60 * 1000L;
    private static final long RECENT_AFTER = 5 * 60 * 1000L;

    /**
     * Posts every unsent temperature, comment and connection, then each child's unsent
     * information, battery and position. A row the hub refuses stays unsent for the next call; an
     * unreachable hub stops the whole pass.
     */
    public static void sendData (Context context) {
        AppDatabase database = AppDatabase.getInstance(context);
        try {
            // Events go first and per-child state afterwards; since one IOException ends the loop,
            // rows later in this order wait for the next call when the hub drops mid-pass.
            for (Temperature temperature : database.temperatureDao().getNoSent()) {
                if (send(temperature.toJson())) {
                    temperature.onSent(context);
                }
            }
            for (Comment comment : database.commentDao().getNoSent()) {
                if (send(comment.toJson())) {
                    comment.onSent(context);
                }
            }
            for (Connection connection : database.connectionDao().getNoSent()) {
                if (send(connection.toJson())) {
                    connection.onSent(context);
                }
            }
            for (Child child : database.childDao().getAll()) {
                ChildInformation childInformation = database.childInformationDao().get(child.getId());
                // The isSent check comes first, so an already sent row costs no request; onSent
                // runs only after send reports success.
                if (!childInformation.isSent() && send(childInformation.toJson())) {
                    childInformation.onSent(context);
                }
                ChildBattery childBattery = database.childBatteryDao().get(child.getId());
                if (!childBattery.isSent() && send(childBattery.toJson())) {
                    childBattery.onSent(context);
                }
                ChildPosition childPosition = database.childPositionDao().get(child.getId());
                if (!childPosition.isSent() && send(childPosition.toJson())) {
                    childPosition.onSent(context);
                }
            }
        }
        catch (JSONException | IOException e) {
            // Rows already marked through onSent before the failure stay marked; the rest remain
            // unsent.
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Posts every unsent alert.
     */
    public static void sendAlerts (Context context) {
        try {
            for (Alert alert : AppDatabase.getInstance(context).alertDao().getNoSent()) {
                if (send(alert.toJson())) {
                    alert.onSent(context);
                }
            }
        }
        catch (JSONException | IOException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Reads the child's latest information, battery, position, temperature and connection. The
     * information, battery and position change only when the hub holds a newer one.
     */
    public static void getLastInformation (Context context, Child child) {
        AppDatabase database = AppDatabase.getInstance(context);
        String childId = child.getId();
        try {
            ChildInformation childInformation = database.childInformationDao().get(childId);
            // Each element of the /last answer is applied to the stored object in turn, and the
            // object is saved even when the array is empty.
            JSONArray results = getLast(childId, "data");
            for (int i = 0; i < results.length(); i++) {
                childInformation.setFromRemote(results.getJSONObject(i));
            }
            database.childInformationDao().save(childInformation);

            ChildBattery childBattery = database.childBatteryDao().get(childId);
            results = getLast(childId, "battery");
            for (int i = 0; i < results.length(); i++) {
                childBattery.setFromRemote(results.getJSONObject(i));
            }
            database.childBatteryDao().save(childBattery);

            ChildPosition childPosition = database.childPositionDao().get(childId);
            results = getLast(childId, "state");
            for (int i = 0; i < results.length(); i++) {
                childPosition.setFromRemote(results.getJSONObject(i));
            }
            database.childPositionDao().save(childPosition);

            // Temperatures and connections are built as new objects from each element and stored
            // through the DAOs' REPLACE inserts.
            results = getLast(childId, "temperature");
            for (int i = 0; i < results.length(); i++) {
                database.temperatureDao().save(Temperature.newFromRemote(childId, results.getJSONObject(i)));
            }
            results = getLast(childId, "connection");
            for (int i = 0; i < results.length(); i++) {
                database.connectionDao().save(Connection.newFromRemote(childId, results.getJSONObject(i)));
            }

            // Runs only when every read and save above succeeded; a failure jumps to the catch
            // without signalling.
            AppController.getInstance().signalDataUpdateFor(childId);
        }
        catch (JSONException | IOException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Reads the child's events of the last minutes, then its latest information.
     */
    static void getRecentData (Context context, Child child) {
        // Example: at now = 1,000,000,000 ms the window runs from 999,100,000 to 1,000,300,000 ms,
        // that is 900,000 ms back and 300,000 ms ahead.
        long now = System.currentTimeMillis();
        getEvents(context, child.getId(), new Date(now - RECENT_BEFORE), new Date(now + RECENT_AFTER));
        // Runs whether or not getEvents succeeded, since getEvents reports failure only through
        // its return value, which is not checked here.
        getLastInformation(context, child);
    }

    /**
     * Reads and stores the temperatures, comments and connections of one day. Returns false, with
     * nothing stored, when the hub can't be read.
     */
    static boolean getDay (Context context, Day day) {
        return getEvents(context, day.getChildId(), day.getStartDate(), day.getEndDate());
    }

    private static boolean getEvents (Context context, String childId, Date from, Date to) {
        AppDatabase database = AppDatabase.getInstance(context);
        try {
            // All three arrays are fetched before anything is saved, so a failed read leaves the
            // database untouched; a JSONException inside the save loops can still leave earlier
            // saves in place.
            JSONArray temperatures = getBetween(childId, "temperature", from, to);
            JSONArray comments = getBetween(childId, "comment", from, to);
            JSONArray connections = getBetween(childId, "connection", from, to);

            for (int i = 0; i < temperatures.length(); i++) {
                database.temperatureDao().save(Temperature.newFromRemote(childId, temperatures.getJSONObject(i)));
            }
            for (int i = 0; i < comments.length(); i++) {
                database.commentDao().save(Comment.newFromRemote(childId, comments.getJSONObject(i)));
            }
            for (int i = 0; i < connections.length(); i++) {
                database.connectionDao().save(Connection.newFromRemote(childId, connections.getJSONObject(i)));
            }

            AppController.getInstance().signalDataUpdateFor(childId);
            return true;
        }
        catch (JSONException | IOException e) {
            Log.w(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Posts one row. Returns true when the hub has stored it (201).
     */
    private static boolean send (JSONObject data) throws IOException {
        // Posts to the hub's /data endpoint with the current user's token as a bearer header.
        Request request = new Request.Builder()
                .url(ProviderUtils.getHubUrl() + "/data")
                .header("Authorization", "Bearer " + User.getInstance().getToken())
                .post(RequestBody.create(JSON, data.toString()))
                .build();

        // execute blocks until the hub answers; a network failure throws IOException, which ends
        // the caller's whole sending loop.
        Response response = AppController.getInstance().getOkHttpClient().newCall(request).execute();
        try {
            // Any status other than 201, including other 2xx codes, counts as refused: the body is
            // logged and the row stays unsent.
            if (response.code() != 201) {
                Log.w(TAG, String.format(Locale.getDefault(), "[%d] %s", response.code(), response.body().string()));
                return false;
            }
            return true;
        }
        finally {
            // Closing the response in finally releases its connection on both return paths.
            response.close();
        }
    }

    private static JSONArray getLast (String childId, String code) throws IOException, JSONException {
        return read(HttpUrl.parse(dataUrl(childId, code) + "/last"));
    }

    private static JSONArray getBetween (String childId, String code, Date from, Date to) throws IOException, JSONException {
        // startDate and endDate are passed as ISO strings from DateUtil, and HttpUrl encodes them
        // as query parameters.
        return read(HttpUrl.parse(dataUrl(childId, code)).newBuilder()
                .addQueryParameter("startDate", DateUtil.dateToIsoString(from))
                .addQueryParameter("endDate", DateUtil.dateToIsoString(to))
                .build());
    }

    private static String dataUrl (String childId, String code) {
        // Example: for childId c1 and code battery, the path is the hub URL followed by
        // /data/boxNumber/child/serialNumber/c1/code/battery; the box number is always the literal
        // child.
        return String.format("%s/data/boxNumber/%s/serialNumber/%s/code/%s", ProviderUtils.getHubUrl(), "child", childId, code);
    }

    private static JSONArray read (HttpUrl url) throws IOException, JSONException {
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + User.getInstance().getToken())
                .get().build();

        Response response = AppController.getInstance().getOkHttpClient().newCall(request).execute();
        try {
            // A non-200 status becomes an IOException, so callers treat a refused read like an
            // unreachable hub and store nothing from it.
            if (response.code() != 200) {
                throw new IOException(String.format(Locale.getDefault(), "[%d] %s", response.code(), response.body().string()));
            }
            // The body is read once; a body that is not JSON or lacks a results array throws
            // JSONException.
            return new JSONObject(response.body().string()).getJSONArray("results");
        }
        finally {
            response.close();
        }
    }
}
