/*
 * Runs one recording scenario per save format (WAV, MP3, FLAC and M4A): two record and stop cycles
 * at 16 kHz mono, a save, then playback of the saved file from the player tab. The segments are
 * compared with the fed input, and the saved file is decoded where a decoder is at hand. WAV is
 * checked by its data after the header, FLAC losslessly through jflac, and MP3 by its sample count
 * through the javazoom decoder. M4A gets only the checks shared by all formats.
 */
package com.velmeren.voicerecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidhost.MicrophoneInput;

import android.widget.SeekBar;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.voicerecorder.dto.PlayerFileDto;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.jflac.FLACDecoder;
import org.jflac.PCMProcessor;
import org.jflac.metadata.StreamInfo;
import org.jflac.util.ByteData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Job 3: two segments saved as one file of each format.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SaveFormatsTest extends AppTestBase {

    /**
     * Each array is one constructor argument list, and the name pattern labels every run with its
     * format.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> formats() {
        return Arrays.asList(new Object[][]{{"WAV"}, {"MP3"}, {"FLAC"}, {"M4A"}});
    }

    private final String format;

    public SaveFormatsTest(String format) {
        this.format = format;
    }

    @Test
    public void twoSegmentsSaveAsOneFile() throws Exception {
        short[] input = tone(4, 16000, 1);
        MicrophoneInput.feed(input);
        launch("recording_format", format, "sampling_rate", "16000");
        recordFor(300);
        // Two cycles give two segments of the same session.
        recordFor(300);
        File[] segments = segments(format, 16000, "MONO");
        assertEquals(2, segments.length);
        ByteArrayOutputStream recorded = new ByteArrayOutputStream();
        for (File segment : segments) {
            recorded.write(Files.readAllBytes(segment.toPath()));
        }

        click(R.id.r_button_save);
        confirm();
        waitFor(() -> text(R.id.marquee).equals(getString(R.string.recording_status_ready)));
        waitFor(() -> activity.playerAdapter.getItemCount() == 1);

        assertEquals(0, segments(format, 16000, "MONO").length);
        File[] saved = soundFiles();
        assertEquals(1, saved.length);
        PlayerFileDto row = activity.playerAdapter.get(0);
        assertEquals(format, row.getRecordingFormat());
        // The player list's row must point to the saved file and carry its format.
        assertEquals(saved[0].getAbsolutePath(), row.getAbsoluteFile());

        // the list plays it to its end
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Selects the row and presses play, then waits for the player to bind its service before
        // time is advanced.
        activity.records.findViewHolderForAdapterPosition(0).itemView.performClick();
        click(R.id.p_button_play);
        waitFor(() -> player().playerService != null);
        // Advances the main looper past the row's duration so playback can complete, which leaves
        // the seek bar at its maximum.
        ShadowLooper.idleMainLooper(row.getDuration() + 200, TimeUnit.MILLISECONDS);
        assertFalse(player().isPlaying());
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertEquals(row.getDuration(), seekBar.getMax());
        assertEquals(seekBar.getMax(), seekBar.getProgress());

        byte[] pcm = recorded.toByteArray();
        // the recording is the input from its start
        assertArrayEquals(Arrays.copyOf(toBytes(input), pcm.length), pcm);
        switch (format) {
            case "WAV":
                // 16000 two-byte samples a second make 32000 bytes a second, so 64000 bytes give
                // 2000 ms.
                assertEquals(pcm.length * 1000L / 32000, row.getDuration());
                // The file length is in whole seconds, truncated, so 70000 bytes show as 00:02.
                assertEquals(String.format("00:%02d", pcm.length / 32000), row.getFileLength());
                byte[] wav = Files.readAllBytes(saved[0].toPath());
                assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
                break;
            case "FLAC":
                // FLAC is lossless, so the decoded PCM must match byte for byte.
                assertArrayEquals(pcm, decodeFlac(saved[0]));
                break;
            case "MP3":
                int samples = decodeMp3Samples(saved[0]);
                // MP3 is lossy, so only the length is checked, and the decoded count may differ by
                // up to three times 1152 samples.
                assertTrue(Math.abs(samples - pcm.length / 2) <= 3 * 1152);
                break;
            default:
                break;
        }
    }

    /**
     * Little-endian with the low byte first, so 0x1234 becomes 0x34, 0x12; each cast keeps only
     * the low eight bits.
     */
    private static byte[] toBytes(short[] samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    private static byte[] decodeFlac(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            FLACDecoder decoder = new FLACDecoder(in);
            // The processor receives the bytes of each decoded frame, and the stream info is not
            // needed here.
            decoder.addPCMProcessor(new PCMProcessor() {
                @Override
                public void processStreamInfo(StreamInfo info) {
                }

                @Override
                public void processPCM(ByteData pcm) {
                    out.write(pcm.getData(), 0, pcm.getLen());
                }
            });
            // decode reads the stream to its end, so out holds the whole PCM afterwards.
            decoder.decode();
        }
        return out.toByteArray();
    }

    private static int decodeMp3Samples(File file) throws Exception {
        int samples = 0;
        try (InputStream in = new FileInputStream(file)) {
            Bitstream bitstream = new Bitstream(in);
            Decoder decoder = new Decoder();
            for (Header header = bitstream.readFrame(); header != null; header = bitstream.readFrame()) {
                SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                // The buffer length counts the interleaved samples of all channels, and dividing
                // by the channel count gives samples per channel.
                samples += output.getBufferLength() / output.getChannelCount();
                // closeFrame releases the current frame so that readFrame can move to the next; a
                // null header ends the loop.
                bitstream.closeFrame();
            }
        }
        return samples;
    }
}
