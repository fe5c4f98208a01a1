/*
 * Second of the two recording service classes, which hand a recording over to each other. It
 * inherits all of RecordingService and changes only startClone so that it relaunches
 * RecordingService. Each restart after a muted microphone therefore lands in the other class.
 */
package com.velmeren.voicerecorder.service;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.velmeren.voicerecorder.dto.FileMatrix;

public class RecordingCloneService extends RecordingService {

    @Override
    public void startClone() {
        Log.i(TAG, "Cloning as RecordingService");
        // The counter is carried forward in the intent, so the retry limit applies across the
        // whole chain of services.
        retryCount++;
        FileMatrix fileMatrix = new FileMatrix(fileName);
        fileMatrix.incrementIndex();
        absoluteFile = absoluteFile.replace(fileName, fileMatrix.getSystemName());
        fileName = fileMatrix.getSystemName();
        Log.i(TAG, "" + retryCount);
        Log.i(TAG, absoluteFile);
        Log.i(TAG, fileName);
        // Targeting the other class makes the new recording run in a separate service instance.
        // The stopSelf that follows in ServiceHandler therefore ends only this one.
        Intent serviceIntent = new Intent(this, RecordingService.class);

        serviceIntent.putExtra("recordingFormat", recordingFormat);
        serviceIntent.putExtra("samplingRate",  samplingRate);
        serviceIntent.putExtra("absoluteFile",  absoluteFile);
        serviceIntent.putExtra("fileName",  fileName);
        serviceIntent.putExtra("mLastStopTime",  getNewBase());
        serviceIntent.putExtra("retryCount", retryCount);
        serviceIntent.putExtra("captureIntent", captureIntent);
        serviceIntent.putExtra("captureResultCode", captureResultCode);
        serviceIntent.putExtra("audioSource", audioSource);
        serviceIntent.putExtra("channel", channel);
        serviceIntent.putExtra("mic", mic);
        serviceIntent.putExtra("tag", "REC_SERVICE2");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getBaseContext().startForegroundService(serviceIntent);
        } else {
            getBaseContext().startService(serviceIntent);
        }
    }
}
