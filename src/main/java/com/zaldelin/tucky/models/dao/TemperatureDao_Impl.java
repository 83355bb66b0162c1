/*
 * Reads and writes Temperature rows in a Room database with hand-written SQL. All three save
 * overloads share one insertion adapter. It binds the six columns in the order of its INSERT
 * statement, inside a transaction that commits only when the insert finishes without throwing.
 * Each read acquires a pooled RoomSQLiteQuery, binds its arguments, and copies cursor rows into
 * Temperature objects through DateConverter and TemperatureColorConverter. A finally block then
 * closes the cursor and releases the query.
 */
package com.zaldelin.tucky.models.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.zaldelin.tucky.models.converter.DateConverter;
import com.zaldelin.tucky.models.converter.TemperatureColorConverter;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.models.event.Temperature;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TemperatureDao_Impl implements TemperatureDao {
    private final RoomDatabase __db;
    /**
     * Built once in the constructor and reused by every save overload. Its INSERT OR REPLACE
     * statement makes a row that conflicts on a unique key overwrite the stored row instead of
     * failing.
     */
    private final EntityInsertionAdapter __insertionAdapterOfTemperature;

    public TemperatureDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfTemperature = new EntityInsertionAdapter<Temperature>(database) {
            @Override
            public String createQuery() {
                // Placeholder positions 1 to 6 follow this column list, so bind must use the same
                // indices; reordering one without the other stores values in the wrong columns.
                return "INSERT OR REPLACE INTO `Temperature`(`Date`,`ChildId`,`Sent`,`Id`,`Value`,`Color`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Temperature temperature) {
                // When the converter yields null, SQL NULL is bound, so the Long is never unboxed
                // when it is absent.
                Long dateValue = DateConverter.fromDate(temperature.getDate());
                if (dateValue == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, dateValue);
                }

                if (temperature.getChildId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, temperature.getChildId());
                }

                // Sent is stored as integer 1 or 0, and the readers turn any non-zero value back
                // into true.
                statement.bindLong(3, (long) (temperature.isSent() ? 1 : 0));
                // getId returns a boxed Long, so without this check a null Id would throw a
                // NullPointerException when unboxed for bindLong.
                if (temperature.getId() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, temperature.getId());
                }

                // Bound as a double but read back with getFloat, so the value round-trips only at
                // float precision.
                statement.bindDouble(5, temperature.getValue());
                Integer colorValue = TemperatureColorConverter.fromColor(temperature.getColor());
                if (colorValue == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, colorValue.intValue());
                }

            }
        };
    }

    @Override
    public void save(Temperature... temperatures) {
        // The transaction commits only after insert returns, so an exception on any element rolls
        // back the whole batch. For example, if the third of five temperatures fails, none of the
        // five are kept.
        this.__db.beginTransaction();

        try {
            this.__insertionAdapterOfTemperature.insert(temperatures);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    @Override
    public void save(Temperature temperature) {
        this.__db.beginTransaction();

        try {
            // Same commit-or-roll-back pattern as the varargs overload, applied to one entity.
            this.__insertionAdapterOfTemperature.insert(temperature);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    @Override
    public void save(List<Temperature> temperatures) {
        this.__db.beginTransaction();

        try {
            this.__insertionAdapterOfTemperature.insert(temperatures);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    @Override
    public List<Temperature> getAllBetween(String childId, Date startDate, Date endDate) {
        // Both BETWEEN bounds are inclusive, and rows come back oldest first. A null childId,
        // startDate or endDate binds NULL, and a comparison with NULL is never true in SQL, so
        // such a call returns an empty list.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Temperature WHERE childId = ? AND Date BETWEEN ? AND ? ORDER BY Date", 3);
        if (childId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, childId);
        }

        Long startValue = DateConverter.fromDate(startDate);
        if (startValue == null) {
            query.bindNull(2);
        } else {
            query.bindLong(2, startValue);
        }

        Long endValue = DateConverter.fromDate(endDate);
        if (endValue == null) {
            query.bindNull(3);
        } else {
            query.bindLong(3, endValue);
        }

        Cursor cursor = this.__db.query(query);

        List<Temperature> temperatures;
        try {
            // Column positions are resolved once before the loop. A missing column makes
            // getColumnIndexOrThrow throw IllegalArgumentException instead of reading a wrong
            // index.
            int dateIndex = cursor.getColumnIndexOrThrow("Date");
            int childIdIndex = cursor.getColumnIndexOrThrow("ChildId");
            int sentIndex = cursor.getColumnIndexOrThrow("Sent");
            int idIndex = cursor.getColumnIndexOrThrow("Id");
            int valueIndex = cursor.getColumnIndexOrThrow("Value");
            int colorIndex = cursor.getColumnIndexOrThrow("Color");
            temperatures = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                Long dateValue;
                // Cursor.getLong yields 0 for a NULL cell, so this check is what keeps a missing
                // date distinct from a stored 0.
                if (cursor.isNull(dateIndex)) {
                    dateValue = null;
                } else {
                    dateValue = cursor.getLong(dateIndex);
                }

                Date date = DateConverter.toDate(dateValue);
                String rowChildId = cursor.getString(childIdIndex);
                boolean sent = cursor.getInt(sentIndex) != 0;
                float value = cursor.getFloat(valueIndex);
                Integer colorValue;
                if (cursor.isNull(colorIndex)) {
                    colorValue = null;
                } else {
                    colorValue = cursor.getInt(colorIndex);
                }

                TemperatureColor color = TemperatureColorConverter.toColor(colorValue);
                // Id is not a constructor argument, so it is set afterwards and stays null when
                // the column is NULL.
                Temperature temperature = new Temperature(date, rowChildId, value, color, sent);
                if (cursor.isNull(idIndex)) {
                    temperature.setId((Long) null);
                } else {
                    temperature.setId(cursor.getLong(idIndex));
                }

                temperatures.add(temperature);
            }
        } finally {
            // Runs even when a column lookup throws. Release returns the query to Room's shared
            // pool, so it must not be touched after this.
            cursor.close();
            query.release();
        }

        return temperatures;
    }

    @Override
    public List<Temperature> getNoSent() {
        // There are no bound arguments and no ORDER BY, so callers must not rely on row order.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Temperature WHERE Sent = 0", 0);
        Cursor cursor = this.__db.query(query);

        List<Temperature> temperatures;
        try {
            int dateIndex = cursor.getColumnIndexOrThrow("Date");
            int childIdIndex = cursor.getColumnIndexOrThrow("ChildId");
            int sentIndex = cursor.getColumnIndexOrThrow("Sent");
            int idIndex = cursor.getColumnIndexOrThrow("Id");
            int valueIndex = cursor.getColumnIndexOrThrow("Value");
            int colorIndex = cursor.getColumnIndexOrThrow("Color");
            temperatures = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                Long dateValue;
                if (cursor.isNull(dateIndex)) {
                    dateValue = null;
                } else {
                    dateValue = cursor.getLong(dateIndex);
                }

                Date date = DateConverter.toDate(dateValue);
                String childId = cursor.getString(childIdIndex);
                boolean sent = cursor.getInt(sentIndex) != 0;
                float value = cursor.getFloat(valueIndex);
                Integer colorValue;
                if (cursor.isNull(colorIndex)) {
                    colorValue = null;
                } else {
                    colorValue = cursor.getInt(colorIndex);
                }

                TemperatureColor color = TemperatureColorConverter.toColor(colorValue);
                Temperature temperature = new Temperature(date, childId, value, color, sent);
                if (cursor.isNull(idIndex)) {
                    temperature.setId((Long) null);
                } else {
                    temperature.setId(cursor.getLong(idIndex));
                }

                temperatures.add(temperature);
            }
        } finally {
            cursor.close();
            query.release();
        }

        return temperatures;
    }

    @Override
    public Temperature getLast(String childId) {
        // Keeps only rows whose Date lies strictly between now minus 15 minutes and now plus 5
        // minutes, in Unix seconds from SQLite's clock, newest first. For example, with now at
        // 1000000 the accepted Date values are 999101 to 1000299.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Temperature WHERE ChildId = ? AND Date < CAST(strftime('%s', 'now', '+5 minutes') AS INT) AND Date > CAST(strftime('%s', 'now', '-15 minutes') AS INT) ORDER BY Date DESC", 1);
        if (childId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, childId);
        }

        Cursor cursor = this.__db.query(query);

        Temperature temperature;
        try {
            int dateIndex = cursor.getColumnIndexOrThrow("Date");
            int childIdIndex = cursor.getColumnIndexOrThrow("ChildId");
            int sentIndex = cursor.getColumnIndexOrThrow("Sent");
            int idIndex = cursor.getColumnIndexOrThrow("Id");
            int valueIndex = cursor.getColumnIndexOrThrow("Value");
            int colorIndex = cursor.getColumnIndexOrThrow("Color");
            // Only the first, newest row is read. With no row in the window the method returns
            // null, and the finally block still closes the cursor and releases the query.
            if (!cursor.moveToFirst()) {
                return null;
            }

            Long dateValue;
            if (cursor.isNull(dateIndex)) {
                dateValue = null;
            } else {
                dateValue = cursor.getLong(dateIndex);
            }

            Date date = DateConverter.toDate(dateValue);
            String rowChildId = cursor.getString(childIdIndex);
            boolean sent = cursor.getInt(sentIndex) != 0;
            float value = cursor.getFloat(valueIndex);
            TemperatureColor color = TemperatureColorConverter.toColor(cursor.isNull(colorIndex) ? null : Integer.valueOf(cursor.getInt(colorIndex)));
            temperature = new Temperature(date, rowChildId, value, color, sent);
            if (!cursor.isNull(idIndex)) {
                temperature.setId(cursor.getLong(idIndex));
            } else {
                temperature.setId((Long) null);
            }
        } finally {
            cursor.close();
            query.release();
        }

        return temperature;
    }
}
