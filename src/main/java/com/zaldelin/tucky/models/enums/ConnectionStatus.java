/*
 * Connection states, each paired with a fixed integer code; toInt and fromInt convert between
 * them.
 */
package com.zaldelin.tucky.models.enums;

import android.support.annotation.NonNull;

public enum ConnectionStatus {
    UNDEFINE(0),
    ASSOCIATED(1),
    DISSOCIATED(2),
    CONNECTED(3),
    DISCONNECTED(4);

    private int value;

    ConnectionStatus(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * Scans values() in order; an unknown code such as 5 returns UNDEFINE, whose code is 0, never
     * null.
     */
    @NonNull
    public static ConnectionStatus fromInt(int value) {
        for (ConnectionStatus connectionStatus : ConnectionStatus.values()) {
            if (connectionStatus.value == value) {
                return connectionStatus;
            }
        }
        return UNDEFINE;
    }
}
