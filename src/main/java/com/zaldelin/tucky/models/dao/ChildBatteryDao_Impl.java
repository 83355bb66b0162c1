/*
 * Implements ChildBatteryDao. save writes all five columns through a reused INSERT OR REPLACE
 * statement inside a transaction, so a row with an existing key is overwritten rather than
 * rejected. get binds the child id and builds an object from the first matching row only. It
 * returns null when no row matches. Dates pass through DateConverter as epoch seconds, and Sent is
 * stored as 1 or 0.
 */
package com.zaldelin.tucky.models.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.zaldelin.tucky.models.ChildBattery;
import com.zaldelin.tucky.models.converter.DateConverter;

import java.util.Date;

public class ChildBatteryDao_Impl implements ChildBatteryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfChildBattery;

  public ChildBatteryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChildBattery = new EntityInsertionAdapter<ChildBattery>(__db) {
      @Override
      public String createQuery() {
        // The column order is Id, ChildId, Sent, Date, Value, and bind fills the placeholders in
        // that same order.
        return "INSERT OR REPLACE INTO `ChildBattery`(`Id`,`ChildId`,`Sent`,`Date`,`Value`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChildBattery value) {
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
        final int _tmp;
        _tmp = value.isSent() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final Long _tmp_1;
        _tmp_1 = DateConverter.fromDate(value.getDate());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_1);
        }
        // Value is a primitive int, so it needs no null check.
        stmt.bindLong(5, value.getValue());
      }
    };
  }

  @Override
  public void save(ChildBattery childBattery) {
    __db.beginTransaction();
    try {
      // If the insert throws, the transaction is never marked successful and endTransaction rolls
      // it back.
      __insertionAdapterOfChildBattery.insert(childBattery);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ChildBattery get(String childId) {
    // With no ORDER BY, SQLite decides which matching row comes first.
    final String _sql = "SELECT * FROM ChildBattery WHERE childId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null childId binds NULL, which matches no row, so get returns null.
    if (childId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, childId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("ChildId");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("Date");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("Value");
      final ChildBattery _result;
      // moveToFirst is false on an empty result, which leads to the null return.
      if(_cursor.moveToFirst()) {
        final String _tmpChildId;
        _tmpChildId = _cursor.getString(_cursorIndexOfChildId);
        final boolean _tmpSent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSent);
        _tmpSent = _tmp != 0;
        final Date _tmpDate;
        final Long _tmp_1;
        // The null check keeps a NULL date as null instead of reading it as 0, which would be the
        // 1970 epoch.
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfDate);
        }
        _tmpDate = DateConverter.toDate(_tmp_1);
        final int _tmpValue;
        _tmpValue = _cursor.getInt(_cursorIndexOfValue);
        _result = new ChildBattery(_tmpChildId,_tmpSent,_tmpDate,_tmpValue);
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        // Id is set after construction because the constructor does not take it.
        _result.setId(_tmpId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
