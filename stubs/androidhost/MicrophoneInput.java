/*
 * Stand-in for the device's microphone (Robolectric's AudioRecord reads zeros at once, which the
 * recorders take for a muted microphone). Every AudioRecord, playback capture included, reads the
 * input given here: 16-bit PCM from a WAV file or from samples, delivered at the real rate of the
 * record (a read returns when its audio would have been captured), and silence once it is used up.
 * The input goes on where the last read stopped, across records.
 */
package androidhost;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class MicrophoneInput {

    private static byte[] input = new byte[0];
    private static int position;

    private MicrophoneInput() {
    }

    /**
     * Feeds these interleaved 16-bit samples.
     */
    public static void feed(short[] samples) {
        ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(samples);
        feedPcm(pcm.array());
    }

    /**
     * Feeds the PCM of a 16-bit little-endian WAV file.
     */
    public static void feed(File wav) throws IOException, UnsupportedAudioFileException {
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(wav)) {
            feedPcm(stream.readAllBytes());
        }
    }

    private static synchronized void feedPcm(byte[] pcm) {
        input = pcm;
        position = 0;
        ShadowAudioRecord.setSourceProvider(PacedSource::new);
    }

    private static synchronized void take(byte[] buffer, int offset, int size) {
        int count = Math.max(0, Math.min(size, input.length - position));
        System.arraycopy(input, position, buffer, offset, count);
        java.util.Arrays.fill(buffer, offset + count, offset + size, (byte) 0);
        position += count;
    }

    private static final class PacedSource implements ShadowAudioRecord.AudioRecordSource {
        private final int bytesPerSecond;
        private long start = -1;
        private long delivered;

        PacedSource(AudioRecord record) {
            bytesPerSecond = record.getSampleRate() * record.getChannelCount() * 2;
        }

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            if (start < 0) {
                start = System.nanoTime();
            }
            take(audioData, offsetInBytes, sizeInBytes);
            delivered += sizeInBytes;
            long wait = start + delivered * 1_000_000_000L / bytesPerSecond - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return sizeInBytes;
        }
    }
}
