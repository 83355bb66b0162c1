/*
 * Stores the last known battery level of one child and converts it to and from the JSON event
 * format exchanged with a remote service. The unique index on ChildId allows at most one row per
 * child. toJson wraps the level in a one-element code/value array and sends that array as a
 * string. setFromRemote applies a remote event only when it is newer than the stored one. onSent
 * marks the row as sent and saves it through the shared database.
 */
package com.zaldelin.tucky.models;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.content.Context;

import com.zaldelin.tucky.providers.OnProviderListener;
import com.zaldelin.tucky.utils.DateUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Entity(
        tableName = "ChildBattery",
        foreignKeys = @ForeignKey(entity = Child.class,
                parentColumns = "Id",
                childColumns = "ChildId",
                onDelete = ForeignKey.CASCADE),
        indices = @Index(value = "ChildId", unique = true)
)
public class ChildBattery implements OnProviderListener {

    // MARK: Fields
    @ColumnInfo(name = "Id")
    @PrimaryKey(autoGenerate = true)
    private Long mId;

    @ColumnInfo(name = "ChildId")
    private String mChildId;

    @ColumnInfo(name = "Sent")
    private boolean mSent = true;

    @ColumnInfo(name = "Date")
    private Date mDate = new Date(0);

    @ColumnInfo(name = "Value")
    private int mValue = 0;

    // Getters and Setters
    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        this.mId = id;
    }

    public String getChildId() {
        return mChildId;
    }

    public void setChildId(String id) {
        this.mChildId = id;
    }

    public boolean isSent() {
        return mSent;
    }

    public void setSent(boolean sent) {
        this.mSent = sent;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        this.mDate = date;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        this.mValue = value;
    }

    // Constructors
    @Ignore
    public ChildBattery(String id) {
        mChildId = id;
    }

    public ChildBattery(String id, boolean sent, Date date, int value) {
        mChildId = id;
        mSent = sent;
        mDate = date;
        mValue = value;
    }

    // Encoding
    public JSONObject toJson() throws JSONException {

        JSONObject valueObject = new JSONObject();
        valueObject.put("code", "battery");
        valueObject.put("value", mValue);

        JSONArray array = new JSONArray();
        array.put(valueObject);

        JSONObject json = new JSONObject();
        json.put("boxNumber", "child");
        json.put("serialNumber", mChildId);
        json.put("eventDate", DateUtil.dateToIsoString(mDate));
        // The array goes in as its string form, so the envelope holds JSON text and not a nested
        // array.
        json.put("value", array.toString());

        return json;
    }

    // Decoding
    public void setFromRemote(JSONObject elem) {

        try {
            Date date = DateUtil.isoStringToDate(elem.getString("eventDate"));

            // Only a strictly later date wins: an event with the same date as the stored one is
            // ignored, so a repeated delivery changes nothing.
            if (mDate.before(date)) {

                // The level is read as an int from the top-level value field of the remote
                // element.
                mValue = elem.getInt("value");
                mDate = date;
                mSent = true;
            }

        } catch (JSONException e) {
            // A missing key or a bad value type throws before any field is assigned, so the stored
            // level, date and sent flag stay as they were.
            e.printStackTrace();
        }
    }

    // Save
    @Override
    public void onSent(Context context) {

        mSent = true;
        // The flag is set before the save so that the stored row records the send.
        AppDatabase.getInstance(context).childBatteryDao().save(this);
    }
}
