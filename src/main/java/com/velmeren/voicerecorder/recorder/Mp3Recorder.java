package com.velmeren.voicerecorder.recorder;

import android.media.projection.MediaProjection;
import android.os.Handler;

import com.velmeren.voicerecorder.common.Const;
import com.velmeren.voicerecorder.common.Util;
import com.velmeren.voicerecorder.jni.SimpleLame;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Merges the segments into one MP3 file through LAME.
 */
public class Mp3Recorder extends SegmentMergeRecorder {
    // kbit/s
    private static final int BITRATE = 128;

    private FileOutputStream output;
    private int channels;

    public Mp3Recorder(int sampleRate, String channel, int encoding, String rootDir, String absoluteFile, String audioSource, String mic, Handler handler, MediaProjection mediaProjection) {
        super(Const.MP3, sampleRate, channel, encoding, rootDir, absoluteFile, audioSource, mic, handler, mediaProjection);
    }

    @Override
    protected void openOutput(String out) throws IOException {
        channels = Util.translateChannelInt(channel);
        output = new FileOutputStream(out);
        SimpleLame.init(sampleRate, channels, sampleRate, BITRATE);
    }

    @Override
    protected void writeOutput(byte[] pcm, int length) throws IOException {
        int samples = length / 2 / channels;
        short[] left = new short[samples];
        short[] right = new short[samples];
        ByteBuffer buffer = ByteBuffer.wrap(pcm, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            left[i] = buffer.getShort();
            right[i] = channels == 2 ? buffer.getShort() : left[i];
        }
        // LAME's advice for the worst case: 1.25 times the samples plus 7200 bytes
        byte[] mp3 = new byte[(int) (1.25 * samples) + 7200];
        output.write(mp3, 0, SimpleLame.encode(left, right, samples, mp3));
    }

    @Override
    protected void closeOutput() throws IOException {
        byte[] mp3 = new byte[7200];
        output.write(mp3, 0, SimpleLame.flush(mp3));
        output.close();
        SimpleLame.close();
    }
}
