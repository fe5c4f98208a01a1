package com.velmeren.voicerecorder.recorder;

import android.media.projection.MediaProjection;
import android.os.Handler;
import android.util.Log;

import com.velmeren.voicerecorder.common.Const;
import com.velmeren.voicerecorder.common.Util;
import com.velmeren.voicerecorder.dto.FileMatrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Records as FlacRecorder does and merges the segments the same way, into the format of the
 * subclass: messages 0 and 1 bracket the merge, the segments are read in index order and deleted
 * only after the output is complete.
 */
abstract class SegmentMergeRecorder extends FlacRecorder {
    private static final String TAG = "MERGE_RECORDER";

    SegmentMergeRecorder(String format, int sampleRate, String channel, int encoding, String rootDir, String absoluteFile,
                         String audioSource, String mic, Handler handler, MediaProjection mediaProjection) {
        super(sampleRate, channel, encoding, rootDir, absoluteFile, audioSource, mic, handler, mediaProjection);
        this.format = format;
    }

    /**
     * Opens the merged file at this path.
     */
    protected abstract void openOutput(String out) throws IOException;

    /**
     * Encodes the first length bytes of pcm: 16-bit little-endian samples, interleaved.
     */
    protected abstract void writeOutput(byte[] pcm, int length) throws IOException;

    /**
     * Finishes and closes the merged file.
     */
    protected abstract void closeOutput() throws IOException;

    @Override
    public void mergeFiles() {
        Log.i(TAG, "Merging " + format + " files");
        isRecording = true;
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
        Thread mergeThread = new Thread() {
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                }
                android.os.Process
                        .setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                try {
                    File[] files = new File(Util.getTmpDir(rootDir, format, sampleRate, channel)).listFiles();
                    Arrays.sort(files, new Comparator<File>() {
                        public int compare(File fileA, File fileB) {
                            return new FileMatrix(fileA.getName()).getIndex().compareTo(new FileMatrix(fileB.getName()).getIndex());
                        }
                    });
                    byte[] readBuffer = new byte[bufferSize];
                    for (int i = 0; i < files.length; i++) {
                        if (i == 0) {
                            FileMatrix details = new FileMatrix(files[i].getName());
                            details.setIndex(0);
                            String out = rootDir + Const.DIR_SOUND + details.getSystemName();
                            Log.i(TAG, "Out: " + out);
                            openOutput(out);
                        }
                        Log.i(TAG, "Reading: " + files[i].getName());
                        try (FileInputStream inputStream = new FileInputStream(files[i])) {
                            int read;
                            while ((read = inputStream.read(readBuffer)) != -1) {
                                writeOutput(readBuffer, read);
                            }
                        }
                    }
                    closeOutput();
                    for (File f : files) {
                        f.delete();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Problem encountered when merging files", e);
                }
                isRecording = false;
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
            }
        };
        mergeThread.start();
    }
}
