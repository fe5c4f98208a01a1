/*
 * Stand-in for the native LAME library behind jni.SimpleLame, which is not built here: its native
 * methods hand on to jump3r, a Java port of LAME, and give a real MP3 stream.
 */
package androidhost;

import com.velmeren.voicerecorder.jni.SimpleLame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import javax.sound.sampled.AudioFormat;

@Implements(SimpleLame.class)
public class SimpleLameShadow {

    private static LameEncoder encoder;
    private static int channels;

    @Implementation
    protected static void init(int inSampleRate, int outNumChannels, int outSampleRate, int outBitrate, int quality) {
        channels = outNumChannels;
        // outSampleRate is ignored in this stub, since the encoder is given only the input format,
        // bitrate, channel mode and quality; LAME itself resamples to a given output rate.
        AudioFormat pcm = new AudioFormat(inSampleRate, 16, outNumChannels, true, false);
        encoder = new LameEncoder(pcm, outBitrate, channels == 1 ? LameEncoder.CHANNEL_MODE_MONO
                : LameEncoder.CHANNEL_MODE_JOINT_STEREO, quality, false);
    }

    @Implementation
    protected static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        byte[] pcm = new byte[samples * channels * 2];
        for (int i = 0, j = 0; i < samples; i++) {
            pcm[j++] = (byte) bufferLeft[i];
            pcm[j++] = (byte) (bufferLeft[i] >> 8);
            if (channels == 2) {
                pcm[j++] = (byte) bufferRight[i];
                pcm[j++] = (byte) (bufferRight[i] >> 8);
            }
        }
        return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
    }

    @Implementation
    protected static int flush(byte[] mp3buf) {
        return encoder.encodeFinish(mp3buf);
    }

    @Implementation
    protected static void close() {
        encoder.close();
        encoder = null;
    }
}
