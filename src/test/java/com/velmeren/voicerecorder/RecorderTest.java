/*
 * Drives the recorder tab of MainActivity under Robolectric through the helpers of AppTestBase.
 * MicrophoneInput.feed sets what the microphone delivers, and launch starts the activity with the
 * given preference pairs. The tests then click buttons and check three things: the segment files
 * in the temporary directory of a format, rate and channel, the elapsed time stored in the
 * database, and the screen. Every test feeds its input before launch, and waitFor polls for
 * results that appear later. Recreating, stopping and restarting the activity check that a
 * recording and its time outlive the screen.
 */
package com.velmeren.voicerecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;

import androidhost.MicrophoneInput;
import androidhost.PlaybackCapture;

import com.velmeren.voicerecorder.common.Util;
import com.velmeren.voicerecorder.db.AppDatabase;
import com.velmeren.voicerecorder.domain.RecorderSetting;
import com.velmeren.voicerecorder.dto.FileMatrix;
import com.velmeren.voicerecorder.service.RecordingCloneService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The recorder tab: record, pause, erase, auto save, internal audio, muted microphone, rebinding.
 */
public class RecorderTest extends AppTestBase {

    @Test
    public void recordThenStopLeavesAPausedSession() {
        MicrophoneInput.feed(tone(3, 16000, 1));
        launch("sampling_rate", "16000");
        // Before any recording the status reads ready and there is nothing to save.
        assertEquals(getString(R.string.recording_status_ready), text(R.id.marquee));
        assertFalse(enabled(R.id.r_button_save));

        recordFor(2000);

        // Segment files are kept per format, rate and channel, and the first recording writes
        // exactly one of them, with index 1.
        File[] segments = segments("WAV", 16000, "MONO");
        assertEquals(1, segments.length);
        assertEquals(Integer.valueOf(1), new FileMatrix(segments[0].getName()).getIndex());
        assertTrue(segments[0].length() > 0);
        // mLastStopTime holds the elapsed time as a negative offset in milliseconds, so at least
        // two seconds of recording leaves -2000 or less.
        assertTrue(recorder().mLastStopTime <= -2000);
        // Polled because the chronometer text is set after the stop, and it must match the stored
        // offset to the whole second.
        waitFor(() -> shown(recorder().mLastStopTime).equals(text(R.id.chronometer)));
        // Paused state: record resumes, save and delete act on the kept segments, and stop has
        // nothing left to stop.
        assertTrue(enabled(R.id.r_button_record));
        assertTrue(enabled(R.id.r_button_save));
        assertTrue(enabled(R.id.r_button_delete));
        assertFalse(enabled(R.id.r_button_stop));
        assertEquals(getString(R.string.rec), text(R.id.r_text_rec));
    }

    @Test
    public void resumeAddsTheNextSegmentAndTheTimeOutlivesTheActivity() throws Exception {
        MicrophoneInput.feed(tone(4, 16000, 1));
        launch("sampling_rate", "16000");
        recordFor(1000);
        // A second record and stop cycle appends to the same session rather than starting a new
        // one.
        recordFor(2000);

        File[] segments = segments("WAV", 16000, "MONO");
        assertEquals(2, segments.length);
        assertEquals(Integer.valueOf(2), new FileMatrix(segments[1].getName()).getIndex());
        // Both segments share the id part of their name, which is what ties them into one session.
        assertEquals(new FileMatrix(segments[0].getName()).getId(), new FileMatrix(segments[1].getName()).getId());
        long elapsed = recorder().mLastStopTime;
        // The two runs add up to at least 1000 + 2000 ms, so the offset is -3000 or less.
        assertTrue(elapsed <= -3000);
        // The elapsed time is also stored per setup in the database, and the stored value must
        // equal the one in memory.
        waitFor(() -> Long.valueOf(elapsed).equals(timeLapse("WAV", 16000, "MONO")));

        // recreate destroys the activity and builds a new one, and the activity field must be
        // reassigned because every helper reads it.
        controller.recreate();
        activity = controller.get();
        // The new instance restores its time later, so the test waits for it rather than reading
        // it at once.
        waitFor(() -> recorder().mLastStopTime == elapsed);
        assertEquals(shown(elapsed), text(R.id.chronometer));
        assertEquals(getString(R.string.recording_status_paused), text(R.id.marquee));
        assertTrue(text(R.id.r_text_file_name).endsWith(".wav"));
    }

    @Test
    public void segmentsFromTheTenthOnKeepTheirIndexOrder() throws Exception {
        // eleven segments left by an earlier session, each with its own samples
        File dir = new File(Util.getTmpDir(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath(), "WAV", 16000, "MONO"));
        dir.mkdirs();
        // Writes eleven segments with indices 1 to 11, each filled with its own byte value, so any
        // wrong join order changes the saved bytes.
        for (int i = 1; i <= 11; i++) {
            byte[] samples = new byte[320];
            Arrays.fill(samples, (byte) i);
            // All eleven names share every part but the trailing index, so together they form one
            // session.
            Files.write(new File(dir, "20240101120000123_WAV_16000_MONO_20240101-120000_" + i).toPath(), samples);
        }
        MicrophoneInput.feed(tone(3, 16000, 1));
        launch("sampling_rate", "16000");
        // On launch the leftover session is picked up, and its name part is shown with the WAV
        // extension.
        assertEquals("20240101-120000.wav", text(R.id.r_text_file_name));
        recordFor(300);

        File[] segments = segments("WAV", 16000, "MONO");
        assertEquals(12, segments.length);
        // This holds only when segments are ordered by numeric index; a plain string sort would
        // put _10 and _11 before _2, and the new segment 12 would not come last.
        assertEquals(Integer.valueOf(12), new FileMatrix(segments[11].getName()).getIndex());
        ByteArrayOutputStream recorded = new ByteArrayOutputStream();
        for (File segment : segments) {
            recorded.write(Files.readAllBytes(segment.toPath()));
        }
        click(R.id.r_button_save);
        confirm();
        // Saving joins the segments into one sound file and removes them, and both results are
        // polled because they appear later.
        waitFor(() -> soundFiles().length == 1 && segments("WAV", 16000, "MONO").length == 0);
        byte[] wav = Files.readAllBytes(soundFiles()[0].toPath());
        // The 44 skipped bytes are the canonical WAV header, and the rest must be the segments'
        // bytes in index order.
        assertArrayEquals(recorded.toByteArray(), Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void eraseDeletesTheSegmentsAndTheTime() throws Exception {
        MicrophoneInput.feed(tone(3, 16000, 1));
        launch("sampling_rate", "16000");
        recordFor(1000);
        // Waits for the stored time so that the check after erasing proves a removal, instead of
        // passing on a row that never existed.
        waitFor(() -> timeLapse("WAV", 16000, "MONO") != null);

        click(R.id.r_button_delete);
        confirm();

        assertEquals(0, segments("WAV", 16000, "MONO").length);
        // Erasing also removes the stored row, which timeLapse reports as null.
        waitFor(() -> timeLapse("WAV", 16000, "MONO") == null);
        assertEquals(getString(R.string.recording_status_ready), text(R.id.marquee));
        assertEquals("00:00", text(R.id.chronometer));
        assertFalse(enabled(R.id.r_button_save));
        assertFalse(enabled(R.id.r_button_delete));
    }

    @Test
    public void autoSaveSavesAtEveryStop() {
        MicrophoneInput.feed(tone(3, 16000, 1));
        launch("sampling_rate", "16000", "auto_save", true);
        // With auto_save on, the manual save button is hidden and scew_save is visible.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.r_button_save).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scew_save).getVisibility());

        click(R.id.r_button_record);
        waitFor(() -> recorder().isRecording());
        pass(1000);
        // The second click on record stops the recording, and with auto_save that stop alone
        // saves.
        click(R.id.r_button_record);

        // The saved file must also reach the player list's adapter.
        waitFor(() -> soundFiles().length == 1 && activity.playerAdapter.getItemCount() == 1);
        waitFor(() -> segments("WAV", 16000, "MONO").length == 0);
    }

    @Test
    public void internalAudioRecordsTheCaptureAfterConsent() throws Exception {
        // what plays on the device, as a WAV file
        short[] input = tone(3, 16000, 1);
        File playing = File.createTempFile("playing", ".wav");
        // The tone is written as 16-bit little-endian mono PCM at 16000 Hz, which is the layout of
        // a WAV data chunk.
        ByteBuffer pcm = ByteBuffer.allocate(input.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(input);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()),
                new AudioFormat(16000, 16, 1, true, false), input.length), AudioFileFormat.Type.WAVE, playing);
        MicrophoneInput.feed(playing);
        launch("sampling_rate", "16000", "audio_source", "INTERNAL");
        assertEquals(getString(R.string.internal_audio), text(R.id.r_text_mic_setup));

        click(R.id.r_button_record);
        // Recording waits for the capture consent and starts only once PlaybackCapture.grant
        // answers for the activity.
        assertFalse(recorder().isRecording());
        PlaybackCapture.grant(activity);
        waitFor(() -> recorder().isRecording());
        pass(1000);
        click(R.id.r_button_record);
        waitFor(() -> getString(R.string.recording_status_paused).equals(text(R.id.marquee)));

        byte[] recorded = Files.readAllBytes(segments("WAV", 16000, "MONO")[0].toPath());
        assertTrue(recorded.length > 0);
        // Rebuilds sample 0 from its two little-endian bytes: the low byte is masked with 0xFF and
        // the high byte shifted by 8, so bytes 0x34, 0x12 give 0x1234. The segment starts with the
        // input's first sample, so no WAV header was copied into it.
        assertEquals(input[0], (short) ((recorded[0] & 0xFF) | (recorded[1] << 8)));
        // Sample 1000 sits at byte 2000 because each mono sample takes two bytes.
        assertEquals(input[1000], (short) ((recorded[2000] & 0xFF) | (recorded[2001] << 8)));
    }

    @Test
    public void mutedMicrophoneRestartsIntoTheNextSegment() {
        // An empty feed leaves the microphone delivering nothing.
        MicrophoneInput.feed(new short[0]);
        launch("sampling_rate", "16000");
        click(R.id.r_button_record);
        // The silent recording is restarted into segment 2 while RecordingCloneService runs.
        waitFor(() -> running(RecordingCloneService.class) && segments("WAV", 16000, "MONO").length == 2);
        File[] segments = segments("WAV", 16000, "MONO");
        assertEquals(2, segments.length);
        assertEquals(Integer.valueOf(2), new FileMatrix(segments[1].getName()).getIndex());

        // the microphone comes back; the screen binds to the clone when it is reopened, and stops it
        MicrophoneInput.feed(tone(5, 16000, 1));
        controller.pause().stop();
        controller.restart().resume();
        // idle lets the work queued by resume run before polling for the live recording.
        idle();
        waitFor(() -> recorder().isRecording());
        click(R.id.r_button_record);
        // Stopping from the screen must also end the clone service.
        waitFor(() -> !running(RecordingCloneService.class));
    }

    @Test
    public void reopeningTheRecorderRebindsToTheRunningRecording() {
        MicrophoneInput.feed(tone(6, 16000, 1));
        launch("sampling_rate", "16000");
        click(R.id.r_button_record);
        waitFor(() -> recorder().isRecording());
        // The activity is stopped for half a second while the recording continues, and on resume
        // it must show that recording as live.
        controller.pause().stop();
        pass(500);
        controller.restart().resume();
        waitFor(() -> recorder().isRecording());
        assertEquals(getString(R.string.recording_status_recording), text(R.id.marquee));
        assertTrue(enabled(R.id.r_button_stop));

        click(R.id.r_button_record);
        waitFor(() -> getString(R.string.recording_status_paused).equals(text(R.id.marquee)));
        // After the rebind there is still a single segment, so the screen's stop did not split the
        // recording.
        assertEquals(1, segments("WAV", 16000, "MONO").length);
    }

    // the chronometer's text for an elapsed time given as a negative offset
    private static String shown(long lastStopTime) {
        // Truncates to whole seconds and does not wrap the minutes: -125900 gives 125 seconds,
        // shown as 02:05, and 3725 seconds would show as 62:05.
        long seconds = -lastStopTime / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Scans every running service that the ActivityManager reports and matches on the fully
     * qualified class name.
     */
    private boolean running(Class<?> service) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The stored elapsed time of a setup, read off the main thread as Room requires.
     */
    protected Long timeLapse(String format, int rate, String channel) {
        // Returns null when no row exists for this format, rate and channel, and the erase test
        // relies on that.
        return onBackground(() -> {
            RecorderSetting setting = AppDatabase.getInstance(activity).recorderSettingDao().findById(format, rate, channel);
            return setting == null ? null : setting.timeLapse;
        });
    }
}
