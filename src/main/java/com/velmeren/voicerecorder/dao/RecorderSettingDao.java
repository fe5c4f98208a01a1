/*
 * Declares the data operations on RecorderSetting: a full listing, a lookup by three arguments,
 * and batch insert, delete and update.
 */
package com.velmeren.voicerecorder.dao;

import com.velmeren.voicerecorder.domain.RecorderSetting;

import java.util.List;

public interface RecorderSettingDao {
    List<RecorderSetting> getAll();

    RecorderSetting findById(String key, Integer index,String typeInput);

    void insert(RecorderSetting... recorderSetting);

    void delete(RecorderSetting... recorderSetting);

    void update(RecorderSetting... recorderSetting);

}
