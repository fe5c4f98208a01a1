package com.velmeren.voicerecorder.recorder;

import android.media.projection.MediaProjection;
import android.os.Handler;

import com.velmeren.voicerecorder.common.Const;
import com.velmeren.voicerecorder.common.Util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Merges the segments into one RIFF/WAVE PCM file.
 */
public class WavRecorder extends SegmentMergeRecorder {
    private static final int HEADER_SIZE = 44;

    private RandomAccessFile output;
    private int dataLength;

    public WavRecorder(int sampleRate, String channel, int encoding, String rootDir, String absoluteFile, String audioSource, String mic, Handler handler, MediaProjection mediaProjection) {
        super(Const.WAV, sampleRate, channel, encoding, rootDir, absoluteFile, audioSource, mic, handler, mediaProjection);
    }

    @Override
    protected void openOutput(String out) throws IOException {
        output = new RandomAccessFile(out, "rw");
        output.setLength(0);
        // the header is written again with the real sizes once the data is complete
        output.write(new byte[HEADER_SIZE]);
        dataLength = 0;
    }

    @Override
    protected void writeOutput(byte[] pcm, int length) throws IOException {
        output.write(pcm, 0, length);
        dataLength += length;
    }

    @Override
    protected void closeOutput() throws IOException {
        int channels = Util.translateChannelInt(channel);
        int bitsPerSample = translateEncoding();
        int blockAlign = channels * bitsPerSample / 8;
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * blockAlign).putShort((short) blockAlign)
                .putShort((short) bitsPerSample)
                .put("data".getBytes()).putInt(dataLength);
        output.seek(0);
        output.write(header.array());
        output.close();
    }
}
