/*
 * Implements the ConnectionDao contract against a Room database. save writes a Connection's five
 * fields through one reusable INSERT OR REPLACE statement inside a transaction. The three reads
 * bind their arguments into a pooled query and share __queryList, which maps each row back to a
 * Connection and releases the query. getLast reuses that path and keeps at most the single row its
 * LIMIT 1 allows. Status goes through ConnectionStatusConverter and Date through DateConverter in
 * both directions.
 */
package com.zaldelin.tucky.models.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.zaldelin.tucky.models.converter.ConnectionStatusConverter;
import com.zaldelin.tucky.models.converter.DateConverter;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.event.Connection;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Bind indexes follow the column order Date, ChildId, Sent, Id, Status.
 */
public class ConnectionDao_Impl implements ConnectionDao {
  private final RoomDatabase __db;

  /**
   * Created once per DAO instance and reused by every save.
   */
  private final EntityInsertionAdapter __insertionAdapterOfConnection;

  public ConnectionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConnection = new EntityInsertionAdapter<Connection>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Connection`(`Date`,`ChildId`,`Sent`,`Id`,`Status`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Connection value) {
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
        // Sent is stored as 1 or 0, matching the Sent = 0 filter of getNoSent.
        _tmp_1 = value.isSent() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getId());
        }
        final Integer _tmp_2;
        // A status the converter turns into null binds NULL, and on reading a NULL Status column
        // is passed to toConnectionStatus as null.
        _tmp_2 = ConnectionStatusConverter.fromConectionStatus(value.getStatus());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
      }
    };
  }

  @Override
  public void save(Connection connection) {
    // Without setTransactionSuccessful, endTransaction rolls back, so a failing insert leaves no
    // partial write.
    __db.beginTransaction();
    try {
      __insertionAdapterOfConnection.insert(connection);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Connection> getAllBetween(String childId, Date startDate, Date endDate) {
    final String _sql = "SELECT * FROM Connection WHERE ChildId = ? AND Date BETWEEN ? AND ? ORDER BY Date";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    // Binding NULL for childId or a date makes that comparison unknown in SQL, so no row matches
    // and the list comes back empty.
    if (childId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, childId);
    }
    final Long _tmp = DateConverter.fromDate(startDate);
    if (_tmp == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindLong(2, _tmp);
    }
    final Long _tmp_1 = DateConverter.fromDate(endDate);
    if (_tmp_1 == null) {
      _statement.bindNull(3);
    } else {
      _statement.bindLong(3, _tmp_1);
    }
    return __queryList(_statement);
  }

  @Override
  public Connection getLast(String childId) {
    // ORDER BY Date DESC with LIMIT 1 yields the newest change; among rows with equal dates, SQL
    // leaves unspecified which one comes first.
    final String _sql = "SELECT * FROM Connection WHERE ChildId = ? ORDER BY Date DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (childId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, childId);
    }
    // Reusing the list mapper gives a list of zero or one element and releases the statement.
    final List<Connection> _list = __queryList(_statement);
    // No row gives null.
    return _list.isEmpty() ? null : _list.get(0);
  }

  @Override
  public List<Connection> getNoSent() {
    final String _sql = "SELECT * FROM Connection WHERE Sent = 0";
    return __queryList(RoomSQLiteQuery.acquire(_sql, 0));
  }

  private List<Connection> __queryList(RoomSQLiteQuery _statement) {
    // Runs the statement and walks the cursor with moveToNext, so an empty result yields an empty
    // list rather than null.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("Date");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("ChildId");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("Status");
      // Sized from the row count, so the list does not grow while filling.
      final List<Connection> _result = new ArrayList<Connection>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Connection _item;
        final Date _tmpDate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _tmpDate = DateConverter.toDate(_tmp);
        final String _tmpChildId;
        _tmpChildId = _cursor.getString(_cursorIndexOfChildId);
        final boolean _tmpSent;
        _tmpSent = _cursor.getInt(_cursorIndexOfSent) != 0;
        final ConnectionStatus _tmpStatus;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = ConnectionStatusConverter.toConnectionStatus(_tmp_1);
        // Constructor order is Date, ChildId, Status, Sent; the Id is applied afterwards through
        // setId.
        _item = new Connection(_tmpDate,_tmpChildId,_tmpStatus,_tmpSent);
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
      // Closing and releasing in finally frees the cursor and the pooled statement even when a row
      // fails to map; callers must not reuse the statement after this returns.
      _cursor.close();
      _statement.release();
    }
  }
}
