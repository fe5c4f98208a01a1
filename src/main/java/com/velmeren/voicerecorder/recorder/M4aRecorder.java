package com.velmeren.voicerecorder.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Handler;

import com.velmeren.voicerecorder.common.Const;
import com.velmeren.voicerecorder.common.Util;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Merges the segments into AAC in an MPEG-4 file.
 */
public class M4aRecorder extends SegmentMergeRecorder {
    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int BITRATE = 128000;
    private static final long TIMEOUT_US = 10000;

    private MediaCodec codec;
    private MediaMuxer muxer;
    private int track;
    private long pcmBytes;
    private int bytesPerSecond;

    public M4aRecorder(int sampleRate, String channel, int encoding, String rootDir, String absoluteFile, String audioSource, String mic, Handler handler, MediaProjection mediaProjection) {
        super(Const.M4A, sampleRate, channel, encoding, rootDir, absoluteFile, audioSource, mic, handler, mediaProjection);
    }

    @Override
    protected void openOutput(String out) throws IOException {
        int channels = Util.translateChannelInt(channel);
        bytesPerSecond = sampleRate * channels * 2;
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(MIME, sampleRate, channels);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
        codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        muxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        track = -1;
        pcmBytes = 0;
    }

    @Override
    protected void writeOutput(byte[] pcm, int length) {
        int offset = 0;
        while (offset < length) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                int size = Math.min(input.remaining(), length - offset);
                input.put(pcm, offset, size);
                codec.queueInputBuffer(index, 0, size, pcmBytes * 1000000 / bytesPerSecond, 0);
                offset += size;
                pcmBytes += size;
            }
            drain(false);
        }
    }

    @Override
    protected void closeOutput() {
        int index;
        do {
            drain(false);
            index = codec.dequeueInputBuffer(TIMEOUT_US);
        } while (index < 0);
        codec.queueInputBuffer(index, 0, 0, pcmBytes * 1000000 / bytesPerSecond, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drain(true);
        codec.stop();
        codec.release();
        muxer.stop();
        muxer.release();
    }

    /**
     * Moves the encoded buffers into the muxer; with endOfStream it waits for the last one.
     */
    private void drain(boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                    muxer.writeSampleData(track, output, info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
