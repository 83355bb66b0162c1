/*
 * Models one change of a child device's connection status at a given second, stored once per date,
 * child and status. toJson encodes the status as an integer from 0 to 3 for upload. newFromRemote
 * decodes it back from an integer, or from a boolean when the value is not an integer, and marks
 * the result sent. onSent saves the connection again with its sent flag set.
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
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.providers.OnProviderListener;
import com.zaldelin.tucky.utils.DateUtil;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store device connection with status and date
 */
@Entity(tableName = "Connection",
        foreignKeys = @ForeignKey(entity = Child.class,
                parentColumns = "Id",
                childColumns = "ChildId",
                onDelete = ForeignKey.CASCADE),
        indices = {@Index(value = {"ChildId"}), @Index(value = {"Date", "ChildId", "Status"}, unique = true)})
public class Connection extends Event implements OnProviderListener {

    @ColumnInfo(name = "Id")
    @PrimaryKey
    private Long mId;
    // Status is part of the unique index, so two rows for one child at the same second must have
    // different statuses.
    @ColumnInfo(name = "Status")
    private ConnectionStatus mStatus;

    public Connection(Date date, String childId, ConnectionStatus status, boolean sent) {
        super(date, childId, sent);
        this.mStatus = status;
    }

    public Long getId() {
        return mId;
    }

    public void setStatus(ConnectionStatus status) {
        mStatus = status;
    }

    public ConnectionStatus getStatus() {
        return mStatus;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", "connection");

        // Each listed status maps to 0 to 3. Any other status, such as UNDEFINE, adds no value key
        // to the entry.
        switch (mStatus) {
            case DISCONNECTED:
                json.put("value", 0);
                break;
            case CONNECTED:
                json.put("value", 1);
                break;
            case ASSOCIATED:
                json.put("value", 2);
                break;
            case DISSOCIATED:
                json.put("value", 3);
                break;
        }

        JSONArray values = new JSONArray();
        values.put(json);

        JSONObject connectionJson = new JSONObject();
        connectionJson.put("boxNumber", "child");
        connectionJson.put("serialNumber", mChildId);
        connectionJson.put("eventDate", DateUtil.dateToIsoString(mDate));
        connectionJson.put("value", values.toString());
        return connectionJson;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "Connection %s : %s", getDate(), mStatus.name());
    }

    // Reads value directly from obj, not from a nested JSON string. An integer from 0 to 3 maps to
    // a status, for example 2 gives ASSOCIATED, and any other integer leaves UNDEFINE.
    public static Connection newFromRemote(String childId, JSONObject obj) throws JSONException {
        Date date = DateUtil.isoStringToDate(obj.getString("eventDate"));
        ConnectionStatus status = ConnectionStatus.UNDEFINE;

        try {
            switch (obj.getInt("value")) {
                case 0:
                    status = ConnectionStatus.DISCONNECTED;
                    break;
                case 1:
                    status = ConnectionStatus.CONNECTED;
                    break;
                case 2:
                    status = ConnectionStatus.ASSOCIATED;
                    break;
                case 3:
                    status = ConnectionStatus.DISSOCIATED;
                    break;
            }
        } catch (JSONException e) {
            status = obj.getBoolean("value") ? ConnectionStatus.CONNECTED : ConnectionStatus.DISCONNECTED;
        }

        return new Connection(date, childId, status, true);
    }

    @Override
    public void onSent(Context context) {
        // The flag is set before save, so the stored row has Sent true.
        setSent(true);
        AppDatabase.getInstance(context).connectionDao().save(this);
    }

    public void setId(Long mId) {
        this.mId = mId;
    }
}
