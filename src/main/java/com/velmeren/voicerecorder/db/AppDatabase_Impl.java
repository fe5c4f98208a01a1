/*
 * Opens the app's Room database through a SQLite open helper and manages two tables, CONVERSION
 * and RECORDER_SETTING. On first open the delegate creates both tables. After a migration it
 * checks that each table's columns match the expected shape and throws if they don't. On each open
 * it stores the database handle and starts invalidation tracking before running registered
 * callbacks. DAOs are built lazily, one per database object, and clearAllTables empties both
 * tables in one transaction, then checkpoints and vacuums the file.
 */
package com.velmeren.voicerecorder.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.velmeren.voicerecorder.dao.ConversionDao;
import com.velmeren.voicerecorder.dao.ConversionDao_Impl;
import com.velmeren.voicerecorder.dao.RecorderSettingDao;
import com.velmeren.voicerecorder.dao.RecorderSettingDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile so the unlocked first read in conversionDao sees a fully built instance. It stays
   * null until the first request.
   */
  private volatile ConversionDao _conversionDao;

  private volatile RecorderSettingDao _recorderSettingDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's 2 is the schema version. The first string after the delegate is the same
    // value that createAllTables writes into room_master_table, which later opens compare against.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // FILE_NAME is the primary key, so there is one row per file name. Boolean fields of the
        // entity are stored as INTEGER.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CONVERSION` (`FILE_NAME` TEXT NOT NULL, `ABSOLUTE_FILE` TEXT NOT NULL, `SPEAKER` INTEGER NOT NULL, `PEOOLE` INTEGER, `LANGUAGE` TEXT, `STATUS` TEXT NOT NULL, `CLOUD_ID` TEXT NOT NULL, `BUCKET` TEXT, `SAMPLING_RATE` INTEGER NOT NULL, `PERCENTAGE` INTEGER, `CLOUD_PROCESS_ID` TEXT, `HALT` INTEGER NOT NULL, PRIMARY KEY(`FILE_NAME`))");
        // The composite key allows one settings row per FORMAT, SAMPLE_RATE and CHANNEL
        // combination. For example, two rows may share FORMAT as long as SAMPLE_RATE or CHANNEL
        // differ.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RECORDER_SETTING` (`FORMAT` TEXT NOT NULL, `SAMPLE_RATE` INTEGER NOT NULL, `CHANNEL` TEXT NOT NULL, `LATEST_INDEX` INTEGER, `FILE_NAME` TEXT, `LANGUAGE` TEXT, `SPEAKER` INTEGER, `GENEERIC1` TEXT, `GENEERIC2` TEXT, `GENEERIC3` TEXT, `GENEERIC4` TEXT, `GENEERIC5` TEXT, `GENEERIC6` TEXT, PRIMARY KEY(`FORMAT`, `SAMPLE_RATE`, `CHANNEL`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps room_master_table at a single row holding the
        // current identity value, even if creation runs again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"55d3a48eea6d04e23b1ac26057910529\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two entity tables are dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `CONVERSION`");
        _db.execSQL("DROP TABLE IF EXISTS `RECORDER_SETTING`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Guarded against a null list; each registered callback's onCreate runs in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored before the tracker is set up and before user callbacks run, so both
        // see a database object that is already bound to this connection.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected TableInfo and compares it with TableInfo.read of the live schema. A
        // difference in column name, type, not-null flag or primary-key position aborts the open.
        // The last Column argument is the column's position in the primary key, and 0 means not
        // part of it.
        final HashMap<String, TableInfo.Column> _columnsCONVERSION = new HashMap<String, TableInfo.Column>(12);
        _columnsCONVERSION.put("FILE_NAME", new TableInfo.Column("FILE_NAME", "TEXT", true, 1));
        _columnsCONVERSION.put("ABSOLUTE_FILE", new TableInfo.Column("ABSOLUTE_FILE", "TEXT", true, 0));
        _columnsCONVERSION.put("SPEAKER", new TableInfo.Column("SPEAKER", "INTEGER", true, 0));
        _columnsCONVERSION.put("PEOOLE", new TableInfo.Column("PEOOLE", "INTEGER", false, 0));
        _columnsCONVERSION.put("LANGUAGE", new TableInfo.Column("LANGUAGE", "TEXT", false, 0));
        _columnsCONVERSION.put("STATUS", new TableInfo.Column("STATUS", "TEXT", true, 0));
        _columnsCONVERSION.put("CLOUD_ID", new TableInfo.Column("CLOUD_ID", "TEXT", true, 0));
        _columnsCONVERSION.put("BUCKET", new TableInfo.Column("BUCKET", "TEXT", false, 0));
        _columnsCONVERSION.put("SAMPLING_RATE", new TableInfo.Column("SAMPLING_RATE", "INTEGER", true, 0));
        _columnsCONVERSION.put("PERCENTAGE", new TableInfo.Column("PERCENTAGE", "INTEGER", false, 0));
        _columnsCONVERSION.put("CLOUD_PROCESS_ID", new TableInfo.Column("CLOUD_PROCESS_ID", "TEXT", false, 0));
        _columnsCONVERSION.put("HALT", new TableInfo.Column("HALT", "INTEGER", true, 0));
        // The empty sets mean the expected table declares no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysCONVERSION = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCONVERSION = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCONVERSION = new TableInfo("CONVERSION", _columnsCONVERSION, _foreignKeysCONVERSION, _indicesCONVERSION);
        final TableInfo _existingCONVERSION = TableInfo.read(_db, "CONVERSION");
        // The message prints both the expected and the found table so a wrong migration can be
        // spotted.
        if (! _infoCONVERSION.equals(_existingCONVERSION)) {
          throw new IllegalStateException("Migration didn't properly handle CONVERSION(com.velmeren.voicerecorder.domain.Conversion).\n"
                  + " Expected:\n" + _infoCONVERSION + "\n"
                  + " Found:\n" + _existingCONVERSION);
        }
        final HashMap<String, TableInfo.Column> _columnsRECORDER_SETTING = new HashMap<String, TableInfo.Column>(13);
        _columnsRECORDER_SETTING.put("FORMAT", new TableInfo.Column("FORMAT", "TEXT", true, 1));
        // Positions 1, 2 and 3 fix the composite key order as FORMAT, SAMPLE_RATE, CHANNEL. A
        // table whose key lists these columns in another order fails the check.
        _columnsRECORDER_SETTING.put("SAMPLE_RATE", new TableInfo.Column("SAMPLE_RATE", "INTEGER", true, 2));
        _columnsRECORDER_SETTING.put("CHANNEL", new TableInfo.Column("CHANNEL", "TEXT", true, 3));
        _columnsRECORDER_SETTING.put("LATEST_INDEX", new TableInfo.Column("LATEST_INDEX", "INTEGER", false, 0));
        _columnsRECORDER_SETTING.put("FILE_NAME", new TableInfo.Column("FILE_NAME", "TEXT", false, 0));
        _columnsRECORDER_SETTING.put("LANGUAGE", new TableInfo.Column("LANGUAGE", "TEXT", false, 0));
        _columnsRECORDER_SETTING.put("SPEAKER", new TableInfo.Column("SPEAKER", "INTEGER", false, 0));
        _columnsRECORDER_SETTING.put("GENEERIC1", new TableInfo.Column("GENEERIC1", "TEXT", false, 0));
        _columnsRECORDER_SETTING.put("GENEERIC2", new TableInfo.Column("GENEERIC2", "TEXT", false, 0));
        _columnsRECORDER_SETTING.put("GENEERIC3", new TableInfo.Column("GENEERIC3", "TEXT", false, 0));
        _columnsRECORDER_SETTING.put("GENEERIC4", new TableInfo.Column("GENEERIC4", "TEXT", false, 0));
        _columnsRECORDER_SETTING.put("GENEERIC5", new TableInfo.Column("GENEERIC5", "TEXT", false, 0));
        _columnsRECORDER_SETTING.put("GENEERIC6", new TableInfo.Column("GENEERIC6", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRECORDER_SETTING = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRECORDER_SETTING = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRECORDER_SETTING = new TableInfo("RECORDER_SETTING", _columnsRECORDER_SETTING, _foreignKeysRECORDER_SETTING, _indicesRECORDER_SETTING);
        final TableInfo _existingRECORDER_SETTING = TableInfo.read(_db, "RECORDER_SETTING");
        if (! _infoRECORDER_SETTING.equals(_existingRECORDER_SETTING)) {
          throw new IllegalStateException("Migration didn't properly handle RECORDER_SETTING(com.velmeren.voicerecorder.domain.RecorderSetting).\n"
                  + " Expected:\n" + _infoRECORDER_SETTING + "\n"
                  + " Found:\n" + _existingRECORDER_SETTING);
        }
      }
    }, "55d3a48eea6d04e23b1ac26057910529", "eec223f84f92ffcad626b9a1b23389d1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These are the tables the tracker watches, so observers of queries on either table are
    // notified after writes to it.
    return new InvalidationTracker(this, "CONVERSION","RECORDER_SETTING");
  }

  @Override
  public void clearAllTables() {
    // Throws when called from the main thread, because the deletes, checkpoint and VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables end up empty or neither changes.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `CONVERSION`");
      _db.execSQL("DELETE FROM `RECORDER_SETTING`");
      super.setTransactionSuccessful();
    } finally {
      // The transaction ends before the checkpoint so the deletes are committed and can be flushed
      // from the write-ahead log into the main file.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. It is skipped if a caller's outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ConversionDao conversionDao() {
    // The lock-free fast path returns an existing DAO. Inside the lock the null check repeats, so
    // two racing threads create only one ConversionDao_Impl.
    if (_conversionDao != null) {
      return _conversionDao;
    } else {
      synchronized(this) {
        if(_conversionDao == null) {
          _conversionDao = new ConversionDao_Impl(this);
        }
        return _conversionDao;
      }
    }
  }

  @Override
  public RecorderSettingDao recorderSettingDao() {
    // Same lazy pattern, locked on the same monitor as conversionDao.
    if (_recorderSettingDao != null) {
      return _recorderSettingDao;
    } else {
      synchronized(this) {
        if(_recorderSettingDao == null) {
          _recorderSettingDao = new RecorderSettingDao_Impl(this);
        }
        return _recorderSettingDao;
      }
    }
  }
}
