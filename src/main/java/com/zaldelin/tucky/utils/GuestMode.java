/*
 * Seeds the local database with demo children read from a bundled JSON resource. loadData parses
 * the resource through getJsonObject. For each entry in "children" it saves a Child with its
 * battery, position and information rows under a new UUID, then that child's temperature, comment
 * and connection events. A read or parse error stops the load and shows a toast; rows saved before
 * the failure are not removed here.
 */
package com.zaldelin.tucky.utils;

import android.content.Context;
import android.support.annotation.RawRes;
import android.util.Log;
import android.widget.Toast;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildBattery;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.ChildPosition;
import com.zaldelin.tucky.models.enums.CommentType;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.enums.Gender;
import com.zaldelin.tucky.models.enums.Position;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.models.event.Comment;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.models.event.Temperature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestMode {

    /**
     * Load "guest_mode" file into the database.
     *
     * The event dates in the json file are offsets in seconds added to the current time.
     *
     * @param context Application context
     */
    public static void loadData(Context context) {
        // Read once, so every event of every child is offset from the same base time.
        long guestModeDate = (new Date()).getTime();

        try {
            JSONObject guestObject = getJsonObject(context, R.raw.guest_mode);

            if (guestObject != null) {
                JSONArray children = guestObject.getJSONArray("children");

                for (int i = 0; i < children.length(); ++i) {

                    JSONObject child = children.getJSONObject(i);

                    JSONObject information = child.getJSONObject("information");

                    // Create corresponding Child, ChildBattery, ChildPosition and ChildInformation object
                    String id = UUID.randomUUID().toString();
                    String firstName = information.getString("firstName");
                    String lastName = information.getString("lastName");
                    Gender gender = Gender.fromValue(information.getInt("gender"));
                    // birthDate is used directly as milliseconds since the epoch, unlike the event
                    // dates, which are offsets in seconds.
                    Date birthday = new Date(information.getLong("birthDate"));
                    float weight = (float) information.getDouble("weight");
                    int size = information.getInt("size");
                    float feverAlert = (float) information.getDouble("feverAlertTemperature");
                    String pictureData = information.getString("picture");
                    // All four rows and every event below share the generated id. Because each
                    // call to loadData makes new ids, loading twice stores a second copy of each
                    // child instead of replacing the first.
                    Child c = new Child(id, false, false);
                    // Battery and position rows start dated now, with the value 0 and
                    // Position.UNDEFINE.
                    ChildBattery childBattery = new ChildBattery(id, true, new Date(), 0);
                    ChildPosition childPosition = new ChildPosition(id, true, new Date(), Position.UNDEFINE);
                    ChildInformation childInformation = new ChildInformation(id, false, new Date(), firstName, lastName, birthday, weight, size, gender, pictureData, feverAlert, true, "", "");

                    // Every save for this child goes through the handle returned here.
                    AppDatabase database = AppDatabase.getInstance(context);

                    database.childDao().save(c);
                    database.childBatteryDao().save(childBattery);
                    database.childPositionDao().save(childPosition);
                    database.childInformationDao().save(childInformation);

                    JSONObject events = child.getJSONObject("events");

                    JSONArray temperatures = events.getJSONArray("temperatures");
                    Log.e("GuestMode", String.valueOf(temperatures.length()));
                    for (int j = 0; j < temperatures.length(); ++j) {
                        JSONObject temperatureInformation = temperatures.getJSONObject(j);

                        // The offset is multiplied by 1000 to get milliseconds. An offset of -3600
                        // gives guestModeDate minus 3,600,000 ms, which is one hour before the
                        // load.
                        Date date = new Date(guestModeDate + temperatureInformation.getLong("date") * 1000);
                        float value = (float) temperatureInformation.getDouble("value");
                        // The JSON must use the integer codes that TemperatureColor.fromInt
                        // accepts.
                        TemperatureColor color = TemperatureColor.fromInt(temperatureInformation.getInt("color"));

                        Temperature temperature = new Temperature(date, id, value, color, true);

                        database.temperatureDao().save(temperature);
                    }

                    JSONArray comments = events.getJSONArray("comments");
                    for (int j = 0; j < comments.length(); ++j) {
                        JSONObject commentInformation = comments.getJSONObject(j);

                        // Comments use the same base-plus-seconds rule as temperatures, so all of
                        // a child's events fall on one clock.
                        Date date = new Date(guestModeDate + commentInformation.getLong("date") * 1000);
                        CommentType commentType = CommentType.fromInt(commentInformation.getInt("type"));
                        String content = commentInformation.getString("content");

                        Comment comment = new Comment(date, id, commentType, content, true);

                        database.commentDao().save(comment);
                    }

                    JSONArray connections = events.getJSONArray("connections");
                    for (int j = 0; j < connections.length(); ++j) {
                        JSONObject connectionInformation = connections.getJSONObject(j);

                        Date date = new Date(guestModeDate + connectionInformation.getLong("date") * 1000);
                        // Status codes must match what ConnectionStatus.fromInt accepts.
                        ConnectionStatus status = ConnectionStatus.fromInt(connectionInformation.getInt("status"));

                        Connection connection = new Connection(date, id, status, true);

                        database.connectionDao().save(connection);
                    }
                }
            }
        } catch (JSONException e) {
            // A missing key or a wrong value type in any entry ends the load at that point.
            // Earlier children and events stay saved, and the exception message is shown in a
            // short toast.
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // Reading the raw resource failed; this is reported the same way as a parse error.
            e.printStackTrace();

            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the whole raw resource as UTF-8 text and parses it as one JSON object. It throws
     * JSONException when the text is not a JSON object.
     */
    private static JSONObject getJsonObject(Context context, @RawRes int resId) throws IOException, JSONException  {
        InputStream inputStream = context.getResources().openRawResource(resId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line;
        StringBuilder b = new StringBuilder();

        try {
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so the lines are joined with nothing between
                // them; JSON treats the lost newlines as whitespace it can ignore.
                b.append(line);
            }
        } finally {
            // Closing the reader in finally also closes the underlying resource stream, even when
            // a read throws.
            reader.close();
        }

        return new JSONObject(b.toString());
    }
}
