package com.velmeren.voicerecorder.recorder;

/**
 * A recorder writes PCM segments while recording and merges them into one file of its format.
 * Progress goes to the handler it was given: 0 started, 1 stopped.
 */
public interface Recorder {
    void start();

    void stop();

    void mergeFiles();

    boolean isRecording();

    int getMaxAmplitude();
}
