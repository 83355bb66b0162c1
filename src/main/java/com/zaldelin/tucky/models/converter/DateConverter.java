/*
 * Stores a Date as whole epoch seconds, so milliseconds are dropped: 1500 ms is stored as 1 and
 * read back as 1000 ms.
 */
package com.zaldelin.tucky.models.converter;

import android.arch.persistence.room.TypeConverter;

import java.util.Date;

public class DateConverter {

    @TypeConverter
    public static Date toDate(Long timestamp) {
        return timestamp == null ? null : new Date(timestamp * 1000);
    }

    @TypeConverter
    public static Long fromDate(Date date) {
        return date == null ? null : date.getTime() / 1000;
    }
}
