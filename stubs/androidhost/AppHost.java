/*
 * The app's start on this host: Robolectric runs MainActivity with the stand-ins of this folder
 * (see README.md for the command). It opens the app, prints what its screens show, and ends.
 */
package androidhost;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.voicerecorder.MainActivity;
import com.velmeren.voicerecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.marquee);
        // the screens fill in from background loads
        for (int i = 0; i < 100 && status.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + (i + 1) + ": " + tabs.getTabAt(i).getText());
        }
        System.out.println("Recorder status: " + status.getText());
        System.out.println("Format and rate: " + text(activity, R.id.r_text_record_setup));
        System.out.println("Channel: " + text(activity, R.id.r_text_channel));
        System.out.println("Microphone: " + text(activity, R.id.r_text_mic_setup));
        System.out.println("Recordings listed: " + activity.playerAdapter.getItemCount());
    }

    private static CharSequence text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
