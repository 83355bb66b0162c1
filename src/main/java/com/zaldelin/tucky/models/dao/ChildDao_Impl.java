/*
 * Maps Child objects to and from the Child table for Room. The constructor prepares an insertion,
 * a deletion and an update adapter plus a shared delete-all statement, all bound to one database.
 * save, delete, update and deleteAll each run their statement in their own transaction, which
 * commits only when setTransactionSuccessful is reached. The read methods bind their arguments
 * into pooled queries, turn each cursor row into a Child through one converter and release the
 * query afterwards so the pool can reuse it.
 */
package com.zaldelin.tucky.models.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.zaldelin.tucky.models.Child;

import java.util.ArrayList;
import java.util.List;

/**
 * Bind indexes follow the column order Id, Deleted, Sent.
 */
public class ChildDao_Impl implements ChildDao {
  private final RoomDatabase __db;

  /**
   * Each adapter compiles its statement on first use and reuses it; bind fills the placeholders by
   * position for each entity.
   */
  private final EntityInsertionAdapter __insertionAdapterOfChild;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfChild;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfChild;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ChildDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChild = new EntityInsertionAdapter<Child>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that saving a Child whose Id already exists replaces that row instead
        // of failing on the primary key.
        return "INSERT OR REPLACE INTO `Child`(`Id`,`Deleted`,`Sent`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Child value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        final int _tmp;
        // SQLite has no boolean type, so flags are stored as 1 or 0, and the converter reads any
        // nonzero value as true.
        _tmp = value.isDeleted() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isSent() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
      }
    };
    this.__deletionAdapterOfChild = new EntityDeletionOrUpdateAdapter<Child>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Child` WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Child value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfChild = new EntityDeletionOrUpdateAdapter<Child>(__db) {
      @Override
      public String createQuery() {
        // Id is bound both to SET and to WHERE with the same value, so the row keeps its key; if
        // no row has that Id, nothing changes, and OR ABORT undoes the statement on a constraint
        // failure.
        return "UPDATE OR ABORT `Child` SET `Id` = ?,`Deleted` = ?,`Sent` = ? WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Child value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        final int _tmp;
        _tmp = value.isDeleted() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isSent() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        // Placeholder 4 is the Id of the WHERE clause.
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getId());
        }
      }
    };
    // A shared statement is acquired for each call and must be released so the next call can reuse
    // it.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Child";
      }
    };
  }

  @Override
  public void save(Child child) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfChild.insert(child);
      __db.setTransactionSuccessful();
    } finally {
      // Ending without setTransactionSuccessful rolls the insert back, as happens when bind or
      // insert throws.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Child child) {
    // The foreign keys cascade the delete to every row of the child.
    __db.beginTransaction();
    try {
      // handle deletes the row matching the Child's Id; a Child that is not in the table deletes
      // nothing.
      __deletionAdapterOfChild.handle(child);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Child child) {
    __db.beginTransaction();
    try {
      __updateAdapterOfChild.handle(child);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every child, and with foreign keys on, the cascade empties each table that points
      // to Child.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, even on failure, so the shared statement is never
      // left held.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Child get(String id) {
    // SQLite column names are case-insensitive, so id matches the Id column; a null id binds NULL,
    // which equals nothing, so the result is null.
    final String _sql = "SELECT * FROM Child WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final Child _result;
      // Only the first row is read, since the primary key allows at most one.
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverter_Child(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Child> getAll() {
    // The inner join leaves out any child without a ChildInformation row, and Deleted = 0 leaves
    // out flagged ones. The sort key is the upper-cased first and last name, so "anna Zed" comes
    // before "Bob Adam" because "ANNA ZED" < "BOB ADAM"; a NULL name makes the whole key NULL,
    // which sorts first.
    final String _sql = "SELECT Child.* FROM Child JOIN ChildInformation ON Child.id == ChildInformation.ChildId WHERE Deleted = 0 ORDER BY (upper(FirstName) || ' ' || upper(LastName))";
    return __queryList(RoomSQLiteQuery.acquire(_sql, 0));
  }

  @Override
  public List<Child> getDeleted() {
    // Returns rows flagged deleted but still stored, whatever their Sent flag.
    final String _sql = "SELECT * FROM Child WHERE Deleted = 1";
    return __queryList(RoomSQLiteQuery.acquire(_sql, 0));
  }

  @Override
  public List<Child> getNotSent() {
    // Returns unsent children whether or not they are flagged deleted.
    final String _sql = "SELECT * FROM Child WHERE Sent = 0";
    return __queryList(RoomSQLiteQuery.acquire(_sql, 0));
  }

  private List<Child> __queryList(RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      // getCount sizes the list to the row count up front.
      final List<Child> _result = new ArrayList<Child>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_Child(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      // Releases the query back to the pool; the statement must not be used after this.
      _statement.release();
    }
  }

  private Child __entityCursorConverter_Child(Cursor _cursor) {
    // Columns are looked up by name, so this works both for SELECT * and for the Child.* of the
    // join, whatever their position.
    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
    final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("Deleted");
    final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
    final String _tmpId;
    _tmpId = _cursor.getString(_cursorIndexOfId);
    final boolean _tmpDeleted;
    _tmpDeleted = _cursor.getInt(_cursorIndexOfDeleted) != 0;
    final boolean _tmpSent;
    _tmpSent = _cursor.getInt(_cursorIndexOfSent) != 0;
    return new Child(_tmpId,_tmpDeleted,_tmpSent);
  }
}
