/*
 * Holds the date, child id and sent flag that the event entities inherit as Room columns, and
 * orders events by time. getAllEventBetween loads temperatures, connections and comments for one
 * child within a date range and merges them into one sorted list. Alerts are not included in that
 * list.
 */
package com.zaldelin.tucky.models.event;

import android.arch.persistence.room.ColumnInfo;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zaldelin.tucky.models.AppDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Event implements Comparable<Event> {

    @ColumnInfo(name = "Date")
    @NonNull
    Date mDate;
    @ColumnInfo(name = "ChildId")
    @NonNull
    String mChildId;
    @ColumnInfo(name = "Sent")
    boolean mSent;

    Event() {
    }

    Event(Date date, String childId, boolean sent) {
        // Truncates to whole seconds, for example 10:00:05.999 becomes 10:00:05.000, so the unique
        // indexes on Date treat events in the same second as equal.
        mDate = new Date((date.getTime() / 1000) * 1000);
        mChildId = childId;
        mSent = sent;
    }

    public Date getDate() {
        return mDate;
    }

    public String getChildId() {
        return mChildId;
    }

    public boolean isSent() {
        return mSent;
    }

    public void setSent(boolean sent) {
        this.mSent = sent;
    }

    public boolean after(Event event) {
        return mDate.after(event.mDate);
    }

    public boolean before(Event event) {
        return mDate.before(event.mDate);
    }

    /**
     * Takes the absolute gap and cuts it to whole minutes by integer division. Events 150 seconds
     * apart give 2, whichever event comes first.
     */
    public int minutesDiff(Event event) {
        return (int) (Math.abs(this.getDate().getTime() - event.getDate().getTime()) / (1000 * 60));
    }

    public int secondsDiff(Event event) {
        return (int) (Math.abs(this.getDate().getTime() - event.getDate().getTime()) / (1000));
    }

    @Override
    public int compareTo(@NonNull Event o) {
        int cmp = mDate.compareTo(o.mDate);

        // At equal dates a Connection sorts before a Temperature. Every other tie is logged and
        // returns 0.
        if (cmp == 0) {
            if (this instanceof Temperature && o instanceof Connection) {
                return 1;
            } else if (o instanceof Temperature && this instanceof Connection) {
                return -1;
            } else {
                Log.w("Event", String.format("Two event at same time: %s %s", o, this));
            }
        }

        return cmp;
    }

    static public List<Event> getAllEventBetween(final Context context, final String childId, final Date from, final Date to) {
        List<Event> events = new ArrayList<>();
        List<Temperature> temperatures = AppDatabase.getInstance(context).temperatureDao().getAllBetween(childId, from, to);
        List<Connection> connections = AppDatabase.getInstance(context).connectionDao().getAllBetween(childId, from, to);
        List<Comment> comments = AppDatabase.getInstance(context).commentDao().getAllBetween(childId, from, to);

        events.addAll(temperatures);
        events.addAll(connections);
        events.addAll(comments);
        // Collections.sort is stable, so events that compare as 0 keep the order in which they
        // were added: temperatures, then connections, then comments.
        Collections.sort(events);
        return events;
    }
}
