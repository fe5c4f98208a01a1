/*
 * Test base that starts MainActivity under Robolectric and gives subclasses helpers to click
 * views, read text, find the recorder and player fragments, wait on conditions and inspect
 * recorded files. The app's background work runs on real threads, while main-looper tasks run only
 * when a helper idles or advances the looper. waitFor alternates between idling the looper and
 * checking a condition until it holds. launch must run before the view helpers, since they all
 * read the activity field it sets. The @After hook stops any recording a test left running.
 */
package com.velmeren.voicerecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.velmeren.voicerecorder.common.Util;
import com.velmeren.voicerecorder.dto.FileMatrix;
import com.velmeren.voicerecorder.fragment.PlayerFragment;
import com.velmeren.voicerecorder.fragment.RecorderFragment;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a person does: MainActivity on Robolectric with the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * Starts the app with these preferences (key, value pairs) and waits for its screens.
     */
    protected MainActivity launch(Object... preferences) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Arguments are read in pairs, key then value. Booleans are stored as booleans and any
        // other value is cast to String, so launch("a", true, "b", "x") stores one of each.
        for (int i = 0; i < preferences.length; i += 2) {
            if (preferences[i + 1] instanceof Boolean) {
                editor.putBoolean((String) preferences[i], (Boolean) preferences[i + 1]);
            } else {
                editor.putString((String) preferences[i], (String) preferences[i + 1]);
            }
        }
        // commit writes synchronously, so the preferences are in place before the activity is
        // built below.
        editor.commit();
        // The microphone permission is granted before setup, so the activity starts with it
        // already held.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO);
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A non-empty marquee is taken as the sign that the screens are ready.
        waitFor(() -> text(R.id.marquee).length() > 0);
        return activity;
    }

    @After
    public void stopRecording() {
        // The guards cover tests that never launched and tests with no RecorderFragment attached.
        if (activity != null && recorder() != null && recorder().isRecording()) {
            recorder().stopRecording();
            waitFor(() -> !recorder().isRecording());
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper and lets the background threads work until the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is 20 s. Each check follows an idle of the main looper, and the loop sleeps
        // 10 ms between checks so background threads can make progress.
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // A condition that never holds ends the test with this error instead of hanging
                // it.
                throw new AssertionError("timed out");
            }
            sleep(10);
            idle();
        }
    }

    /**
     * Real time for the recorders, and the same on the app's clock.
     */
    protected static void pass(long millis) {
        // Sleeping first lets threads on the real clock run for millis; the looper clock is then
        // moved by the same amount so that UI tasks due in that span run too. For example,
        // pass(3000) advances both clocks by 3 s.
        sleep(millis);
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interruption is turned into a test failure instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the work off the main thread, as Room requires, and returns its result.
     */
    protected static <T> T onBackground(Callable<T> work) {
        // Each call gets a fresh single thread. get blocks until the work ends, so the caller
        // receives its result synchronously.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(work).get();
        } catch (Exception e) {
            // Failures inside the work, assertion errors included, come back wrapped by get and
            // are rethrown as AssertionError, so the test still fails.
            throw new AssertionError(e);
        } finally {
            // shutdown sits in finally so the thread ends on both success and failure.
            executor.shutdown();
        }
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs whatever the click posted to the main looper before the
        // caller checks the screen.
        idle();
    }

    protected String text(int id) {
        // The view must be a TextView; any other type fails the cast.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected boolean enabled(int id) {
        View view = activity.findViewById(id);
        return view.isEnabled();
    }

    protected static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Only the most recent dialog is confirmed, so call this right after the action that opens
        // it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected RecorderFragment recorder() {
        // Returns the first attached RecorderFragment, or null when none is attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecorderFragment) {
                return (RecorderFragment) f;
            }
        }
        return null;
    }

    protected PlayerFragment player() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlayerFragment) {
                return (PlayerFragment) f;
            }
        }
        return null;
    }

    /**
     * The recorded segments of a setup, in index order.
     */
    protected File[] segments(String format, int rate, String channel) {
        File[] files = new File(Util.getTmpDir(activity.getFilesDir().getAbsolutePath(), format, rate, channel)).listFiles();
        files = files == null ? new File[0] : files;
        // Files are sorted by the parsed segment index, not by name, so index 10 comes after 9
        // rather than after 1. A missing directory gives an empty array.
        Arrays.sort(files, Comparator.comparing(f -> new FileMatrix(f.getName()).getIndex()));
        return files;
    }

    protected File[] soundFiles() {
        File[] files = new File(activity.getFilesDir(), "soundfiles").listFiles();
        // Sorting by path orders the files by name within the directory.
        Arrays.sort(files);
        return files;
    }

    /**
     * A tone that never touches zero, so the recorders never take it for a muted microphone.
     */
    protected static short[] tone(double seconds, int rate, int channels) {
        // Samples are interleaved: one second at 16000 Hz in stereo gives 32000 values.
        short[] samples = new short[(int) (seconds * rate) * channels];
        for (int i = 0; i < samples.length; i++) {
            // i / channels is the frame index, so every channel of a frame gets the same value.
            // 4000 plus or minus 3000 keeps each sample between 1000 and 7000.
            samples[i] = (short) (4000 + 3000 * Math.sin(2 * Math.PI * 440 * (i / channels) / rate));
        }
        return samples;
    }

    /**
     * Record, then stop once the recorder has run for this long.
     */
    protected void recordFor(long millis) {
        click(R.id.r_button_record);
        // The first click starts recording, and the wait makes sure the span given to pass begins
        // only once recording is under way.
        waitFor(() -> recorder().isRecording());
        pass(millis);
        click(R.id.r_button_record);
        // The second click is expected to pause, which shows as the paused status in the marquee.
        waitFor(() -> getString(R.string.recording_status_paused).equals(text(R.id.marquee)));
    }

    protected String getString(int id) {
        return activity.getString(id);
    }
}
