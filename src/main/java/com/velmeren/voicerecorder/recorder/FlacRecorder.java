/*
 * Records audio on a background thread, either from the microphone or, on Android Q and later,
 * from playback capture through a MediaProjection, and writes the raw bytes from each read
 * straight to absoluteFile. A separate merge thread sorts the segment files in a temp directory by
 * index and streams them through a FLACStreamEncoder into one output file, then deletes them. Both
 * threads report to the optional Handler with message codes: 0 started, 1 finished, 4 start
 * failure, 7 write failure, 8 close failure and 10 too many silent reads. The volatile isRecording
 * flag is shared between the caller and these threads, and stop() ends a recording by clearing it.
 */
package com.velmeren.voicerecorder.recorder;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.velmeren.voicerecorder.common.Const;
import com.velmeren.voicerecorder.common.Util;
import com.velmeren.voicerecorder.dto.FileMatrix;
import com.velmeren.voicerecorder.jni.FLACStreamEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;

public class FlacRecorder implements Recorder {
    private static final String TAG = "FLAC_RECORDER";
    /**
     * Used only when audioSource is INTERNAL on Android Q or later, to build the playback-capture
     * configuration.
     */
    MediaProjection mediaProjection;
    protected int sampleRate;
    protected String channel;
    protected int encoding;
    protected String format;
    protected String rootDir;
    private String absoluteFile;
    protected Handler handler;
    /**
     * Read by the worker threads and written from other threads, hence volatile; clearing it ends
     * the read loop at its next check.
     */
    protected volatile boolean isRecording = false;
    /**
     * Twice the platform minimum, e.g. a minimum of 1024 bytes gives 2048; this size is used for
     * each read and for the merge buffers.
     */
    protected int bufferSize = 0;
    private String audioSource;
    /**
     * Peak magnitude of the most recent microphone read; the recording thread writes it and
     * getMaxAmplitude reads it.
     */
    private int maxAmplitude = 0;
    String mic;

    public FlacRecorder(int sampleRate, String channel, int encoding, String rootDir, String absoluteFile, String audioSource, String mic, Handler handler, MediaProjection mediaProjection) {
        this.sampleRate = sampleRate;
        this.channel = channel;
        this.encoding = encoding;
        this.rootDir = rootDir;
        this.absoluteFile = absoluteFile;
        this.audioSource = audioSource;
        this.mic = mic;
        this.handler = handler;
        this.mediaProjection = mediaProjection;
        format = "FLAC";
        bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                Util.translateChannel(channel), encoding) * 2;
    }

    /**
     * Returns at once; all recorder setup, reading and cleanup happen on the new thread.
     */
    public void start() {
        Thread recordingThread = new Thread() {
            @Override
            public void run() {
                android.os.Process
                        .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                AudioRecord audioRecord;

                if ("INTERNAL".equals(audioSource) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Log.i(TAG, "Recording internal audio");

                    // Captures playback with usage unknown, media or game.
                    audioRecord = new AudioRecord.Builder()
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(encoding)
                                    .setSampleRate(sampleRate)
                                    .setChannelMask(Util.translateChannel(channel))
                                    .build())
                            .setBufferSizeInBytes(bufferSize)
                            .setAudioPlaybackCaptureConfig(
                                    new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                                            .build()
                            ).build();

                } else {
                    Log.i(TAG, "Recording mic audio");
                    audioRecord = new AudioRecord(Util.translateMic(mic),
                            sampleRate, Util.translateChannel(channel), encoding, bufferSize);

                }
                try {
                    // On failure, message 4 is sent and the thread returns without setting
                    // isRecording or sending message 1.
                    audioRecord.startRecording();
                } catch (IllegalStateException e) {
                    if (handler != null) {
                        handler.sendEmptyMessage(4);
                    }
                    return;
                }

                // Set only once capture has started, so message 0 always follows a successful
                // startRecording.
                isRecording = true;
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
                try {
                    byte[] audioData = new byte[bufferSize];
                    FileOutputStream fos = null;
                    Integer typeError = null;
                    int mutedCount = 0;
                    try {
                        fos = new FileOutputStream(absoluteFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // If the file could not be opened, nothing is read and the recorder is
                    // released, but isRecording is still cleared and message 1 still sent.
                    if (fos != null) {
                        try {
                            while (isRecording) {
                                // Returns a byte count, or a negative error code.
                                int status = audioRecord.read(audioData, 0,
                                        bufferSize);
                                // Reads returning an error code or no bytes are skipped without
                                // writing.
                                if (status > 0) {
                                    // Amplitude and silence tracking run only for non-internal
                                    // sources.
                                    if (!"INTERNAL".equals(audioSource)) {
                                        Short currentSample = null;
                                        int peak = 0;
                                        // status counts bytes, so status / 2 is the number of
                                        // 16-bit samples, e.g. 3528 bytes give 1764. maxAmplitude
                                        // ends up holding the peak magnitude of the read.
                                        for (int i = 0; i < status / 2; i++) {
                                            currentSample = getShort(audioData[i * 2], audioData[i * 2 + 1]);
                                            peak = Math.max(peak, Math.abs(currentSample));
                                        }
                                        maxAmplitude = peak;
                                        // Stop after several consecutive reads ending in silence
                                        if (currentSample != null && currentSample.shortValue() == 0) {
                                            mutedCount++;
                                            Log.i(TAG, "Muted");
                                            // Once the count exceeds Const.MAX_ALLOWED_AUDIO_DATA,
                                            // the loop breaks before writing this read, and code
                                            // 10 is sent after the loop.
                                            if (mutedCount > Const.MAX_ALLOWED_AUDIO_DATA) {
                                                typeError = 10;
                                                break;
                                            }
                                        } else {
                                            mutedCount = 0;
                                        }
                                    }
                                    try {
                                        // A failed write sends message 7, but the loop keeps
                                        // reading.
                                        fos.write(audioData, 0, status);
                                    } catch (IOException e) {
                                        if (handler != null) {
                                            handler.sendEmptyMessage(7);
                                        }
                                    }
                                }
                            }
                            if (handler != null && typeError != null) {
                                handler.sendEmptyMessage(typeError);
                            }
                            try {
                                fos.close();
                            } catch (IOException e) {
                                if (handler != null) {
                                    handler.sendEmptyMessage(8);
                                }
                            }
                        } finally {
                            // Runs even if reading or writing throws, so the recorder is always
                            // stopped and released once the file was opened.
                            audioRecord.stop();
                            audioRecord.release();
                        }
                    } else {
                        audioRecord.stop();
                        audioRecord.release();
                    }
                } finally {
                    // Also cleared when the loop ends through the silence break, so isRecording()
                    // turns false without stop().
                    isRecording = false;
                }
                if (handler != null) {
                    // Sent on every path that got past startRecording, including a file that could
                    // not be opened.
                    handler.sendEmptyMessage(1);
                }
            }
        };
        recordingThread.start();
    }

    /**
     * MONO maps to 1 and STEREO to 2; any other value yields 0.
     */
    private int translateChannel() {
        int channelInt = 0;
        switch (channel) {
            case "MONO":
                channelInt = 1;
                break;
            case "STEREO":
                channelInt = 2;
                break;
        }
        return channelInt;
    }


    /**
     * Only 8-bit and 16-bit PCM are mapped; any other encoding, e.g. ENCODING_PCM_FLOAT, yields 0.
     */
    protected int translateEncoding() {
        int encodingInt = 0;
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_8BIT:
                encodingInt = 8;
                break;
            case AudioFormat.ENCODING_PCM_16BIT:
                encodingInt = 16;
                break;
        }
        return encodingInt;
    }

    /**
     * Marks recording active and sends message 0 immediately on the caller's thread, before the
     * merge work begins.
     */
    public void mergeFiles() {

        Log.i(TAG, "Merging files");
        Log.i(TAG, channel);
        isRecording = true;
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }

        Thread mergeThread = new Thread() {
            public void run() {
                try {
                    // Waits two seconds before merging; an interrupt ends the wait early and is
                    // ignored.
                    Thread.sleep(2000);
                } catch (Exception e) {
                }
                android.os.Process
                        .setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                try {
                    Log.i(TAG, channel);
                    int flacEncoding, flacChannel;
                    flacEncoding = translateEncoding();
                    flacChannel = translateChannel();
                    Log.i(TAG, "" + flacChannel);
                    // Both buffers are bufferSize bytes, so putting the whole readBuffer always
                    // fits in the cleared direct buffer.
                    ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
                    byte[] readBuffer = new byte[bufferSize];
                    FLACStreamEncoder flacStreamEncoder = null;
                    String path = Util.getTmpDir(rootDir, format, sampleRate, channel);
                    Log.i(TAG, path);
                    File tmp = new File(path);
                    // If the path is not a readable directory, listFiles returns null and the sort
                    // throws; the catch below logs it.
                    File[] files = tmp.listFiles();
                    // Segment index order sets the order in which the temp files are appended to
                    // the output.
                    Arrays.sort(files, new Comparator<File>() {
                        public int compare(File fileA, File fileB) {
                            return new FileMatrix(fileA.getName()).getIndex().compareTo(new FileMatrix(fileB.getName()).getIndex());
                        }
                    });
                    for (File f : files) {
                        // The encoder is created once, from the first sorted file's name with its
                        // index reset to 0, and writes under rootDir/soundfiles.
                        if (flacStreamEncoder == null) {
                            FileMatrix details = new FileMatrix(f.getName());
                            details.setIndex(0);
                            String out = rootDir + "/soundfiles/" + details.getSystemName();
                            Log.i(TAG, "Out: " + out);
                            flacStreamEncoder = new FLACStreamEncoder(out, sampleRate, flacChannel, flacEncoding);
                        }
                        Log.i(TAG, "Reading: " + f.getName());
                        try (FileInputStream inputStream = new FileInputStream(f)) {
                            buffer.clear();
                            int read;
                            while ((read = inputStream.read(readBuffer)) != -1) {
                                // The encoder takes a direct ByteBuffer, so each chunk is copied
                                // in and passed with the length read.
                                buffer.clear();
                                buffer.put(readBuffer);
                                flacStreamEncoder.write(buffer, read);
                            }
                        }
                    }
                    // If the directory is empty, the encoder was never created and this call
                    // throws into the catch. Any earlier exception also skips the deletion loop,
                    // so the segment files stay on disk.
                    flacStreamEncoder.release();
                    for (File f : files) {
                        // The result of delete is ignored.
                        f.delete();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Problem encountered when merging files", e);

                }
                // Reached after both success and a logged failure, so message 1 always ends a
                // merge.
                isRecording = false;
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
            }
        };
        mergeThread.start();
    }

    /**
     * The recording thread sees the change only after its current read returns. The merge thread
     * never checks this flag, so stop does not cut a merge short.
     */
    public void stop() {
        isRecording = false;
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Stays 0 for internal capture and keeps the last peak after recording ends.
     */
    public int getMaxAmplitude() {
        return maxAmplitude;
    }

    // Little-endian 16-bit sample from two bytes
    private short getShort(byte argB1, byte argB2) {
        // The low byte is masked to stop sign extension, and the high byte keeps its sign, e.g.
        // 0x34, 0x12 gives 0x1234 (4660) and 0xFF, 0xFF gives -1.
        return (short) ((argB1 & 0xFF) | (argB2 << 8));
    }
}
