package com.zaldelin.tucky.providers;

import android.content.Context;

/**
 * Implemented by the rows DataProvider posts: called once the hub has accepted the row.
 */
public interface OnProviderListener {
    void onSent(Context context);
}
