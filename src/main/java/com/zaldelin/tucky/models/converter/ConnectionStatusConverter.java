/*
 * Lets Room store a ConnectionStatus as an Integer column through fromInt and toInt, with null
 * mapped to null in both directions.
 */
package com.zaldelin.tucky.models.converter;

import android.arch.persistence.room.TypeConverter;

import com.zaldelin.tucky.models.enums.ConnectionStatus;

public class ConnectionStatusConverter {

    @TypeConverter
    public static ConnectionStatus toConnectionStatus(Integer value) {
        return value == null ? null : ConnectionStatus.fromInt(value);
    }

    @TypeConverter
    public static Integer fromConectionStatus(ConnectionStatus status) {
        return status == null ? null : status.toInt();
    }
}
