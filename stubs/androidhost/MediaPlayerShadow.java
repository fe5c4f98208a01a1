/*
 * Stand-in for the device's media player, which Robolectric leaves to the caller (it throws on a
 * file it was not told about). It plays the file for its real duration (MediaDurationShadow); a
 * missing file throws as on a device, and a file it cannot decode plays as empty and completes at
 * once.
 */
package androidhost;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

@Implements(MediaPlayer.class)
public class MediaPlayerShadow extends ShadowMediaPlayer {

    @Implementation
    protected void setDataSource(String path) throws IOException {
        if (!new File(path).exists()) {
            throw new FileNotFoundException(path);
        }
        Long duration = MediaDurationShadow.durationMs(path);
        addMediaInfo(DataSource.toDataSource(path), new MediaInfo(duration == null ? 0 : duration.intValue(), 0));
        super.setDataSource(path);
    }
}
