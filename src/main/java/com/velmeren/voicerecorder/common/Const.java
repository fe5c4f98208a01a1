/*
 * Shared constants for the app: request codes, directory fragments, audio format names, preference
 * keys and their stored values, player states, notification ids and file-name rules.
 */
package com.velmeren.voicerecorder.common;

public interface Const {

    /**
     * Boxed Integer request codes, numbered one to six with no repeats.
     */
    Integer SETTINGS_ACTIVITY = 1;
    Integer ABOUT_ACTIVITY = 2;
    Integer SOUND_SHARE = 3;
    Integer SHARE_MULTI = 4;
    Integer CAPTURE_REQUEST = 5;
    Integer YOUTUBE_ACTIVITY = 6;


    String FILE_PROVIDER = "com.velmeren.voicerecorder.provider";
    /**
     * Each directory fragment starts and ends with a slash, so it can sit between a base path and
     * a name, as Util.getTmpDir does with DIR_TMP.
     */
    String DIR_PCM = "/pcmfiles/";
    String DIR_TMP = "/tmp/";
    String DIR_SOUND = "/soundfiles/";
    String DIR_TXT = "/textfiles/";
    String DIR_EXT = "/ext/";
    long KiB = 1024;
    /**
     * 1024 × 1024 = 1048576 bytes.
     */
    long MiB = KiB * KiB;

    String LINEAR16 = "LINEAR16";
    String WAV = "WAV";
    String MP3 = "MP3";
    String M4A = "M4A";
    String FLAC = "FLAC";

    /**
     * Preference keys; Util.setLocale reads SETTINGS_SYSTEM_LANGUAGE.
     */
    String SETTINGS_AUDIO_SOURCE = "audio_source";
    String SETTINGS_CHANNEL = "channel";
    String SETTINGS_MIC = "mic";
    String SETTINGS_SAMPLING_RATE = "sampling_rate";
    String SETTINGS_SYSTEM_LANGUAGE = "system_language";
    String SETTINGS_RECORDING_FORMAT = "recording_format";
    String SETTINGS_AUTO_SAVE = "auto_save";

    /**
     * Util.translateMic matches REAR and VOICE; any other value falls back to the plain
     * microphone.
     */
    String REAR = "REAR";
    String VOICE = "VOICE";

    /**
     * Util.translateChannel and translateChannelInt match these two values; anything else gives 0.
     */
    String MONO = "MONO";
    String STEREO = "STEREO";

    int RESULT_SUCCESS = 1;
    int RESULT_FAILED_GENERIC = 2;

    String SLASH = "/";
    String TMP = "tmp";
    String SEPARATOR = "_";
    /**
     * When the stored language equals DEFAULT, Util.setLocale changes nothing.
     */
    String DEFAULT = "DEFAULT";
    String DEFAULT_FILE_FORMAT = "yyyyMMdd-HHmmss";
    String DATE_FILE_FORMAT = "yyyyMMddHHmmssSSS";
    String DB_NAME = "MINUTE";
    String AUDIO_SOURCE_MIC = "MIC";
    String AUDIO_SOURCE_INTERNAL = "INTERNAL";

    /**
     * SEPARATOR is the first entry, alongside path, quote and control characters.
     */
    String[] ILLEGAL_CHARACTERS =
            { SEPARATOR, ".", "/", "\n", "\r", "\t", "\0", "\f", "`", "?", "*", "\\", "<", ">", "|", "\"", ":" };

    /**
     * The PLAYER states take the values 1 to 5, but they are not declared in numeric order.
     */
    int PLAYER_COMPLETE = 2;
    int PLAYER_STOP = 1;
    int PLAYER_PREPARE = 3;
    int PLAYER_PLAYING = 4;
    int PLAYER_BIND = 5;
    int NOTIFY_MERGING = 8853;
    int NOTIFY_MERGED = 8854;
    int NOTIFY_RECORDING = 8854;
    int NOTIFY_MUTED = 8855;
    int NOTIFY_PLAYING = 8856;

    String CHANNEL_ID = "velmeren-voicerecorder";

    int MAX_ALLOWED_AUDIO_DATA = 5;
    int MAX_RETRY = 20;



}
