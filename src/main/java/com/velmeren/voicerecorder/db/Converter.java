/*
 * Lets Room store Date values as epoch-millisecond Long columns and read them back, passing null
 * through in both directions.
 */
package com.velmeren.voicerecorder.db;

import androidx.room.TypeConverter;

import java.util.Date;

public class Converter {
    @TypeConverter
    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }
 
    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
