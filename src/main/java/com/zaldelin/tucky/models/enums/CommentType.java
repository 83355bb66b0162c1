/*
 * Comment kinds, each paired with a fixed integer code that toInt and fromInt convert.
 */
package com.zaldelin.tucky.models.enums;

import android.support.annotation.NonNull;

public enum CommentType {
    UNDEFINE(0),
    NOTES(1),
    BED(2),
    CRY(3),
    EAT(4),
    MEDICINE(5);

    private int value;

    CommentType(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * Scans values() in order; an unknown code such as 9 falls back to UNDEFINE, the same result
     * as code 0.
     */
    @NonNull
    public static CommentType fromInt(int value) {
        for (CommentType commentType : CommentType.values()) {
            if (commentType.value == value) {
                return commentType;
            }
        }
        return UNDEFINE;
    }
}
