/*
 * Holds one child's profile, which covers names, birth date, weight, size, gender, picture and
 * alert settings, together with the Tucky link data, as a Room row with at most one row per child.
 * toJson packs the profile into a "data" event with three layers of string-encoded JSON.
 * setFromRemote unpacks the same layers but only when the event date is newer than the stored one.
 * The Tucky address and serial number are never written by toJson or read by setFromRemote, so
 * they stay local to the device. onSent marks the row as sent and saves it.
 */
package com.zaldelin.tucky.models;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.content.Context;

import com.zaldelin.tucky.models.enums.Gender;
import com.zaldelin.tucky.providers.OnProviderListener;
import com.zaldelin.tucky.utils.DateUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Entity(
        tableName = "ChildInformation",
        foreignKeys = @ForeignKey(entity = Child.class,
                parentColumns = "Id",
                childColumns = "ChildId",
                onDelete = ForeignKey.CASCADE),
        indices = @Index(value = "ChildId", unique = true)
)
public class ChildInformation implements OnProviderListener {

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

    @ColumnInfo(name = "FirstName")
    private String mFirstName = "";

    @ColumnInfo(name = "LastName")
    private String mLastName = "";

    /**
     * The epoch default stands for an unset birth date until a real one is set or received.
     */
    @ColumnInfo(name = "BirthDate")
    private Date mBirthDate = new Date(0);

    @ColumnInfo(name = "Weight")
    private float mWeight = 0;

    @ColumnInfo(name = "Size")
    private int mSize = 0;

    @ColumnInfo(name = "Gender")
    private Gender mGender = Gender.UNDEFINE;

    @ColumnInfo(name = "Picture")
    private String mPicture = "";

    @ColumnInfo(name = "FeverAlertTemperature")
    private float mFeverAlertTemperature = 38.4f;

    @ColumnInfo(name = "EnablePositionAlert")
    private boolean mEnablePositionAlert = true;

    @ColumnInfo(name = "AssociateTuckyAddress")
    private String mAssociateTuckyAddress = "";

    @ColumnInfo(name = "TuckySerialNumber")
    private String mTuckySerialNumber = ""; // Not sent in json

    // Getters
    public boolean isSent() {
        return mSent;
    }

    public Date getDate() {
        return mDate;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getFullName() {
        // With both names empty, as in a fresh object, this returns a single space.
        return mFirstName + " " + mLastName;
    }

    public Date getBirthDate() {
        return mBirthDate;
    }

    public float getWeight() {
        return mWeight;
    }

    public int getSize() {
        return mSize;
    }

    public Gender getGender() {
        return mGender;
    }

    public String getPicture() {
        return mPicture;
    }

    public float getFeverAlertTemperature() {
        return mFeverAlertTemperature;
    }

    public String getAssociateTuckyAddress() {
        return mAssociateTuckyAddress;
    }

    public boolean isEnablePositionAlert() {
        return mEnablePositionAlert;
    }


    // Encoding
    public JSONObject toJson() throws JSONException {

        JSONObject value = new JSONObject();
        value.put("firstname", mFirstName);
        value.put("lastname", mLastName);
        // The birth date uses the date-only formatter, while eventDate below uses the ISO
        // formatter.
        value.put("birthdate", DateUtil.dateToStringDate(mBirthDate));
        // Gender travels as the enum's numeric value and is mapped back with Gender.fromValue on
        // decode.
        value.put("gender", mGender.getValue());
        value.put("weight", mWeight);
        value.put("size", mSize);
        value.put("feverAlertTemperature", mFeverAlertTemperature);
        value.put("enablePositionAlert", mEnablePositionAlert);
        value.put("picture", mPicture);

        JSONObject valueObject = new JSONObject();
        valueObject.put("code", "data");
        // The profile object is stored as a string inside the code/value entry, and that entry's
        // array is again stored as a string in the envelope, so decoding has to parse each layer.
        valueObject.put("value", value.toString());

        JSONArray array = new JSONArray();
        array.put(valueObject);

        JSONObject json = new JSONObject();
        json.put("boxNumber", "child");
        json.put("serialNumber", mChildId);
        json.put("eventDate", DateUtil.dateToIsoString(mDate));
        json.put("value", array.toString());

        return json;
    }

    // Decoding
    public void setFromRemote(JSONObject elem) {

        try {
            Date date = DateUtil.isoStringToDate(elem.getString("eventDate"));

            // The remote event is applied only when its date is strictly later than the stored
            // one.
            if (mDate.before(date)) {

                // The value field arrives as text and is parsed into an object here; if it is not
                // valid JSON this throws before any field is changed.
                JSONObject value = new JSONObject(elem.getString("value"));
                // optString gives an empty string for a missing name or picture, so an absent key
                // clears the stored value and does not keep it.
                mFirstName = value.optString("firstname");
                mLastName = value.optString("lastname");
                mBirthDate = DateUtil.dateStringToDate(value.optString("birthdate"));
                // optInt gives 0 for a missing gender, and that 0 is passed to Gender.fromValue.
                mGender = Gender.fromValue(value.optInt("gender"));
                // optDouble gives NaN for a missing weight, and the cast keeps it as a float NaN.
                mWeight = (float) value.optDouble("weight");
                mSize = value.optInt("size");
                mFeverAlertTemperature = (float) value.optDouble("feverAlertTemperature", 38.4);
                mPicture = value.optString("picture");
                // A missing flag defaults to true, the same as the field's initial value.
                mEnablePositionAlert = value.optBoolean("enablePositionAlert", true);

                // The date and sent flag change only after every field has been read, so a later
                // event can still replace this one.
                mDate = date;
                mSent = true;
            }

        } catch (JSONException e) {
            // If eventDate is missing or the value is unparsable, the failure is printed and the
            // object keeps its earlier state.
            e.printStackTrace();
        }
    }

    // Save
    @Override
    public void onSent(Context context) {

        mSent = true;
        // The flag is set before the save so that the stored row records the send.
        AppDatabase.getInstance(context).childInformationDao().save(this);
    }

    // Setters and Getters
    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public void setBirthDate(Date birthDate) {
        mBirthDate = birthDate;
    }

    public void setWeight(float weight) {
        mWeight = weight;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public void setGender(Gender gender) {
        mGender = gender;
    }

    public void setPicture(String picture) {
        mPicture = picture;
    }

    public void setFeverAlertTemperature(float feverAlertTemperature) {
        mFeverAlertTemperature = feverAlertTemperature;
    }

    public void setEnablePositionAlert(boolean enablePositionAlert) {
        mEnablePositionAlert = enablePositionAlert;
    }

    public void setAssociateTuckyAddress(String associateTuckyAddress) {
        mAssociateTuckyAddress = associateTuckyAddress;
    }

    public String getTuckySerialNumber() {
        return mTuckySerialNumber;
    }

    public void setTuckySerialNumber(String tuckySerialNumber) {
        mTuckySerialNumber = tuckySerialNumber;
    }

    public void setSent(boolean sent) {
        mSent = sent;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public void setChildId(String id) {
        mChildId = id;
    }

    public void setId(Long id) {
        mId = id;
    }

    public Long getId() {
        return mId;
    }

    public String getChildId() {
        return mChildId;
    }

    // Constructors
    @Ignore
    public ChildInformation(String id) {
        mChildId = id;
    }

    /**
     * This constructor takes every column except the generated Id, which Room assigns after the
     * row is created.
     */
    public ChildInformation(String id, boolean sent, Date date,
                            String firstName, String lastName, Date birthDate,
                            float weight, int size, Gender gender, String picture,
                            float feverAlertTemperature, boolean enablePositionAlert,
                            String associateTuckyAddress, String tuckySerialNumber) {

        mChildId = id;
        mSent = sent;
        mDate = date;
        mFirstName = firstName;
        mLastName = lastName;
        mBirthDate = birthDate;
        mWeight = weight;
        mSize = size;
        mGender = gender;
        mPicture = picture;
        mFeverAlertTemperature = feverAlertTemperature;
        mEnablePositionAlert = enablePositionAlert;
        mAssociateTuckyAddress = associateTuckyAddress;
        mTuckySerialNumber = tuckySerialNumber;
    }
}
