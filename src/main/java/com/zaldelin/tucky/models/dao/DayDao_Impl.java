/*
 * Implements the DayDao contract against a Room database. save writes one Day through a reusable
 * INSERT OR REPLACE statement inside a transaction. get looks a Day up by child and calendar
 * fields and rebuilds it from the first matching row. Only the status passes through a converter,
 * DayStatusConverter, in both directions. Year, month and day of month are stored as plain
 * integers.
 */
package com.zaldelin.tucky.models.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.zaldelin.tucky.models.Day;
import com.zaldelin.tucky.models.converter.DayStatusConverter;
import com.zaldelin.tucky.models.enums.DayStatus;

/**
 * Bind indexes follow the column order Id, ChildId, Year, Month, DayOfMonth, Status.
 */
public class DayDao_Impl implements DayDao {
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by every save.
   */
  private final EntityInsertionAdapter __insertionAdapterOfDay;

  public DayDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDay = new EntityInsertionAdapter<Day>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Day`(`Id`,`ChildId`,`Year`,`Month`,`DayOfMonth`,`Status`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Day value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getChildId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getChildId());
        }
        // Year, month and day of month are primitive ints, so they bind directly with no null
        // check.
        stmt.bindLong(3, value.getYear());
        stmt.bindLong(4, value.getMonth());
        stmt.bindLong(5, value.getDayOfMonth());
        final Integer _tmp;
        _tmp = DayStatusConverter.fromDayStatus(value.getStatus());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp);
        }
      }
    };
  }

  @Override
  public void save(Day day) {
    // An exception from insert skips setTransactionSuccessful, so endTransaction rolls the write
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDay.insert(day);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Day get(String childId, int year, int month, int dayOfMonth) {
    final String _sql = "SELECT * FROM Day WHERE ChildId = ? AND Year = ? AND Month = ? AND DayOfMonth = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    // A null childId binds NULL, which matches no row, so get then returns null.
    if (childId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, childId);
    }
    // The three ints bind at indexes 2 to 4 in the order of the WHERE clause; swapping two of them
    // would silently match a different day.
    _statement.bindLong(2, year);
    _statement.bindLong(3, month);
    _statement.bindLong(4, dayOfMonth);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("ChildId");
      final int _cursorIndexOfYear = _cursor.getColumnIndexOrThrow("Year");
      final int _cursorIndexOfMonth = _cursor.getColumnIndexOrThrow("Month");
      final int _cursorIndexOfDayOfMonth = _cursor.getColumnIndexOrThrow("DayOfMonth");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("Status");
      final Day _result;
      // Only the first match is used; if several rows share the same child and day, the rest are
      // ignored.
      if(_cursor.moveToFirst()) {
        final String _tmpChildId;
        _tmpChildId = _cursor.getString(_cursorIndexOfChildId);
        final int _tmpYear;
        _tmpYear = _cursor.getInt(_cursorIndexOfYear);
        final int _tmpMonth;
        _tmpMonth = _cursor.getInt(_cursorIndexOfMonth);
        final int _tmpDayOfMonth;
        _tmpDayOfMonth = _cursor.getInt(_cursorIndexOfDayOfMonth);
        final DayStatus _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = DayStatusConverter.toDayStatus(_tmp);
        // Id is not a constructor argument, so it is restored afterwards through setId.
        _result = new Day(_tmpChildId,_tmpYear,_tmpMonth,_tmpDayOfMonth,_tmpStatus);
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled statement in finally frees both even when
      // mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
