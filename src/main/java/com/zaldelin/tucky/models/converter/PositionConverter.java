/*
 * Lets Room store a Position as an Integer column through fromInt and toInt, with null mapped to
 * null both ways.
 */
package com.zaldelin.tucky.models.converter;

import android.arch.persistence.room.TypeConverter;

import com.zaldelin.tucky.models.enums.Position;

public class PositionConverter {

    @TypeConverter
    public static Position toPosition(Integer value) {
        return value == null ? null : Position.fromInt(value);
    }

    @TypeConverter
    public static Integer fromPosition(Position position) {
        return position == null ? null : position.toInt();
    }
}
