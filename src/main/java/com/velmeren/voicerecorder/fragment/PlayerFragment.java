/*
 * Plays back saved recordings through a started and bound PlayerService, and shows the recording
 * list that pages in more items as the user scrolls. onCreateView builds the controls, stores the
 * layout and list on the hosting MainActivity, and wires swipe refresh and scroll paging to
 * loadFiles. Each control sends a command intent through startPlayerService, which also binds.
 * Once connected, the service gets a PlayerHandler, and resumePlayingRoutine queues a bind message
 * and, while audio plays, a playing message that starts the 100 ms updateSongTime poll. startTime
 * and finalTime are shared millisecond positions that the buttons, handler and poll all read and
 * write.
 */
package com.velmeren.voicerecorder.fragment;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velmeren.voicerecorder.MainActivity;
import com.velmeren.voicerecorder.R;
import com.velmeren.voicerecorder.common.Const;
import com.velmeren.voicerecorder.dto.PlayerFileDto;
import com.velmeren.voicerecorder.rx.RecordPopulateObservable;
import com.velmeren.voicerecorder.rx.RecordPopulateObserver;
import com.velmeren.voicerecorder.service.PlayerService;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlayerFragment extends Fragment {
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; seekTo,
     * getCurrentPosition and isPlaying test it and fall back to doing nothing, 0 and false.
     */
    public PlayerService playerService;
    /**
     * Replaced by a new PlayerHandler on each connection and passed to the service through
     * setHandler.
     */
    private Handler playerHandler;

    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager playerLayoutManager;

    private MainActivity mainActivity;
    private static final String TAG = "PLAYER_FRAGMENT";
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    public FloatingActionButton playButton;
    public FloatingActionButton rewindButton;
    public FloatingActionButton forwardButton;
    public SeekBar seekBar;
    public TextView loadedSoundText, startTimeText, endTimeText;
    /**
     * Set either by startPlaying or read back from the service in resumePlayingRoutine, and sent
     * as extras in every command intent.
     */
    private String absoluteFile, fileName;
    /**
     * Length in milliseconds; copied into finalTime, which becomes the seek bar maximum.
     */
    private long duration;
    /**
     * Positions in milliseconds, cast to int for seeking and for the seek bar.
     */
    private double startTime = 0;
    private double finalTime = 0;
    /**
     * Static, so every instance shares it; both places that test it set it to 0 just before, so
     * the seek bar maximum is set on each load and each bind.
     */
    private static int oneTimeOnly = 0;

    /**
     * Skip steps in milliseconds, so 5000 moves five seconds.
     */
    private int forwardTime = 5000;
    private int backwardTime = 5000;

    /**
     * Scroll metrics refreshed on each downward scroll to decide when to load the next page.
     */
    private int pastVisibleItems, visibleItemCount, totalItemCount;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the fragment; it
     * schedules updateSongTime.
     */
    private Handler myHandler = new Handler();

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static PlayerFragment newInstance(int sectionNumber) {
        // The section number is kept in the arguments bundle, which the framework restores when it
        // recreates the fragment.
        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public PlayerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The host must be MainActivity or the cast throws; the layout and list are stored on its
        // fields so code given the activity can reach them.
        mainActivity = (MainActivity) getActivity();
        mainActivity.playerView = inflater.inflate(R.layout.player_main, container, false);

        mainActivity.records = mainActivity.playerView.findViewById(R.id.p_recycler);
        playButton = mainActivity.playerView.findViewById(R.id.p_button_play);
        rewindButton = mainActivity.playerView.findViewById(R.id.p_button_rewind);
        forwardButton = mainActivity.playerView.findViewById(R.id.p_button_forward);
        seekBar = mainActivity.playerView.findViewById(R.id.seekBar);
        startTimeText = mainActivity.playerView.findViewById(R.id.p_text_time_start);
        endTimeText = mainActivity.playerView.findViewById(R.id.p_text_time_end);
        loadedSoundText = mainActivity.playerView.findViewById(R.id.p_text_file_name);

        // The adapter lives on the activity, so it outlives this view and keeps its items across
        // view rebuilds.
        mainActivity.records.setAdapter(mainActivity.playerAdapter);

        playerLayoutManager = new LinearLayoutManager(mainActivity.playerView.getContext());
        mainActivity.records.setLayoutManager(playerLayoutManager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        // Add and remove animations run for 1000 ms each.
        itemAnimator.setAddDuration(1000);
        itemAnimator.setRemoveDuration(1000);

        mainActivity.records.setItemAnimator(itemAnimator);


        swipeRefreshLayout = mainActivity.playerView.findViewById(R.id.p_swipy);

        swipeRefreshLayout.setColorSchemeResources(
                R.color.colorAccent,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark
        );
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull to refresh clears the selection and resets paging to page 1
                        // before reloading.
                        mainActivity.clearSelected();
                        mainActivity.recordPagination.setPage(1);
                        loadFiles();
                    }
                }
        );

        mainActivity.records.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                                     @Override
                                                     public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                                         super.onScrolled(recyclerView, dx, dy);
                                                         // Only downward scrolls load more. Example: 8
                                                         // children visible, first visible position 42, 50
                                                         // items: 8 + 42 = 50 >= 50, so the next page loads.
                                                         if (dy > 0) //check for scroll down
                                                         {
                                                             visibleItemCount = playerLayoutManager.getChildCount();
                                                             totalItemCount = playerLayoutManager.getItemCount();
                                                             pastVisibleItems = playerLayoutManager.findFirstVisibleItemPosition();

                                                             // The loadingRecord flag, set by loadFiles, stops
                                                             // repeated scroll events from starting a second load
                                                             // while one is under way.
                                                             if (mainActivity.loadingRecord == false) {
                                                                 if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                                                                     Log.i(TAG, "Last Item Wow !");
                                                                     loadFiles();
                                                                 }
                                                             }
                                                         }
                                                     }

                                                     @Override
                                                     public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                                         super.onScrollStateChanged(recyclerView, newState);
                                                     }
                                                 }

        );


        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starting playback is refused while recording; only the first RecorderFragment
                // found is checked, because the loop breaks after it.
                if (!isPlaying()) {
                    Log.i(TAG, "Play clicked");
                    for (Fragment f : mainActivity.getSupportFragmentManager().getFragments()) {
                        if (f instanceof RecorderFragment) {
                            if (((RecorderFragment) f).isRecording()) {
                                Toast.makeText(mainActivity, mainActivity.getText(R.string.record_in_progress), Toast.LENGTH_LONG).show();
                                return;
                            }
                            break;
                        }
                    }

                    // Hiding and showing around the icon swap replays the button's show animation.
                    playButton.hide();
                    playButton.setImageResource(R.drawable.ic_pause_def);
                    playButton.show();

                    Log.i(TAG, "Max: " + seekBar.getMax() + "progress: " + seekBar.getProgress());
                    // After PLAYER_COMPLETE the progress equals the maximum, so it is reset to 0;
                    // the play intent sends this progress as its seek extra, so playback restarts
                    // from the beginning.
                    if (seekBar.getMax() == seekBar.getProgress())
                        seekBar.setProgress(0);
                    startPlayerService("play");

                } else {
                    Log.i(TAG, "Pause clicked");

                    playButton.hide();
                    playButton.setImageResource(R.drawable.ic_play_def);
                    playButton.show();
                    // Pausing sends the stop command; the seek extra still carries the current
                    // progress.
                    startPlayerService("stop");
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Seeking happens only when the thumb is released, not on every drag step. The time
            // label is set here only while stopped, because updateSongTime refreshes it during
            // playback.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When unbound seekTo does nothing, but the released progress still goes out in
                // the next intent's seek extra.
                seekTo(seekBar.getProgress());
                if (!isPlaying()) {
                    startTime = seekBar.getProgress();
                    startTimeText.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                            TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime)))
                    );
                }
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Example: startTime 12000 and finalTime 15000 gives 17000 > 15000, so the
                    // position is clamped to 15000 and the bar is moved to the end.
                    if (((int) startTime + forwardTime) <= finalTime) {
                        startTime = startTime + forwardTime;
                        seekTo((int) startTime);
                    } else {

                        startTime = finalTime;
                        seekTo((int) startTime);
                        seekBar.setProgress((int) startTime);
                    }

                    // While playing, updateSongTime refreshes the bar and label, so this is done
                    // here only when stopped.
                    if (!isPlaying()) {
                        seekBar.setProgress((int) startTime);
                        startTimeText.setText(String.format("%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                                TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime)))
                        );
                    }
                } catch (Exception e) {

                }
            }
        });

        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Results of 0 or below clamp to 0. Example: startTime 3000 minus 5000 is
                    // -2000, so the position becomes 0.
                    if (((int) startTime - backwardTime) > 0) {
                        startTime = startTime - backwardTime;

                        seekTo((int) startTime);

                    } else {
                        startTime = 0;
                        seekTo((int) startTime);
                    }

                    if (!isPlaying()) {
                        seekBar.setProgress((int) startTime);
                        startTimeText.setText(String.format("%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                                TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime)))
                        );
                    }
                } catch (Exception e) {

                }
            }
        });

        // Controls start disabled and grey until a file is loaded or the service binds, and the
        // first page of recordings is requested.
        resetPlayer();
        loadFiles();

        return mainActivity.playerView;
    }

    /**
     * Seeks are dropped while no service is bound.
     */
    private void seekTo(int f) {
        if (playerService != null)
            playerService.seekTo(f);
    }

    public void startPlayerService(String cmd) {

        Log.i(TAG, "Starting player service");

        // The intent carries the whole playback state, so the service can load the file, seek and
        // run the command from the intent alone.
        Intent service = new Intent(getActivity().getApplicationContext(), PlayerService.class);
        service.putExtra("seek", seekBar.getProgress());
        service.putExtra("absoluteFile", absoluteFile);
        service.putExtra("fileName", fileName);
        service.putExtra("duration", duration);
        service.putExtra("cmd", cmd);
        // From API 26 a service started this way must call startForeground soon after, or the
        // system stops it.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mainActivity.startForegroundService(service);
        } else {
            mainActivity.startService(service);
        }
        // Binding after each command lets onServiceConnected hand over the handler and resync the
        // UI.
        bindPlayerService();
    }

    /*
     * Handler Thread Msg:
     * 1 = PLAYER_STOP
     * 2 = PLAYER_COMPLETE, progress moved to the end
     * 4 = PLAYER_PLAYING
     * 5 = PLAYER_BIND
     *
     * */
    class PlayerHandler extends Handler {
        /**
         * Runs on the Looper of the thread that made it in onServiceConnected, which is the main
         * thread, so the views can be touched here. Each case updates the controls for one
         * playback state reported by the service through setHandler; unknown codes are only
         * logged.
         */
        @Override
        public void handleMessage(Message inputMessage) {
            switch (inputMessage.what) {

                case Const.PLAYER_STOP:
                    Log.i(TAG, "PLAYER_STOP");

                    playButton.hide();
                    playButton.setImageResource(R.drawable.ic_play_def);
                    playButton.show();

                    break;

                case Const.PLAYER_COMPLETE:
                    Log.i(TAG, "PLAYER_COMPLETE");

                    playButton.hide();
                    playButton.setImageResource(R.drawable.ic_play_def);
                    playButton.show();

                    // Leaving the progress at the maximum is the signal the play button uses to
                    // restart from 0.
                    seekBar.setProgress(seekBar.getMax());
                    break;

                case Const.PLAYER_PLAYING:
                    Log.i(TAG, "PLAYER_PLAYING");

                    playButton.hide();
                    playButton.setImageResource(R.drawable.ic_pause_def);
                    playButton.show();

                    // Playing starts the poll, which keeps rescheduling itself while the service
                    // reports playback.
                    myHandler.postDelayed(updateSongTime, 100);
                    break;

                case Const.PLAYER_BIND:
                    Log.i(TAG, "PLAYER_BIND");

                    // Mirrors startPlaying but uses the state read back from the service, so a
                    // view rebuilt during playback shows the right file.
                    loadedSoundText.setText(fileName);
                    seekBar.setProgress(0);
                    oneTimeOnly = 0;
                    seekBar.setEnabled(true);

                    playButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.colorPrimary)));
                    playButton.setEnabled(true);
                    forwardButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.colorPrimary)));
                    forwardButton.setEnabled(true);
                    rewindButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.colorPrimary)));
                    rewindButton.setEnabled(true);

                    finalTime = duration;
                    // Position comes from the service, so a rebound view resumes at the real spot
                    // rather than 0.
                    startTime = getCurrentPosition();

                    if (oneTimeOnly == 0) {
                        seekBar.setMax((int) finalTime);
                        oneTimeOnly = 1;
                    }

                    startTimeText.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                            TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime)))
                    );

                    endTimeText.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                            TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime)))
                    );

                    // Progress is set only after the maximum, because SeekBar clamps progress to
                    // the current maximum.
                    seekBar.setProgress((int) startTime);
                    break;

                default:
                    Log.i(TAG, "Received: " + inputMessage.what);
            }
        }
    }

    /**
     * onPause sets isPaused and onStop sets isStop; onResume reads and clears both to tell a short
     * pause from a stop.
     */
    boolean isPaused = false;
    boolean isStop = false;

    /**
     * Callbacks arrive on the main thread and keep playerService and playerHandler in step with
     * the binding.
     */
    ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "***********************************Player Service disconnected***********************************");
            // Clearing the reference sends the getters back to their defaults.
            playerService = null;
        }

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            Log.i(TAG, "***********************************Player Service connected***********************************");

            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            playerService = binder.getInstance();
            playerHandler = new PlayerHandler();
            playerService.setHandler(playerHandler);

            // Runs only after playerService and playerHandler are both set, as
            // resumePlayingRoutine uses both.
            resumePlayingRoutine();

        }
    };

    private void bindPlayerService() {

        Log.i(TAG, "Trying to bind player service");

        Intent bindingIntent = new Intent(mainActivity, PlayerService.class);
        // Without BIND_AUTO_CREATE, the bind connects only to a service that already runs;
        // BIND_ABOVE_CLIENT ranks the service above this client.
        mainActivity.bindService(bindingIntent, playerConnection, Context.BIND_ABOVE_CLIENT);


    }


    private void unBindPlayerService() {
        try {
            // unbindService throws IllegalArgumentException when not bound, as after onStop
            // without a rebind; it is logged and ignored.
            mainActivity.unbindService(playerConnection);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Copies the loaded file from the service, then queues PLAYER_BIND before PLAYER_PLAYING so
     * the controls are set up before polling starts.
     */
    private void resumePlayingRoutine() {
        Log.i(TAG, "Resuming playing from service.");

        absoluteFile = playerService.getAbsoluteFile();
        fileName = playerService.getFileName();
        duration = playerService.getDuration();
        Log.i(TAG, "" + duration);

        playerHandler.sendEmptyMessage(Const.PLAYER_BIND);

        if (isPlaying())
            playerHandler.sendEmptyMessage(Const.PLAYER_PLAYING);
    }

    @Override
    public void onResume() {
        super.onResume();

        // After only a pause the binding from onStop was never dropped, so the flags are cleared
        // and nothing more is done.
        if (isPaused && !isStop) {
            isPaused = false;
            isStop = false;
            return;
        }

        // After a stop the service is rebound only if it still runs, since the bind cannot create
        // it.
        if (isMyServiceRunning(PlayerService.class))
            bindPlayerService();

        isPaused = false;
        isStop = false;
    }

    /**
     * Returns the controls to the no-file state: brand text, empty times, play icon, and greyed,
     * disabled buttons and bar.
     */
    public void resetPlayer() {

        loadedSoundText.setText(R.string.sub_brand);
        startTimeText.setText(null);
        endTimeText.setText(null);

        playButton.hide();
        playButton.setImageResource(R.drawable.ic_play_def);
        playButton.show();
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        playButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.gray)));
        playButton.setEnabled(false);
        forwardButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.gray)));
        forwardButton.setEnabled(false);
        rewindButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.gray)));
        rewindButton.setEnabled(false);


    }

    /**
     * Loads a file into the controls without starting it; the play button later sends play. Any
     * running playback is told to stop first, and that stop intent carries the old file's extras
     * because the fields change only afterwards.
     */
    public void startPlaying(String absoluteFile, String fileName, long duration) {

        if (isMyServiceRunning(PlayerService.class))
            startPlayerService("stop");


        this.absoluteFile = absoluteFile;
        this.fileName = fileName;
        this.duration = duration;

        loadedSoundText.setText(this.fileName);
        seekBar.setProgress(0);
        oneTimeOnly = 0;
        seekBar.setEnabled(true);

        playButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.colorPrimary)));
        playButton.setEnabled(true);
        forwardButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.colorPrimary)));
        forwardButton.setEnabled(true);
        rewindButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.colorPrimary)));
        rewindButton.setEnabled(true);

        finalTime = this.duration;
        startTime = 0;

        if (oneTimeOnly == 0) {
            seekBar.setMax((int) finalTime);
            oneTimeOnly = 1;
        }

        startTimeText.setText(String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime)))
        );

        endTimeText.setText(String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime)))
        );

        seekBar.setProgress((int) startTime);
    }

    /**
     * The observable runs on an io thread and its result reaches RecordPopulateObserver on the
     * main thread.
     */
    private void loadFiles() {
        mainActivity.loadingRecord = true;
        Observable.create(new RecordPopulateObservable(mainActivity)).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnNext(new Consumer<List<PlayerFileDto>>() {
                    @Override
                    public void accept(List<PlayerFileDto> recordings) throws Exception {

                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new RecordPopulateObserver(mainActivity));

        // The subscription runs asynchronously, so the refresh spinner is cleared at once rather
        // than when loading ends.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Compares class names of running services; it lets callers skip binding or stopping when no
     * PlayerService exists.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        Log.i(TAG, "Pausing..");
        // Checked in onResume to tell a pause from a full stop.
        isPaused = true;
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "Stopping..");
        isStop = true;
        // Unbinding does not stop a service that was started, so playback can go on while hidden.
        unBindPlayerService();
        // Message 4 restarts the polling when onResume binds again.
        myHandler.removeCallbacks(updateSongTime);
        super.onStop();
    }

    /**
     * Returns the service position in milliseconds, or 0 when unbound.
     */
    public int getCurrentPosition() {
        if (playerService != null)
            return playerService.getCurrentPosition();
        return 0;
    }

    public boolean isPlaying() {
        if (playerService != null)
            return playerService.isPlaying();
        return false;
    }

    /**
     * Polls the service every 100 ms while playing and moves the label and bar. Example: 75500 ms
     * gives 1 minute and 75 - 60 = 15 seconds, shown as 01:15. When playback stops it stops
     * rescheduling itself, so polling ends until PLAYER_PLAYING posts it again.
     */
    private Runnable updateSongTime = new Runnable() {
        public void run() {
            if (isPlaying()) {


                startTime = getCurrentPosition();
                startTimeText.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                        TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime)))
                );
                seekBar.setProgress((int) startTime);

                if (isPlaying()) {
                    myHandler.postDelayed(this, 100);
                }
            }
        }
    };
}
