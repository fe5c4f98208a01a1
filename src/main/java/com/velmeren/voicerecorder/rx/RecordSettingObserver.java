/*
 * Applies an emitted elapsed time to the first RecorderFragment attached to the activity. It
 * stores the time as the fragment's last stop time, rebases the fragment's chronometer and calls
 * its initDir. If no RecorderFragment is attached, the value is dropped; errors are only logged.
 */
package com.velmeren.voicerecorder.rx;

import android.os.SystemClock;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.velmeren.voicerecorder.MainActivity;
import com.velmeren.voicerecorder.fragment.RecorderFragment;

import io.reactivex.observers.DisposableObserver;

/**
 * Shows the stored elapsed time on the recorder screen and refreshes its segments.
 */
public class RecordSettingObserver extends DisposableObserver<Long> {

    private static final String TAG = "RECORD_SETTING_OBSERVER";
    private MainActivity mainActivity;

    public RecordSettingObserver(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onNext(Long time) {
        for (Fragment f : mainActivity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecorderFragment) {
                RecorderFragment recorderFragment = (RecorderFragment) f;
                recorderFragment.mLastStopTime = time;
                // The base is now plus time. A stored time of -4000 puts the base 4 s in the past,
                // so the chronometer shows 00:04.
                recorderFragment.mChronometer.setBase(SystemClock.elapsedRealtime() + time);
                recorderFragment.initDir();
                // The loop stops at the first match, so only one fragment is updated.
                break;
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        Log.e(TAG, "Problem encountered reading the recorder setting", e);
    }

    @Override
    public void onComplete() {
    }
}
