/*
 * Lets Room store an AlertType as an Integer column through fromInt and toInt, with null staying
 * null in both directions.
 */
package com.zaldelin.tucky.models.converter;

import android.arch.persistence.room.TypeConverter;

import com.zaldelin.tucky.models.enums.AlertType;

public class AlertTypeConverter {

    @TypeConverter
    public static AlertType toAlert(Integer value) {
        return value == null ? null : AlertType.fromInt(value);
    }

    @TypeConverter
    public static Integer fromAlert(AlertType alert) {
        return alert == null ? null : alert.toInt();
    }
}
