/*
 * Static helpers that turn stored settings strings into Android values: the app locale from
 * preferences, channel masks and counts, microphone source, a temporary path and the PCM encoding.
 */
package com.velmeren.voicerecorder.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.velmeren.voicerecorder.R;

import java.util.Locale;

public class Util {


    /**
     * Reads the language preference, falling back to a resource string. Unless the value is
     * DEFAULT, it sets it both as the JVM default locale and on the resources' configuration, then
     * returns the code it used.
     */
    public static String setLocale(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultLocale = context.getString(R.string.default_system_language);
        String locale = preferences.getString(Const.SETTINGS_SYSTEM_LANGUAGE, defaultLocale);
        // For "DEFAULT" it returns at once, so neither the JVM default nor the configuration is
        // touched.
        if(Const.DEFAULT.equals(locale)) return locale;
        Locale languageCode = new Locale(locale);
        // Working on a copy of the current configuration keeps every setting except the locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        Locale.setDefault(languageCode);
        configuration.setLocale(languageCode);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        return locale;

    }


    /**
     * From API N on, the configuration holds a locale list and entry 0 is the primary one; older
     * releases expose a single locale field.
     */
    public static Locale getCurrentLocale(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return context.getResources().getConfiguration().getLocales().get(0);
        } else{
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * An unknown value returns 0, which is not a valid input channel mask. A null value throws
     * NullPointerException, because a switch on a null String does.
     */
    public static int translateChannel(String channel) {
        switch (channel) {
            case Const.MONO:
                return AudioFormat.CHANNEL_IN_MONO;
            case Const.STEREO:
                return AudioFormat.CHANNEL_IN_STEREO;
            default:
                return 0;
        }
    }

    /**
     * Returns the channel count: MONO gives 1, STEREO gives 2, and anything else gives 0.
     */
    public static int translateChannelInt(String channel) {
        switch (channel) {
            case Const.MONO:
                return 1;
            case Const.STEREO:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Example: ("/data", "rec", 3, "tmp") gives "/data/tmp/rec/3/tmp/".
     */
    public static String getTmpDir(String recordingPath, String inputFile, int part, String tmp){
        return recordingPath + Const.DIR_TMP + inputFile + Const.SLASH + part + Const.SLASH + tmp + Const.SLASH;
    }

    public static int getEncoding(){
        return AudioFormat.ENCODING_PCM_16BIT;
    }

    public static int translateMic(String mic){
        switch (mic) {
            case Const.VOICE:
                return MediaRecorder.AudioSource.VOICE_RECOGNITION;
            case Const.REAR:
                return MediaRecorder.AudioSource.CAMCORDER;
            default:
                return MediaRecorder.AudioSource.MIC;
        }
    }

}
