/*
 * Alert kinds, each paired with a fixed integer code; toInt and fromInt convert between them.
 */
package com.zaldelin.tucky.models.enums;

import android.support.annotation.NonNull;

public enum AlertType {
    UNDEFINE(-1),
    TEST(0),
    FEVER(1),
    DETACH(2),
    BATTERY(3),
    POSITION(4);

    private int value;

    AlertType(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * Scans values() in order, and an unknown code such as 7 returns UNDEFINE, whose own code is
     * -1, never null.
     */
    @NonNull
    public static AlertType fromInt(int value) {
        for (AlertType alertType : AlertType.values()) {
            if (alertType.value == value) {
                return alertType;
            }
        }
        return UNDEFINE;
    }
}
