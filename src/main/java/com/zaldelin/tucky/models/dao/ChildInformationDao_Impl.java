/*
 * Saves and loads the information row of a child for Room. save binds every ChildInformation field
 * to one INSERT OR REPLACE inside its own transaction, turning dates into numbers and the gender
 * into an integer through the converters. get reads the row for one ChildId and rebuilds dates and
 * gender through the same converters. It builds the object from every column but Id, then sets Id
 * on its own. Writes match columns by position and reads match them by name, so both methods must
 * keep the same column set as the table that AppDatabase_Impl creates.
 */
package com.zaldelin.tucky.models.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.converter.DateConverter;
import com.zaldelin.tucky.models.converter.GenderConverter;
import com.zaldelin.tucky.models.enums.Gender;

import java.util.Date;

/**
 * Bind indexes follow the column order Id, ChildId, Sent, Date, FirstName, LastName, BirthDate,
 * Weight, Size, Gender, Picture, FeverAlertTemperature, EnablePositionAlert,
 * AssociateTuckyAddress, TuckySerialNumber.
 */
public class ChildInformationDao_Impl implements ChildInformationDao {
  private final RoomDatabase __db;

  /**
   * Compiled once per DAO and reused by every save.
   */
  private final EntityInsertionAdapter __insertionAdapterOfChildInformation;

  public ChildInformationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChildInformation = new EntityInsertionAdapter<ChildInformation>(__db) {
      @Override
      public String createQuery() {
        // Because ChildId has a unique index, REPLACE also removes an existing row for the same
        // child: saving a new object with a null Id for a child that already has a row deletes the
        // old row and inserts one with a fresh Id.
        return "INSERT OR REPLACE INTO `ChildInformation`(`Id`,`ChildId`,`Sent`,`Date`,`FirstName`,`LastName`,`BirthDate`,`Weight`,`Size`,`Gender`,`Picture`,`FeverAlertTemperature`,`EnablePositionAlert`,`AssociateTuckyAddress`,`TuckySerialNumber`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChildInformation value) {
        // A null Id binds NULL, so SQLite assigns the next AUTOINCREMENT number; a set Id replaces
        // the row that has that Id.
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
        // The converter turns the Date into a Long; when it yields null, the column is stored as
        // NULL.
        _tmp_1 = DateConverter.fromDate(value.getDate());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_1);
        }
        if (value.getFirstName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFirstName());
        }
        if (value.getLastName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLastName());
        }
        final Long _tmp_2;
        _tmp_2 = DateConverter.fromDate(value.getBirthDate());
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_2);
        }
        // Weight and Size are bound without a null check, which matches their NOT NULL columns.
        stmt.bindDouble(8, value.getWeight());
        stmt.bindLong(9, value.getSize());
        final Integer _tmp_3;
        // Gender goes through its converter to an Integer; a null result leaves the column NULL.
        _tmp_3 = GenderConverter.fromGender(value.getGender());
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_3);
        }
        if (value.getPicture() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getPicture());
        }
        // Bound directly, like Weight, to fill a NOT NULL column; the flag below is stored as 1 or
        // 0.
        stmt.bindDouble(12, value.getFeverAlertTemperature());
        final int _tmp_4;
        _tmp_4 = value.isEnablePositionAlert() ? 1 : 0;
        stmt.bindLong(13, _tmp_4);
        // The Tucky address and serial number are stored as NULL when absent.
        if (value.getAssociateTuckyAddress() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getAssociateTuckyAddress());
        }
        if (value.getTuckySerialNumber() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getTuckySerialNumber());
        }
      }
    };
  }

  @Override
  public void save(ChildInformation childInformation) {
    __db.beginTransaction();
    try {
      // Runs the prepared statement for this object; ending the transaction without success, such
      // as after a thrown error, rolls it back.
      __insertionAdapterOfChildInformation.insert(childInformation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ChildInformation get(String childId) {
    // A null childId binds NULL, which matches no row, so the result is null.
    final String _sql = "SELECT * FROM ChildInformation WHERE ChildId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (childId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, childId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Indexes are found by name before reading, and a missing column throws instead of reading
      // the wrong one.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfChildId = _cursor.getColumnIndexOrThrow("ChildId");
      final int _cursorIndexOfSent = _cursor.getColumnIndexOrThrow("Sent");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("Date");
      final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("FirstName");
      final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("LastName");
      final int _cursorIndexOfBirthDate = _cursor.getColumnIndexOrThrow("BirthDate");
      final int _cursorIndexOfWeight = _cursor.getColumnIndexOrThrow("Weight");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("Size");
      final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("Gender");
      final int _cursorIndexOfPicture = _cursor.getColumnIndexOrThrow("Picture");
      final int _cursorIndexOfFeverAlertTemperature = _cursor.getColumnIndexOrThrow("FeverAlertTemperature");
      final int _cursorIndexOfEnablePositionAlert = _cursor.getColumnIndexOrThrow("EnablePositionAlert");
      final int _cursorIndexOfAssociateTuckyAddress = _cursor.getColumnIndexOrThrow("AssociateTuckyAddress");
      final int _cursorIndexOfTuckySerialNumber = _cursor.getColumnIndexOrThrow("TuckySerialNumber");
      final ChildInformation _result;
      // Only the first row is read; the unique ChildId index allows at most one, and null means
      // the child has no information row.
      if(_cursor.moveToFirst()) {
        final String _tmpChildId;
        _tmpChildId = _cursor.getString(_cursorIndexOfChildId);
        final boolean _tmpSent;
        _tmpSent = _cursor.getInt(_cursorIndexOfSent) != 0;
        final Date _tmpDate;
        final Long _tmp;
        // A NULL column becomes a null Long for the converter, since a plain getLong would read
        // NULL as 0.
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _tmpDate = DateConverter.toDate(_tmp);
        final String _tmpFirstName;
        _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
        final String _tmpLastName;
        _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
        final Date _tmpBirthDate;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfBirthDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfBirthDate);
        }
        _tmpBirthDate = DateConverter.toDate(_tmp_1);
        final float _tmpWeight;
        // REAL values are read as float, which narrows the stored double.
        _tmpWeight = _cursor.getFloat(_cursorIndexOfWeight);
        final int _tmpSize;
        _tmpSize = _cursor.getInt(_cursorIndexOfSize);
        final Gender _tmpGender;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfGender)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfGender);
        }
        // A NULL gender becomes a null Integer for the converter, the same pattern as the dates.
        _tmpGender = GenderConverter.toGender(_tmp_2);
        final String _tmpPicture;
        _tmpPicture = _cursor.getString(_cursorIndexOfPicture);
        final float _tmpFeverAlertTemperature;
        _tmpFeverAlertTemperature = _cursor.getFloat(_cursorIndexOfFeverAlertTemperature);
        final boolean _tmpEnablePositionAlert;
        _tmpEnablePositionAlert = _cursor.getInt(_cursorIndexOfEnablePositionAlert) != 0;
        final String _tmpAssociateTuckyAddress;
        _tmpAssociateTuckyAddress = _cursor.getString(_cursorIndexOfAssociateTuckyAddress);
        final String _tmpTuckySerialNumber;
        _tmpTuckySerialNumber = _cursor.getString(_cursorIndexOfTuckySerialNumber);
        // The constructor takes every column but Id, so the key is set afterwards, read as a
        // nullable Long so that NULL stays distinct from 0.
        _result = new ChildInformation(_tmpChildId,_tmpSent,_tmpDate,_tmpFirstName,_tmpLastName,_tmpBirthDate,_tmpWeight,_tmpSize,_tmpGender,_tmpPicture,_tmpFeverAlertTemperature,_tmpEnablePositionAlert,_tmpAssociateTuckyAddress,_tmpTuckySerialNumber);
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
      _cursor.close();
      // The cursor and the pooled query are released even when reading throws.
      _statement.release();
    }
  }
}
