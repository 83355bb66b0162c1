/*
 * Lets Room store a DayStatus as an Integer column through fromInt and toInt, with null mapped to
 * null in both directions.
 */
package com.zaldelin.tucky.models.converter;

import android.arch.persistence.room.TypeConverter;

import com.zaldelin.tucky.models.enums.DayStatus;

public class DayStatusConverter {

    @TypeConverter
    public static DayStatus toDayStatus(Integer value) {
        return value == null ? null : DayStatus.fromInt(value);
    }

    @TypeConverter
    public static Integer fromDayStatus(DayStatus dayStatus) {
        return dayStatus == null ? null : dayStatus.toInt();
    }
}
