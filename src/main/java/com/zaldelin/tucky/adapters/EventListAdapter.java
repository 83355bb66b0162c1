/*
 * Shows a timeline of Events in a list view, one EventCell per entry. Each row is drawn from its
 * own event and the event just above it. The list passed to the constructor is kept and edited in
 * place, so deleteItem also removes the entry from the caller's list.
 */
package com.zaldelin.tucky.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zaldelin.tucky.cells.EventCell;
import com.zaldelin.tucky.models.Events;

import java.util.ArrayList;

/**
 * EventListAdapter
 */
public class EventListAdapter extends BaseAdapter {

    private ArrayList<Events> listEvent = null;
    private Context context = null;

    public EventListAdapter(Context mContext, ArrayList<Events> list) {
        listEvent = list;
        context = mContext;
    }

    @Override
    public int getCount() {
        return listEvent.size();
    }

    @Override
    public Events getItem(int i) {
        return listEvent.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Removes by index and then notifies the list view. An index outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public void deleteItem(int position) {
        listEvent.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final Events item = getItem(position);
        Events before;

        // The first row has no predecessor, so EventCell.reuse receives null for before. For
        // example, position 0 gets null and position 3 gets the event at 2.
        if (position > 0){
            before = getItem(position - 1);
        } else {
            before = null;
        }

        EventCell cellEvent;
        if(convertView==null){
            cellEvent = (EventCell) new EventCell(context).init();
        }else{
            cellEvent = (EventCell) convertView;
        }

        // Recycled views are cast back to EventCell, because this adapter only returns EventCells.
        cellEvent.reuse(item, before);

        return cellEvent;
    }
}
