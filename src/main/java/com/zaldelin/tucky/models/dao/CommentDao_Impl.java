/*
 * Implements the CommentDao contract against a Room database. save writes a Comment's six fields
 * through one reusable INSERT OR REPLACE statement inside a transaction. getAllBetween and
 * getNoSent each bind their arguments into a pooled query and hand it to __queryList. That method
 * maps every row back to a Comment and releases the query. Date goes through DateConverter and
 * Type through CommentTypeConverter, both when binding and when reading.
 */
package com.zaldelin.tucky.models.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.zaldelin.tucky.models.converter.CommentTypeConverter;
import com.zaldelin.tucky.models.converter.DateConverter;
import com.zaldelin.tucky.models.enums.CommentType;
import com.zaldelin.tucky.models.event.Comment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Bind indexes follow the column order Date, ChildId, Sent, Id, Type, Content.
 */
public class CommentDao_Impl implements CommentDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfComment;

  public CommentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfComment = new EntityInsertionAdapter<Comment>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Comment`(`Date`,`ChildId`,`Sent`,`Id`,`Type`,`Content`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Comment value) {
        // The date is converted before binding; a null result from DateConverter binds NULL at
        // index 1.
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
        // Sent is stored as 1 or 0, so the Sent = 0 filter of getNoSent finds exactly the comments
        // stored with false.
        _tmp_1 = value.isSent() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getId());
        }
        final Integer _tmp_2;
        _tmp_2 = CommentTypeConverter.fromCommentType(value.getType());
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
        if (value.getContent() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getContent());
        }
      }
    };
  }

  @Override
  public void save(Comment comment) {
    // An exception from insert skips setTransactionSuccessful, so endTransaction rolls the write
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfComment.insert(comment);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Comment> getAllBetween(String childId, Date startDate, Date endDate) {
    final String _sql = "SELECT * FROM Comment WHERE ChildId = ? AND Date BETWEEN ? AND ? ORDER BY Date";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    // A NULL bound for childId or either date makes its comparison unknown in SQL, so the query
    // then returns an empty list instead of failing.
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
    // __queryList takes over the statement and releases it, so it must not be used again after
    // this call.
    return __queryList(_statement);
  }

  @Override
  public List<Comment> getNoSent() {
    final String _sql = "SELECT * FROM Comment WHERE Sent = 0";
    // The statement has no arguments; it is acquired here and released inside __queryList.
    return __queryList(RoomSQLiteQuery.acquire(_sql, 0));
  }

  /**
   * Shared by both list queries. It runs the statement and walks the cursor from before its first
   * row with moveToNext. When nothing matches it returns an empty list, never null. It owns the
   * statement it is given and releases it together with the cursor.
   */
  private List<Comment> __queryList(RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("Date");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("ChildId");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("Type");
      final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("Content");
      // Sized from the row count up front, so adding each row never grows the list.
      final List<Comment> _result = new ArrayList<Comment>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Comment _item;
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
        // Any nonzero stored value reads back as sent.
        _tmpSent = _cursor.getInt(_cursorIndexOfSent) != 0;
        final CommentType _tmpType;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfType);
        }
        _tmpType = CommentTypeConverter.toCommentType(_tmp_1);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        // Arguments follow the constructor order Date, ChildId, Type, Content, Sent, which differs
        // from the column order; Id is set separately below.
        _item = new Comment(_tmpDate,_tmpChildId,_tmpType,_tmpContent,_tmpSent);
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
      // Runs even when mapping a row throws, so the cursor and the pooled statement are freed in
      // every case.
      _cursor.close();
      _statement.release();
    }
  }
}
