/*
 * Implements AlertDao on a RoomDatabase with one reused insert statement, one reused update
 * statement and a cursor read. Both writers bind the columns Date, ChildId, Sent, Id and Type in
 * that order. The date is converted to epoch seconds and the type to its integer through the
 * converters, and Sent is stored as 1 or 0. save and update each run in their own transaction.
 * getNoSent rebuilds each row through the Alert constructor, then sets the id, and closes the
 * cursor and releases the query in a finally block.
 */
package com.zaldelin.tucky.models.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.zaldelin.tucky.models.converter.AlertTypeConverter;
import com.zaldelin.tucky.models.converter.DateConverter;
import com.zaldelin.tucky.models.enums.AlertType;
import com.zaldelin.tucky.models.event.Alert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlertDao_Impl implements AlertDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfAlert;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfAlert;

  public AlertDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAlert = new EntityInsertionAdapter<Alert>(__db) {
      @Override
      public String createQuery() {
        // OR FAIL means an Id that already exists raises a constraint error instead of replacing
        // the row.
        return "INSERT OR FAIL INTO `Alert`(`Date`,`ChildId`,`Sent`,`Id`,`Type`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Alert value) {
        final Long _tmp;
        // A null date binds NULL; otherwise, for example, 1500000000000 ms binds as 1500000000.
        _tmp = DateConverter.fromDate(value.getDate());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, _tmp);
        }
        if (value.getChildId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getChildId());
        }
        final int _tmp_1;
        // Sent is written as 1 or 0, which is the value the Sent = 0 filter in getNoSent matches
        // on.
        _tmp_1 = value.isSent() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getId());
        }
        final Integer _tmp_2;
        _tmp_2 = AlertTypeConverter.fromAlert(value.getType());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
      }
    };
    this.__updateAdapterOfAlert = new EntityDeletionOrUpdateAdapter<Alert>(__db) {
      @Override
      public String createQuery() {
        // Id is bound twice: the fourth parameter rewrites the column and the sixth locates the
        // row.
        return "UPDATE OR ABORT `Alert` SET `Date` = ?,`ChildId` = ?,`Sent` = ?,`Id` = ?,`Type` = ? WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Alert value) {
        final Long _tmp;
        _tmp = DateConverter.fromDate(value.getDate());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, _tmp);
        }
        if (value.getChildId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getChildId());
        }
        final int _tmp_1;
        _tmp_1 = value.isSent() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getId());
        }
        final Integer _tmp_2;
        _tmp_2 = AlertTypeConverter.fromAlert(value.getType());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
        // The WHERE key; a null id binds NULL, and Id = NULL matches no row, so nothing changes.
        if (value.getId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getId());
        }
      }
    };
  }

  @Override
  public void save(Alert alert) {
    // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // block rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAlert.insert(alert);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Alert alert) {
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed; that count is discarded here.
      __updateAdapterOfAlert.handle(alert);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Alert> getNoSent() {
    final String _sql = "SELECT * FROM Alert WHERE Sent = 0";
    // The second argument is the placeholder count, zero here; release in the finally block hands
    // the query object back to Room.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Indexes are looked up by name once per query; getColumnIndexOrThrow throws if the result
      // lacks the column.
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("Date");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("ChildId");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("Type");
      // Presized to the cursor's row count.
      final List<Alert> _result = new ArrayList<Alert>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Alert _item;
        final Date _tmpDate;
        final Long _tmp;
        // The null check keeps a NULL column as null; getLong would otherwise read it as 0, giving
        // the 1970 epoch date.
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _tmpDate = DateConverter.toDate(_tmp);
        final String _tmpChildId;
        _tmpChildId = _cursor.getString(_cursorIndexOfChildId);
        final boolean _tmpSent;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSent);
        // Any nonzero stored value reads back as sent.
        _tmpSent = _tmp_1 != 0;
        final AlertType _tmpType;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfType);
        }
        _tmpType = AlertTypeConverter.toAlert(_tmp_2);
        // Id is not a constructor argument, so it is set on the object afterwards.
        _item = new Alert(_tmpDate,_tmpChildId,_tmpType,_tmpSent);
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
