package com.velmeren.voicerecorder.rx;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.velmeren.voicerecorder.MainActivity;
import com.velmeren.voicerecorder.R;
import com.velmeren.voicerecorder.common.Const;
import com.velmeren.voicerecorder.dto.FileMatrix;
import com.velmeren.voicerecorder.dto.PlayerFileDto;
import com.velmeren.voicerecorder.dto.RecordPagination;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Lists the page of saved recordings that mainActivity.recordPagination points at, newest first.
 * The names start with the recording time, so the name order is the time order.
 */
public class RecordPopulateObservable implements ObservableOnSubscribe<List<PlayerFileDto>> {

    private static final String TAG = "RECORD_POPULATE";
    private MainActivity mainActivity;

    public RecordPopulateObservable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void subscribe(ObservableEmitter<List<PlayerFileDto>> emitter) {
        File[] files = new File(mainActivity.getFilesDir().getAbsolutePath() + Const.DIR_SOUND).listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return f2.getName().compareTo(f1.getName());
            }
        });
        int from = (mainActivity.recordPagination.getPage() - 1) * RecordPagination.PAGE_SIZE;
        int to = Math.min(from + RecordPagination.PAGE_SIZE, files.length);

        String[] samplingRatesValues = mainActivity.getResources().getStringArray(R.array.sampling_rates_values);
        String[] samplingRates = mainActivity.getResources().getStringArray(R.array.sampling_rates);
        List<PlayerFileDto> recordings = new ArrayList<>();
        for (int i = from; i < to; i++) {
            File file = files[i];
            FileMatrix fileMatrix = new FileMatrix(file.getName());
            long duration = getDuration(file);
            String samplingRateUI = fileMatrix.getSampleRate() + " Hz";
            for (int j = 0; j < samplingRatesValues.length; j++) {
                if (samplingRatesValues[j].equals(fileMatrix.getSampleRate())) {
                    samplingRateUI = samplingRates[j];
                    break;
                }
            }
            String fileLength = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(duration),
                    TimeUnit.MILLISECONDS.toSeconds(duration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
            String fileSize = file.length() >= Const.MiB
                    ? String.format("%.1f MiB", (double) file.length() / Const.MiB)
                    : String.format("%d KiB", file.length() / Const.KiB);
            String recordDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(file.lastModified()));
            recordings.add(new PlayerFileDto(file.getName(), fileMatrix.getFileNameUI(), file.getAbsolutePath(),
                    duration, fileLength, fileSize, samplingRateUI, recordDate, fileMatrix.getFormat()));
        }
        emitter.onNext(recordings);
        emitter.onComplete();
    }

    /**
     * Milliseconds, or 0 for a file that cannot be read.
     */
    private long getDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot read the duration of " + file.getName(), e);
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.w(TAG, e.getMessage());
            }
        }
    }
}
