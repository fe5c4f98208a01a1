/*
 * Holds the views of one player_card layout, found once per holder, so PlayerAdapter, in the same
 * package, reads its fields directly when binding.
 */
package com.velmeren.voicerecorder.adapter;

import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.voicerecorder.R;

public class PlayerViewHolder extends RecyclerView.ViewHolder {
    /**
     * new Handler() binds to the Looper of the constructing thread, the UI thread when
     * RecyclerView creates holders.
     */
    Handler myHandler;
    CardView card;
    TextView fileName;
    TextView fileLength;
    TextView fileSize;
    ImageButton menu;
    TextView samplingRate;
    TextView recordingFormat;
    TextView recordedDate;

    PlayerViewHolder(View v){
        super(v);

        card = v.findViewById(R.id.cardView);
        fileName = v.findViewById(R.id.p_card_file_name);
        fileSize = v.findViewById(R.id.p_card_file_size);
        fileLength = v.findViewById(R.id.p_card_file_length);
        samplingRate = v.findViewById(R.id.p_card_sampling_rate);
        recordingFormat = v.findViewById(R.id.p_card_recording_format);
        recordedDate = v.findViewById(R.id.p_card_record_date);
        menu = v.findViewById(R.id.p_image_menu);
        myHandler = new Handler();
    }
}
