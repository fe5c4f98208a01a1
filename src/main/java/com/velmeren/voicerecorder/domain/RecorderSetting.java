package com.velmeren.voicerecorder.domain;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

/**
 * One row per recording setup (format, sample rate, channel). It keeps the elapsed time of the
 * segments recorded so far for that setup.
 */
@Entity(tableName = "RECORDER_SETTING", primaryKeys = {"FORMAT", "SAMPLE_RATE", "CHANNEL"})
public class RecorderSetting {
    @NonNull
    @ColumnInfo(name = "FORMAT")
    public String format;

    @NonNull
    @ColumnInfo(name = "SAMPLE_RATE")
    public Integer sampleRate;

    @NonNull
    @ColumnInfo(name = "CHANNEL")
    public String channel;

    @ColumnInfo(name = "LATEST_INDEX")
    public Integer latestIndex;

    @ColumnInfo(name = "FILE_NAME")
    public String fileName;

    @ColumnInfo(name = "LANGUAGE")
    public String language;

    /**
     * Elapsed time of the recorded segments as a non-positive millisecond offset; it is stored in
     * the SPEAKER column.
     */
    @ColumnInfo(name = "SPEAKER")
    public Long timeLapse;

    @ColumnInfo(name = "GENEERIC1")
    public String generic1;

    @ColumnInfo(name = "GENEERIC2")
    public String generic2;

    @ColumnInfo(name = "GENEERIC3")
    public String generic3;

    @ColumnInfo(name = "GENEERIC4")
    public String generic4;

    @ColumnInfo(name = "GENEERIC5")
    public String generic5;

    @ColumnInfo(name = "GENEERIC6")
    public String generic6;
}
