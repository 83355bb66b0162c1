/*
 * Implements the ChildPositionDao contract against a Room database. save binds a ChildPosition's
 * five fields into one INSERT OR REPLACE statement inside a transaction. get runs the ChildId
 * lookup and rebuilds one object from the first row. Date and Value pass through DateConverter and
 * PositionConverter in both directions. A change to either converter therefore changes the stored
 * form and must still read back rows already written.
 */
package com.zaldelin.tucky.models.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.zaldelin.tucky.models.ChildPosition;
import com.zaldelin.tucky.models.converter.DateConverter;
import com.zaldelin.tucky.models.converter.PositionConverter;
import com.zaldelin.tucky.models.enums.Position;

import java.util.Date;

/**
 * Bind indexes follow the column order Id, ChildId, Sent, Date, Value.
 */
public class ChildPositionDao_Impl implements ChildPositionDao {
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by every save; it holds the SQL text and the mapping
   * from a ChildPosition to bind arguments.
   */
  private final EntityInsertionAdapter __insertionAdapterOfChildPosition;

  public ChildPositionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChildPosition = new EntityInsertionAdapter<ChildPosition>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ChildPosition`(`Id`,`ChildId`,`Sent`,`Date`,`Value`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChildPosition value) {
        // Each nullable field is checked before binding, because unboxing a null Long to pass it
        // to bindLong would throw; a null binds as SQL NULL instead.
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
        // Sent is stored as 1 or 0; get reads any nonzero value back as true.
        _tmp = value.isSent() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        final Long _tmp_1;
        _tmp_1 = DateConverter.fromDate(value.getDate());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_1);
        }
        final Integer _tmp_2;
        _tmp_2 = PositionConverter.fromPosition(value.getValue());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
      }
    };
  }

  @Override
  public void save(ChildPosition childPosition) {
    // An exception from insert skips setTransactionSuccessful, so endTransaction rolls the write
    // back and leaves the table unchanged.
    __db.beginTransaction();
    try {
      __insertionAdapterOfChildPosition.insert(childPosition);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ChildPosition get(String childId) {
    final String _sql = "SELECT * FROM ChildPosition WHERE ChildId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null childId binds NULL, and ChildId = NULL is never true in SQL, so the lookup then finds
    // no row and returns null.
    if (childId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, childId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // getColumnIndexOrThrow throws if the result lacks a column, instead of returning -1 and
      // reading a wrong index later.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("ChildId");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("Date");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("Value");
      final ChildPosition _result;
      // Only the first row is used; if several rows share the ChildId, the rest are ignored.
      if(_cursor.moveToFirst()) {
        final String _tmpChildId;
        _tmpChildId = _cursor.getString(_cursorIndexOfChildId);
        final boolean _tmpSent;
        _tmpSent = _cursor.getInt(_cursorIndexOfSent) != 0;
        final Date _tmpDate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _tmpDate = DateConverter.toDate(_tmp);
        final Position _tmpValue;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfValue);
        }
        _tmpValue = PositionConverter.toPosition(_tmp_1);
        // The constructor takes no Id, so the key is restored afterwards through setId.
        _result = new ChildPosition(_tmpChildId,_tmpSent,_tmpDate,_tmpValue);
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
      // Closing the cursor and releasing the pooled statement in finally frees both even when a
      // converter or the constructor throws.
      _cursor.close();
      _statement.release();
    }
  }
}
