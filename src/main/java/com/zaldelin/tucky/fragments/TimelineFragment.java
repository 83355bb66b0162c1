/*
 * Lists one day's temperatures, comments and connection alarms and shows the day's highest
 * temperature. update merges the three lists and sorts them by Event's natural order. It computes
 * the maximum, converts the events with TimelineHelper.parseEvents using mChild, reverses the
 * result and notifies the adapter. The adapter wraps mTimelineElements, which is created in
 * onCreateView, so onCreateView must run before update. When the list is empty the ListView shows
 * mEmpty instead, with text chosen from the day's sync status.
 */
package com.zaldelin.tucky.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.adapters.EventListAdapter;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.Day;
import com.zaldelin.tucky.models.Events;
import com.zaldelin.tucky.models.event.Comment;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.models.event.Event;
import com.zaldelin.tucky.models.event.Temperature;
import com.zaldelin.tucky.utils.TimelineHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TimelineFragment extends Fragment {
    private Child mChild;
    private TimelineHelper mTimelineHelper;
    private ArrayList<Events> mTimelineElements;
    private ListView mTimeline;
    private TextView mEmpty;
    private TextView mMaxTemperature;
    private EventListAdapter mTimelineAdapter;
    private TextView mInformationTemperature;


    public TimelineFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timeline, container, false);
        mTimeline = view.findViewById(R.id.fragment_timeline_timeline);
        mEmpty = view.findViewById(R.id.fragment_timeline_message);
        mMaxTemperature = view.findViewById(R.id.fragment_timeline_max_temp);
        mInformationTemperature = view.findViewById(R.id.fragment_timeline_information_07);

        // The adapter keeps this same list object. update therefore clears and refills it in place
        // rather than replacing it, so notifyDataSetChanged sees the new rows.
        mTimelineElements = new ArrayList<>();
        mTimelineAdapter = new EventListAdapter(getActivity(), mTimelineElements);
        mTimelineHelper = new TimelineHelper();

        mTimeline.setAdapter(mTimelineAdapter);
        // The ListView swaps to mEmpty by itself whenever the adapter has no rows.
        mTimeline.setEmptyView(mEmpty);

        return view;
    }

    public void setChild(Child child) {
        this.mChild = child;
    }

    public void update(Day day, List<Temperature> temperatures, List<Comment> comments, List<Connection> connectionAlarm) {
        List<Event> events = new ArrayList<>();
        events.addAll(temperatures);
        events.addAll(comments);
        events.addAll(connectionAlarm);
        // Events are sorted before parsing, so parseEvents receives them in natural order. The
        // displayed list is that order reversed.
        Collections.sort(events);
        updateMaxTemperature(events);

        mTimelineElements.clear();
        mTimelineElements.addAll(mTimelineHelper.parseEvents(getActivity(), mChild, events));
        Collections.reverse(mTimelineElements);

        switch (day.getStatus()) {
            case NO_SYNC:
                mEmpty.setText(getResources().getString(R.string.child_activity_no_sync));
                break;
            case SYNC_FAILED:
                mEmpty.setText(getResources().getString(R.string.child_activity_sync_failed));
                break;
            default:
                mEmpty.setText(getResources().getString(R.string.child_activity_no_data));
                break;
        }

        mTimelineAdapter.notifyDataSetChanged();
    }

    /**
     * Returns false only while row 0 is the first visible row, even if that row is partly scrolled
     * off.
     */
    public boolean canScrollUp() {
        return mTimeline.getFirstVisiblePosition() != 0;
    }

    /**
     * The maximum starts at 0, so a day with no temperature readings, or with no reading above 0,
     * hides both views with GONE, which also frees their layout space. Readings of 36.5 and 38.2
     * show 38.2.
     */
    public void updateMaxTemperature(List<Event> events) {
        float maxTemperature = 0;
        for (Event event : events) {
            if (event instanceof Temperature) {
                maxTemperature = Math.max(maxTemperature, ((Temperature) event).getValue());
            }
        }
        if (maxTemperature != 0) {
            mInformationTemperature.setVisibility(View.VISIBLE);
            mMaxTemperature.setVisibility(View.VISIBLE);
            mMaxTemperature.setText(getResources().getString(R.string.timeline_max_temperature, maxTemperature));
        } else {
            mInformationTemperature.setVisibility(View.GONE);
            mMaxTemperature.setVisibility(View.GONE);
        }
    }
}
