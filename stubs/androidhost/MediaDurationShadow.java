/*
 * Stand-in for the device's media extractor, which Robolectric leaves to the caller
 * (MediaMetadataRetriever answers null for any file it was not told about). The duration is read
 * from the file itself: WAV from its header, FLAC from its STREAMINFO, MP3 from its frames. A file
 * that none of these reads has no duration, as on a device.
 */
package androidhost;

import android.media.MediaMetadataRetriever;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.jflac.FLACDecoder;
import org.jflac.metadata.StreamInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

@Implements(MediaMetadataRetriever.class)
public class MediaDurationShadow extends ShadowMediaMetadataRetriever {

    @Implementation
    protected void setDataSource(String path) {
        Long duration = durationMs(path);
        if (duration != null) {
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        }
        super.setDataSource(path);
    }

    /**
     * Milliseconds, or null when the file is none of WAV, FLAC and MP3.
     */
    static Long durationMs(String path) {
        File file = new File(path);
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            in.mark(4);
            String magic = new String(in.readNBytes(4));
            in.reset();
            if (magic.equals("RIFF")) {
                AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
                return (long) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
            }
            if (magic.equals("fLaC")) {
                StreamInfo info = new FLACDecoder(in).readStreamInfo();
                return info.getTotalSamples() * 1000L / info.getSampleRate();
            }
            Bitstream frames = new Bitstream(in);
            float ms = 0;
            int count = 0;
            for (Header header = frames.readFrame(); header != null; header = frames.readFrame()) {
                ms += header.ms_per_frame();
                count++;
                frames.closeFrame();
            }
            return count > 0 ? (long) ms : null;
        } catch (Exception e) {
            return null;
        }
    }
}
