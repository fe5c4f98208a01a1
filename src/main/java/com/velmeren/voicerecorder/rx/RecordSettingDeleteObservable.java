/*
 * When subscribed, it builds a RecorderSetting key from three positional parameters, deletes the
 * matching row through the Room DAO, then emits 0 and completes. params must hold a String, an
 * Integer and a String in that order; any other types fail the casts with ClassCastException.
 */
package com.velmeren.voicerecorder.rx;

import com.velmeren.voicerecorder.MainActivity;
import com.velmeren.voicerecorder.db.AppDatabase;
import com.velmeren.voicerecorder.domain.RecorderSetting;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * Deletes the stored elapsed time of the recording setup. Params, by position: format, sampling
 * rate, channel.
 */
public class RecordSettingDeleteObservable implements ObservableOnSubscribe<Long> {

    private MainActivity mainActivity;
    private Object[] params;

    public RecordSettingDeleteObservable(MainActivity mainActivity, Object[] params) {
        this.mainActivity = mainActivity;
        this.params = params;
    }

    @Override
    public void subscribe(ObservableEmitter<Long> emitter) {
        // Only the three key fields are filled in; the other columns stay at their defaults.
        RecorderSetting recorderSetting = new RecorderSetting();
        recorderSetting.format = (String) params[0];
        recorderSetting.sampleRate = (Integer) params[1];
        recorderSetting.channel = (String) params[2];
        AppDatabase.getInstance(mainActivity).recorderSettingDao().delete(recorderSetting);
        // The emitted 0 is a fixed value, not the deleted time.
        emitter.onNext(0L);
        emitter.onComplete();
    }
}
