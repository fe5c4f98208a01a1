package com.velmeren.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidhost.MicrophoneInput;

import org.junit.Test;

public class RecordJobsTest extends AppTestBase {

    @Test
    public void recordAndSaveWav() {
        MicrophoneInput.feed(tone(3, 44100, 1));
        launch();
        recordFor(1000);
        assertEquals(1, segments("WAV", 44100, "MONO").length);
        assertTrue(enabled(R.id.r_button_save));
        assertFalse(enabled(R.id.r_button_stop));
        click(R.id.r_button_save);
        confirm();
        waitFor(() -> soundFiles().length == 1 && activity.playerAdapter.getItemCount() == 1);
        System.out.println(java.util.Arrays.toString(soundFiles()) + " " + soundFiles()[0].length());
        System.out.println(activity.playerAdapter.get(0).getFileLength());
    }
}
