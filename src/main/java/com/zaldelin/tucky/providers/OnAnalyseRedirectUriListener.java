package com.zaldelin.tucky.providers;

/**
 * Answer of AuthProvider.analyseRedirectUri: signed in, cancelled by the user, or refused.
 */
public interface OnAnalyseRedirectUriListener {
    void onSuccess();

    void onCancel();

    void onFailure();
}
