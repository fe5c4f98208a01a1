/*
 * Backs the recordings list in MainActivity's RecyclerView, keeping one PlayerFileDto per row in
 * the public list and binding each to a PlayerViewHolder card. Taps and long presses find their
 * row through MainActivity.records and MainActivity.playerAdapter. Outside select mode a tap plays
 * the recording in the PlayerFragment; otherwise, and on every long press, it toggles the row's
 * checked flag through updateSelected. Each card's kebab menu renames, shares or deletes the
 * recording on disk and updates the list and any PlayerFragment showing it. The other public
 * methods change the list and send a matching RecyclerView notification.
 */
package com.velmeren.voicerecorder.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.voicerecorder.MainActivity;
import com.velmeren.voicerecorder.R;
import com.velmeren.voicerecorder.common.Const;
import com.velmeren.voicerecorder.dto.FileMatrix;
import com.velmeren.voicerecorder.dto.PlayerFileDto;
import com.velmeren.voicerecorder.fragment.PlayerFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlayerAdapter extends RecyclerView.Adapter<PlayerViewHolder> {
    private static final String TAG = "PLAYER_ADAPTER";
    /**
     * Index i of this list is row i of the RecyclerView, and the methods below pair each change
     * with a notify call that describes it.
     */
    public List<PlayerFileDto> list;

    public PlayerAdapter() {
        this.list = new ArrayList<>();
    }

    @NonNull
    @Override
    public PlayerViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the card itself.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.player_card, parent, false);

        // Listeners are set once per created view, not per bind, so they look up the row by the
        // view's layout position at click time instead of capturing a position that recycling
        // would make stale.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // get the main activity
                MainActivity mainActivity = (MainActivity)v.getContext();
                // The position is read from MainActivity.records and the dto through
                // mainActivity.playerAdapter rather than this adapter's own list.
                int itemPosition = mainActivity.records.getChildLayoutPosition(v);
                PlayerFileDto dto = mainActivity.playerAdapter.get(itemPosition);

                // Select mode turns a tap from play into toggle.
                if (!mainActivity.selectMode) {
                    // find the player fragment among fragment list and call play method
                    List<Fragment> fragList = mainActivity.getSupportFragmentManager().getFragments();
                    // Only the first PlayerFragment in the fragment manager's list receives the
                    // play request.
                    for (Fragment fragment : fragList) {
                        if (fragment instanceof PlayerFragment) {
                            ((PlayerFragment) fragment).startPlaying(dto.getAbsoluteFile(), dto.getFileNameUI(), dto.getDuration());
                            break;
                        }
                    }
                } else{
                    // behavior when selection is active
                    if(dto.isChecked()){
                        updateSelected(dto.getFileName(), false);
                    }else{
                        updateSelected(dto.getFileName(), true);
                    }
                    int countSelected = mainActivity.getCountSelected();
                    // Asks the activity to rebuild its options menu now that the selection has
                    // changed.
                    mainActivity.invalidateOptionsMenu();

                    // When the last row is deselected, a full rebind makes every row reread
                    // selectMode and its colour, because updateSelected rebinds only the touched
                    // row.
                    if (countSelected==0){
                        notifyDataSetChanged();
                    }
                }

            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.i(TAG, "I am clicked for too long");

                // get the main activity
                MainActivity mainActivity = (MainActivity)v.getContext();
                // Set before the toggle, so the check at the end still reflects the mode as it was
                // at press time.
                boolean firstSelected=false;
                if(!mainActivity.selectMode){
                    firstSelected=true;
                }else{
                    firstSelected=false;
                }

                int itemPosition = mainActivity.records.getChildLayoutPosition(v);
                PlayerFileDto dto = mainActivity.playerAdapter.get(itemPosition);

                if(dto.isChecked()){
                    updateSelected(dto.getFileName(), false);
                }else{
                    updateSelected(dto.getFileName(), true);
                }

                int countSelected = mainActivity.getCountSelected();
                mainActivity.invalidateOptionsMenu();

                if(firstSelected || countSelected==0){
                    // if this is first time entering this mode or all items are unselected then we should
                    // call an full list update
                    notifyDataSetChanged();
                }
                // Returning true consumes the long press, so no ordinary click is delivered for
                // the same touch.
                return true;
            }
        });
        return new PlayerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final PlayerViewHolder holder, final int position) {

        // The card's context is cast to MainActivity for resources, select mode and the reload
        // hook.
        final MainActivity mainActivity = (MainActivity)holder.card.getContext();
        final PlayerFileDto dto = list.get(position);

        holder.fileName.setText(dto.getFileNameUI());
        holder.fileLength.setText(dto.getFileLength());
        holder.fileSize.setText(dto.getFileSize());
        holder.samplingRate.setText(dto.getSamplingRateUI());
        holder.recordedDate.setText(dto.getRecordDate());
        holder.recordingFormat.setText(dto.getRecordingFormat());

        // The position is read at click time, so rows shifted by an insert above act on their own
        // recording. If it no longer points into the list, the catch reloads the records instead
        // of crashing.
        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showPopupMenu(holder.menu, holder.getAdapterPosition());
                }catch (IndexOutOfBoundsException ioob){
                    Log.w(TAG, "Problem encountered showing popup but index is not correct", ioob);
                    mainActivity.reloadRecords();
                }
            }
        });

        // Both branches set a colour because a recycled holder keeps whatever colour its previous
        // row set; checked rows use the accent colour.
        if (dto.isChecked()){
            holder.card.setCardBackgroundColor(mainActivity.getResources().getColor(R.color.colorAccent));
        }else{
            holder.card.setCardBackgroundColor(mainActivity.getResources().getColor(R.color.seaBlue));
        }

        // INVISIBLE hides the kebab but keeps its space, so the card layout doesn't shift while
        // selecting.
        if (mainActivity.selectMode){
            holder.menu.setVisibility(View.INVISIBLE);
        }else{
            holder.menu.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Flags the first row whose stored file name matches and rebinds only that row. An unknown
     * name changes nothing, and index is counted by hand because for-each gives no position.
     */
    public void updateSelected(String fileName, boolean value){
        int index = 0;
        for(PlayerFileDto playerFileDto : list){
            if(playerFileDto.getFileName().equals(fileName)){
                playerFileDto.setChecked(value);
                notifyItemChanged(index);

                break;
            }
            index += 1;
        }
    }

    /**
     * Removes every checked row, deleting its file first when it exists. Removal goes through the
     * Iterator so the list can shrink during the walk, and the row is dropped whatever file.delete
     * returns.
     */
    public void deleteSelected(){
        Iterator<PlayerFileDto> iterator = list.iterator();
        PlayerFileDto playerFileDto;
        while(iterator.hasNext()){
            playerFileDto = iterator.next();
            if (playerFileDto.isChecked()){
                File file = new File(playerFileDto.getAbsoluteFile());
                if( file.exists() ){
                    file.delete();
                }
                iterator.remove();
            }
        }
        // update all
        notifyDataSetChanged();

    }

    /**
     * Builds the rename, share and delete menu for the row at currentIndex. An index outside the
     * list throws IndexOutOfBoundsException.
     */
    private void showPopupMenu(final ImageButton verticalKebab, final int currentIndex) {
        // The dto is captured here, so each menu action acts on this recording even if rows move
        // while the popup or a dialog is open.
        final PlayerFileDto dto = list.get(currentIndex);
        // Following is to show when kebab menu is clicked
        PopupMenu popup = new PopupMenu(verticalKebab.getContext(), verticalKebab);
        //inflating menu from xml resource
        popup.getMenuInflater().inflate(R.menu.player_menu, popup.getMenu());
        //adding click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // get the main activity
                final MainActivity mainActivity = (MainActivity) verticalKebab.getContext();
                switch (item.getItemId()) {
                    case R.id.p_item_rename:
                        Log.i(TAG, "rename");
                        // Process rename
                        final FileMatrix fileMatrix = new FileMatrix(dto.getFileName());

                        final EditText input = new EditText(mainActivity);
                        input.setText(fileMatrix.getFileName());
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                        builder.setTitle(R.string.info);
                        builder.setMessage(R.string.enter_new_name);
                        builder.setView(input);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // get root dir of the application
                                File appRootDir = mainActivity.getFilesDir();
                                // Old and new files are both resolved by name inside
                                // filesDir/soundfiles.
                                String rootPath = appRootDir.getAbsolutePath() + "/soundfiles/";
                                File appRootSoundDir = new File(rootPath);

                                String oldFileName = dto.getFileName();
                                File oldFile = new File(appRootSoundDir, oldFileName);

                                // as we will overwrite the filename we have to make sure the name is sanitized
                                String fileNameUI = input.getText().toString();
                                // Each entry of Const.ILLEGAL_CHARACTERS is removed wherever it
                                // occurs; if "/" is one, typing a/b gives ab.
                                for(String toRemove : Const.ILLEGAL_CHARACTERS) {
                                    fileNameUI = fileNameUI.replace(toRemove, "");
                                }
                                fileMatrix.setFileName(fileNameUI);
                                File newFile = new File(appRootSoundDir, fileMatrix.getSystemName());

                                // if it is worked
                                if( oldFile.renameTo(newFile) ){

                                    // rename should update the adapter either
                                    // make sure the absolute path is updated too
                                    dto.setAbsoluteFile(newFile.getAbsolutePath());
                                    // The dto is updated in place before reloadRecords, so its
                                    // absolute path and stored name match the renamed file.
                                    dto.setFileName(newFile.getName());

                                    mainActivity.reloadRecords();

                                    List<Fragment> fragList = mainActivity.getSupportFragmentManager().getFragments();

                                    // Only the first PlayerFragment found is checked. The player
                                    // is reset only when its loaded text equals the old display
                                    // name, which dto.getFileNameUI() still holds.
                                    for (Fragment fragment : fragList) {
                                        if (fragment instanceof PlayerFragment) {
                                            PlayerFragment playerFragment = (PlayerFragment)fragment;
                                            if(dto.getFileNameUI().equals(playerFragment.loadedSoundText.getText())){
                                                playerFragment.resetPlayer();
                                            }
                                            break;
                                        }
                                    }
                                }else{
                                    // A failed renameTo leaves the file, dto and list unchanged;
                                    // only the log records it.
                                    Log.i(TAG, "Rename did not work.");
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                        // Returns at once; the rename itself runs later in the dialog's OK
                        // handler.
                        return true;
                    case R.id.p_item_share:
                        Log.i(TAG, "share");
                        // Stays null if the copy fails, which skips the send intent below.
                        File shareFile = null;
                        // Share the file. Recording will be sent as a binary
                        // through a FileProvider.
                        FileMatrix matrix = new FileMatrix(dto.getFileName());

                        // Content type for sharing
                        String type = "audio/m4a";
                        // Formats other than FLAC, MP3 and WAV keep the audio/m4a default.
                        if("FLAC".equals(matrix.getFormat())){
                            type = "audio/flac";
                        }else if("MP3".equals(matrix.getFormat())){
                            type = "audio/mpeg";
                        }else if("WAV".equals(matrix.getFormat())){
                            type = "audio/x-wav";
                        }

                        try{
                            File cache = mainActivity.getCacheDir();
                            // The recording is copied into cacheDir/ext; files already there are
                            // deleted first, so earlier share copies don't build up.
                            File extractDirectory = new File(cache, "/ext/");
                            if (!extractDirectory.exists()){
                                extractDirectory.mkdirs();
                            }else{
                                for(File dir : extractDirectory.listFiles()){
                                    dir.delete();
                                }
                            }
                            // Named with getFileNameUI, so the receiving app sees the display name
                            // rather than the stored name.
                            shareFile = new File(extractDirectory, matrix.getFileNameUI());

                            File recordFile = new File(dto.getAbsoluteFile());

                            InputStream in = new FileInputStream(recordFile);
                            OutputStream out = new FileOutputStream(shareFile);

                            // Copies in 1024-byte chunks until read returns -1 at end of stream; a
                            // 2500-byte file is written as 1024, 1024 and 452 bytes.
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }

                            in.close();
                            out.close();

                        }catch (Exception e){
                            // A failed copy is not shared.
                            shareFile = null;
                        }
                        if(shareFile!=null) {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            // The content URI points at the cached copy, not the original, under
                            // the authority given here, which must match the app's declared
                            // provider.
                            Uri shareSound = FileProvider.getUriForFile(mainActivity, "com.velmeren.voicerecorder.provider", shareFile);
                            sendIntent.setType(type);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareFile.getName());
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareFile.getName());
                            sendIntent.putExtra(Intent.EXTRA_STREAM, shareSound);
                            // Started with Const.SOUND_SHARE as request code, so the result
                            // reaches the activity's onActivityResult under that code.
                            mainActivity.startActivityForResult(sendIntent, Const.SOUND_SHARE);
                        }
                        return true;
                    case R.id.p_item_delete:
                        Log.i(TAG, "delete");
                        final FileMatrix deleteFileMatrix = new FileMatrix(dto.getFileName());
                        AlertDialog.Builder ab = new AlertDialog.Builder(mainActivity);
                        ab.setTitle(R.string.warn);
                        // The confirmation shows the display name from FileMatrix, not the stored
                        // name.
                        ab.setMessage(mainActivity.getString(R.string.confirm_delete) + " \n" + deleteFileMatrix.getFileNameUI());
                        ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // first reset the player
                                List<Fragment> fragList = mainActivity.getSupportFragmentManager().getFragments();
                                for (Fragment fragment : fragList) {
                                    if (fragment instanceof PlayerFragment) {
                                        PlayerFragment playerFragment = (PlayerFragment) fragment;
                                        if(dto.getFileNameUI().equals(playerFragment.loadedSoundText.getText())){
                                            playerFragment.resetPlayer();
                                        }
                                        break;
                                    }
                                }


                                File soundFile = new File(dto.getAbsoluteFile());
                                if( soundFile.exists() ){
                                    soundFile.delete();
                                }
                                // remove from adapter
                                mainActivity.playerAdapter.remove(dto.getFileName());
                            }
                        });
                        ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog alertDialog = ab.create();
                        alertDialog.show();

                        return true;
                    default:
                        return false;
                }
            }
        });
        //displaying the popup
        popup.show();
    }

    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Adds the given rows before the existing ones, keeping their order, and issues a full refresh
     * rather than a range insert.
     */
    public void insertInFront(List<PlayerFileDto> list){
        this.list.addAll(0, list);
        notifyDataSetChanged();
    }

    /**
     * Position may run from 0 to size; anything else makes add throw IndexOutOfBoundsException.
     */
    public void insert(int position, PlayerFileDto dto){
        this.list.add(position, dto);
        notifyItemInserted(position);
    }

    /**
     * Position must be an existing row, 0 to size minus 1, or set throws
     * IndexOutOfBoundsException.
     */
    public void replace(int position, PlayerFileDto dto){
        this.list.set(position, dto);
        notifyItemChanged(position);
    }

    /**
     * Matching follows PlayerFileDto.equals through indexOf; a dto not in the list gives -1, and
     * remove then throws IndexOutOfBoundsException.
     */
    public void remove(PlayerFileDto dto){
        int index = this.list.indexOf(dto);
        this.list.remove(index);
        notifyItemRemoved(index);
    }

    /**
     * Linear search by stored file name removes the first match. With no match, i ends at size and
     * remove throws IndexOutOfBoundsException.
     */
    public void remove(String fileName){
        int i;
        for (i=0; i< this.list.size(); i++){
            if(this.list.get(i).getFileName().equals(fileName)){
                break;
            }
        }
        this.list.remove(i);
        notifyItemRemoved(i);
        // Rows after the removed one shift down by one, and are rebound.
        notifyItemRangeChanged(i, this.list.size());
    }

    /**
     * Sets status on the first row with that file name and rebinds only that row; unknown names
     * are ignored.
     */
    public void updatePie(String fileName, String status){

        // find the corresponding element
        int index = 0;
        for(PlayerFileDto dto : list){
            if (dto.getFileName().equals(fileName)){
                dto.setStatus(status);
                notifyItemChanged(index);
                break;
            }
            index +=1;
        }
    }

    public void add(List<PlayerFileDto> list) {
        this.list.addAll(list);
        // The start is computed after addAll: with 5 rows and 3 added, size is 8, so rows 5 to 7
        // are reported as inserted.
        notifyItemRangeInserted(this.list.size() - list.size(), list.size());
    }

    public void add(PlayerFileDto dto){
        this.list.add(dto);
        notifyItemInserted(this.list.size() - 1);
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list don't
     * reach the adapter.
     */
    public void set(List<PlayerFileDto> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Public hook for callers that need every row rebound.
     */
    public void notifyDataChanged(){
        notifyDataSetChanged();
    }

    public void clear() {
        this.list.clear();
        notifyDataSetChanged();
    }

    /**
     * The Integer is unboxed for list.get, so a null position throws NullPointerException.
     */
    public PlayerFileDto get(Integer position) {
        return list.get(position);
    }
}
