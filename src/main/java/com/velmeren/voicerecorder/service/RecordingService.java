/*
 * Records audio in a foreground service and restarts into a new file when the microphone reports
 * being muted. onStartCommand reads the settings, obtains a MediaProjection for internal audio,
 * builds the Recorder for the chosen format and starts it. Recorder events reach ServiceHandler.
 * Code 10 marks the next stop for a restart. Code 1 either relays the stop to the client or,
 * within the retry limit, calls startClone, which launches RecordingCloneService with the next
 * file name, carried time and retry count. Bound clients stop the recorder and poll amplitude and
 * state.
 */
package com.velmeren.voicerecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velmeren.voicerecorder.MainActivity;
import com.velmeren.voicerecorder.R;
import com.velmeren.voicerecorder.common.Const;
import com.velmeren.voicerecorder.common.Util;
import com.velmeren.voicerecorder.dto.FileMatrix;
import com.velmeren.voicerecorder.recorder.FlacRecorder;
import com.velmeren.voicerecorder.recorder.M4aRecorder;
import com.velmeren.voicerecorder.recorder.Mp3Recorder;
import com.velmeren.voicerecorder.recorder.Recorder;
import com.velmeren.voicerecorder.recorder.WavRecorder;

public class RecordingService extends Service {

    /**
     * Replaced by the "tag" extra on each start; both startClone variants pass "REC_SERVICE2".
     */
    protected String TAG = "REC_SERVICE";
    IBinder mBinder = new LocalBinder();

    protected String recordingFormat;
    protected String absoluteFile;
    protected String fileName;
    protected int samplingRate;

    /**
     * Number of restarts so far in the current chain. It is received from the intent and
     * incremented by startClone before being passed on.
     */
    protected int retryCount = 0;
    /**
     * Time value carried in from the previous service in the chain, 0 when the extra is missing.
     * getNewBase adds it to this service's own span.
     */
    public Long mLastStopTime = null;
    /**
     * elapsedRealtime in milliseconds at which this service began recording, set in
     * onStartCommand.
     */
    public Long base = null;

    /**
     * Set by code 10 and cleared by the next code 1, so only a stop that follows a mute notice
     * triggers a restart.
     */
    private boolean willTryToClone = false;

    private Recorder recorder;
    public Handler handler;

    /**
     * Kept so startClone can forward the projection permission result to the next service.
     */
    protected Intent captureIntent = null;
    protected Integer captureResultCode = null;
    protected String audioSource = null;
    protected String mic = null;
    protected String channel = null;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        Notification notification = createNotification(getString(R.string.record_in_progress), true, R.drawable.ic_mic);
        startForeground(Const.NOTIFY_RECORDING, notification);
    }

    private Notification createNotification(String title, boolean ongoing, int icon) {
        // Any notification shown under NOTIFY_MUTED is cleared whenever a notification is built
        // here.
        cancelNotification(Const.NOTIFY_MUTED);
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

    private void updateNotification(String title, int id) {
        Log.i(TAG, "New Notification: " + title);
        // Uses the pause icon and is not ongoing. Posting under an existing id replaces that
        // notification.
        Notification notification = createNotification(title, false, R.drawable.ic_pause_def);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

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
        samplingRate =
                intent.getIntExtra("samplingRate",
                        Integer.parseInt(
                                getString(R.string.default_sampling_rate)
                        )
                );
        // Missing extras fall back to 0 for both the carried time and the retry count, as for a
        // fresh recording.
        mLastStopTime = intent.getLongExtra("mLastStopTime", 0L);
        retryCount = intent.getIntExtra("retryCount", 0);
        captureIntent = intent.getParcelableExtra("captureIntent");
        captureResultCode = intent.getIntExtra("captureResultCode", 0);
        audioSource = intent.getStringExtra("audioSource");
        channel = intent.getStringExtra("channel");
        mic = intent.getStringExtra("mic");
        TAG = intent.getStringExtra("tag");

        // base records the current time, so getNewBase can later measure how long this service has
        // recorded.
        base = SystemClock.elapsedRealtime();

        Log.i(TAG, "Recoding with: " + absoluteFile);
        Log.i(TAG, "retryCount: " + retryCount);

        MediaProjection mediaProjection = null;

        // Only the INTERNAL source needs a projection; in that case captureIntent and
        // captureResultCode must both have been supplied.
        if ("INTERNAL".equals(audioSource)) {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // A clone is handed to getMediaProjection, which leaves captureIntent as received so
            // startClone can pass it on.
            mediaProjection = mediaProjectionManager.getMediaProjection(captureResultCode, (Intent)captureIntent.clone());
        }

        // Any format other than exactly WAV, FLAC or M4A selects Mp3Recorder.
        if (recordingFormat.equals("WAV")) {
            // Each recorder gets its own ServiceHandler, created here on the main thread, so its
            // messages are handled on the main looper.
            recorder = new WavRecorder(samplingRate, channel, Util.getEncoding(),
                    getApplicationContext().getFilesDir().getAbsolutePath(), absoluteFile, audioSource, mic,
                    new RecordingService.ServiceHandler(), mediaProjection);

        } else if (recordingFormat.equals("FLAC")) {
            recorder = new FlacRecorder(samplingRate, channel, Util.getEncoding(),
                    getApplicationContext().getFilesDir().getAbsolutePath(), absoluteFile, audioSource, mic,
                    new RecordingService.ServiceHandler(), mediaProjection);

        } else if (recordingFormat.equals("M4A")) {
            recorder = new M4aRecorder(samplingRate, channel, Util.getEncoding(),
                    getApplicationContext().getFilesDir().getAbsolutePath(), absoluteFile, audioSource, mic,
                    new RecordingService.ServiceHandler(), mediaProjection);

        } else {
            recorder = new Mp3Recorder(samplingRate, channel, Util.getEncoding(),
                    getApplicationContext().getFilesDir().getAbsolutePath(), absoluteFile, audioSource, mic,
                    new RecordingService.ServiceHandler(), mediaProjection);
        }

        // From here on the service learns about the recording only through ServiceHandler
        // messages.
        recorder.start();

        // The service is not restarted after its process is killed, so the extras read above are
        // never lost to a restart.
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

    /**
     * Restart path. It takes the next name from FileMatrix, replaces every occurrence of the old
     * name in absoluteFile, and starts RecordingCloneService with all settings, the incremented
     * retryCount and the carried time. ServiceHandler calls it just before stopSelf, so the old
     * and new instances briefly overlap.
     */
    public void startClone() {
        Log.i(TAG, "Cloning as RecordingCloneService");
        retryCount++;
        FileMatrix fileMatrix = new FileMatrix(fileName);
        fileMatrix.incrementIndex();
        absoluteFile = absoluteFile.replace(fileName, fileMatrix.getSystemName());
        fileName = fileMatrix.getSystemName();
        Log.i(TAG, "" + retryCount);
        Log.i(TAG, absoluteFile);
        Log.i(TAG, fileName);
        Intent serviceIntent =
                new Intent(this, RecordingCloneService.class);

        serviceIntent.putExtra("recordingFormat", recordingFormat);
        serviceIntent.putExtra("samplingRate",  samplingRate);
        serviceIntent.putExtra("absoluteFile",  absoluteFile);
        serviceIntent.putExtra("fileName",  fileName);
        // Passing getNewBase as mLastStopTime carries the elapsed time across; see getNewBase for
        // the arithmetic.
        serviceIntent.putExtra("mLastStopTime",  getNewBase());
        serviceIntent.putExtra("retryCount", retryCount);
        serviceIntent.putExtra("captureIntent", captureIntent);
        serviceIntent.putExtra("captureResultCode", captureResultCode);
        serviceIntent.putExtra("audioSource", audioSource);
        serviceIntent.putExtra("channel", channel);
        serviceIntent.putExtra("mic", mic);
        serviceIntent.putExtra("tag", "REC_SERVICE2");

        // On API 26 and later the new instance must be started as a foreground service; it calls
        // startForeground in its onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getBaseContext().startForegroundService(serviceIntent);
        } else {
            getBaseContext().startService(serviceIntent);
        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering an id that already exists only updates the channel, so the importance
            // set by whichever service registered it first stays in force. Here it is high, with
            // public lock-screen visibility.
            NotificationChannel channel = new NotificationChannel("velmeren-voicerecorder", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // Register the channel with the system
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Class for clients to access.
     */
    public class LocalBinder extends Binder {
        public RecordingService getInstance() {
            return RecordingService.this;
        }
    }

    /**
     * Only asks the recorder to stop. The service itself ends when ServiceHandler receives code 1.
     */
    public void stopRecording() {
        Log.i(TAG, "Stopping recorder");
        if (recorder != null) recorder.stop();
    }

    public void setHandler(Handler handler) {
        Log.i(TAG, "Setting handler");
        this.handler = handler;
    }

    /**
     * Returns 0 when no recorder has been built yet.
     */
    public int getMaxAmplitude() {

        if (recorder != null) return recorder.getMaxAmplitude();

        return 0;
    }

    public boolean isRecording() {

        if (recorder != null) return recorder.isRecording();

        return false;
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

    /**
     * Returns base minus now plus the carried mLastStopTime, a negative running total. Example:
     * base 10000, now 15000 and carried 0 give -5000. The next service, started with that value
     * and base 20000, called at 23000, gives -3000 + -5000 = -8000. That means 8000 ms have been
     * recorded across the chain.
     */
    public Long getNewBase() {
        return (base - SystemClock.elapsedRealtime()) + (mLastStopTime == null ? 0L : mLastStopTime);
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getMic() {
        return mic;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * Turns recorder codes into service actions; a stop either ends the chain or hands over to a
     * new service.
     */
    class ServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "Message recevied: " + msg.what);

            switch (msg.what) {
                case 1: // recording stopped
                    Log.i(TAG, "MSG_REC_STOPPED");

                    // Worked case: a chain starting at retryCount 0 restarts for counts 0 through
                    // MAX_RETRY, which is MAX_RETRY + 1 restarts in all. The service running with
                    // MAX_RETRY + 1 relays the stop to the client instead.
                    if (willTryToClone) {
                        willTryToClone = false;
                        if (retryCount > Const.MAX_RETRY) {
                            // Don't loop forever
                            if (handler != null) handler.sendEmptyMessage(msg.what);
                        } else {
                            // The client gets no code 1 for this stop.
                            startClone();
                        }
                    } else {
                        if (handler != null) handler.sendEmptyMessage(msg.what);
                    }

                    // Runs on every stop, whether or not a clone was started.
                    stopSelf();
                    break;

                case 10: // microphone muted
                    Log.i(TAG, "MSG_MIC_MUTED");
                    // Only marks the restart; the recorder's following code 1 carries it out.
                    willTryToClone = true;
                    if (handler != null) handler.sendEmptyMessage(msg.what);
                    break;

                default:
                    // Any other code is relayed to the client unchanged.
                    if (handler != null) handler.sendEmptyMessage(msg.what);
            }
        }
    }
}
