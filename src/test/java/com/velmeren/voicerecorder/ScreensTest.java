/*
 * Checks two screens reached from MainActivity. The settings test opens SettingsActivity from the
 * menu, changes four list preferences there and returns to the recorder, whose labels must then
 * reflect the new values. The crash test throws from a plain thread and expects the
 * uncaught-exception handler to start CrashActivity with the stack trace. A temporary security
 * manager turns the handler's exit into an exception so the run goes on.
 */
package com.velmeren.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.velmeren.voicerecorder.common.Const;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.security.Permission;

/**
 * The settings screen and the crash screen.
 */
public class ScreensTest extends AppTestBase {

    @Test
    public void settingsReachTheRecorderScreen() {
        launch();
        // This is the default setup before any setting is changed.
        assertEquals("WAV 44.1 kHz", text(R.id.r_text_record_setup));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(Const.SETTINGS_ACTIVITY.intValue(), request.requestCode);
        controller.pause().stop();

        // Settings is built as its own activity from the captured intent, and its first fragment
        // is the preference screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        choose(screen, Const.SETTINGS_RECORDING_FORMAT, "FLAC");
        choose(screen, Const.SETTINGS_SAMPLING_RATE, "16000");
        choose(screen, Const.SETTINGS_CHANNEL, "STEREO");
        choose(screen, Const.SETTINGS_MIC, "VOICE");
        settings.finish();

        // A cancelled result with no data is enough, because the new values are read from the
        // stored preferences on return and not from the result.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        controller.restart().resume();
        waitFor(() -> "FLAC 16 kHz".equals(text(R.id.r_text_record_setup)));
        assertEquals("Stereo", text(R.id.r_text_channel));
        assertEquals("Voice microphone", text(R.id.r_text_mic_setup));
    }

    /**
     * Goes through the change listener as a user pick would, and stores the value only when the
     * listener accepts it.
     */
    private static void choose(PreferenceFragmentCompat screen, String key, String value) {
        ListPreference preference = screen.findPreference(key);
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }

    @Test
    public void anUncaughtExceptionOpensTheCrashScreen() throws Exception {
        launch();
        SecurityManager previous = System.getSecurityManager();
        // the handler ends the process; here the process is the test run
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Turns the exit into an exception on the handler's thread, so the test run
                // survives.
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            // join lets the handler finish before the started activity is looked up.
            thread.join();
        } finally {
            // Restored even if the thread fails, so later tests run without the exit trap.
            System.setSecurityManager(previous);
        }

        Intent crash = shadowOf(activity).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), crash.getComponent().getClassName());
        CrashActivity screen = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
        String report = ((TextView) screen.findViewById(R.id.crash_report)).getText().toString();
        assertTrue(report.startsWith("java.lang.IllegalStateException: boom"));
        // The report is the stack trace, whose frames include this test class through the thrown
        // lambda.
        assertTrue(report.contains("ScreensTest"));
    }
}
