/*
 * Observes the deletion of a recorder setting and only writes a log line on success or failure. It
 * keeps no state and changes nothing on screen.
 */
package com.velmeren.voicerecorder.rx;

import android.util.Log;

import com.velmeren.voicerecorder.MainActivity;

import io.reactivex.observers.DisposableObserver;

/**
 * The recorder screen resets its chronometer itself, so the result is only logged.
 */
public class RecordSettingDeleteObserver extends DisposableObserver<Long> {

    private static final String TAG = "RECORD_SETTING_DELETE";
    public RecordSettingDeleteObserver(MainActivity mainActivity) {
    }

    @Override
    public void onNext(Long time) {
        Log.i(TAG, "Recorder setting deleted");
    }

    @Override
    public void onError(Throwable e) {
        Log.e(TAG, "Problem encountered deleting the recorder setting", e);
    }

    @Override
    public void onComplete() {
    }
}
