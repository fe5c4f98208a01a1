package com.velmeren.voicerecorder.jni;

import net.sourceforge.javaflacencoder.FLACEncoder;
import net.sourceforge.javaflacencoder.FLACFileOutputStream;
import net.sourceforge.javaflacencoder.StreamConfiguration;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Streams PCM into a FLAC file through the pure-Java javaFlacEncoder.
 */
public class FLACStreamEncoder {
    private final FLACEncoder encoder = new FLACEncoder();
    private final FLACFileOutputStream outputStream;
    private final int channels;
    private final int bytesPerSample;

    public FLACStreamEncoder(String outFile, int sampleRate, int channels, int bitsPerSample) throws IOException {
        this.channels = channels;
        this.bytesPerSample = bitsPerSample / 8;
        encoder.setStreamConfiguration(new StreamConfiguration(channels, StreamConfiguration.DEFAULT_MIN_BLOCK_SIZE,
                StreamConfiguration.DEFAULT_MAX_BLOCK_SIZE, sampleRate, bitsPerSample));
        outputStream = new FLACFileOutputStream(outFile);
        encoder.setOutputStream(outputStream);
        encoder.openFLACStream();
    }

    /**
     * Encodes the first length bytes of the buffer, counted from its start whatever its position:
     * little-endian interleaved PCM, unsigned for 8 bits and signed for 16.
     */
    public void write(ByteBuffer buffer, int length) throws IOException {
        ByteBuffer pcm = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int[] samples = new int[length / bytesPerSample];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = bytesPerSample == 1 ? (pcm.get(i) & 0xFF) - 128 : pcm.getShort(i * 2);
        }
        encoder.addSamples(samples, samples.length / channels);
        encoder.encodeSamples(encoder.fullBlockSamplesAvailableToEncode(), false);
    }

    /**
     * Encodes what is left and closes the file.
     */
    public void release() throws IOException {
        encoder.encodeSamples(encoder.samplesAvailableToEncode(), true);
        outputStream.close();
    }
}
