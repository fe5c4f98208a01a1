/*
 * Declares native entry points that are called as init, encode on left and right 16-bit sample
 * arrays into a byte buffer, flush, then close.
 */
package com.velmeren.voicerecorder.jni;

public class SimpleLame {
    public static void init(int inSampleRate, int outNumChannels, int outSampleRate, int outBitrate ) {
        // The four-argument overload forwards to the native init with a quality value of 7.
        SimpleLame.init(inSampleRate, outNumChannels, outSampleRate, outBitrate, 7);
    }
    public static native void init(int inSampleRate,int outNumChannels,int outSampleRate,int outBitrate,int quality);
    public static native int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf);
    public static native int flush(byte[] mp3buf);
    public static native void close();
}
