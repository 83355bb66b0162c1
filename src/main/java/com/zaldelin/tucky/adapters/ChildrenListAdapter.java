/*
 * Feeds a list view with one HomeCell row per Child, taken from a list that starts empty and can
 * be swapped out. getView builds a new HomeCell only when the list view offers no recycled row.
 * Otherwise it casts the recycled view back to HomeCell, and in both cases it rebinds the row
 * through reuse with the child and its position.
 */
package com.zaldelin.tucky.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zaldelin.tucky.cells.HomeCell;
import com.zaldelin.tucky.models.Child;

import java.util.ArrayList;
import java.util.List;

/**
 * ChildrenListAdapter
 */

public class ChildrenListAdapter extends BaseAdapter {

    private List<Child> mChildList = null;
    private Activity context = null;

    public ChildrenListAdapter(Activity con) {
        // An empty list until setList is called, so getCount is 0 and getView is never asked for a
        // row.
        mChildList = new ArrayList<>();
        context = con;
    }

    @Override
    public int getCount() {
        return mChildList.size();
    }

    @Override
    public Child getItem(int i) {
        return mChildList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        final Child item = getItem(position);
        HomeCell convertView;
        // A recycled view is assumed to be a HomeCell from an earlier call, since this adapter
        // only ever returns HomeCells.
        if(view==null){
            convertView = (HomeCell) new HomeCell(context).init();
        }else{
            convertView = (HomeCell) view;
        }

        //DataBase
        convertView.reuse(item, position);

        return convertView;
    }

    /**
     * Keeps the caller's list itself rather than a copy, and does not call notifyDataSetChanged,
     * so the caller must do that for the list view to redraw.
     */
    public void setList(List<Child> list){
        mChildList = list;
    }


}
