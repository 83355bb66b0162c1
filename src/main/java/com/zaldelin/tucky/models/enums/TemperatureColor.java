/*
 * Temperature color bands paired with integer codes 0 to 6, converted by toInt and fromInt.
 */
package com.zaldelin.tucky.models.enums;

import android.support.annotation.NonNull;

public enum TemperatureColor {
    UNDEFINE(0),
    UNSTABLE(1),
    GREEN(2),
    ORANGE(3),
    RED(4),
    TOO_LOW(5),
    TOO_HIGH(6);

    private int value;

    TemperatureColor(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * Scans values() in order; a code outside 0 to 6 returns UNDEFINE, so the result is never
     * null.
     */
    @NonNull
    public static TemperatureColor fromInt(int value) {
        for (TemperatureColor temperatureColor : TemperatureColor.values()) {
            if (temperatureColor.value == value) {
                return temperatureColor;
            }
        }
        return UNDEFINE;
    }
}
