/*
 * Room entity for one row of the CONVERSION table, with public fields mapped to columns and plain
 * getters and setters over them. Column names here must match the schema that AppDatabase_Impl
 * creates and checks, including PEOOLE for people.
 */
package com.velmeren.voicerecorder.domain;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "CONVERSION")
public class Conversion {
    /**
     * As the primary key, no two stored conversions can share a file name.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "FILE_NAME")
    public String fileName;

    @NonNull
    @ColumnInfo(name = "ABSOLUTE_FILE")
    public String absoluteFile;

    /**
     * A Boolean in an INTEGER NOT NULL column, so a null value cannot be stored.
     */
    @NonNull
    @ColumnInfo(name = "SPEAKER")
    public Boolean speaker;

    
    /**
     * Nullable column, unlike the NOT NULL fields around it.
     */
    @ColumnInfo(name = "PEOOLE")
    public Integer people;

    
    @ColumnInfo(name = "LANGUAGE")
    public String language;

    @NonNull
    @ColumnInfo(name = "STATUS")
    public String status;

    @NonNull
    @ColumnInfo(name = "CLOUD_ID")
    public String cloudId;

    
    @ColumnInfo(name = "BUCKET")
    public String bucket;

    /**
     * A wrapper type in a NOT NULL column, so it must be set before saving.
     */
    @NonNull
    @ColumnInfo(name = "SAMPLING_RATE")
    public Integer samplingRate;

    
    /**
     * Nullable, and no range is enforced here.
     */
    @ColumnInfo(name = "PERCENTAGE")
    public Integer percentage;

    
    @ColumnInfo(name = "CLOUD_PROCESS_ID")
    public String cloudProcessId;

    /**
     * A primitive boolean, so it is false in a new object and never null. It is stored as INTEGER.
     */
    @NonNull
    @ColumnInfo(name = "HALT")
    public boolean halt;

    /**
     * The accessors read and write the fields directly with no checks, so a setter can put null
     * into a field whose column is NOT NULL.
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAbsoluteFile() {
        return absoluteFile;
    }

    public void setAbsoluteFile(String absoluteFile) {
        this.absoluteFile = absoluteFile;
    }

    public Boolean getSpeaker() {
        return speaker;
    }

    public void setSpeaker(Boolean speaker) {
        this.speaker = speaker;
    }

    public Integer getPeople() {
        return people;
    }

    public void setPeople(Integer people) {
        this.people = people;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public Integer getSamplingRate() {
        return samplingRate;
    }

    public void setSamplingRate(Integer samplingRate) {
        this.samplingRate = samplingRate;
    }

    public Integer getPercentage() {
        return percentage;
    }

    public void setPercentage(Integer percentage) {
        this.percentage = percentage;
    }

    public String getCloudProcessId() {
        return cloudProcessId;
    }

    public void setCloudProcessId(String cloudProcessId) {
        this.cloudProcessId = cloudProcessId;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public boolean isHalt() {
        return halt;
    }

    public void setHalt(boolean halt) {
        this.halt = halt;
    }
}
