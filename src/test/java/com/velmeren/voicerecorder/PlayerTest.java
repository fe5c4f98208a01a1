/*
 * Drives the player tab through MainActivity. Each test writes WAV files into soundfiles, opens
 * the tab and waits until the adapter holds the expected number of rows. It then acts through
 * clicks, the row popup menu, long presses or the seek bar, and checks views, files and the
 * adapter. Rows are listed with the newest id first, so when FIRST and SECOND are both saved,
 * SECOND is at position 0. One test works on PlayerService directly, without the activity.
 */
package com.velmeren.voicerecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.voicerecorder.dto.PlayerFileDto;
import com.velmeren.voicerecorder.service.PlayerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The player tab: the list, playback, and the row menu and selection.
 */
public class PlayerTest extends AppTestBase {

    /**
     * The two names differ only in id and display name, and SECOND is listed first.
     */
    private static final String FIRST = "20240101120000123_WAV_16000_MONO_20240101-120000_0";
    private static final String SECOND = "20240102120000123_WAV_16000_MONO_20240102-120000_0";

    /**
     * Saves a WAV recording of this many seconds, as an earlier session left it.
     */
    private File saveWav(String name, int seconds) {
        // The file is written straight into the app's files directory, under soundfiles.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "soundfiles/" + name);
        file.getParentFile().mkdirs();
        // 16000 samples per second at 2 bytes each: 1 s is 32000 bytes and 75 s is 2400000.
        int data = seconds * 16000 * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Builds a 44-byte PCM header: RIFF size of 36 plus the data, a 16-byte fmt chunk for
        // format 1, one channel, 16000 Hz, 32000 bytes per second, 2-byte frames of 16 bits, then
        // the data size.
        header.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            // Silent zero samples fill out the declared length.
            out.write(new byte[data]);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /**
     * Opens the player tab with its list loaded.
     */
    private void openPlayer(int rows) {
        launch();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // Waiting for the exact row count ensures the first page has arrived before the test
        // continues.
        waitFor(() -> activity.playerAdapter.getItemCount() == rows);
        layout();
    }

    private static void layout() {
        // Advances the main looper 100 ms so the RecyclerView lays out its rows.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private View row(int position) {
        layout();
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, which is
        // why layout runs first.
        return activity.records.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Picks an entry of the row's menu.
     */
    private void menu(int position, int item) {
        // The menu icon opens a popup, whose list is found through the latest popup window.
        row(position).findViewById(R.id.p_image_menu).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        // The popup order is rename, share, delete, so any id other than rename or share picks
        // entry 2.
        int index = item == R.id.p_item_rename ? 0 : item == R.id.p_item_share ? 1 : 2;
        list.performItemClick(null, index, list.getAdapter().getItemId(index));
        idle();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // Searches depth first through view groups; the first ListView found is returned, or null
        // if there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void listShowsDetailsPagesOnScrollAndRefreshesOnPull() {
        saveWav(FIRST, 75);
        // 24 one-second files on top of FIRST make 25, more than the 20 rows of the first page.
        for (int i = 0; i < 24; i++) {
            // The ids grow with i, so x23 ends up first.
            saveWav(String.format("202401031200%02d000_WAV_16000_MONO_x%d_0", i, i), 1);
        }
        openPlayer(20);
        List<int[]> inserted = new ArrayList<>();
        activity.playerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(new int[] {positionStart, itemCount});
            }
        });
        PlayerFileDto newest = activity.playerAdapter.get(0);
        assertEquals("x23.wav", newest.getFileNameUI());
        // One second is 32044 bytes with the header, shown as 31 KiB.
        assertEquals("31 KiB", newest.getFileSize());

        // Scrolling far past the end brings in the next page.
        activity.records.scrollBy(0, 100000);
        waitFor(() -> activity.playerAdapter.getItemCount() == 25);
        // the second page is announced as five rows inserted after the first twenty
        assertArrayEquals(new int[] {20, 5}, inserted.get(0));
        PlayerFileDto oldest = activity.playerAdapter.get(24);
        assertEquals("20240101-120000.wav", oldest.getFileNameUI());
        assertEquals("01:15", oldest.getFileLength());
        // 75 s is 2400044 bytes, about 2.29 MiB, shown as 2.3 MiB; its 75 s length shows as 01:15.
        assertEquals("2.3 MiB", oldest.getFileSize());
        assertEquals("16 kHz", oldest.getSamplingRateUI());
        assertEquals("WAV", oldest.getRecordingFormat());
        // The row is scrolled into view so its card is bound before it is read.
        activity.records.scrollToPosition(24);
        View card = row(24);
        assertEquals("01:15", ((android.widget.TextView) card.findViewById(R.id.p_card_file_length)).getText().toString());
        assertEquals("20240101-120000.wav", ((android.widget.TextView) card.findViewById(R.id.p_card_file_name)).getText().toString());

        // This file is saved after the list loaded and has the largest id.
        saveWav("20240104120000123_WAV_16000_MONO_latest_0", 1);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.p_swipy);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The refresh reloads from page 1: the list is back to 20 rows, with the new file first.
        waitFor(() -> activity.playerAdapter.getItemCount() == 20
                && activity.playerAdapter.get(0).getFileNameUI().equals("latest.wav"));
    }

    @Test
    public void playbackPlaysSeeksAndCompletes() {
        saveWav(FIRST, 12);
        openPlayer(1);
        // Play stays disabled until a row is chosen.
        assertFalse(enabled(R.id.p_button_play));
        row(0).performClick();
        idle();
        assertEquals("20240101-120000.wav", text(R.id.p_text_file_name));
        assertEquals("00:12", text(R.id.p_text_time_end));

        click(R.id.p_button_play);
        waitFor(() -> player().isPlaying());
        // Three seconds on the looper clock show as 00:03.
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("00:03", text(R.id.p_text_time_start));
        // Forward jumps 5 s, from 3 to 8, and rewind brings it back to 3.
        click(R.id.p_button_forward);
        layout();
        assertEquals("00:08", text(R.id.p_text_time_start));
        click(R.id.p_button_rewind);
        layout();
        assertEquals("00:03", text(R.id.p_text_time_start));
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // The seek bar counts milliseconds: progress 10000 is 00:10, and the max is 12000 for 12
        // s.
        seekBar.setProgress(10000);
        // The stop-tracking callback is called by hand, as lifting the finger would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        layout();
        assertEquals("00:10", text(R.id.p_text_time_start));

        // Another 2.5 s from 10 s passes the 12 s end, so playback has completed and the bar sits
        // at its max.
        ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(player().isPlaying());
        assertEquals(seekBar.getMax(), seekBar.getProgress());
        assertEquals(12000, seekBar.getMax());
    }

    @Test
    public void playingARecordingThatIsGoneEndsThePlayerService() {
        File file = saveWav(FIRST, 1);
        openPlayer(1);
        row(0).performClick();
        idle();
        // The file disappears after it was loaded but before play is pressed.
        assertTrue(file.delete());
        click(R.id.p_button_play);
        idle();
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        assertTrue(manager.getRunningServices(Integer.MAX_VALUE).isEmpty());
        assertFalse(player().isPlaying());
    }

    @Test
    public void aRestartWithoutACommandEndsThePlayerService() {
        // the system restarts a sticky service with no intent after its process was killed
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class).create();
        controller.get().onStartCommand(null, 0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void forwardAndRewindStopAtTheEnds() {
        saveWav(FIRST, 12);
        openPlayer(1);
        row(0).performClick();
        idle();
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // From 0, two forwards reach 10 s; a third would reach 15 s but stops at the 12 s end.
        click(R.id.p_button_forward);
        click(R.id.p_button_forward);
        assertEquals("00:10", text(R.id.p_text_time_start));
        click(R.id.p_button_forward);
        assertEquals("00:12", text(R.id.p_text_time_start));
        assertEquals(12000, seekBar.getProgress());
        // From 12, two rewinds reach 2 s; a third would go to -3 s but stops at 0.
        click(R.id.p_button_rewind);
        click(R.id.p_button_rewind);
        assertEquals("00:02", text(R.id.p_text_time_start));
        click(R.id.p_button_rewind);
        assertEquals("00:00", text(R.id.p_text_time_start));
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void renameFromTheRowMenuRenamesTheLoadedRecordingAndResetsThePlayer() {
        File file = saveWav(FIRST, 1);
        openPlayer(1);
        row(0).performClick();
        idle();
        // The rename dialog's field holds the display name without its extension.
        menu(0, R.id.p_item_rename);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("20240101-120000", input.getText().toString());
        // the characters that would break the name are dropped, "_" among them
        input.setText("team_talk.v2");
        confirm();

        // Waits until row 0 shows the new display name.
        waitFor(() -> "teamtalkv2.wav".equals(activity.playerAdapter.get(0).getFileNameUI()));
        assertFalse(file.exists());
        // Only the display-name part of the file name changes; id, format, rate, channel and index
        // stay the same.
        assertTrue(new File(file.getParentFile(), "20240101120000123_WAV_16000_MONO_teamtalkv2_0").exists());
        // Renaming the loaded recording unloads it: the title falls back to sub_brand and play is
        // disabled.
        assertEquals(getString(R.string.sub_brand), text(R.id.p_text_file_name));
        assertFalse(enabled(R.id.p_button_play));
    }

    @Test
    public void shareSendsACopyUnderItsDisplayName() throws IOException {
        File file = saveWav(FIRST, 1);
        openPlayer(1);
        // No row is loaded first; sharing works from the menu alone.
        menu(0, R.id.p_item_share);

        // The share is started for a result, and its intent carries ACTION_SEND itself.
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
        assertEquals("audio/x-wav", sent.intent.getType());
        Uri uri = sent.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.velmeren.voicerecorder.provider", uri.getAuthority());
        // The URI points at the copy, which is named with the display name plus extension rather
        // than the system name.
        assertTrue(uri.getPath().endsWith("/20240101-120000.wav"));
        File copy = new File(activity.getCacheDir(), "ext/20240101-120000.wav");
        // The copy in the cache's ext folder matches the original byte for byte.
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void deleteFromTheRowMenuRemovesTheLoadedRecording() {
        File file = saveWav(FIRST, 1);
        saveWav(SECOND, 1);
        openPlayer(2);
        // Row 1 is FIRST, the older file, and it is loaded into the player before it is deleted.
        row(1).performClick();
        idle();
        menu(1, R.id.p_item_delete);
        confirm();

        assertFalse(file.exists());
        assertEquals(1, activity.playerAdapter.getItemCount());
        assertEquals(SECOND, activity.playerAdapter.get(0).getFileName());
        // The player falls back to sub_brand once its file is deleted.
        assertEquals(getString(R.string.sub_brand), text(R.id.p_text_file_name));
    }

    @Test
    public void rowMenuActsOnItsOwnRowAfterARowIsInsertedAbove() {
        File first = saveWav(FIRST, 1);
        openPlayer(1);
        File second = saveWav(SECOND, 1);
        // The row is inserted straight into the adapter, so FIRST moves to position 1 without a
        // reload.
        activity.playerAdapter.insert(0, new PlayerFileDto(SECOND, "20240102-120000.wav", second.getAbsolutePath(),
                1000, "00:01", "31 KiB", "16 kHz", "2024-01-02", "WAV"));
        // The menu at position 1 must act on FIRST, the row now there, not on the entry that was
        // at position 0 when the row was bound.
        menu(1, R.id.p_item_delete);
        confirm();

        assertFalse(first.exists());
        assertTrue(second.exists());
        assertEquals(SECOND, activity.playerAdapter.get(0).getFileName());
    }

    @Test
    public void longPressSelectsRowsAndTheMenuDeletesThem() {
        File first = saveWav(FIRST, 1);
        File second = saveWav(SECOND, 1);
        openPlayer(2);
        // A long press enters select mode with that row selected, and the rows hide their menu
        // icons.
        row(0).performLongClick();
        idle();
        assertTrue(activity.selectMode);
        assertEquals("1 selected", activity.getTitle().toString());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.p_image_menu).getVisibility());
        row(1).performLongClick();
        idle();
        assertEquals("2 selected", activity.getTitle().toString());
        // In select mode a plain click toggles a row; here it removes row 1 from the selection.
        row(1).performClick();
        idle();
        assertEquals("1 selected", activity.getTitle().toString());
        // A fresh menu is built and prepared to check which actions select mode shows.
        android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_delete).isVisible());
        assertFalse(menu.findItem(R.id.action_settings).isVisible());

        // Only row 0, SECOND, is still selected, so delete removes it and FIRST stays.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        idle();
        confirm();
        layout();
        assertFalse(second.exists());
        assertTrue(first.exists());
        assertEquals(1, activity.playerAdapter.getItemCount());
        // After the delete, select mode ends and both the title and the menu icons return.
        assertFalse(activity.selectMode);
        assertEquals(getString(R.string.app_name), activity.getTitle().toString());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.p_image_menu).getVisibility());
    }
}
