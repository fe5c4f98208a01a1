/*
 * Merges recorded pieces while running as a foreground service. onStartCommand reads the format,
 * target path, sampling rate, channel and mic from the intent. It builds the matching Recorder
 * with no audio source, mic or projection, and calls mergeFiles on it. The recorder reports
 * through ServiceHandler, which relays every message code to the client Handler set via setHandler
 * and ends the service when code 1, stopped, arrives. Getters let a bound client read back the
 * values taken from the intent.
 */
package com.velmeren.voicerecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velmeren.voicerecorder.MainActivity;
import com.velmeren.voicerecorder.R;
import com.velmeren.voicerecorder.common.Const;
import com.velmeren.voicerecorder.common.Util;
import com.velmeren.voicerecorder.recorder.FlacRecorder;
import com.velmeren.voicerecorder.recorder.M4aRecorder;
import com.velmeren.voicerecorder.recorder.Mp3Recorder;
import com.velmeren.voicerecorder.recorder.Recorder;
import com.velmeren.voicerecorder.recorder.WavRecorder;

public class RecordMergingService extends Service {

    private static final String TAG = "MERGE_SERVICE";
    IBinder mBinder = new LocalBinder();

    /**
     * These values are copied from the start intent in onStartCommand and exposed through the
     * getters. They stay null or default until the first command.
     */
    private String recordingFormat;
    private String absoluteFile;
    private String fileName;
    private int samplingRate;
    private String channel;
    private String mic;

    private Recorder recorder;
    /**
     * Receives the recorder's messages. A new one is created on each start command.
     */
    private ServiceHandler serviceHandler;
    /**
     * Client Handler. While it is null, incoming codes are only logged.
     */
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        // startForeground runs in onCreate, before the first command is delivered, as a service
        // launched with startForegroundService must do promptly.
        Notification notification = createNotification(getString(R.string.merging_files), true, android.R.drawable.ic_menu_save);
        startForeground(Const.NOTIFY_MERGING, notification);
    }

    private Notification createNotification(String title, boolean ongoing, int icon) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        return new NotificationCompat.Builder(this, "velmeren-voicerecorder")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setOngoing(ongoing)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
    }

    /**
     * Posts a dismissable, non-ongoing notification under id, replacing any notification currently
     * shown with that id.
     */
    private void updateNotification(String title, int id) {

        Log.i(TAG, "New Notification: " + title);

        Notification notification = createNotification(title, false, android.R.drawable.ic_menu_save);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(id, notification);
    }

    /**
     * Removes the notification with that id if one is showing.
     */
    private void cancelNotification(int id) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        recordingFormat = intent.getStringExtra("recordingFormat");
        absoluteFile = intent.getStringExtra("absoluteFile");
        fileName = intent.getStringExtra("fileName");
        // The default comes from a string resource that is parsed even when the extra is present,
        // so that resource must hold a plain integer or parseInt throws NumberFormatException.
        samplingRate =
                intent.getIntExtra("samplingRate",
                        Integer.parseInt(
                                getString(R.string.default_sampling_rate)
                        )
                );
        channel = intent.getStringExtra("channel");
        mic = intent.getStringExtra("mic");


        // Handler() binds to the looper of the calling thread. onStartCommand runs on the main
        // thread, so the recorder's messages are handled there.
        serviceHandler = new ServiceHandler();

        // recordingFormat must be present. Any value other than exactly WAV, FLAC or M4A,
        // including lower-case forms, selects Mp3Recorder.
        if (recordingFormat.equals("WAV")) {
            // Audio source, mic and media projection are null here; only mergeFiles is called on
            // this recorder.
            recorder = new WavRecorder(samplingRate, channel, Util.getEncoding(),
                    getApplicationContext().getFilesDir().getAbsolutePath(), absoluteFile, null,
                    null, serviceHandler, null);

        } else if (recordingFormat.equals("FLAC")) {
            recorder = new FlacRecorder(samplingRate, channel, Util.getEncoding(),
                    getApplicationContext().getFilesDir().getAbsolutePath(), absoluteFile, null,
                    null, serviceHandler, null);

        } else if (recordingFormat.equals("M4A")) {
            recorder = new M4aRecorder(samplingRate, channel, Util.getEncoding(),
                    getApplicationContext().getFilesDir().getAbsolutePath(), absoluteFile, null,
                    null, serviceHandler, null);

        } else {
            recorder = new Mp3Recorder(samplingRate, channel, Util.getEncoding(),
                    getApplicationContext().getFilesDir().getAbsolutePath(), absoluteFile, null,
                    null, serviceHandler, null);
        }

        // The service ends only when serviceHandler receives code 1 from the recorder; no other
        // path in this class calls stopSelf.
        recorder.mergeFiles();

        // START_NOT_STICKY: if the process is killed the merge is not restarted, so onStartCommand
        // never receives a null intent from a restart.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroying...");
        super.onDestroy();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the same channel id as the notifications built above. Sound is cleared so
            // updates stay silent.
            NotificationChannel channel = new NotificationChannel("velmeren-voicerecorder", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);

            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Class for clients to access.
     */
    public class LocalBinder extends Binder {
        public RecordMergingService getInstance() {
            return RecordMergingService.this;
        }
    }

    public void setHandler(Handler handler) {
        Log.i(TAG, "Setting handler");
        this.handler = handler;
    }

    public String getFileName() {
        return fileName;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    public String getRecordingFormat() {
        return recordingFormat;
    }

    public String getAbsoluteFile() {
        return absoluteFile;
    }

    public String getChannel() {
        return channel;
    }

    public String getMic() {
        return mic;
    }

    class ServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "" + msg.what);
            Log.i(TAG, "Message recevied: " + msg.what);

            // Every code is relayed to the client first, including 1, so the client hears of the
            // stop before stopSelf runs.
            if (handler != null) handler.sendEmptyMessage(msg.what);
            else Log.i(TAG, "Handler is null");

            // Codes other than 0 and 1 are only relayed and logged.
            switch (msg.what) {
                case 0: // recording started
                    Log.i(TAG, "MSG_REC_STARTED");
                    break;

                case 1: // recording stopped
                    Log.i(TAG, "MSG_REC_STOPPED");
                    // Ending the service also removes its foreground notification.
                    stopSelf();
                    break;
            }
        }
    }
}
