/*
 * Lets Room store a CommentType as an Integer column through fromInt and toInt, with null mapped
 * to null in both directions.
 */
package com.zaldelin.tucky.models.converter;

import android.arch.persistence.room.TypeConverter;

import com.zaldelin.tucky.models.enums.CommentType;

public class CommentTypeConverter {

    @TypeConverter
    public static CommentType toCommentType(Integer value) {
        return value == null ? null : CommentType.fromInt(value);
    }

    @TypeConverter
    public static Integer fromCommentType(CommentType commentType) {
        return commentType == null ? null : commentType.toInt();
    }
}
