/*
 * Defines the SQLite schema of nine tables for Room and hands out one DAO object per table type.
 * createOpenHelper wires a delegate that creates or drops the tables and, on every open, turns
 * foreign keys on, starts invalidation tracking and then runs the builder's callbacks; the helper
 * factory from the configuration opens the file. createInvalidationTracker names the tables whose
 * writes notify observers, and clearAllTables empties them all in one transaction. Each DAO getter
 * builds its object lazily under a lock, so callers on any thread share a single instance.
 */
package com.zaldelin.tucky.models;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;

import com.zaldelin.tucky.models.dao.AlertDao;
import com.zaldelin.tucky.models.dao.AlertDao_Impl;
import com.zaldelin.tucky.models.dao.ChildBatteryDao;
import com.zaldelin.tucky.models.dao.ChildBatteryDao_Impl;
import com.zaldelin.tucky.models.dao.ChildDao;
import com.zaldelin.tucky.models.dao.ChildDao_Impl;
import com.zaldelin.tucky.models.dao.ChildInformationDao;
import com.zaldelin.tucky.models.dao.ChildInformationDao_Impl;
import com.zaldelin.tucky.models.dao.ChildPositionDao;
import com.zaldelin.tucky.models.dao.ChildPositionDao_Impl;
import com.zaldelin.tucky.models.dao.CommentDao;
import com.zaldelin.tucky.models.dao.CommentDao_Impl;
import com.zaldelin.tucky.models.dao.ConnectionDao;
import com.zaldelin.tucky.models.dao.ConnectionDao_Impl;
import com.zaldelin.tucky.models.dao.DayDao;
import com.zaldelin.tucky.models.dao.DayDao_Impl;
import com.zaldelin.tucky.models.dao.TemperatureDao;
import com.zaldelin.tucky.models.dao.TemperatureDao_Impl;

/**
 * The implementation Room.databaseBuilder loads by name. The tables and indices follow the entity
 * annotations; every row but Child's refers to its Child with ON DELETE CASCADE, which SQLite
 * applies only once onOpen has turned foreign keys on.
 */
public class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile so that the unlocked first read in the getter sees either null or a fully built DAO;
   * the same holds for each DAO field below.
   */
  private volatile ChildDao _childDao;

  private volatile ChildBatteryDao _childBatteryDao;

  private volatile ChildPositionDao _childPositionDao;

  private volatile ChildInformationDao _childInformationDao;

  private volatile TemperatureDao _temperatureDao;

  private volatile CommentDao _commentDao;

  private volatile ConnectionDao _connectionDao;

  private volatile AlertDao _alertDao;

  private volatile DayDao _dayDao;

  /**
   * Room stores this schema hash in its master table when the database is created and compares it
   * on every open; a file holding a different hash is refused, so the value has to change together
   * with the schema.
   */
  private static final String IDENTITY_HASH = "5b0f7c3e9a2d4e18b6c1f0a9d3e7b254";

  /**
   * Shared by every table but Child: deleting a Child row deletes each row whose ChildId holds its
   * Id, while NO ACTION makes changing the Id of a Child that still has rows fail the foreign key
   * check.
   */
  private static final String FOREIGN_KEY_CHILD = "FOREIGN KEY(`ChildId`) REFERENCES `Child`(`Id`) ON UPDATE NO ACTION ON DELETE CASCADE";

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 is the schema version Room records; the hash is passed both as the current and as
    // the legacy identity.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Child has a text primary key and no foreign key, making it the parent that all other
        // tables point to.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Child` (`Id` TEXT NOT NULL, `Deleted` INTEGER NOT NULL, `Sent` INTEGER NOT NULL, PRIMARY KEY(`Id`))");
        // ChildId may be NULL here, and SQLite treats NULLs as distinct in a unique index, so the
        // index limits each child to one battery row but allows several rows without a ChildId;
        // the position and information tables work the same way.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChildBattery` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `ChildId` TEXT, `Sent` INTEGER NOT NULL, `Date` INTEGER, `Value` INTEGER NOT NULL, " + FOREIGN_KEY_CHILD + " )");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ChildBattery_ChildId` ON `ChildBattery` (`ChildId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChildPosition` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `ChildId` TEXT, `Sent` INTEGER NOT NULL, `Date` INTEGER, `Value` INTEGER, " + FOREIGN_KEY_CHILD + " )");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ChildPosition_ChildId` ON `ChildPosition` (`ChildId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChildInformation` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `ChildId` TEXT, `Sent` INTEGER NOT NULL, `Date` INTEGER, `FirstName` TEXT, `LastName` TEXT, `BirthDate` INTEGER, `Weight` REAL NOT NULL, `Size` INTEGER NOT NULL, `Gender` INTEGER, `Picture` TEXT, `FeverAlertTemperature` REAL NOT NULL, `EnablePositionAlert` INTEGER NOT NULL, `AssociateTuckyAddress` TEXT, `TuckySerialNumber` TEXT, " + FOREIGN_KEY_CHILD + " )");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ChildInformation_ChildId` ON `ChildInformation` (`ChildId`)");
        // An Id declared INTEGER and named as the primary key becomes an alias of SQLite's rowid,
        // so a NULL Id gets the next free number; without AUTOINCREMENT, the number of a deleted
        // last row can be handed out again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Temperature` (`Date` INTEGER NOT NULL, `ChildId` TEXT NOT NULL, `Sent` INTEGER NOT NULL, `Id` INTEGER, `Value` REAL NOT NULL, `Color` INTEGER, PRIMARY KEY(`Id`), " + FOREIGN_KEY_CHILD + " )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Temperature_ChildId` ON `Temperature` (`ChildId`)");
        // Allows at most one temperature per child per Date value; two readings for the same child
        // with the same Date conflict here.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Temperature_Date_ChildId` ON `Temperature` (`Date`, `ChildId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Comment` (`Date` INTEGER NOT NULL, `ChildId` TEXT NOT NULL, `Sent` INTEGER NOT NULL, `Id` INTEGER, `Type` INTEGER, `Content` TEXT, PRIMARY KEY(`Id`), " + FOREIGN_KEY_CHILD + " )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Comment_ChildId` ON `Comment` (`ChildId`)");
        // NULLs never count as equal in a unique index, so comments with a NULL Type or Content
        // are not deduplicated by it.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Comment_Date_ChildId_Type_Content` ON `Comment` (`Date`, `ChildId`, `Type`, `Content`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Connection` (`Date` INTEGER NOT NULL, `ChildId` TEXT NOT NULL, `Sent` INTEGER NOT NULL, `Id` INTEGER, `Status` INTEGER, PRIMARY KEY(`Id`), " + FOREIGN_KEY_CHILD + " )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Connection_ChildId` ON `Connection` (`ChildId`)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Connection_Date_ChildId_Status` ON `Connection` (`Date`, `ChildId`, `Status`)");
        // Here the rowid alias carries AUTOINCREMENT, so Alert ids only grow and are never reused,
        // and Type is NOT NULL, so the unique index below applies to every row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Alert` (`Date` INTEGER NOT NULL, `ChildId` TEXT NOT NULL, `Sent` INTEGER NOT NULL, `Id` INTEGER PRIMARY KEY AUTOINCREMENT, `Type` INTEGER NOT NULL, " + FOREIGN_KEY_CHILD + " )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Alert_ChildId` ON `Alert` (`ChildId`)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Alert_Date_ChildId_Type` ON `Alert` (`Date`, `ChildId`, `Type`)");
        // Day has no unique index, so several rows for the same child and date can coexist.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Day` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `ChildId` TEXT, `Year` INTEGER NOT NULL, `Month` INTEGER NOT NULL, `DayOfMonth` INTEGER NOT NULL, `Status` INTEGER, " + FOREIGN_KEY_CHILD + " )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Day_ChildId` ON `Day` (`ChildId`)");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used when Room rebuilds the schema instead of migrating it; the rows are dropped along
        // with their tables.
        _db.execSQL("DROP TABLE IF EXISTS `Child`");
        _db.execSQL("DROP TABLE IF EXISTS `ChildBattery`");
        _db.execSQL("DROP TABLE IF EXISTS `ChildPosition`");
        _db.execSQL("DROP TABLE IF EXISTS `ChildInformation`");
        _db.execSQL("DROP TABLE IF EXISTS `Temperature`");
        _db.execSQL("DROP TABLE IF EXISTS `Comment`");
        _db.execSQL("DROP TABLE IF EXISTS `Connection`");
        _db.execSQL("DROP TABLE IF EXISTS `Alert`");
        _db.execSQL("DROP TABLE IF EXISTS `Day`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the callbacks given to the database builder and is null when none were
        // added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set first so that code run by the callbacks below already sees the open
        // connection.
        mDatabase = _db;
        // Foreign keys are off by default in SQLite; without this the cascades never run.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the table Room uses to learn which tables changed; it runs on every open because
        // that state does not outlive the connection.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Version 1 is the only version, so no migration ever runs to be checked.
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The configuration's name is the database file; SQLite helpers open an in-memory database
    // when the name is null.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the tables named here notify Room's observers of writes.
    return new InvalidationTracker(this, "Child","ChildBattery","ChildPosition","ChildInformation","Temperature","Comment","Connection","Alert","Day");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since it rewrites every table.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Before Lollipop the platform's SQLite lacks defer_foreign_keys, so foreign keys are switched
    // off instead.
    boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        // Issued before beginTransaction because SQLite ignores changes to foreign_keys inside a
        // transaction.
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Defers foreign key checks to commit, when every table is empty, so the order of the
        // deletes below cannot trigger a constraint failure.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `Child`");
      _db.execSQL("DELETE FROM `ChildBattery`");
      _db.execSQL("DELETE FROM `ChildPosition`");
      _db.execSQL("DELETE FROM `ChildInformation`");
      _db.execSQL("DELETE FROM `Temperature`");
      _db.execSQL("DELETE FROM `Comment`");
      _db.execSQL("DELETE FROM `Connection`");
      _db.execSQL("DELETE FROM `Alert`");
      _db.execSQL("DELETE FROM `Day`");
      // If any DELETE throws, this is skipped, and endTransaction in the finally block rolls every
      // delete back.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        // Foreign keys come back on only after the transaction has ended, for the same reason they
        // were switched off before it.
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while a caller still holds an
      // outer one; otherwise it rebuilds the file without the freed pages.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ChildDao childDao() {
    // Double-checked: the common path reads the volatile field without locking, and the
    // synchronized block checks again so two threads racing on first use still build only one
    // ChildDao; every getter below follows this pattern.
    if (_childDao != null) {
      return _childDao;
    } else {
      synchronized(this) {
        if(_childDao == null) {
          _childDao = new ChildDao_Impl(this);
        }
        return _childDao;
      }
    }
  }

  @Override
  public ChildBatteryDao childBatteryDao() {
    if (_childBatteryDao != null) {
      return _childBatteryDao;
    } else {
      synchronized(this) {
        if(_childBatteryDao == null) {
          _childBatteryDao = new ChildBatteryDao_Impl(this);
        }
        return _childBatteryDao;
      }
    }
  }

  @Override
  public ChildPositionDao childPositionDao() {
    if (_childPositionDao != null) {
      return _childPositionDao;
    } else {
      synchronized(this) {
        if(_childPositionDao == null) {
          _childPositionDao = new ChildPositionDao_Impl(this);
        }
        return _childPositionDao;
      }
    }
  }

  @Override
  public ChildInformationDao childInformationDao() {
    if (_childInformationDao != null) {
      return _childInformationDao;
    } else {
      synchronized(this) {
        if(_childInformationDao == null) {
          _childInformationDao = new ChildInformationDao_Impl(this);
        }
        return _childInformationDao;
      }
    }
  }

  @Override
  public TemperatureDao temperatureDao() {
    if (_temperatureDao != null) {
      return _temperatureDao;
    } else {
      synchronized(this) {
        if(_temperatureDao == null) {
          _temperatureDao = new TemperatureDao_Impl(this);
        }
        return _temperatureDao;
      }
    }
  }

  @Override
  public CommentDao commentDao() {
    if (_commentDao != null) {
      return _commentDao;
    } else {
      synchronized(this) {
        if(_commentDao == null) {
          _commentDao = new CommentDao_Impl(this);
        }
        return _commentDao;
      }
    }
  }

  @Override
  public ConnectionDao connectionDao() {
    if (_connectionDao != null) {
      return _connectionDao;
    } else {
      synchronized(this) {
        if(_connectionDao == null) {
          _connectionDao = new ConnectionDao_Impl(this);
        }
        return _connectionDao;
      }
    }
  }

  @Override
  public AlertDao alertDao() {
    if (_alertDao != null) {
      return _alertDao;
    } else {
      synchronized(this) {
        if(_alertDao == null) {
          _alertDao = new AlertDao_Impl(this);
        }
        return _alertDao;
      }
    }
  }

  @Override
  public DayDao dayDao() {
    if (_dayDao != null) {
      return _dayDao;
    } else {
      synchronized(this) {
        if(_dayDao == null) {
          _dayDao = new DayDao_Impl(this);
        }
        return _dayDao;
      }
    }
  }
}
