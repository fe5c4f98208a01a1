/*
 * Maps RecorderSetting objects to rows of the RECORDER_SETTING table through Room. The constructor
 * builds three adapters, each pairing one SQL statement with a bind method that copies object
 * fields into numbered placeholders. insert, delete and update pass their varargs to one adapter
 * inside a database transaction. getAll and findById run SELECT queries and copy each cursor row
 * back into a new RecorderSetting by column name. Delete, update and findById all pick rows by the
 * trio FORMAT, SAMPLE_RATE and CHANNEL.
 */
package com.velmeren.voicerecorder.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.velmeren.voicerecorder.domain.RecorderSetting;

import java.util.ArrayList;
import java.util.List;

public final class RecorderSettingDao_Impl implements RecorderSettingDao {
  /**
   * Database handle shared by all adapters and queries; it supplies the transactions and cursors.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT statement and the binding of all thirteen columns.
   */
  private final EntityInsertionAdapter __insertionAdapterOfRecorderSetting;

  /**
   * Deletes rows by matching the FORMAT, SAMPLE_RATE and CHANNEL of each given object.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfRecorderSetting;

  /**
   * Rewrites all thirteen columns of the row whose FORMAT, SAMPLE_RATE and CHANNEL equal the
   * object's own.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfRecorderSetting;

  public RecorderSettingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecorderSetting = new EntityInsertionAdapter<RecorderSetting>(__db) {
      @Override
      public String createQuery() {
        // Placeholder order here must match the index order in bind below. A constraint conflict
        // makes OR ABORT throw, which stops the insert.
        return "INSERT OR ABORT INTO `RECORDER_SETTING`(`FORMAT`,`SAMPLE_RATE`,`CHANNEL`,`LATEST_INDEX`,`FILE_NAME`,`LANGUAGE`,`SPEAKER`,`GENEERIC1`,`GENEERIC2`,`GENEERIC3`,`GENEERIC4`,`GENEERIC5`,`GENEERIC6`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecorderSetting value) {
        // Each nullable field binds SQL NULL explicitly. Unboxing a null Integer or Long into
        // bindLong would throw a NullPointerException.
        if (value.format == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.format);
        }
        if (value.sampleRate == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.sampleRate);
        }
        if (value.channel == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.channel);
        }
        if (value.latestIndex == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.latestIndex);
        }
        if (value.fileName == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.fileName);
        }
        if (value.language == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.language);
        }
        // timeLapse is stored in the SPEAKER column. getAll and findById read it back from that
        // same column.
        if (value.timeLapse == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.timeLapse);
        }
        if (value.generic1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.generic1);
        }
        if (value.generic2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.generic2);
        }
        if (value.generic3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.generic3);
        }
        if (value.generic4 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.generic4);
        }
        if (value.generic5 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.generic5);
        }
        if (value.generic6 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.generic6);
        }
      }
    };
    this.__deletionAdapterOfRecorderSetting = new EntityDeletionOrUpdateAdapter<RecorderSetting>(__db) {
      @Override
      public String createQuery() {
        // If any of the three key fields is null, NULL is bound. Since "= NULL" is never true in
        // SQL, that object deletes no row.
        return "DELETE FROM `RECORDER_SETTING` WHERE `FORMAT` = ? AND `SAMPLE_RATE` = ? AND `CHANNEL` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecorderSetting value) {
        // Only the three WHERE placeholders are bound, so the other fields of the object play no
        // part in the delete.
        if (value.format == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.format);
        }
        if (value.sampleRate == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.sampleRate);
        }
        if (value.channel == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.channel);
        }
      }
    };
    this.__updateAdapterOfRecorderSetting = new EntityDeletionOrUpdateAdapter<RecorderSetting>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 13 take the new values and 14 to 16 take the WHERE key. A null key
        // field matches no row here, as in the delete.
        return "UPDATE OR ABORT `RECORDER_SETTING` SET `FORMAT` = ?,`SAMPLE_RATE` = ?,`CHANNEL` = ?,`LATEST_INDEX` = ?,`FILE_NAME` = ?,`LANGUAGE` = ?,`SPEAKER` = ?,`GENEERIC1` = ?,`GENEERIC2` = ?,`GENEERIC3` = ?,`GENEERIC4` = ?,`GENEERIC5` = ?,`GENEERIC6` = ? WHERE `FORMAT` = ? AND `SAMPLE_RATE` = ? AND `CHANNEL` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecorderSetting value) {
        if (value.format == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.format);
        }
        if (value.sampleRate == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.sampleRate);
        }
        if (value.channel == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.channel);
        }
        if (value.latestIndex == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.latestIndex);
        }
        if (value.fileName == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.fileName);
        }
        if (value.language == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.language);
        }
        if (value.timeLapse == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.timeLapse);
        }
        if (value.generic1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.generic1);
        }
        if (value.generic2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.generic2);
        }
        if (value.generic3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.generic3);
        }
        if (value.generic4 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.generic4);
        }
        if (value.generic5 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.generic5);
        }
        if (value.generic6 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.generic6);
        }
        // The WHERE key is read from the same object as the new values, so it is the object's
        // current key, not the one it was loaded with. Example: a row is loaded with format "wav",
        // then format is set to "mp3". Update then looks for an "mp3" row and leaves the "wav" row
        // unchanged.
        if (value.format == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.format);
        }
        if (value.sampleRate == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.sampleRate);
        }
        if (value.channel == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.channel);
        }
      }
    };
  }

  @Override
  public void insert(RecorderSetting... recorderSetting) {
    // Running the whole batch in one transaction means an exception on any element rolls back the
    // elements already written.
    __db.beginTransaction();
    try {
      // The adapter runs its statement once per element. An empty array inserts nothing and
      // commits an empty transaction.
      __insertionAdapterOfRecorderSetting.insert(recorderSetting);
      // This is reached only if every insert returned. Without this call, endTransaction rolls
      // back instead of committing.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(RecorderSetting... recorderSetting) {
    __db.beginTransaction();
    try {
      // handleMultiple binds and executes the DELETE once per element and sums the affected rows.
      // That count is dropped, so a caller cannot tell whether anything matched.
      __deletionAdapterOfRecorderSetting.handleMultiple(recorderSetting);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(RecorderSetting... recorderSetting) {
    __db.beginTransaction();
    try {
      // As with delete, the count of updated rows is discarded. An object whose key matches no row
      // is skipped silently.
      __updateAdapterOfRecorderSetting.handleMultiple(recorderSetting);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<RecorderSetting> getAll() {
    final String _sql = "SELECT * FROM RECORDER_SETTING";
    // The query comes from a shared pool of statements and has no bind arguments. It must be
    // released after use, as the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are looked up by name, so their order in the table does not matter. A missing
      // column makes getColumnIndexOrThrow throw before any row is read.
      final int _cursorIndexOfFormat = _cursor.getColumnIndexOrThrow("FORMAT");
      final int _cursorIndexOfSampleRate = _cursor.getColumnIndexOrThrow("SAMPLE_RATE");
      final int _cursorIndexOfChannel = _cursor.getColumnIndexOrThrow("CHANNEL");
      final int _cursorIndexOfLatestIndex = _cursor.getColumnIndexOrThrow("LATEST_INDEX");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("FILE_NAME");
      final int _cursorIndexOfLanguage = _cursor.getColumnIndexOrThrow("LANGUAGE");
      final int _cursorIndexOfTimeLapse = _cursor.getColumnIndexOrThrow("SPEAKER");
      final int _cursorIndexOfGeneric1 = _cursor.getColumnIndexOrThrow("GENEERIC1");
      final int _cursorIndexOfGeneric2 = _cursor.getColumnIndexOrThrow("GENEERIC2");
      final int _cursorIndexOfGeneric3 = _cursor.getColumnIndexOrThrow("GENEERIC3");
      final int _cursorIndexOfGeneric4 = _cursor.getColumnIndexOrThrow("GENEERIC4");
      final int _cursorIndexOfGeneric5 = _cursor.getColumnIndexOrThrow("GENEERIC5");
      final int _cursorIndexOfGeneric6 = _cursor.getColumnIndexOrThrow("GENEERIC6");
      // The list is presized to the row count. An empty table returns an empty list, never null.
      final List<RecorderSetting> _result = new ArrayList<RecorderSetting>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecorderSetting _item;
        _item = new RecorderSetting();
        _item.format = _cursor.getString(_cursorIndexOfFormat);
        // Cursor getInt cannot yield null, so isNull is checked first to keep a NULL column as a
        // null Integer. The String columns need no check, because getString returns null for NULL.
        if (_cursor.isNull(_cursorIndexOfSampleRate)) {
          _item.sampleRate = null;
        } else {
          _item.sampleRate = _cursor.getInt(_cursorIndexOfSampleRate);
        }
        _item.channel = _cursor.getString(_cursorIndexOfChannel);
        if (_cursor.isNull(_cursorIndexOfLatestIndex)) {
          _item.latestIndex = null;
        } else {
          _item.latestIndex = _cursor.getInt(_cursorIndexOfLatestIndex);
        }
        _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        _item.language = _cursor.getString(_cursorIndexOfLanguage);
        if (_cursor.isNull(_cursorIndexOfTimeLapse)) {
          _item.timeLapse = null;
        } else {
          // SPEAKER is read as a long here because timeLapse holds a Long, unlike the Integer
          // fields above.
          _item.timeLapse = _cursor.getLong(_cursorIndexOfTimeLapse);
        }
        _item.generic1 = _cursor.getString(_cursorIndexOfGeneric1);
        _item.generic2 = _cursor.getString(_cursorIndexOfGeneric2);
        _item.generic3 = _cursor.getString(_cursorIndexOfGeneric3);
        _item.generic4 = _cursor.getString(_cursorIndexOfGeneric4);
        _item.generic5 = _cursor.getString(_cursorIndexOfGeneric5);
        _item.generic6 = _cursor.getString(_cursorIndexOfGeneric6);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query returns to the pool. Both happen even when a column
      // lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public RecorderSetting findById(String masterKey, Integer detailKey, String version) {
    // masterKey, detailKey and version are compared with FORMAT, SAMPLE_RATE and CHANNEL, in that
    // order. LIMIT 1 keeps at most one row even if several match.
    final String _sql = "SELECT * FROM RECORDER_SETTING WHERE FORMAT =? AND SAMPLE_RATE =? AND CHANNEL =?  LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // A null argument binds NULL, which never equals anything in SQL, so any null key gives a null
    // result.
    if (masterKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, masterKey);
    }
    _argIndex = 2;
    if (detailKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, detailKey);
    }
    _argIndex = 3;
    if (version == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, version);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfFormat = _cursor.getColumnIndexOrThrow("FORMAT");
      final int _cursorIndexOfSampleRate = _cursor.getColumnIndexOrThrow("SAMPLE_RATE");
      final int _cursorIndexOfChannel = _cursor.getColumnIndexOrThrow("CHANNEL");
      final int _cursorIndexOfLatestIndex = _cursor.getColumnIndexOrThrow("LATEST_INDEX");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("FILE_NAME");
      final int _cursorIndexOfLanguage = _cursor.getColumnIndexOrThrow("LANGUAGE");
      final int _cursorIndexOfTimeLapse = _cursor.getColumnIndexOrThrow("SPEAKER");
      final int _cursorIndexOfGeneric1 = _cursor.getColumnIndexOrThrow("GENEERIC1");
      final int _cursorIndexOfGeneric2 = _cursor.getColumnIndexOrThrow("GENEERIC2");
      final int _cursorIndexOfGeneric3 = _cursor.getColumnIndexOrThrow("GENEERIC3");
      final int _cursorIndexOfGeneric4 = _cursor.getColumnIndexOrThrow("GENEERIC4");
      final int _cursorIndexOfGeneric5 = _cursor.getColumnIndexOrThrow("GENEERIC5");
      final int _cursorIndexOfGeneric6 = _cursor.getColumnIndexOrThrow("GENEERIC6");
      final RecorderSetting _result;
      // moveToFirst is false when no row matched, and that case returns null instead of throwing.
      // The field copying matches getAll's, including the isNull checks on the numeric columns.
      if(_cursor.moveToFirst()) {
        _result = new RecorderSetting();
        _result.format = _cursor.getString(_cursorIndexOfFormat);
        if (_cursor.isNull(_cursorIndexOfSampleRate)) {
          _result.sampleRate = null;
        } else {
          _result.sampleRate = _cursor.getInt(_cursorIndexOfSampleRate);
        }
        _result.channel = _cursor.getString(_cursorIndexOfChannel);
        if (_cursor.isNull(_cursorIndexOfLatestIndex)) {
          _result.latestIndex = null;
        } else {
          _result.latestIndex = _cursor.getInt(_cursorIndexOfLatestIndex);
        }
        _result.fileName = _cursor.getString(_cursorIndexOfFileName);
        _result.language = _cursor.getString(_cursorIndexOfLanguage);
        if (_cursor.isNull(_cursorIndexOfTimeLapse)) {
          _result.timeLapse = null;
        } else {
          _result.timeLapse = _cursor.getLong(_cursorIndexOfTimeLapse);
        }
        _result.generic1 = _cursor.getString(_cursorIndexOfGeneric1);
        _result.generic2 = _cursor.getString(_cursorIndexOfGeneric2);
        _result.generic3 = _cursor.getString(_cursorIndexOfGeneric3);
        _result.generic4 = _cursor.getString(_cursorIndexOfGeneric4);
        _result.generic5 = _cursor.getString(_cursorIndexOfGeneric5);
        _result.generic6 = _cursor.getString(_cursorIndexOfGeneric6);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and pooled query are released on every path, including the path that returns
      // null.
      _cursor.close();
      _statement.release();
    }
  }
}
