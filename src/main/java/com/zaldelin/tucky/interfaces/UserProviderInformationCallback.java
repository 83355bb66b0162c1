package com.zaldelin.tucky.interfaces;

/**
 * Tells whether the signed-in account's identity was read from the hub and saved.
 */
public interface UserProviderInformationCallback {
    void onSuccess();

    void onFailed();
}
