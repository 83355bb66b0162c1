/*
 * Positions paired with integer codes 0 to 6, converted by toInt and fromInt.
 */
package com.zaldelin.tucky.models.enums;

import android.support.annotation.NonNull;

public enum Position {
    UNDEFINE(0),
    STAND(1),
    BACK(2),
    BELLY(3),
    RIGHT(4),
    LEFT(5),
    DOWN(6);

    private int value;

    Position(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * Scans values() in order; a code outside 0 to 6, such as 7, returns UNDEFINE, never null.
     */
    @NonNull
    public static Position fromInt(int value) {
        for (Position position : Position.values()) {
            if (position.value == value) {
                return position;
            }
        }
        return UNDEFINE;
    }
}
