/*
 * Starts RecordingService directly with the extras of one WAV 16 kHz mono segment and a microphone
 * that delivers nothing. It then checks that the service stops itself after one last restart,
 * leaving a second segment behind. Services are counted through ActivityManager without regard to
 * class, so the test relies on starting no other service.
 */
package com.velmeren.voicerecorder;

import static org.junit.Assert.assertEquals;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import androidhost.MicrophoneInput;

import com.velmeren.voicerecorder.common.Util;
import com.velmeren.voicerecorder.dto.FileMatrix;
import com.velmeren.voicerecorder.service.RecordingService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The restart of a muted recording and its limit.
 */
public class RecordingServiceTest extends AppTestBase {

    /**
     * Counts every running service, not only RecordingService, so with nothing else started 1
     * means running and 0 means stopped.
     */
    private static int runningServices() {
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        return manager.getRunningServices(Integer.MAX_VALUE).size();
    }

    @Test
    public void aMutedRecordingRestartsUntilTheRetryLimit() {
        MicrophoneInput.feed(new short[0]);
        Context app = RuntimeEnvironment.getApplication();
        String dir = Util.getTmpDir(app.getFilesDir().getAbsolutePath(), "WAV", 16000, "MONO");
        new File(dir).mkdirs();
        // A segment name with index 1; the restart is expected to continue at index 2.
        String name = "20240101120000123_WAV_16000_MONO_20240101-120000_1";
        Intent intent = new Intent(app, RecordingService.class);
        intent.putExtra("recordingFormat", "WAV");
        intent.putExtra("samplingRate", 16000);
        intent.putExtra("channel", "MONO");
        intent.putExtra("mic", "DEFAULT");
        intent.putExtra("audioSource", "MIC");
        intent.putExtra("absoluteFile", dir + name);
        intent.putExtra("fileName", name);
        // from 20 retries the service restarts once more (the 21st), then passes the stop on
        intent.putExtra("retryCount", 20);
        app.startForegroundService(intent);

        // Waiting for one service first proves that it started; a check for zero alone could pass
        // before it ever ran.
        waitFor(() -> runningServices() == 1);
        waitFor(() -> runningServices() == 0);
        // The extra pause and looper pass make sure that no late restart brings the service back.
        sleep(500);
        idle();
        assertEquals(0, runningServices());
        File[] segments = new File(dir).listFiles();
        // listFiles returns no set order, and sorting by name puts _1 before _2.
        java.util.Arrays.sort(segments);
        // Exactly one restart happened, giving the first segment plus the one written by the 21st
        // retry.
        assertEquals(2, segments.length);
        assertEquals(Integer.valueOf(2), new FileMatrix(segments[1].getName()).getIndex());
    }
}
