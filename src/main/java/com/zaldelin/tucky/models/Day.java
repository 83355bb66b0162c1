/*
 * Records a status for one child on one calendar day, given as year, month and day of month. The
 * ChildId index is not unique, so a child can have many Day rows, and they are removed with the
 * child. getStartDate and getEndDate turn the stored day into the first and last second of that
 * day in the device's default time zone.
 */
package com.zaldelin.tucky.models;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;

import com.zaldelin.tucky.models.enums.DayStatus;

import java.util.Calendar;
import java.util.Date;

@Entity(
        tableName = "Day",
        foreignKeys = @ForeignKey(entity = Child.class,
                parentColumns = "Id",
                childColumns = "ChildId",
                onDelete = ForeignKey.CASCADE),
        indices = @Index(value = "ChildId"))
public class Day {

    @ColumnInfo(name = "Id")
    @PrimaryKey(autoGenerate = true)
    private Long mId;

    @ColumnInfo(name = "ChildId")
    private String mChildId;

    @ColumnInfo(name = "Year")
    private int mYear;

    @ColumnInfo(name = "Month")
    private int mMonth;

    @ColumnInfo(name = "DayOfMonth")
    private int mDayOfMonth;

    @ColumnInfo(name = "Status")
    private DayStatus mStatus;

    // Getters
    public Long getId() {
        return mId;
    }

    public String getChildId() {
        return mChildId;
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDayOfMonth() {
        return mDayOfMonth;
    }

    public DayStatus getStatus() {
        return mStatus;
    }

    // Setters
    public void setId(Long id) {
        mId = id;
    }

    public void setChildId(String id) {
        mChildId = id;
    }

    public void setYear(int year) {
        mYear = year;
    }

    public void setMonth(int month) {
        mMonth = month;
    }

    public void setDayOfMonth(int dayOfMonth) {
        mDayOfMonth = dayOfMonth;
    }

    public void setStatus(DayStatus status) {
        mStatus = status;
    }

    public Date getStartDate() {

        // The calendar starts at the current time, so only the fields set below change and the
        // milliseconds keep their current value.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, mYear);
        calendar.set(Calendar.MONTH, mMonth);
        // The default calendar is lenient, so an out-of-range day such as 32 rolls over into the
        // next month and does not throw.
        calendar.set(Calendar.DAY_OF_MONTH, mDayOfMonth);
        // Hour, minute and second are set to 0, so the result is midnight plus whatever
        // milliseconds the clock had.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        return calendar.getTime();
    }

    public Date getEndDate() {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, mYear);
        calendar.set(Calendar.MONTH, mMonth);
        calendar.set(Calendar.DAY_OF_MONTH, mDayOfMonth);
        // The time 23:59:59 marks the last whole second of the day, and the leftover milliseconds
        // from the current time are kept.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);

        return calendar.getTime();
    }

    // Constructors
    public Day(String childId, int year, int month, int dayOfMonth, DayStatus status) {
        this.mChildId = childId;
        this.mYear = year;
        this.mMonth = month;
        this.mDayOfMonth = dayOfMonth;
        this.mStatus = status;
    }
}
