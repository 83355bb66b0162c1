package com.zaldelin.tucky.models.enums;

import android.support.annotation.NonNull;

public enum Gender {
    BOY(1),
    GIRL(2),
    UNDEFINE(0);

    private int value;

    Gender(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Never returns null. Any number other than 1 or 2 decodes to UNDEFINE, the same as 0.
     */
    @NonNull
    public static Gender fromValue(int value) {
        for (Gender gender : Gender.values()) {
            if (gender.value == value) {
                return gender;
            }
        }
        return UNDEFINE;
    }
}
