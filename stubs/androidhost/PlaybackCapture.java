/*
 * Stand-in for internal audio capture, which Robolectric cannot set up (it has no MediaProjection
 * service and refuses the audio policy behind a playback-capture AudioRecord).
 * - grant(activity) answers the consent screen that the activity opened with RESULT_OK and a
 *   projection that may capture audio, as the system's dialog does when the user agrees;
 * - a playback-capture AudioRecord is built as a plain one of the same format, so what it
 *   "captures" is the input of MicrophoneInput.
 */
package androidhost;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

@Implements(AudioRecord.Builder.class)
public class PlaybackCapture {

    private static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";

    @RealObject
    private AudioRecord.Builder builder;

    @Implementation
    protected AudioRecord buildAudioPlaybackCaptureRecord() {
        AudioFormat format = ReflectionHelpers.getField(builder, "mFormat");
        int bufferSize = ReflectionHelpers.getField(builder, "mBufferSizeInBytes");
        return new AudioRecord.Builder().setAudioFormat(format).setBufferSizeInBytes(bufferSize).build();
    }

    /**
     * Answers the screen-capture request that the activity started last.
     */
    public static void grant(Activity activity) {
        ShadowActivity shadowActivity = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult request = shadowActivity.getNextStartedActivityForResult();
        final Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return token;
                        case "canProjectAudio":
                        case "isValid":
                            return true;
                        default:
                            return method.getReturnType() == boolean.class ? false
                                    : method.getReturnType() == int.class ? 0 : null;
                    }
                });
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(EXTRA_MEDIA_PROJECTION, token);
        shadowActivity.receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(extras));
    }
}
