package com.velmeren.voicerecorder.dto;

/**
 * One saved recording as the recordings list shows it.
 */
public class PlayerFileDto {
    // name on disk, as FileMatrix builds it
    private String fileName;
    private String fileNameUI;
    private String absoluteFile;
    // milliseconds
    private long duration;
    private String fileLength;
    private String fileSize;
    private String samplingRateUI;
    private String recordDate;
    private String recordingFormat;
    private boolean checked = false;
    private String status;

    public PlayerFileDto(String fileName, String fileNameUI, String absoluteFile, long duration, String fileLength,
                         String fileSize, String samplingRateUI, String recordDate, String recordingFormat) {
        this.fileName = fileName;
        this.fileNameUI = fileNameUI;
        this.absoluteFile = absoluteFile;
        this.duration = duration;
        this.fileLength = fileLength;
        this.fileSize = fileSize;
        this.samplingRateUI = samplingRateUI;
        this.recordDate = recordDate;
        this.recordingFormat = recordingFormat;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileNameUI() {
        return fileNameUI;
    }

    public String getAbsoluteFile() {
        return absoluteFile;
    }

    public void setAbsoluteFile(String absoluteFile) {
        this.absoluteFile = absoluteFile;
    }

    public long getDuration() {
        return duration;
    }

    public String getFileLength() {
        return fileLength;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getSamplingRateUI() {
        return samplingRateUI;
    }

    public String getRecordDate() {
        return recordDate;
    }

    public String getRecordingFormat() {
        return recordingFormat;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
