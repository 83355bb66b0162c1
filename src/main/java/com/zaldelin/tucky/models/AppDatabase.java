/*
 * Room database that holds the child rows and their battery, position, information, temperature,
 * comment, connection, alert and day tables. The first call to getInstance builds one shared
 * instance, and later calls reuse it. Entity classes reach their tables through the abstract DAO
 * accessors, as the onSent methods of ChildBattery, ChildPosition and ChildInformation do when
 * they save themselves after a send.
 */
package com.zaldelin.tucky.models;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;
import android.content.Context;

import com.zaldelin.tucky.models.converter.AlertTypeConverter;
import com.zaldelin.tucky.models.converter.CommentTypeConverter;
import com.zaldelin.tucky.models.converter.ConnectionStatusConverter;
import com.zaldelin.tucky.models.converter.DateConverter;
import com.zaldelin.tucky.models.converter.DayStatusConverter;
import com.zaldelin.tucky.models.converter.GenderConverter;
import com.zaldelin.tucky.models.converter.PositionConverter;
import com.zaldelin.tucky.models.converter.TemperatureColorConverter;
import com.zaldelin.tucky.models.dao.AlertDao;
import com.zaldelin.tucky.models.dao.ChildBatteryDao;
import com.zaldelin.tucky.models.dao.ChildDao;
import com.zaldelin.tucky.models.dao.ChildInformationDao;
import com.zaldelin.tucky.models.dao.ChildPositionDao;
import com.zaldelin.tucky.models.dao.CommentDao;
import com.zaldelin.tucky.models.dao.ConnectionDao;
import com.zaldelin.tucky.models.dao.DayDao;
import com.zaldelin.tucky.models.dao.TemperatureDao;
import com.zaldelin.tucky.models.event.Alert;
import com.zaldelin.tucky.models.event.Comment;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.models.event.Temperature;

/**
 * Each class listed here becomes a table, and Room checks the version number against the schema of
 * the file already on disk.
 */
@Database(
        entities = {Child.class, ChildBattery.class, ChildPosition.class,
                ChildInformation.class, Temperature.class, Comment.class,
                Connection.class, Alert.class, Day.class},
        version = 1
)
@TypeConverters({
        // Room uses these converters for entity field types it cannot store as columns directly,
        // such as the Date and enum fields.
        DateConverter.class,
        AlertTypeConverter.class,
        CommentTypeConverter.class,
        ConnectionStatusConverter.class,
        GenderConverter.class,
        PositionConverter.class,
        TemperatureColorConverter.class,
        DayStatusConverter.class
})
public abstract class AppDatabase extends RoomDatabase {

    // MARK: Constantes
    private static final String DB_NAME = "database.db";

    // MARK: Fields
    private static volatile AppDatabase mInstance;

    // MARK: Dao
    abstract public ChildDao childDao();

    abstract public ChildBatteryDao childBatteryDao();

    abstract public ChildPositionDao childPositionDao();

    abstract public ChildInformationDao childInformationDao();

    // MARK: Get Instance
    public static AppDatabase getInstance(Context context) {
        // The instance is built only while the field is still null, so later calls return the same
        // object whatever context they pass.
        if (mInstance == null) {
            mInstance = create(context);
        }
        return mInstance;
    }

    // MARK: Static
    private static AppDatabase create(Context context) {
        // allowMainThreadQueries lets DAO calls such as the saves in onSent run on the calling
        // thread, including the UI thread, without Room throwing.
        return Room.databaseBuilder(context, AppDatabase.class, DB_NAME).allowMainThreadQueries().build();
    }

    public abstract TemperatureDao temperatureDao();

    public abstract CommentDao commentDao();

    public abstract ConnectionDao connectionDao();

    public abstract AlertDao alertDao();

    public abstract DayDao dayDao();
}
