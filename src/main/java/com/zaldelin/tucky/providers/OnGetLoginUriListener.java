package com.zaldelin.tucky.providers;

import android.net.Uri;

/**
 * Answer of AuthProvider.getLoginUri: the login page to open, or a failure.
 */
public interface OnGetLoginUriListener {
    void onSuccess(Uri uri);

    void onFailure();
}
