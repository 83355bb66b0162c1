/*
 * Turns a list of child events, taken in the order given, into display rows (Events) for a
 * timeline. parseEvents walks the list once. Each event first passes through checkTransition,
 * which adds a row when the temperature color changes, and is then handled by its type: comments
 * and connections become rows, while temperatures are gathered into parts that addTemperaturePart
 * emits as one row. The fields carry the running colors and the open part between these steps, and
 * rows use type 1 for temperature parts, 2 for transitions and connections, and 3 for comments.
 */
package com.zaldelin.tucky.utils;

import android.content.Context;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.Events;
import com.zaldelin.tucky.models.dao.ChildInformationDao;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.models.event.Comment;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.models.event.Event;
import com.zaldelin.tucky.models.event.Temperature;

import java.util.ArrayList;
import java.util.List;

public class TimelineHelper {
    /**
     * Set by each parseEvents call and shared by the private steps, so calls to parseEvents on one
     * instance must not overlap.
     */
    Context mContext;
    Child mChild;
    ChildInformationDao mChildInformationDao;

    List<Event> mEvents;
    ArrayList<Events> mDisplayedEvents;

    /**
     * Color of the latest temperature seen so far; events of other types keep it.
     */
    TemperatureColor mCurrentColor;
    TemperatureColor mLastColor;
    /**
     * First and last readings of the open temperature part; a null mFirstTemperature means no part
     * is open.
     */
    Temperature mFirstTemperature;
    Temperature mLastTemperature;

    public ArrayList<Events> parseEvents(Context pContext, Child pChild, List<Event> pEvents) {
        mContext = pContext;
        mChild = pChild;
        AppDatabase appDatabase = AppDatabase.getInstance(pContext);
        mChildInformationDao = appDatabase.childInformationDao();
        mEvents = pEvents;

        mDisplayedEvents = new ArrayList<>();

        // Resetting here lets one instance parse several lists in turn. UNDEFINE stops a
        // transition row from appearing before the first temperature.
        mLastColor = TemperatureColor.UNDEFINE;
        mFirstTemperature = null;
        mLastTemperature = null;

        for (int i = 0; i < pEvents.size(); i++) {
            Event event = pEvents.get(i);
            // Runs before the type handlers, so a transition row comes before the row of the event
            // that changed the color and the handlers see the updated mCurrentColor.
            checkTransition(event);
            if (event instanceof Comment)
                addComment((Comment) event, i);
            if (event instanceof Temperature)
                checkTemperature((Temperature) event, i);
            if (event instanceof Connection)
                checkConnection((Connection) event, i);
        }

        // Emits the part still open after the last event.
        addTemperaturePart();

        return mDisplayedEvents;
    }

    /**
     * Example: GREEN readings followed by an ORANGE one. At the ORANGE reading, the open GREEN
     * part is flushed, then a type 2 row is added with previous color GREEN, its own color
     * UNSTABLE, next color ORANGE, and a title from transitionTitle(ORANGE, GREEN).
     */
    private void checkTransition(Event pEvent) {
        if (pEvent instanceof Temperature)
            mCurrentColor = ((Temperature)pEvent).getColor();
        else
            mCurrentColor = mLastColor;
        if (mLastColor != TemperatureColor.UNDEFINE && mCurrentColor != mLastColor) {
            addTemperaturePart();
            Events events = new Events();
            events.setType(2);
            events.setDate(DateUtil.dateToIsoString(pEvent.getDate()));
            events.setPos(0);
            events.setColor(mCurrentColor.toInt());
            events.ePreviousColor = mLastColor;
            events.eColor = TemperatureColor.UNSTABLE;
            events.eNextColor = mCurrentColor;
            events.setTitle(transitionTitle(mCurrentColor, mLastColor));
            events.setDesc("");

            mDisplayedEvents.add(events);
        }
        mLastColor = mCurrentColor;
    }

    /**
     * The row takes the current color. Its next or previous color is set to the same value only
     * when the nearest reading on that side is under 2 minutes away by minutesDiff.
     */
    private void addComment(Comment comment, int i) {
        Temperature previous = findPreviousTemperature(mEvents, i);
        Temperature next = findNextTemperature(mEvents, i);
        Events events = new Events();
        events.setType(3);
        events.setDate(DateUtil.dateToIsoString(comment.getDate()));
        events.setPos(0);
        events.setTitle(String.valueOf(comment.getType().toInt()));
        events.setDesc(comment.getContent());

        events.eColor = mCurrentColor;
        if (next != null && next.minutesDiff(comment) < 2)
            events.eNextColor = events.eColor;
        if (previous != null && previous.minutesDiff(comment) < 2)
            events.ePreviousColor = events.eColor;
        // Closes the open part first, so the part's row comes before the comment row.
        addTemperaturePart();
        mDisplayedEvents.add(events);
    }

    // Temperatures are grouped into parts starting a new one 15 minutes after the first of the current part
    private void checkTemperature(Temperature pTemperature, int pI) {
        // Example: readings whose minutesDiff from the part's first reading are 0, 5, 10 and 16
        // put the first three in one part and start a new part at the fourth.
        if (mFirstTemperature == null) {
            mFirstTemperature = pTemperature;
        } else if (pTemperature.minutesDiff(mFirstTemperature) >= 15) {
            addTemperaturePart();
            mFirstTemperature = pTemperature;
        }
        mLastTemperature = pTemperature;
    }

    /**
     * A part is shown as one row with the date, color and value of its last reading. Only
     * mFirstTemperature is cleared, so repeat calls add nothing until a new reading opens a part.
     */
    private void addTemperaturePart() {
        if (mFirstTemperature != null) {
            Events events = new Events();
            events.setType(1);
            events.setDate(DateUtil.dateToIsoString(mLastTemperature.getDate()));
            events.setPos(0);
            events.eColor = mLastTemperature.getColor();
            events.setValue(mLastTemperature.getValue());
            events.setTitle("");
            events.setDesc("");
            mDisplayedEvents.add(events);
            mFirstTemperature = null;
        }
    }
    
    /**
     * ASSOCIATED and DISSOCIATED always get a row. CONNECTED and DISCONNECTED are skipped when
     * they sit close to another connection or reading; a skipped event adds no row and leaves the
     * open part open.
     */
    private void checkConnection(Connection connection, int i) {
        Events events = new Events();
        events.setType(2);
        events.setDate(DateUtil.dateToIsoString(connection.getDate()));
        events.setPos(0);
        Temperature previous = findPreviousTemperature(mEvents, i);
        Temperature next = findNextTemperature(mEvents, i);

        switch (connection.getStatus()) {
            case ASSOCIATED:
                events.setTitle(mContext.getResources().getString(R.string.timeline_associated));
                events.eColor = TemperatureColor.UNSTABLE;
                events.eNextColor = next != null ? next.getColor() : TemperatureColor.UNSTABLE;

                addTemperaturePart();
                mDisplayedEvents.add(events);
                break;
            case DISSOCIATED:
                events.setTitle(mContext.getResources().getString(R.string.timeline_dissociated));
                if (previous != null && previous.minutesDiff(connection) < 2) {
                    events.eColor = TemperatureColor.UNSTABLE;
                    events.ePreviousColor = previous.getColor();
                } else {
                    events.eColor = TemperatureColor.UNSTABLE;
                }
                addTemperaturePart();
                mDisplayedEvents.add(events);
                break;
            case CONNECTED:
                // CONNECTED is hidden when it is within 2 minutes of the latest earlier
                // ASSOCIATED, within 2 minutes of the nearest earlier connection of any status, or
                // within 4 minutes of the previous reading.
                Connection asso = findPreviousConnection(mEvents, i, ConnectionStatus.ASSOCIATED);
                if (asso != null && Tools.minutesDiff(asso.getDate(), connection.getDate()) < 2) {
                    break;
                }
                asso = findPreviousConnection(mEvents, i);
                if (asso != null && asso.minutesDiff(connection) < 2) {
                    break;
                }
                if (previous != null && previous.minutesDiff(connection) <= 4 ) {
                    break;
                }
                events.setTitle(mContext.getResources().getString(R.string.timeline_connected));
                events.eColor = TemperatureColor.UNSTABLE;
                events.eNextColor = next != null ? next.getColor() : TemperatureColor.UNSTABLE;

                addTemperaturePart();
                mDisplayedEvents.add(events);
                break;
            case DISCONNECTED:
                // DISCONNECTED is hidden when the next connection follows within 2 minutes or the
                // next reading within 4 minutes. For example, a reading 3 minutes later by
                // minutesDiff hides it, and one 5 minutes later does not.
                asso = findNextConnection(mEvents, i);
                if (asso != null && asso.minutesDiff(connection) < 2) {
                    break;
                }
                if (next != null && next.minutesDiff(connection) <= 4 ) {
                    break;
                }
                events.setTitle(mContext.getResources().getString(R.string.timeline_disconnected));
                events.eColor = TemperatureColor.UNSTABLE;
                events.ePreviousColor = previous != null ? previous.getColor() : TemperatureColor.UNSTABLE;

                addTemperaturePart();
                mDisplayedEvents.add(events);
                break;
        }
    }

    /**
     * Returns the nearest earlier temperature whose secondsDiff to the event at pPos is not 0, so
     * a reading in the same second is skipped; returns null when there is none.
     */
    private Temperature findPreviousTemperature(List<Event> pEvent, int pPos) {
        List<Event> sublist = pEvent.subList(0, pPos);
        for (int i = sublist.size() - 1; i >= 0; i--) {
            if (sublist.get(i) instanceof  Temperature && sublist.get(i).secondsDiff(pEvent.get(pPos)) != 0) {
                return (Temperature)sublist.get(i);
            }
        }
        return null;
    }

    /**
     * Same search going forward from pPos + 1. For the last index the sublist is empty, so the
     * result is null.
     */
    private Temperature findNextTemperature(List<Event> pEvent, int pPos) {
        List<Event> sublist = pEvent.subList(pPos + 1, pEvent.size());
        for (int i = 0; i < sublist.size(); i++) {
            if (sublist.get(i) instanceof  Temperature && sublist.get(i).secondsDiff(pEvent.get(pPos)) != 0) {
                return (Temperature)sublist.get(i);
            }
        }
        return null;
    }

    /**
     * Most recent earlier connection with the given status, or null.
     */
    private Connection findPreviousConnection(List<Event> pEvent, int pPos, ConnectionStatus pStatus) {
        List<Event> sublist = pEvent.subList(0, pPos);
        for (int i = sublist.size() - 1; i >= 0; i--) {
            if (sublist.get(i) instanceof Connection && ((Connection) sublist.get(i)).getStatus() == pStatus) {
                return (Connection) sublist.get(i);
            }
        }
        return null;
    }

    /**
     * Most recent earlier connection of any status, or null.
     */
    private Connection findPreviousConnection(List<Event> pEvent, int pPos) {
        List<Event> sublist = pEvent.subList(0, pPos);
        for (int i = sublist.size() - 1; i >= 0; i--) {
            if (sublist.get(i) instanceof Connection) {
                return (Connection) sublist.get(i);
            }
        }
        return null;
    }

    private Connection findNextConnection(List<Event> pEvent, int pPos) {
        List<Event> sublist = pEvent.subList(pPos + 1, pEvent.size());
        for (int i = 0; i < sublist.size(); i++) {
            if (sublist.get(i) instanceof Connection) {
                return (Connection) sublist.get(i);
            }
        }
        return null;
    }

    /**
     * RED gives the high-fever text. ORANGE gives the fever-decrease text when coming from RED and
     * the fever text otherwise. GREEN gives the normal text, and other colors give an empty title.
     * The child's first name is read from the database on each call for the texts that take it.
     */
    private String transitionTitle(TemperatureColor pNewColor, TemperatureColor pPreviousColor) {
        String value = "";
        ChildInformation childInformation = mChildInformationDao.get(mChild.getId());
        if (pNewColor == TemperatureColor.RED)
            value =  mContext.getResources().getString(R.string.timeline_high_fever, childInformation.getFirstName());
        else if (pNewColor == TemperatureColor.ORANGE) {
            if (pPreviousColor == TemperatureColor.RED)
                value = mContext.getResources().getString(R.string.timeline_fever_decrease);
            else
                value = mContext.getResources().getString(R.string.timeline_fever, childInformation.getFirstName());
        }
        else if (pNewColor == TemperatureColor.GREEN)
            value = mContext.getResources().getString(R.string.timeline_normal, childInformation.getFirstName());

        return value;
    }
}
