/*
 * Room DAO for the conversion table. It reads all rows or only pending ones, inserts, updates and
 * deletes entities in batches, and finds or deletes rows by file name.
 */
package com.velmeren.voicerecorder.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.velmeren.voicerecorder.domain.Conversion;

import java.util.List;

@Dao
public interface ConversionDao {

    @Query("SELECT * FROM conversion")
    List<Conversion> getAll();

    /**
     * A row is pending when its status is below 2.
     */
    @Query("SELECT * FROM conversion where status < 2")
    List<Conversion> findAllPending();

    @Insert
    void insert(Conversion... conversion);

    @Update
    void update(Conversion... conversion);

    @Delete
    void delete(Conversion... conversion);

    /**
     * Without % or _ from the caller, LIKE matches the whole name, and SQLite ignores ASCII case.
     * Room returns null when no row matches.
     */
    @Query("SELECT * FROM conversion WHERE fileName LIKE  :fileName LIMIT 1")
    Conversion findByFileName(String fileName);

    /**
     * Uses exact equality and deletes every row with that name.
     */
    @Query("DELETE FROM conversion WHERE fileName = :fileName")
    void delete(String fileName);

}
