/*
 * Stores the last known body position of one child as a Position enum, at most one row per child
 * because of the unique ChildId index. It converts that position to and from the remote JSON event
 * format. toJson sends the enum as an int under the code "state" inside a string-encoded
 * one-element array. setFromRemote replaces the stored value only when the event's date is later
 * than the stored date. onSent marks the row as sent and saves it through the shared database.
 */
package com.zaldelin.tucky.models;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.content.Context;

import com.zaldelin.tucky.models.enums.Position;
import com.zaldelin.tucky.providers.OnProviderListener;
import com.zaldelin.tucky.utils.DateUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Entity(
        tableName = "ChildPosition",
        foreignKeys = @ForeignKey(entity = Child.class,
                parentColumns = "Id",
                childColumns = "ChildId",
                onDelete = ForeignKey.CASCADE),
        indices = @Index(value = "ChildId", unique = true)
)
public class ChildPosition implements OnProviderListener {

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
    private Position mValue = Position.UNDEFINE;

    // Getter and Setter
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

    public Position getValue() {
        return mValue;
    }

    public void setValue(Position value) {
        this.mValue = value;
    }

    // Constructors
    @Ignore
    public ChildPosition(String id) {
        mChildId = id;
    }

    public ChildPosition(String id, boolean sent, Date date, Position value) {
        mChildId = id;
        mSent = sent;
        mDate = date;
        mValue = value;
    }

    // Encoding
    public JSONObject toJson() throws JSONException {

        JSONObject valueObject = new JSONObject();
        valueObject.put("code", "state");
        // The enum is encoded with toInt, and setFromRemote maps it back with Position.fromInt.
        valueObject.put("value", mValue.toInt());

        JSONArray array = new JSONArray();
        array.put(valueObject);

        JSONObject json = new JSONObject();
        json.put("boxNumber", "child");
        json.put("serialNumber", mChildId);
        json.put("eventDate", DateUtil.dateToIsoString(mDate));
        // The array is stored as JSON text, not as a nested array, matching the battery and
        // information events.
        json.put("value", array.toString());

        return json;
    }

    // Decoding
    public void setFromRemote(JSONObject elem) {

        try {
            Date date = DateUtil.isoStringToDate(elem.getString("eventDate"));

            // The remote event is applied only when its date is strictly later than the stored
            // one, so an event with an equal date is ignored.
            if (mDate.before(date)) {

                // The position is read as an int from the top-level value field of the remote
                // element and converted with Position.fromInt.
                mValue = Position.fromInt(elem.getInt("value"));
                mDate = date;
                mSent = true;
            }

        } catch (JSONException e) {
            // A missing eventDate or value, or a value that is not an int, throws before any
            // assignment, so the stored position is kept.
            e.printStackTrace();
        }
    }

    // Save
    @Override
    public void onSent(Context context) {

        mSent = true;
        // The flag is set before the save so that the stored row records the send.
        AppDatabase.getInstance(context).childPositionDao().save(this);
    }
}
