/*
 * Plays one audio file as a foreground service. onCreate posts the ongoing notification. Each
 * start command then reads the file path, position and a cmd string from its intent and drives a
 * single MediaPlayer; the first "play" creates that player through play(). A bound client gets the
 * instance from LocalBinder and registers a Handler with setHandler. It then receives Const player
 * codes for playing, prepared, completed and stopped, and can poll isPlaying, getCurrentPosition
 * and seekTo. Completion, player errors, a file that fails to open, and "stop" all call stopSelf,
 * and onDestroy releases the player.
 */
package com.velmeren.voicerecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velmeren.voicerecorder.MainActivity;
import com.velmeren.voicerecorder.R;
import com.velmeren.voicerecorder.common.Const;

import java.io.IOException;

public class PlayerService extends Service {

    private static final String TAG = "PLAYER_SERVICE";
    /**
     * Returned by onBind. Clients cast it to LocalBinder and call getInstance to reach this
     * service object directly, which works only within the same process.
     */
    IBinder mBinder = new LocalBinder();

    private boolean startPlaying = false;

    private MediaPlayer player;
    /**
     * Client callback set through setHandler. It is null until a client registers one, so every
     * send is null-checked and events raised before then are dropped.
     */
    private Handler handler;

    private String absoluteFile;
    private String fileName;

    /**
     * Start position in milliseconds. It is replaced by the "seek" extra on every command and
     * defaults to 0.
     */
    int seek = 0;
    /**
     * Taken from the intent, not from the player. getDuration returns it unchanged, and it is 0
     * when the extra is missing.
     */
    private long duration;

    String cmd;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        // fileName is still null here because onStartCommand has not run yet, so the first
        // notification carries no sub text.
        Notification notification = createNotification(getString(R.string.playing), true, R.drawable.ic_play_def);
        startForeground(Const.NOTIFY_PLAYING, notification);
    }

    private Notification createNotification(String title, boolean ongoing, int icon) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // The channel id matches the one registered in createNotificationChannel, which is how the
        // notification is shown on API 26 and later.
        return new NotificationCompat.Builder(this, "velmeren-voicerecorder")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setSubText(fileName)
                .setContentIntent(pendingIntent)
                .setOngoing(ongoing)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
    }

    private void updateNotification(String title, int id) {

        Log.i(TAG, "New Notification: " + title);

        // Posting under an id that is already shown replaces that notification. This one is not
        // ongoing, so the user can dismiss it.
        Notification notification = createNotification(title, false, android.R.drawable.ic_menu_save);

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
        // A sticky restart after the process was killed brings no intent and nothing to play.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        absoluteFile = intent.getStringExtra("absoluteFile");
        fileName = intent.getStringExtra("fileName");
        seek = intent.getIntExtra("seek", 0);
        cmd = intent.getStringExtra("cmd");
        duration = intent.getLongExtra("duration", 0L);

        // Only these four cmd values act. A missing or other cmd changes nothing except the fields
        // read above.
        if ("play".equals(cmd)) {
            // A later "play" reuses the existing player, for example to resume after "pause" from
            // the position in seek, instead of reopening the file.
            if (player != null) {
                player.seekTo(seek);
                player.start();
                // 4: playback started
                if (handler != null) handler.sendEmptyMessage(Const.PLAYER_PLAYING);
            } else {
                play();
            }
        } else if ("seek".equals(cmd)) {
            // Acts on the player created by an earlier "play"; "pause" and "stop" below expect the
            // same.
            player.seekTo(seek);
        } else if ("pause".equals(cmd)) {
            player.pause();
        } else if ("stop".equals(cmd)) {
            // 1: playback stopped
            if (handler != null) handler.sendEmptyMessage(Const.PLAYER_STOP);

            // The client is told before the player stops. stopSelf then leads to onDestroy, which
            // releases the player.
            player.stop();
            stopSelf();
        }

        // START_STICKY lets the system recreate the service after its process is killed. That
        // restart arrives with a null intent, which the check at the top handles.
        return START_STICKY;
    }

    private void play() {
        player = new MediaPlayer();

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.i(TAG, "MediaPlayer.OnCompletionListener");
                // 2: playback completed
                if (handler != null) handler.sendEmptyMessage(Const.PLAYER_COMPLETE);
                // Reaching the end of the file ends the service, and onDestroy releases the
                // player.
                stopSelf();
            }
        });

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.i(TAG, " MediaPlayer.OnPreparedListener");
                // 3: player prepared
                if (handler != null) handler.sendEmptyMessage(Const.PLAYER_PREPARE);
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.e(TAG, "" + what);
                if (handler != null) handler.sendEmptyMessage(Const.PLAYER_STOP);
                stopSelf();
                // Returning false makes MediaPlayer also call the completion listener, so the
                // client receives PLAYER_STOP followed by PLAYER_COMPLETE.
                return false;
            }
        });

        Log.i(TAG, "Will play: " + absoluteFile);

        // reset puts the new player into its idle state, which setDataSource requires.
        player.reset();

        try {
            player.setDataSource(absoluteFile);
            // prepare is synchronous, so the file is opened and ready before seekTo and start
            // below.
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // The file could not be opened, so nothing plays: 1, playback stopped.
            if (handler != null) handler.sendEmptyMessage(Const.PLAYER_STOP);
            stopSelf();
            return;
        }


        // Playback begins at seek, which is 0 unless the intent supplied a position.
        player.seekTo(seek);
        player.start();

        Log.i(TAG, "Playing");

        if (handler != null) handler.sendEmptyMessage(Const.PLAYER_PLAYING);
    }

    /**
     * Starts the existing player and reports PLAYER_PLAYING. It then keeps the calling thread
     * spinning until startPlaying becomes false, after which it reports PLAYER_STOP and stops the
     * player.
     */
    private void run() {
        startPlaying = true;
        player.start();
        Log.i(TAG, "Playing");
        if (handler != null) handler.sendEmptyMessage(Const.PLAYER_PLAYING);
        while (startPlaying) {
            // Hold on
        }

        if (handler != null) handler.sendEmptyMessage(Const.PLAYER_STOP);
        player.stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroying...");
        super.onDestroy();
        // release frees the native player but the field keeps its reference, so later isPlaying
        // calls rely on catching IllegalStateException.
        if (player != null) player.release();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("velmeren-voicerecorder", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            // Clearing the sound keeps posting and updating these notifications silent.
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
        public PlayerService getInstance() {
            return PlayerService.this;
        }
    }

    public void setHandler(Handler handler) {
        Log.i(TAG, "Setting handler");
        this.handler = handler;
    }

    public String getFileName() {
        return fileName;
    }

    public String getAbsoluteFile() {
        return absoluteFile;
    }

    public boolean isPlaying() {
        if (player != null) {
            // MediaPlayer throws IllegalStateException in states such as after release or after an
            // error; that case is reported as not playing.
            try {
                return player.isPlaying();
            } catch (IllegalStateException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Precondition: a "play" command must already have created the player.
     */
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void seekTo(int val) {
        if (player != null) player.seekTo(val);
    }

    public long getDuration() {
       return duration;
    }
}
