/*
 * Models a typed text comment on a child's timeline, stored as one row per date, child, type and
 * text because of the unique index. toJson wraps the type and text for upload. newFromRemote
 * rebuilds a comment from a server entry with sent already true, and onSent saves the comment
 * again with its sent flag set.
 */
package com.zaldelin.tucky.models.event;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.content.Context;

import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.enums.CommentType;
import com.zaldelin.tucky.providers.OnProviderListener;
import com.zaldelin.tucky.utils.DateUtil;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store comment
 */
@Entity(tableName = "Comment",
        foreignKeys = @ForeignKey(entity = Child.class,
                parentColumns = "Id",
                childColumns = "ChildId",
                onDelete = ForeignKey.CASCADE),
        indices = {@Index(value = {"ChildId"}), @Index(value = {"Date", "ChildId", "Type", "Content"}, unique = true)})
public class Comment extends Event implements OnProviderListener {

    // There is no autoGenerate here, and neither constructor sets the key, so a new comment holds
    // null until Room assigns one.
    @ColumnInfo(name = "Id")
    @PrimaryKey
    private Long mId;
    @ColumnInfo(name = "Type")
    private CommentType mType;
    @ColumnInfo(name = "Content")
    private String mContent;

    @Ignore
    public Comment() {
    }

    public Comment(Date date, String childId, CommentType type, String content, boolean sent) {
        super(date, childId, sent);
        this.mType = type;
        this.mContent = content;
    }

    public void setType(CommentType mType) {
        this.mType = mType;
    }

    public String getContent() {
        return mContent;
    }

    public CommentType getType() {
        return mType;
    }

    // Serializes the type and text into a string that becomes the entry's value. The one-entry
    // array is then serialized again into the outer value, so the payload carries JSON text nested
    // two levels deep.
    public JSONObject toJson() throws JSONException {
        JSONObject valueJson = new JSONObject();
        valueJson.put("type", mType.toInt());
        valueJson.put("comment", mContent);

        JSONObject json = new JSONObject();
        json.put("code", "comment");
        json.put("value", valueJson.toString());

        JSONArray values = new JSONArray();
        values.put(json);

        JSONObject temperatureJson = new JSONObject();
        temperatureJson.put("boxNumber", "child");
        temperatureJson.put("serialNumber", mChildId);
        temperatureJson.put("eventDate", DateUtil.dateToIsoString(mDate));
        temperatureJson.put("value", values.toString());
        return temperatureJson;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "Comment %s : (%s) %s", getDate(), mType.name(), mContent);
    }

    // Expects obj.value to be a string holding a JSON object with comment and type keys. A missing
    // key or text that is not JSON throws JSONException. The comment is built with sent set to
    // true.
    public static Comment newFromRemote(String childId, JSONObject obj) throws JSONException {
        Date date = DateUtil.isoStringToDate(obj.getString("eventDate"));
        JSONObject value = new JSONObject(obj.getString("value"));
        String content = value.getString("comment");
        CommentType type = CommentType.fromInt(value.getInt("type"));
        return new Comment(date, childId, type, content, true);
    }

    public Long getId() {
        return mId;
    }

    @Override
    public void onSent(Context context) {
        // The flag is set before save, so the stored row has Sent true.
        setSent(true);
        AppDatabase.getInstance(context).commentDao().save(this);
    }

    public void setId(Long mId) {
        this.mId = mId;
    }
}
