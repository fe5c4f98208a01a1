/*
 * Takes one page of recordings from a background load and puts it into the activity's player
 * adapter. It shares two pieces of state with the activity: the pagination page and the
 * loadingRecord flag. Both an emission and an error clear loadingRecord, so the flag is reset
 * whether the page arrives or fails.
 */
package com.velmeren.voicerecorder.rx;

import android.util.Log;

import com.velmeren.voicerecorder.MainActivity;
import com.velmeren.voicerecorder.dto.PlayerFileDto;

import io.reactivex.observers.DisposableObserver;

import java.util.List;

/**
 * Page 1 replaces the rows of the list, later pages are appended; the page then moves on.
 */
public class RecordPopulateObserver extends DisposableObserver<List<PlayerFileDto>> {

    private static final String TAG = "RECORD_POPULATE";
    private MainActivity mainActivity;

    public RecordPopulateObserver(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onNext(List<PlayerFileDto> recordings) {
        // The page is read before it is advanced. On page 1 the adapter's rows are replaced, as
        // after a refresh; on page 3 the rows are appended after those of pages 1 and 2.
        int page = mainActivity.recordPagination.getPage();
        if (page == 1) {
            mainActivity.playerAdapter.set(recordings);
        } else {
            mainActivity.playerAdapter.add(recordings);
        }
        // The page is advanced only after a successful emission, so an error leaves it unchanged.
        mainActivity.recordPagination.setPage(page + 1);
        mainActivity.loadingRecord = false;
    }

    @Override
    public void onError(Throwable e) {
        Log.e(TAG, "Problem encountered loading the recordings", e);
        mainActivity.loadingRecord = false;
    }

    @Override
    public void onComplete() {
    }
}
