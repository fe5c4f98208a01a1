package com.velmeren.voicerecorder.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.velmeren.voicerecorder.common.Const;
import com.velmeren.voicerecorder.dao.ConversionDao;
import com.velmeren.voicerecorder.dao.RecorderSettingDao;
import com.velmeren.voicerecorder.domain.Conversion;
import com.velmeren.voicerecorder.domain.RecorderSetting;

/**
 * Room finds the generated AppDatabase_Impl by name, so no annotation processor runs.
 */
@Database(entities = {Conversion.class, RecorderSetting.class}, version = 2, exportSchema = false)
@TypeConverters({Converter.class})
public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase instance;
    private static Context instanceContext;

    public abstract ConversionDao conversionDao();

    public abstract RecorderSettingDao recorderSettingDao();

    /**
     * One database per application: the instance is opened on first use and kept while the
     * application stays the same.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instanceContext != applicationContext) {
            instance = Room.databaseBuilder(applicationContext, AppDatabase.class, Const.DB_NAME).build();
            instanceContext = applicationContext;
        }
        return instance;
    }
}
