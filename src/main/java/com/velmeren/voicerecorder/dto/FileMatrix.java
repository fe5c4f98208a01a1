/*
 * Holds the metadata of one recording file, kept as six parts: id, format, sample rate, channel,
 * file name and index. The second constructor parses these from an underscore-joined system name,
 * and getSystemName joins them back in the same order, so a name built here parses back to equal
 * parts.
 */
package com.velmeren.voicerecorder.dto;

public class FileMatrix {
    private String rootDir;
    private String systemName;

    private String id;
    private String format;
    private String sampleRate;
    private String channel;
    private String fileName;

    private String fileNameUI;
    private Integer index;

    public FileMatrix(String id, String format, String sampleRate, String channel, String fileName, Integer index) {
        this.id = id;
        this.format = format;
        this.sampleRate = sampleRate;
        this.channel = channel;
        this.fileName = fileName;
        this.index = index;
    }

    public FileMatrix(String systemName) {
        // Needs at least six underscore-separated parts: fewer throws
        // ArrayIndexOutOfBoundsException, and a non-numeric sixth part throws
        // NumberFormatException. A file name containing an underscore shifts every later part. For
        // example, "7_WAV_44100_MONO_take_3" gives file name "take" and index 3.
        String[] systemBits = systemName.split("_");
        this.id = systemBits[0];
        this.format = systemBits[1];
        this.sampleRate = systemBits[2];
        this.channel = systemBits[3];
        this.fileName = systemBits[4];
        // The display name is set only here, from file name plus lower-cased format, so "take" and
        // "WAV" give "take.wav".
        this.fileNameUI = systemBits[4]+"."+systemBits[1].toLowerCase();
        this.index = Integer.parseInt(systemBits[5]);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(String sampleRate) {
        this.sampleRate = sampleRate;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileNameUI() { return fileNameUI; }

    public void setFileNameUI(String fileNameUI) { this.fileNameUI = fileNameUI; }

    public Integer getIndex() {
        return index;
    }

    /**
     * A null index, possible through the first constructor or setIndex, makes this throw
     * NullPointerException on unboxing.
     */
    public void incrementIndex() {
        this.index++;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    /**
     * Rebuilt from the current parts on each call, so the value stored by setSystemName is never
     * returned.
     */
    public String getSystemName() {
        return this.id+"_"+
                this.format+"_"+
                this.sampleRate+"_"+
                this.channel+"_"+
                this.fileName+"_"+
                this.index;
    }

}
