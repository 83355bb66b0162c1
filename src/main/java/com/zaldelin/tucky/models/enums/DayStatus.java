/*
 * Day sync states paired with integer codes 0 to 2, converted by toInt and fromInt.
 */
package com.zaldelin.tucky.models.enums;

import android.support.annotation.NonNull;

public enum DayStatus {
    NO_SYNC(0),
    SYNC(1),
    SYNC_FAILED(2);

    private int value;

    DayStatus(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * With no UNDEFINE constant, an unknown code such as 3 falls back to NO_SYNC,
     * indistinguishable from code 0.
     */
    @NonNull
    public static DayStatus fromInt(int value) {
        for (DayStatus dayStatus : DayStatus.values()) {
            if (dayStatus.value == value) {
                return dayStatus;
            }
        }
        return NO_SYNC;
    }
}
