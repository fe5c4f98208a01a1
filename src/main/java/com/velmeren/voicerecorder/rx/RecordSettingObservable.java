/*
 * Looks up the saved elapsed time for one format, sampling rate and channel, and either stores a
 * new time or reads back the stored one. It emits a single Long and completes. On a save the
 * emitted value is the time just stored; on a read it is the stored time, or 0 when there is none.
 * Each subscription runs its Room queries on the thread that subscribes.
 */
package com.velmeren.voicerecorder.rx;

import android.util.Log;

import com.velmeren.voicerecorder.MainActivity;
import com.velmeren.voicerecorder.dao.RecorderSettingDao;
import com.velmeren.voicerecorder.db.AppDatabase;
import com.velmeren.voicerecorder.domain.RecorderSetting;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * Reads or stores the elapsed time of the recording setup. Params, by position: format, sampling
 * rate, channel, time and the action "init" or "save". Emits the elapsed time.
 */
public class RecordSettingObservable implements ObservableOnSubscribe<Long> {

    private static final String TAG = "RECORD_SETTING_OBSERVABLE";
    private MainActivity mainActivity;
    private Object[] params;

    public RecordSettingObservable(MainActivity mainActivity, Object[] params) {
        this.mainActivity = mainActivity;
        this.params = params;
    }

    @Override
    public void subscribe(ObservableEmitter<Long> emitter) {
        String format = (String) params[0];
        Integer samplingRate = (Integer) params[1];
        String channel = (String) params[2];
        Long time = (Long) params[3];
        String action = (String) params[4];

        RecorderSettingDao dao = AppDatabase.getInstance(mainActivity).recorderSettingDao();
        // The row is fetched for both actions: a save needs it to choose between insert and
        // update.
        RecorderSetting recorderSetting = dao.findById(format, samplingRate, channel);
        // Any action other than "save", null included, is treated as a read, so "init" falls to
        // the else branch.
        if ("save".equals(action)) {
            Log.i(TAG, "Saving time " + time);
            // There is no row yet for this setup, so a new one is inserted with the three key
            // fields and the time.
            if (recorderSetting == null) {
                recorderSetting = new RecorderSetting();
                recorderSetting.format = format;
                recorderSetting.sampleRate = samplingRate;
                recorderSetting.channel = channel;
                recorderSetting.timeLapse = time;
                dao.insert(recorderSetting);
            } else {
                // For an existing row only timeLapse changes; its other columns are written back
                // as they were read.
                recorderSetting.timeLapse = time;
                dao.update(recorderSetting);
            }
        } else {
            // A missing row or a null timeLapse reads as 0, so a setup that was never saved emits
            // 0L. Otherwise the stored value, such as -1500, is emitted.
            time = recorderSetting == null || recorderSetting.timeLapse == null ? 0L : recorderSetting.timeLapse;
        }
        emitter.onNext(time);
        emitter.onComplete();
    }
}
