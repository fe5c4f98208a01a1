/*
 * Drives the recorder screen. It reads audio settings from shared preferences and starts a
 * foreground recording service that writes numbered segment files into a temp directory chosen by
 * format, sampling rate and channel. On save it starts a merging service with the same settings,
 * and when that finishes the activity reloads its records. The fragment reaches both services by
 * binding to them, and each connection installs a Handler whose message codes switch the buttons,
 * chronometer, marquee and visualizer between ready, recording, paused and encoding states. On
 * resume it rebinds to whichever service is running, and onStop unbinds and stops the visualizer
 * loop; each stop stores the chronometer offset through RecordSettingObservable, and it is removed
 * after a save or erase.
 */
package com.velmeren.voicerecorder.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velmeren.voicerecorder.MainActivity;
import com.velmeren.voicerecorder.R;
import com.velmeren.voicerecorder.common.Const;
import com.velmeren.voicerecorder.common.Util;
import com.velmeren.voicerecorder.dto.FileMatrix;
import com.velmeren.voicerecorder.rx.RecordSettingDeleteObservable;
import com.velmeren.voicerecorder.rx.RecordSettingDeleteObserver;
import com.velmeren.voicerecorder.rx.RecordSettingObservable;
import com.velmeren.voicerecorder.rx.RecordSettingObserver;
import com.velmeren.voicerecorder.service.RecordMergingService;
import com.velmeren.voicerecorder.service.RecordingCloneService;
import com.velmeren.voicerecorder.service.RecordingService;
import com.velmeren.voicerecorder.view.VisualizerView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Holds the state of one recording session. The lifecycle methods, button listeners, service
 * connection callbacks and both Handlers created in them all run on the main thread, so the fields
 * below are only touched there.
 */
@SuppressWarnings({"unchecked", "ResultOfMethodCallIgnored"})
public class RecorderFragment extends Fragment {

    // Delay in milliseconds between visualizer amplitude samples; 40 ms gives 25 redraws per
    // second while recording.
    public static final int REPEAT_INTERVAL = 40;
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String TAG = "RECORDER_FRAGMENT";

    // recording
    public Chronometer mChronometer = null;
    // Chronometer position at the last stop, kept as base minus elapsedRealtime, so it is zero or
    // negative. After 65 seconds of recording it is -65000, and a later start with base = now +
    // (-65000) makes the display continue at 01:05. It is sent to the recording service, stored on
    // each stop, and reset to 0 by deleteChronometer.
    public long mLastStopTime = 0;

    // Format, sampling rate and channel together select the temp segment directory through
    // Util.getTmpDir, so every method that builds that path must see the same three values that
    // were in force when the segments were written.
    private String savedRecordingFormat;
    private String savedChannel;
    private int savedSamplingRate;
    private String savedMic;
    // MIC records straight away; any other value, such as INTERNAL, first asks for screen-capture
    // consent. Below API 29 onResume forces this back to MIC.
    private String savedAudioSource;
    // When true, the save and erase buttons are hidden and merging starts by itself after every
    // stop.
    private boolean savedAutoSaved;
    // Full path of the next segment, tmpDir plus the FileMatrix system name; null while the temp
    // directory holds no segment and no new name has been made yet.
    private String absoluteFile;
    private FileMatrix fileMatrix;

    private View mProgressView;
    // Set by onPause and cleared at the end of onResume. Together with isStop it tells onResume
    // whether only a pause happened; in that case onStop never ran, so the bindings made before
    // were not released and nothing needs reloading.
    private boolean isPaused = false;
    private boolean isStop = false;

    // ui

    VisualizerView visualizerView;

    private TextView recordingSetup;
    private TextView saveText;
    private TextView eraseText;
    private TextView stopText;
    private TextView recText;
    private TextView fileNameTextView;
    private TextView channel;
    private TextView micSetup;
    private TextView marquee;
    private FloatingActionButton saveButton;
    private FloatingActionButton deleteButton;
    private FloatingActionButton recordButton;
    private FloatingActionButton stopButton;
    private ImageView micView;
    private MainActivity mainActivity;
    private ImageView screwErase;
    private ImageView screwSave;
    // Runs updateVisualizer on the main thread; onStop and the stop message remove its pending
    // callbacks.
    private Handler visualizerHandler;

    // services
    public RecordingService recordingService;
    // Merge service instance from its LocalBinder; null until mergeConnection connects and again
    // after it reports a disconnect.
    public RecordMergingService mergingService;

    // handlers
    public RecorderHandler recorderHandler;
    // A new handler of each kind is made on every connection and handed to the service, which
    // reports progress by sending the message codes handled further down.
    public MergeHandler mergeHandler;


    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static RecorderFragment newInstance(int sectionNumber) {
        // The section number goes into the arguments bundle so it survives fragment re-creation.
        RecorderFragment fragment = new RecorderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Inflates the layout into the activity's recorderView field, which the handlers later use for
    // keep-screen-on, looks up every widget and wires the four buttons. The record button doubles
    // as pause: while the service reports recording, a tap stops the current segment instead of
    // starting one. Save and erase both ask for confirmation first. The view starts with empty
    // texts and a hidden stop button, and onResume fills in the rest.
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The fragment relies on being hosted by MainActivity; the cast fails with any other host.
        mainActivity = (MainActivity) getContext();

        mainActivity.recorderView = inflater.inflate(R.layout.recorder_main, container, false);

        recordingSetup = mainActivity.recorderView.findViewById(R.id.r_text_record_setup);

        micSetup = mainActivity.recorderView.findViewById(R.id.r_text_mic_setup);

        channel = mainActivity.recorderView.findViewById(R.id.r_text_channel);

        fileNameTextView = mainActivity.recorderView.findViewById(R.id.r_text_file_name);

        marquee = mainActivity.recorderView.findViewById(R.id.marquee);

        mProgressView = mainActivity.recorderView.findViewById(R.id.r_progress);

        mChronometer = mainActivity.recorderView.findViewById(R.id.chronometer);

        saveButton = mainActivity.recorderView.findViewById(R.id.r_button_save);

        deleteButton = mainActivity.recorderView.findViewById(R.id.r_button_delete);

        recordButton = mainActivity.recorderView.findViewById(R.id.r_button_record);

        stopButton = mainActivity.recorderView.findViewById(R.id.r_button_stop);

        recText = mainActivity.recorderView.findViewById(R.id.r_text_rec);

        eraseText = mainActivity.recorderView.findViewById(R.id.r_text_erase);

        saveText = mainActivity.recorderView.findViewById(R.id.r_text_save);

        stopText = mainActivity.recorderView.findViewById(R.id.r_text_stop);

        screwErase = mainActivity.recorderView.findViewById(R.id.scew_erase);
        screwSave= mainActivity.recorderView.findViewById(R.id.scew_save);

        micView = mainActivity.recorderView.findViewById(R.id.r_image_mic);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // isRecording is false while no service is bound, so a tap before binding always
                // starts a new segment.
                if (!isRecording()) {
                    // Microphone recording starts at once with no capture data. Any other source
                    // first needs screen-capture consent, whose result comes back to the activity
                    // under Const.CAPTURE_REQUEST.
                    if ("MIC".equals(savedAudioSource)) {
                        startRecording(0, null);
                    } else {
                        requestRecordingInternally();
                    }
                } else {
                    stopRecording();
                }

            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopRecording();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(R.string.warn);
                builder.setMessage(R.string.confirm_save);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startMerging();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(R.string.warn);
                builder.setMessage(R.string.confirm_delete);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Erase removes every segment file. initDir then finds none and resets the
                        // buttons to the ready state, and deleteChronometer clears the stored time
                        // so the next recording starts from zero.
                        deleteDir();
                        initDir();
                        deleteChronometer();
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        visualizerView = mainActivity.recorderView.findViewById(R.id.visualizer);
        // Created here on the main thread, so updateVisualizer runs there and may touch the views.
        visualizerHandler = new Handler();

        marquee.setText(null);
        fileNameTextView.setText(null);
        recordingSetup.setText(null);
        stopText.setVisibility(View.INVISIBLE);
        stopButton.setVisibility(View.INVISIBLE);

        return mainActivity.recorderView;
    }

    // Starts the merging service with the settings and the current segment name, then binds to it
    // so MergeHandler receives the started and finished messages. It reads fileMatrix, so it is
    // only reached when a segment exists: initDir enables the save button only in that case, and
    // auto-save calls this right after initDir in the stop message. From API 26 a
    // foreground-service start is used, which requires the service to call startForeground
    // promptly.
    public void startMerging() {
        Intent intent = new Intent(getActivity().getApplicationContext(), RecordMergingService.class);
        intent.putExtra("recordingFormat", savedRecordingFormat);
        intent.putExtra("samplingRate", savedSamplingRate);
        intent.putExtra("channel", savedChannel);
        intent.putExtra("mic", savedMic);
        intent.putExtra("absoluteFile", absoluteFile);
        intent.putExtra("fileName", fileMatrix.getSystemName());
        intent.putExtra("audioSource", savedAudioSource);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mainActivity.startForegroundService(intent);
        } else {
            mainActivity.startService(intent);
        }
        bindMergeService();
    }

    // Clears the three service notifications first. After a pause without a stop it returns early;
    // otherwise it reloads the source, mic and auto-save preferences, updates the labels and
    // visible buttons, and rebinds. At most one service is bound, checked in the order recording,
    // clone, merging; when none is running, resumeRoutine loads the recording settings instead.
    @Override
    public void onResume() {
        super.onResume();
        cancelNotification(Const.NOTIFY_MUTED);
        cancelNotification(Const.NOTIFY_MERGING);
        cancelNotification(Const.NOTIFY_RECORDING);
        // Only onPause ran, so the bindings and settings from before are still in place.
        if(isPaused && !isStop){
            isPaused = false;
            isStop = false;
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        savedAudioSource = prefs.getString("audio_source", getString(R.string.default_audio_source));
        savedMic = prefs.getString("mic", getString(R.string.default_mic));
        savedAutoSaved = prefs.getBoolean("auto_save", false);
        // Internal audio capture needs API 29, so on older devices the stored preference is
        // rewritten to MIC. commit writes synchronously, so the change is stored before the method
        // goes on.
        if(Build.VERSION.SDK_INT < 29 && "INTERNAL".equals(savedAudioSource)){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("audio_source", "MIC");
            editor.commit();
            savedAudioSource = "MIC";
        }
        if("MIC".equals(savedAudioSource)){
            micView.setVisibility(View.VISIBLE);
            String[] mics_values = mainActivity.getResources().getStringArray(R.array.mics_values);
            String[] mics = mainActivity.getResources().getStringArray(R.array.mics);
            boolean found = false;
            // Looks up the stored mic value in the parallel values and labels arrays; for example,
            // a value found at index 2 of mics_values shows the label at index 2 of mics.
            for (int i=0; i < mics_values.length; i++) {
                if(savedMic.equals(mics_values[i])){
                    found = true;
                    micSetup.setText(mics[i]);
                    break;
                }
            }
            // An unknown stored value falls back to the first entry for this session only; the
            // preference itself is left unchanged.
            if(!found){
                savedMic = mics_values[0];
                micSetup.setText(mics[0]);
            }
        } else {
            micSetup.setText(R.string.internal_audio);
            micView.setVisibility(View.INVISIBLE);
        }
        // Auto-save hides the manual save and erase controls and shows the screws in their place.
        if(savedAutoSaved){
            deleteButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
            eraseText.setVisibility(View.INVISIBLE);
            saveText.setVisibility(View.INVISIBLE);
            screwErase.setVisibility(View.VISIBLE);
            screwSave.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            eraseText.setVisibility(View.VISIBLE);
            saveText.setVisibility(View.VISIBLE);
            screwErase.setVisibility(View.INVISIBLE);
            screwSave.setVisibility(View.INVISIBLE);
        }

        // On current platforms getRunningServices still reports the app's own services, which is
        // enough to find these three.
        if (isMyServiceRunning(RecordingService.class)) {
            bindRecordingService();
        } else if (isMyServiceRunning(RecordingCloneService.class)) {
            bindRecordingCloneService();
        } else if (isMyServiceRunning(RecordMergingService.class)) {
            bindMergeService();
        } else {
            resumeRoutine();
        }
        isPaused = false;
        isStop = false;
    }

    private void stopMergingService() {
        Intent intent = new Intent(getActivity().getApplicationContext(), RecordMergingService.class);
        getActivity().getApplicationContext().stopService(intent);
    }

    // BIND_ABOVE_CLIENT without BIND_AUTO_CREATE only connects to a service that is already
    // running or has been started, which is why startMerging starts the service before binding.
    private void bindMergeService() {
        Log.i(TAG, "Trying to bind merging service");
        Intent intent = new Intent(mainActivity, RecordMergingService.class);
        mainActivity.bindService(intent, mergeConnection, Context.BIND_ABOVE_CLIENT);
    }

    // unbindService throws when the connection is not bound, for example when no merge was
    // running; that case is only logged.
    private void unBindMergeService() {
        try {
            mainActivity.unbindService(mergeConnection);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }

    private void cancelNotification(int notificationId){
        NotificationManager notificationManager = ((NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE));
        notificationManager.cancel(notificationId);
    }

    // Called once the merge service connects. The settings and file name come from the service
    // rather than from preferences, so the labels show what is actually being merged. Message 0 is
    // sent to the new handler at once, which greys out every button while encoding runs, also when
    // the fragment rebinds to a merge already in progress.
    private void resumeMergingRoutine() {
        Log.i(TAG, "Resuming merging from service.");
        savedSamplingRate = mergingService.getSamplingRate();
        savedRecordingFormat = mergingService.getRecordingFormat();
        savedChannel = mergingService.getChannel();
        savedMic = mergingService.getMic();
        absoluteFile = mergingService.getAbsoluteFile();
        fileMatrix = new FileMatrix(mergingService.getFileName());
        mergeHandler.sendEmptyMessage(0);
        String[] sampling_rates_values = mainActivity.getResources().getStringArray(R.array.sampling_rates_values);
        String[] sampling_rates = mainActivity.getResources().getStringArray(R.array.sampling_rates);
        // Each entry of sampling_rates_values is parsed and compared, and the label at the same
        // index of sampling_rates is shown; with no match the setup text keeps its old value.
        for (int i=0; i < sampling_rates_values.length; i++) {
            if(savedSamplingRate ==Integer.parseInt(sampling_rates_values[i])){
                recordingSetup.setText(savedRecordingFormat + " " + sampling_rates[i]);
                break;
            }
        }
        String[] channel_values = mainActivity.getResources().getStringArray(R.array.channels_values);
        String[] channels = mainActivity.getResources().getStringArray(R.array.channels);
        for (int i=0; i < channel_values.length; i++) {
            if(savedChannel.equals(channel_values[i])){
                channel.setText(channels[i]);
                break;
            }
        }
    }

    // Mirrors resumeMergingRoutine for the recording service. Message 9 makes the handler restart
    // the chronometer from the service's base and restart the visualizer, so a screen that was
    // away during a recording shows the running time. This runs after every fresh start as well,
    // since startRecording binds through the same connection.
    private void resumeRecordingRoutine() {
        Log.i(TAG, "Resuming recording from service.");
        savedSamplingRate = recordingService.getSamplingRate();
        savedRecordingFormat = recordingService.getRecordingFormat();
        savedChannel = recordingService.getChannel();
        savedMic = recordingService.getMic();
        absoluteFile = recordingService.getAbsoluteFile();
        fileMatrix = new FileMatrix(recordingService.getFileName());
        recorderHandler.sendEmptyMessage(9);

        String[] sampling_rates_values = mainActivity.getResources().getStringArray(R.array.sampling_rates_values);
        String[] sampling_rates = mainActivity.getResources().getStringArray(R.array.sampling_rates);
        for (int i=0; i < sampling_rates_values.length; i++) {
            if(savedSamplingRate ==Integer.parseInt(sampling_rates_values[i])){
                recordingSetup.setText(savedRecordingFormat + " " + sampling_rates[i]);
                break;
            }
        }
        String[] channel_values = mainActivity.getResources().getStringArray(R.array.channels_values);
        String[] channels = mainActivity.getResources().getStringArray(R.array.channels);
        for (int i=0; i < channel_values.length; i++) {
            if(savedChannel.equals(channel_values[i])){
                channel.setText(channels[i]);
                break;
            }
        }
    }

    // Loads format, rate and channel from preferences when none are held yet or when any of them
    // changed in settings, and only then refreshes the labels and calls initChronometer. With
    // unchanged settings the chronometer and labels are left as they are. The sampling rate is
    // stored as a string and parsed, so a non-numeric value throws NumberFormatException.
    private void resumeRoutine() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean load = false;
        if(savedRecordingFormat==null){
            savedSamplingRate = Integer.parseInt(prefs.getString("sampling_rate", getString(R.string.default_sampling_rate)));
            savedRecordingFormat = prefs.getString("recording_format", getString(R.string.default_recording_format));
            savedChannel = prefs.getString("channel", getString(R.string.default_channel));
            load=true;
        } else {
            int newSavedSamplingRate = Integer.parseInt(prefs.getString("sampling_rate", getString(R.string.default_sampling_rate)));
            String newSavedRecordingFormat = prefs.getString("recording_format", getString(R.string.default_recording_format));
            String newSavedChannel = prefs.getString("channel", getString(R.string.default_channel));
            // A change to any one of the three moves to a different temp directory, because the
            // directory path is built from all three values.
            if(newSavedSamplingRate!=savedSamplingRate || !newSavedRecordingFormat.equals(savedRecordingFormat) || !newSavedChannel.equals(savedChannel)){
                savedSamplingRate = newSavedSamplingRate;
                savedRecordingFormat = newSavedRecordingFormat ;
                savedChannel = newSavedChannel;
                load=true;
            }
        }
        if(load) {
            String[] sampling_rates_values = mainActivity.getResources().getStringArray(R.array.sampling_rates_values);
            String[] sampling_rates = mainActivity.getResources().getStringArray(R.array.sampling_rates);
            for (int i = 0; i < sampling_rates_values.length; i++) {
                if (savedSamplingRate == Integer.parseInt(sampling_rates_values[i])) {
                    recordingSetup.setText(savedRecordingFormat + " " + sampling_rates[i]);
                    break;
                }
            }
            Log.i(TAG, savedChannel);
            String[] channel_values = mainActivity.getResources().getStringArray(R.array.channels_values);
            String[] channels = mainActivity.getResources().getStringArray(R.array.channels);
            for (int i = 0; i < channel_values.length; i++) {
                if (savedChannel.equals(channel_values[i])) {
                    channel.setText(channels[i]);
                    break;
                }
            }
            initChronometer();
        }
    }

    @Override
    public void onPause(){
        Log.i(TAG, "Pausing..");
        isPaused = true;
        super.onPause();
    }

    // Drops both service bindings and stops the visualizer loop. Started services keep running
    // after the unbind, and onResume rebinds to them.
    @Override
    public void onStop() {
        Log.i(TAG, "Stopping..");
        isStop = true;

        try {
            // Throws when the recording connection is not bound; the exception is only logged.
            mainActivity.unbindService(recordingConnection);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
        // Message 9 restarts the visualizer loop when onResume binds again.
        visualizerHandler.removeCallbacks(updateVisualizer);
        unBindMergeService();

        super.onStop();
    }

    // Asks the bound service; with no binding the fragment treats the recorder as idle.
    public boolean isRecording() {
        if (recordingService != null) {
            return recordingService.isRecording();
        } else {
            return false;
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Deletes the files inside the temp directory for the current settings; the directory itself
    // stays.
    private void deleteDir() {
        String tmpDir = Util.getTmpDir(mainActivity.getFilesDir().getAbsolutePath(), savedRecordingFormat, savedSamplingRate, savedChannel);
        File file = new File(tmpDir);
        File[] files = file.listFiles();
        for (File f : files) {
            f.delete();
        }
    }

    // Rebuilds the next segment name from what is on disk and sets the buttons to match. The
    // directory is created if missing, then its files are sorted by FileMatrix index. With
    // segments present, fileMatrix is made from the highest one and advanced with incrementIndex,
    // absoluteFile points at its system name in tmpDir, and record, erase and save are enabled
    // with a paused status. With none, both fields stay null, only record is enabled and the
    // status is ready; startRecording then makes a fresh name.
    public void initDir() {
        String tmpDir = Util.getTmpDir(mainActivity.getFilesDir().getAbsolutePath(), savedRecordingFormat, savedSamplingRate, savedChannel);
        Log.i(TAG, "initDir: " + tmpDir);
        File file = new File(tmpDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        File[] files = file.listFiles();
        // Sorting by segment index in descending order puts the latest segment at index 0. That is
        // the segment the next file name is derived from.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // For segment indexes 1, 3 and 2 this yields 3, 2, 1, because f2 is compared
                // against f1.
                return new FileMatrix(f2.getName()).getIndex().compareTo(new FileMatrix(f1.getName()).getIndex());
            }
        });
        // Cleared first so an empty directory leaves no stale name from an earlier session.
        absoluteFile = null;
        fileMatrix = null;
        if (files.length > 0) {
            String filename = files[0].getName();
            fileMatrix = new FileMatrix(filename);
            fileMatrix.incrementIndex();
            absoluteFile = tmpDir + fileMatrix.getSystemName();
        }

        if (fileMatrix != null) {
            fileNameTextView.setText(fileMatrix.getFileNameUI());
            stopButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.gray)));
            stopButton.setEnabled(false);
            recordButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.colorPrimary)));
            recordButton.setEnabled(true);
            deleteButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.colorPrimary)));
            deleteButton.setEnabled(true);
            saveButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.colorPrimary)));
            saveButton.setEnabled(true);
            marquee.setText(R.string.recording_status_paused);
        } else {
            fileNameTextView.setText(null);
            recordButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.colorPrimary)));
            recordButton.setEnabled(true);
            stopButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.gray)));
            stopButton.setEnabled(false);
            deleteButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.gray)));
            deleteButton.setEnabled(false);
            saveButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.gray)));
            saveButton.setEnabled(false);
            marquee.setText(R.string.recording_status_ready);
        }
        Log.i(TAG, "absoluteFile: " + absoluteFile);
    }

    // Passes format, rate and channel to RecordSettingObservable with a null time and the init
    // action. The work runs on an io thread, and RecordSettingObserver gets the result on the main
    // thread. The array is positional, and its order is shared with saveChronometer.
    public void initChronometer() {
        Object[] params = {savedRecordingFormat, savedSamplingRate, savedChannel, null, "init"};
        Observable
                .create(new RecordSettingObservable(mainActivity, params))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnNext(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new RecordSettingObserver(mainActivity));
    }

    // Same pipeline with the save action and the current mLastStopTime; it is called on every
    // stop, so the offset is stored for these settings.
    public void saveChronometer() {
        Object[] params = {savedRecordingFormat, savedSamplingRate, savedChannel, mLastStopTime, "save"};
        Observable
                .create(new RecordSettingObservable(mainActivity, params))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnNext(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new RecordSettingObserver(mainActivity));
    }

    // Removes the stored offset for these settings in the background. The on-screen chronometer
    // and mLastStopTime are reset to zero at once, without waiting for that removal to finish.
    public void deleteChronometer() {
        Object[] params = {savedRecordingFormat, savedSamplingRate, savedChannel};
        Observable
                .create(new RecordSettingDeleteObservable(mainActivity, params))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnNext(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new RecordSettingDeleteObserver(mainActivity));
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mLastStopTime = 0;
    }


    //-----------------------------RECORDING SERVICE METHODS-------------------------

    private void requestRecordingInternally() {
        // The consent dialog's result is delivered to the activity's onActivityResult with
        // Const.CAPTURE_REQUEST as the request code.
        MediaProjectionManager projectionManager = (MediaProjectionManager) mainActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mainActivity.startActivityForResult(projectionManager.createScreenCaptureIntent(), Const.CAPTURE_REQUEST);
    }

    // Stops any playing PlayerFragment, makes sure a segment name exists, starts the recording
    // service with all settings, the chronometer offset and any capture consent, and binds to it.
    // initDir runs first so a new segment continues after the existing ones; only with an empty
    // directory is a new name made from the current time with index 1. For a start at 14:05:09.123
    // the system name ends in 140509123 and the user name ends in -140509. Any exception is logged
    // and the start is dropped.
    public void startRecording(Integer captureResultCode, Intent captureIntent) {
        Log.i(TAG, "Staring recorder");
        try {
            List<Fragment> l = mainActivity.getSupportFragmentManager().getFragments();
            // Only the first PlayerFragment found is checked, then the loop ends.
            for (Fragment f : l) {
                if (f instanceof PlayerFragment) {
                    PlayerFragment pf = (PlayerFragment) f;
                    if (pf.isPlaying()) {
                        pf.startPlayerService("stop");
                    }
                    break;
                }
            }
            initDir();
            if (fileMatrix == null) {
                String tmpDir = Util.getTmpDir(mainActivity.getFilesDir().getAbsolutePath(), savedRecordingFormat, savedSamplingRate, savedChannel);
                File file = new File(tmpDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                Date today = Calendar.getInstance().getTime();
                String systemName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(today);
                String userName = new SimpleDateFormat("yyyyMMdd-HHmmss").format(today);
                fileMatrix = new FileMatrix(systemName, savedRecordingFormat, String.valueOf(savedSamplingRate), savedChannel, userName, 1);
                absoluteFile = tmpDir + fileMatrix.getSystemName();
                Log.i(TAG, "startRecording: " + absoluteFile);
            }

            // Starts the recording service.
            Intent intent = new Intent(getActivity().getApplicationContext(), RecordingService.class);
            intent.putExtra("recordingFormat", savedRecordingFormat);
            intent.putExtra("samplingRate", savedSamplingRate);
            intent.putExtra("channel", savedChannel);
            intent.putExtra("mic", savedMic);
            intent.putExtra("absoluteFile", absoluteFile);
            intent.putExtra("fileName", fileMatrix.getSystemName());
            intent.putExtra("mLastStopTime", mLastStopTime);
            // captureIntent is null and captureResultCode is 0 for microphone recording, as passed
            // from the record button.
            intent.putExtra("captureIntent", captureIntent);
            intent.putExtra("captureResultCode", captureResultCode);
            intent.putExtra("audioSource", savedAudioSource);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mainActivity.startForegroundService(intent);
            } else {
                mainActivity.startService(intent);
            }

            bindRecordingService();
            Log.i(TAG, "Recording started...");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    // Routes the stop through the service; the buttons and chronometer change only when
    // RecorderHandler handles the stop message, not here.
    public void stopRecording() {
        if (recordingService == null) {
            bindRecordingService();
        }
        recordingService.stopRecording();
    }

    // Samples the service's maximum amplitude every REPEAT_INTERVAL ms and redraws. It reschedules
    // itself only while recording, so the loop ends by itself once recording stops or the service
    // is gone.
    Runnable updateVisualizer = new Runnable() {
        @Override
        public void run() {
            if (recordingService != null && recordingService.isRecording()) {
                visualizerView.addAmplitude(recordingService.getMaxAmplitude());
                visualizerView.invalidate();
                visualizerHandler.postDelayed(this, REPEAT_INTERVAL);
            }
        }
    };

    // Shared by the recording and clone services, so both must hand out a
    // RecordingService.LocalBinder. Each connection gets a fresh RecorderHandler, resets the
    // service's retry count and resumes the UI from the service's state.
    ServiceConnection recordingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "***********************************Recording Service disconnected***********************************");
            recordingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "***********************************Recording Service connected***********************************");
            RecordingService.LocalBinder mLocalBinder = (RecordingService.LocalBinder) service;
            recordingService = mLocalBinder.getInstance();
            recorderHandler = new RecorderHandler();
            recordingService.setRetryCount(0);
            recordingService.setHandler(recorderHandler);
            resumeRecordingRoutine();
        }
    };

    private void bindRecordingService() {
        Log.i(TAG, "Trying to bind recording service");
        Intent intent = new Intent(mainActivity, RecordingService.class);
        mainActivity.bindService(intent, recordingConnection, Context.BIND_ABOVE_CLIENT);
    }

    // Reached only from onResume, when the clone service is the one running.
    private void bindRecordingCloneService() {
        Log.i(TAG, "Trying to bind recording clone service");
        Intent intent = new Intent(mainActivity, RecordingCloneService.class);
        mainActivity.bindService(intent, recordingConnection, Context.BIND_ABOVE_CLIENT);
    }

    // Fades the view in or out over the platform's short animation time, and sets the visibility
    // both before the fade and when it ends.
    public void showProgress(final View view, final boolean show) {

        int shortAnimTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

        view.setVisibility(show ? View.VISIBLE : View.GONE);
        view.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    // Receives the recording service's status codes on the main thread. Codes 2 to 8 and 10 are
    // only logged, 42 also shows a toast with the segment name, 0 and 9 switch to the recording
    // layout, and 1 switches to the paused layout; any other code is logged as received.
    class RecorderHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    Log.i(TAG, "MSG_ERROR_GET_MIN_BUFFERSIZE");
                    break;
                case 3:
                    Log.i(TAG, "MSG_ERROR_CREATE_FILE");
                    break;
                case 4:
                    Log.i(TAG, "MSG_ERROR_REC_START");
                    break;
                case 5:
                    Log.i(TAG, "MSG_ERROR_AUDIO_RECORD");
                    break;
                case 6:
                    Log.i(TAG, "MSG_ERROR_AUDIO_ENCODE");
                    break;
                case 7:
                    Log.i(TAG, "MSG_ERROR_WRITE_FILE");
                    break;
                case 8:
                    Log.i(TAG, "MSG_ERROR_CLOSE_FILE");
                    break;
                case 42:
                    Log.i(TAG, "MSG_HARDWARE_UNAVAILABLE");
                    Toast.makeText(getActivity(), getString(R.string.hardware_unavailable) + " " + fileMatrix.getFileNameUI(), Toast.LENGTH_LONG).show();
                    break;
                case 10:
                    Log.i(TAG, "MSG_MIC_MUTED");
                    break;
                case 0:
                    Log.i(TAG, "MSG_REC_STARTED");
                    mainActivity.recorderView.setKeepScreenOn(true);
                    mChronometer.setBase(SystemClock.elapsedRealtime() + mLastStopTime);
                    mChronometer.start();
                    fileNameTextView.setText(fileMatrix.getFileNameUI());
                    visualizerHandler.post(updateVisualizer);
                    stopButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.red)));
                    stopButton.setEnabled(true);
                    recordButton.hide();
                    // The pause icon and stop label show that the record button now ends the
                    // segment.
                    recordButton.setImageResource(R.drawable.ic_pause_def);
                    recordButton.show();
                    recText.setText(R.string.stop);
                    deleteButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.gray)));
                    deleteButton.setEnabled(false);
                    saveButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.gray)));
                    saveButton.setEnabled(false);
                    marquee.setText(R.string.recording_status_recording);
                    break;
                case 1:
                    Log.i(TAG, "MSG_REC_STOPPED");
                    mChronometer.stop();
                    mainActivity.recorderView.setKeepScreenOn(false);
                    // Read before saveChronometer and initDir run; for a chronometer showing 02:30
                    // this is -150000.
                    mLastStopTime = mChronometer.getBase() - SystemClock.elapsedRealtime();
                    saveChronometer();
                    // Recomputes the next segment name now that this segment is on disk, which
                    // also enables save and erase.
                    initDir();
                    visualizerHandler.removeCallbacks(updateVisualizer);
                    visualizerView.clear();
                    visualizerView.invalidate();
                    stopButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.gray)));
                    stopButton.setEnabled(false);
                    recordButton.hide();
                    recordButton.setImageResource(R.drawable.ic_cast_check_off);
                    recordButton.show();
                    recText.setText(R.string.rec);
                    deleteButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.colorPrimary)));
                    deleteButton.setEnabled(true);
                    saveButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.colorPrimary)));
                    saveButton.setEnabled(true);
                    marquee.setText(R.string.recording_status_paused);
                    // With auto-save the segments are merged straight away, using the fileMatrix
                    // that initDir just set.
                    if(savedAutoSaved){
                        startMerging();
                    }
                    break;
                case 9:
                    Log.i(TAG, "MSG_REC_BINDED");
                    mainActivity.recorderView.setKeepScreenOn(true);
                    // Prefers the base reported by the service over the local offset, which
                    // changes only in the stop message; without a bound service the local offset
                    // is used.
                    if (recordingService != null) {
                        mChronometer.setBase(SystemClock.elapsedRealtime() + recordingService.getNewBase());
                        mChronometer.start();
                    } else {
                        mChronometer.setBase(SystemClock.elapsedRealtime() + mLastStopTime);
                        mChronometer.start();
                    }
                    fileNameTextView.setText(fileMatrix.getFileNameUI());
                    visualizerHandler.post(updateVisualizer);
                    stopButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.red)));
                    stopButton.setEnabled(true);
                    recText.setText(R.string.stop);
                    recordButton.hide();
                    recordButton.setImageResource(R.drawable.ic_pause_def);
                    recordButton.show();
                    deleteButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.gray)));
                    deleteButton.setEnabled(false);
                    saveButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.gray)));
                    saveButton.setEnabled(false);
                    marquee.setText(R.string.recording_status_recording);
                    break;
                default:
                    Log.i(TAG, "Received: " + msg.what);
            }

        }
    }



    //-----------------------------MERGE SERVICE METHODS-------------------------

    ServiceConnection mergeConnection = new ServiceConnection() {
        // Each connection installs a fresh MergeHandler and pulls the merge settings from the
        // service.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "***********************************Merge Service disconnected***********************************");
            mergingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "***********************************Merge Service connected***********************************");
            RecordMergingService.LocalBinder mLocalBinder = (RecordMergingService.LocalBinder) service;
            mergingService = mLocalBinder.getInstance();
            mergeHandler = new MergeHandler();
            mergingService.setHandler(mergeHandler);
            resumeMergingRoutine();
        }
    };

    // Receives merge status codes on the main thread: 0 greys out every button while encoding
    // runs, and 1 resets the screen when the merge is done.
    class MergeHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Log.i(TAG, "MSG_MERGE_FINISHED");
                    // Reads fileMatrix before initDir replaces it, so the toast names the merged
                    // record.
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.conversion_sucess) + " " + fileMatrix.getFileNameUI(), Toast.LENGTH_LONG).show();
                    // initDir rebuilds the state from whatever segments remain, deleteChronometer
                    // clears the offset, the activity reloads its records, and the binding is
                    // released.
                    initDir();
                    deleteChronometer();
                    mainActivity.reloadRecords();
                    unBindMergeService();
                    break;
                case 0:
                    Log.i(TAG, "MSG_MERGE_STARTED");
                    marquee.setText(R.string.encoding_in_progress);
                    stopButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.gray)));
                    stopButton.setEnabled(false);
                    recordButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.gray)));
                    recordButton.setEnabled(false);
                    deleteButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.gray)));
                    deleteButton.setEnabled(false);
                    saveButton.setBackgroundTintList(ColorStateList.valueOf(mainActivity.getResources().getColor(R.color.gray)));
                    saveButton.setEnabled(false);
                    break;
                default:
                    Log.i(TAG, "Received: " + msg.what);
            }
        }
    }

}
