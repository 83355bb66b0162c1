/*
 * Lets Room store a Gender as an Integer column through fromValue and getValue, with null mapped
 * to null both ways.
 */
package com.zaldelin.tucky.models.converter;

import android.arch.persistence.room.TypeConverter;

import com.zaldelin.tucky.models.enums.Gender;

public class GenderConverter {

    @TypeConverter
    public static Gender toGender(Integer value) {
        return value == null ? null : Gender.fromValue(value);
    }

    @TypeConverter
    public static Integer fromGender(Gender gender) {
        return gender == null ? null : gender.getValue();
    }
}
