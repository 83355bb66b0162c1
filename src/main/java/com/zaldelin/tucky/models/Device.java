package com.zaldelin.tucky.models;

/**
 * A Tucky remembered in the preferences by ManageDevicePreference: its Bluetooth address, the
 * user it belongs to and its last status.
 */
public class Device {

    private String identifier;
    private String userId;
    private int status;

    public Device(String identifier, String userId, int status) {
        this.identifier = identifier;
        this.userId = userId;
        this.status = status;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getUserId() {
        return userId;
    }

    public int getStatus() {
        return status;
    }
}
