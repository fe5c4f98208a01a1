/*
 * Maps Conversion objects to and from rows of the CONVERSION table through a Room RoomDatabase.
 * The constructor prepares four statement holders: an insert adapter, a delete adapter and an
 * update adapter that both match rows by FILE_NAME, and a shared delete-by-name statement. Each
 * write method wraps its work in beginTransaction, setTransactionSuccessful and endTransaction, so
 * a batch either commits as a whole or is rolled back. The three read queries share one
 * row-to-object mapping. It turns stored integers back into booleans and SQL NULL back into null
 * wrapper values, and each query closes its cursor and releases its query object in a finally
 * block.
 */
package com.velmeren.voicerecorder.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.velmeren.voicerecorder.domain.Conversion;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ConversionDao_Impl implements ConversionDao {
  /**
   * Database handle used by every transaction and query; the adapters and the shared statement are
   * built against this same instance.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Conversion> __insertionAdapterOfConversion;

  private final EntityDeletionOrUpdateAdapter<Conversion> __deletionAdapterOfConversion;

  private final EntityDeletionOrUpdateAdapter<Conversion> __updateAdapterOfConversion;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public ConversionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR ABORT means a constraint violation aborts the statement and throws, so the
    // transaction opened in insert is rolled back rather than committed.
    this.__insertionAdapterOfConversion = new EntityInsertionAdapter<Conversion>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `CONVERSION`(`FILE_NAME`,`ABSOLUTE_FILE`,`SPEAKER`,`PEOOLE`,`LANGUAGE`,`STATUS`,`CLOUD_ID`,`BUCKET`,`SAMPLING_RATE`,`PERCENTAGE`,`CLOUD_PROCESS_ID`,`HALT`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Conversion value) {
        if (value.fileName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.fileName);
        }
        if (value.absoluteFile == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.absoluteFile);
        }
        final Integer _tmp;
        // The Boolean speaker is stored as an integer: TRUE becomes 1, FALSE becomes 0, and null
        // stays NULL.
        _tmp = value.speaker == null ? null : (value.speaker ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.people == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.people);
        }
        if (value.language == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.language);
        }
        if (value.status == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.status);
        }
        if (value.cloudId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.cloudId);
        }
        if (value.bucket == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.bucket);
        }
        if (value.samplingRate == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.samplingRate);
        }
        if (value.percentage == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.percentage);
        }
        if (value.cloudProcessId == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.cloudProcessId);
        }
        final int _tmp_1;
        // halt is read as a primitive with no null branch, so this path always writes 1 or 0 and
        // never NULL into HALT.
        _tmp_1 = value.halt ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
      }
    };
    // Only fileName is bound, so any Conversion with a matching name deletes the row, whatever its
    // other fields hold.
    this.__deletionAdapterOfConversion = new EntityDeletionOrUpdateAdapter<Conversion>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `CONVERSION` WHERE `FILE_NAME` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Conversion value) {
        if (value.fileName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.fileName);
        }
      }
    };
    // Every column, FILE_NAME included, is rewritten from the object. The row to change is found
    // by the same fileName, so the name key cannot be changed through this adapter, and an object
    // whose name is absent changes no row.
    this.__updateAdapterOfConversion = new EntityDeletionOrUpdateAdapter<Conversion>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `CONVERSION` SET `FILE_NAME` = ?,`ABSOLUTE_FILE` = ?,`SPEAKER` = ?,`PEOOLE` = ?,`LANGUAGE` = ?,`STATUS` = ?,`CLOUD_ID` = ?,`BUCKET` = ?,`SAMPLING_RATE` = ?,`PERCENTAGE` = ?,`CLOUD_PROCESS_ID` = ?,`HALT` = ? WHERE `FILE_NAME` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Conversion value) {
        if (value.fileName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.fileName);
        }
        if (value.absoluteFile == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.absoluteFile);
        }
        final Integer _tmp;
        _tmp = value.speaker == null ? null : (value.speaker ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.people == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.people);
        }
        if (value.language == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.language);
        }
        if (value.status == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.status);
        }
        if (value.cloudId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.cloudId);
        }
        if (value.bucket == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.bucket);
        }
        if (value.samplingRate == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.samplingRate);
        }
        if (value.percentage == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.percentage);
        }
        if (value.cloudProcessId == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.cloudProcessId);
        }
        final int _tmp_1;
        _tmp_1 = value.halt ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
        // Position 13 is the WHERE key and repeats the value bound at position 1. A null fileName
        // gives FILE_NAME = NULL, which matches no row in SQL, so nothing is updated.
        if (value.fileName == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.fileName);
        }
      }
    };
    // Statement shared across calls through acquire and release; it deletes by a bare name without
    // needing a Conversion object.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM CONVERSION WHERE FILE_NAME = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final Conversion... conversions) {
    // All objects go in within one transaction. If any insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back the whole batch; an empty array commits nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfConversion.insert(conversions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Conversion... conversions) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per object; an object with no matching row affects
      // zero rows and does not fail the batch.
      __deletionAdapterOfConversion.handleMultiple(conversions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Conversion... conversions) {
    __db.beginTransaction();
    try {
      // Applies the update once per object inside the same transaction, so a failure on the third
      // object also undoes the first two.
      __updateAdapterOfConversion.handleMultiple(conversions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String fileName) {
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it is handed back even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      // A null name binds NULL; since = NULL never matches, no row is deleted.
      if (fileName == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, fileName);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<Conversion> getAll() {
    // There is no ORDER BY, so rows come back in whatever order SQLite returns them.
    final String _sql = "SELECT * FROM CONVERSION";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up once by name before the loop; getColumnIndexOrThrow throws
      // IllegalArgumentException if a named column is absent from the result.
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("FILE_NAME");
      final int _cursorIndexOfAbsoluteFile = _cursor.getColumnIndexOrThrow("ABSOLUTE_FILE");
      final int _cursorIndexOfSpeaker = _cursor.getColumnIndexOrThrow("SPEAKER");
      final int _cursorIndexOfPeople = _cursor.getColumnIndexOrThrow("PEOOLE");
      final int _cursorIndexOfLanguage = _cursor.getColumnIndexOrThrow("LANGUAGE");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("STATUS");
      final int _cursorIndexOfCloudId = _cursor.getColumnIndexOrThrow("CLOUD_ID");
      final int _cursorIndexOfBucket = _cursor.getColumnIndexOrThrow("BUCKET");
      final int _cursorIndexOfSamplingRate = _cursor.getColumnIndexOrThrow("SAMPLING_RATE");
      final int _cursorIndexOfPercentage = _cursor.getColumnIndexOrThrow("PERCENTAGE");
      final int _cursorIndexOfCloudProcessId = _cursor.getColumnIndexOrThrow("CLOUD_PROCESS_ID");
      final int _cursorIndexOfHalt = _cursor.getColumnIndexOrThrow("HALT");
      // The list is presized to the row count. An empty table yields an empty list, never null.
      final List<Conversion> _result = new ArrayList<Conversion>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Conversion _item;
        _item = new Conversion();
        _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        _item.absoluteFile = _cursor.getString(_cursorIndexOfAbsoluteFile);
        final Integer _tmp;
        // The isNull check comes first because getInt has no way to report NULL; without it, a
        // stored NULL could not come back as a null speaker.
        if (_cursor.isNull(_cursorIndexOfSpeaker)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfSpeaker);
        }
        // 0 maps to false and any other value maps to true, so a stored 2 also reads as true.
        _item.speaker = _tmp == null ? null : _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfPeople)) {
          _item.people = null;
        } else {
          _item.people = _cursor.getInt(_cursorIndexOfPeople);
        }
        _item.language = _cursor.getString(_cursorIndexOfLanguage);
        _item.status = _cursor.getString(_cursorIndexOfStatus);
        _item.cloudId = _cursor.getString(_cursorIndexOfCloudId);
        _item.bucket = _cursor.getString(_cursorIndexOfBucket);
        if (_cursor.isNull(_cursorIndexOfSamplingRate)) {
          _item.samplingRate = null;
        } else {
          _item.samplingRate = _cursor.getInt(_cursorIndexOfSamplingRate);
        }
        if (_cursor.isNull(_cursorIndexOfPercentage)) {
          _item.percentage = null;
        } else {
          _item.percentage = _cursor.getInt(_cursorIndexOfPercentage);
        }
        _item.cloudProcessId = _cursor.getString(_cursorIndexOfCloudProcessId);
        final int _tmp_1;
        // halt is a primitive, so there is no null branch here; any nonzero integer becomes true.
        _tmp_1 = _cursor.getInt(_cursorIndexOfHalt);
        _item.halt = _tmp_1 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed before the query object is released, on both the normal path and the
      // exception path.
      _statement.release();
    }
  }

  @Override
  public Conversion findByFileName(final String filename) {
    // LIMIT 1 keeps at most the first matching row.
    final String _sql = "SELECT * FROM CONVERSION WHERE FILE_NAME =? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null filename binds NULL, which matches no row, so the method then returns null.
    if (filename == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filename);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("FILE_NAME");
      final int _cursorIndexOfAbsoluteFile = _cursor.getColumnIndexOrThrow("ABSOLUTE_FILE");
      final int _cursorIndexOfSpeaker = _cursor.getColumnIndexOrThrow("SPEAKER");
      final int _cursorIndexOfPeople = _cursor.getColumnIndexOrThrow("PEOOLE");
      final int _cursorIndexOfLanguage = _cursor.getColumnIndexOrThrow("LANGUAGE");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("STATUS");
      final int _cursorIndexOfCloudId = _cursor.getColumnIndexOrThrow("CLOUD_ID");
      final int _cursorIndexOfBucket = _cursor.getColumnIndexOrThrow("BUCKET");
      final int _cursorIndexOfSamplingRate = _cursor.getColumnIndexOrThrow("SAMPLING_RATE");
      final int _cursorIndexOfPercentage = _cursor.getColumnIndexOrThrow("PERCENTAGE");
      final int _cursorIndexOfCloudProcessId = _cursor.getColumnIndexOrThrow("CLOUD_PROCESS_ID");
      final int _cursorIndexOfHalt = _cursor.getColumnIndexOrThrow("HALT");
      final Conversion _result;
      // moveToFirst returns false on an empty cursor, which is the only case that yields a null
      // result.
      if(_cursor.moveToFirst()) {
        _result = new Conversion();
        _result.fileName = _cursor.getString(_cursorIndexOfFileName);
        _result.absoluteFile = _cursor.getString(_cursorIndexOfAbsoluteFile);
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfSpeaker)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfSpeaker);
        }
        _result.speaker = _tmp == null ? null : _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfPeople)) {
          _result.people = null;
        } else {
          _result.people = _cursor.getInt(_cursorIndexOfPeople);
        }
        _result.language = _cursor.getString(_cursorIndexOfLanguage);
        _result.status = _cursor.getString(_cursorIndexOfStatus);
        _result.cloudId = _cursor.getString(_cursorIndexOfCloudId);
        _result.bucket = _cursor.getString(_cursorIndexOfBucket);
        if (_cursor.isNull(_cursorIndexOfSamplingRate)) {
          _result.samplingRate = null;
        } else {
          _result.samplingRate = _cursor.getInt(_cursorIndexOfSamplingRate);
        }
        if (_cursor.isNull(_cursorIndexOfPercentage)) {
          _result.percentage = null;
        } else {
          _result.percentage = _cursor.getInt(_cursorIndexOfPercentage);
        }
        _result.cloudProcessId = _cursor.getString(_cursorIndexOfCloudProcessId);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHalt);
        _result.halt = _tmp_1 != 0;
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
  public List<Conversion> findAllPending() {
    // Keeps only rows whose STATUS equals the exact text PENDING, compared case-sensitively under
    // SQLite's default collation. Rows are sorted by FILE_NAME as text in descending order, so
    // rec_9 comes before rec_10, because '9' sorts above '1'.
    final String _sql = "SELECT * FROM CONVERSION WHERE STATUS = 'PENDING' ORDER BY FILE_NAME  DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("FILE_NAME");
      final int _cursorIndexOfAbsoluteFile = _cursor.getColumnIndexOrThrow("ABSOLUTE_FILE");
      final int _cursorIndexOfSpeaker = _cursor.getColumnIndexOrThrow("SPEAKER");
      final int _cursorIndexOfPeople = _cursor.getColumnIndexOrThrow("PEOOLE");
      final int _cursorIndexOfLanguage = _cursor.getColumnIndexOrThrow("LANGUAGE");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("STATUS");
      final int _cursorIndexOfCloudId = _cursor.getColumnIndexOrThrow("CLOUD_ID");
      final int _cursorIndexOfBucket = _cursor.getColumnIndexOrThrow("BUCKET");
      final int _cursorIndexOfSamplingRate = _cursor.getColumnIndexOrThrow("SAMPLING_RATE");
      final int _cursorIndexOfPercentage = _cursor.getColumnIndexOrThrow("PERCENTAGE");
      final int _cursorIndexOfCloudProcessId = _cursor.getColumnIndexOrThrow("CLOUD_PROCESS_ID");
      final int _cursorIndexOfHalt = _cursor.getColumnIndexOrThrow("HALT");
      // Each row is mapped exactly as in getAll; no matching rows gives an empty list.
      final List<Conversion> _result = new ArrayList<Conversion>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Conversion _item;
        _item = new Conversion();
        _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        _item.absoluteFile = _cursor.getString(_cursorIndexOfAbsoluteFile);
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfSpeaker)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfSpeaker);
        }
        _item.speaker = _tmp == null ? null : _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfPeople)) {
          _item.people = null;
        } else {
          _item.people = _cursor.getInt(_cursorIndexOfPeople);
        }
        _item.language = _cursor.getString(_cursorIndexOfLanguage);
        _item.status = _cursor.getString(_cursorIndexOfStatus);
        _item.cloudId = _cursor.getString(_cursorIndexOfCloudId);
        _item.bucket = _cursor.getString(_cursorIndexOfBucket);
        if (_cursor.isNull(_cursorIndexOfSamplingRate)) {
          _item.samplingRate = null;
        } else {
          _item.samplingRate = _cursor.getInt(_cursorIndexOfSamplingRate);
        }
        if (_cursor.isNull(_cursorIndexOfPercentage)) {
          _item.percentage = null;
        } else {
          _item.percentage = _cursor.getInt(_cursorIndexOfPercentage);
        }
        _item.cloudProcessId = _cursor.getString(_cursorIndexOfCloudProcessId);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHalt);
        _item.halt = _tmp_1 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
