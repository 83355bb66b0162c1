/*
 * Lets Room store a TemperatureColor as an Integer column through fromInt and toInt, with null
 * mapped to null in both directions.
 */
package com.zaldelin.tucky.models.converter;

import android.arch.persistence.room.TypeConverter;

import com.zaldelin.tucky.models.enums.TemperatureColor;

public class TemperatureColorConverter {

    @TypeConverter
    public static TemperatureColor toColor(Integer value) {
        return value == null ? null : TemperatureColor.fromInt(value);
    }

    @TypeConverter
    public static Integer fromColor(TemperatureColor temperatureColor) {
        return temperatureColor == null ? null : temperatureColor.toInt();
    }
}
