/*
 * Models one temperature reading in degrees Celsius with its color category for a child, at most
 * one per child per second because of the unique Date and ChildId index. toJson sends the value
 * and the color as two entries. newFromRemote rebuilds a reading from a server entry with sent
 * already true, and onSent saves the reading with its sent flag set.
 */
package com.zaldelin.tucky.models.event;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.content.Context;

import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.providers.OnProviderListener;
import com.zaldelin.tucky.utils.DateUtil;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store temperature in °C and color
 */
@Entity(tableName = "Temperature",
        foreignKeys = @ForeignKey(entity = Child.class,
                parentColumns = "Id",
                childColumns = "ChildId",
                onDelete = ForeignKey.CASCADE),
        indices = {@Index(value = {"ChildId"}), @Index(value = {"Date", "ChildId"}, unique = true)})
public class Temperature extends Event implements OnProviderListener {

    @ColumnInfo(name = "Id")
    @PrimaryKey
    private Long mId;
    @ColumnInfo(name = "Value")
    private float mValue;
    @ColumnInfo(name = "Color")
    private TemperatureColor mColor;

    public Long getId() {
        return mId;
    }

    public Temperature(Date date, String childId, float value, TemperatureColor color, boolean sent) {
        super(date, childId, sent);
        this.mValue = value;
        this.mColor = color;
    }

    public float getValue() {
        return mValue;
    }

    public TemperatureColor getColor() {
        return mColor;
    }

    // The array holds two entries, temperature first and color second, and is stored as JSON text
    // under the outer value. For example, a reading of 38.5 with color code c gives [{code:
    // temperature, value: 38.5}, {code: color, value: c}] as a string.
    public JSONObject toJson() throws JSONException {
        JSONObject temperatureJson = new JSONObject();
        temperatureJson.put("code", "temperature");
        temperatureJson.put("value", mValue);

        JSONObject colorJson = new JSONObject();
        colorJson.put("code", "color");
        colorJson.put("value", mColor.toInt());

        JSONArray values = new JSONArray();
        values.put(temperatureJson);
        values.put(colorJson);

        JSONObject alertJson = new JSONObject();
        alertJson.put("boxNumber", "child");
        alertJson.put("serialNumber", mChildId);
        alertJson.put("eventDate", DateUtil.dateToIsoString(mDate));
        alertJson.put("value", values.toString());
        return alertJson;
    }

    @Override
    public String toString() {
        // %.2f follows the default locale, so some locales print a comma as the decimal separator,
        // for example 38,50.
        return String.format(Locale.getDefault(), "Temperature %s : %.2f°C (%s)", getDate(), mValue, mColor.name());
    }

    // Expects obj.value to be a string holding one JSON object with temperature and color keys.
    // The double read is narrowed to float, and a missing key throws JSONException.
    public static Temperature newFromRemote(String childId, JSONObject obj) throws JSONException {
        Date date = DateUtil.isoStringToDate(obj.getString("eventDate"));
        JSONObject value = new JSONObject(obj.getString("value"));
        float temperature = (float) value.getDouble("temperature");
        TemperatureColor color = TemperatureColor.fromInt(value.getInt("color"));
        return new Temperature(date, childId, temperature, color, true);
    }

    @Override
    public void onSent(Context context) {
        // The flag is set before save, so the stored row has Sent true.
        setSent(true);
        AppDatabase.getInstance(context).temperatureDao().save(this);
    }

    public void setId(Long mId) {
        this.mId = mId;
    }
}
